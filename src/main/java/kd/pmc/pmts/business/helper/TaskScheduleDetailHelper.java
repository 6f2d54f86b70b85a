/*
 * Creates the run's detail record on first request: an empty pmts_taskschedule_detail is saved and
 * its id is kept in the run context, where 0 means none exists yet, so later calls reuse that id.
 */
package kd.pmc.pmts.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

/**
 * 排程运算明细（pmts_taskschedule_detail）
 */
public class TaskScheduleDetailHelper {

    /**
     * 本次运算的明细单id，首次使用时新建并保存
     */
    public static long getDetailid(PmtsTaskRunTimeInfo ctx) {
        if (ctx.getDetailid() == 0) {
            DynamicObject detail = ORM.create().newDynamicObject(MetadataServiceHelper.getDataEntityType("pmts_taskschedule_detail"));
            SaveServiceHelper.save(new DynamicObject[]{detail});
            ctx.setDetailid(detail.getLong("id"));
        }
        return ctx.getDetailid();
    }
}
