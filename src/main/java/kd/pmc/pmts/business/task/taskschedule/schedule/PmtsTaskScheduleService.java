/*
 * Runs one schedule. A checker first validates the task network and may stop the run early. The
 * task records the checker's filters select are then loaded and turned into by-hour or by-day
 * nodes, linked to their predecessors, and converted to calculation units. Free tasks are split
 * off, the date calculator computes the rest, and the eight dates of each calculated task are
 * written back before every loaded record is saved. A runtime exception is swallowed only once the
 * context has been flagged as an error, so callers read the outcome from the returned context.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.helper.PmtsTaskHelper;
import kd.pmc.pmts.business.task.taskschedule.model.AbstractPmtsTask;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskScheduleParamter;
import kd.pmc.pmts.business.task.taskschedule.schedule.day.PmtsTask;
import kd.pmc.pmts.business.task.taskschedule.schedule.hour.PmtsNewTask;
import kd.pmc.pmts.business.task.taskschedule.schedule.steps.PmtsTaskChecker;
import kd.pmc.pmts.business.task.taskschedule.schedule.steps.PmtsTaskDateCaculater;

/**
 * 任务排程：检查任务网络，按天或按小时正排、倒排计算最早最晚时间并回写任务单
 */
public class PmtsTaskScheduleService {

    /**
     * The order must match the times array built for each task: the first four are normal-duration
     * dates, the last four need-duration dates. The fields are also appended to the load list so
     * set can write them.
     */
    private static final String[] DATE_FIELDS = {"firststartdate", "firstenddate", "laststartdate", "lastenddate",
            "nfirststartdate", "nfirstenddate", "nlaststartdate", "nlastenddate"};

    /**
     * @param param 排程参数
     * @return 运行信息，出错时message为错误信息且不回写任何日期
     */
    public static PmtsTaskRunTimeInfo schedule(PmtsTaskScheduleParamter param) {
        PmtsTaskRunTimeInfo ctx = new PmtsTaskRunTimeInfo(param.isByhour());
        try {
            PmtsTaskChecker checker = new PmtsTaskChecker(param, ctx);
            checker.execute();
            // A stopped check returns before anything is loaded or saved.
            if (checker.isStop()) {
                return ctx;
            }
            List<QFilter> filters = checker.getDefaultFilters();
            DynamicObject[] taskobjs = BusinessDataServiceHelper.load("pmts_task", "id,number,plantime,needtime,timeunit," +
                    "calendar,executestatus,logictype,projectnum,prepositiontaskentry," + String.join(",", DATE_FIELDS), filters.toArray(new QFilter[0]));
            Map<Long, AbstractPmtsTask> tasks = new HashMap<>();
            for (DynamicObject taskobj : taskobjs) {
                // Both node kinds take the same constructor arguments; only the duration unit
                // handling differs by subclass.
                AbstractPmtsTask task = param.isByhour()
                        ? new PmtsNewTask(taskobj.getString("number"), taskobj.getBigDecimal("plantime"), ctx)
                        : new PmtsTask(taskobj.getString("number"), taskobj.getBigDecimal("plantime"), ctx);
                task.setTaskInfo(taskobj, param);
                // Keyed by record id so that the relation rows, which hold predecessor ids, can be
                // resolved.
                tasks.put(taskobj.getLong("id"), task);
            }
            // Linking is a second pass, because a predecessor may come later in the array than its
            // successor.
            for (DynamicObject taskobj : taskobjs) {
                for (DynamicObject pre : taskobj.getDynamicObjectCollection("prepositiontaskentry")) {
                    AbstractPmtsTask prev = tasks.get(pre.getLong("prepositiontask"));
                    // A predecessor outside the loaded set is skipped, and no link is made.
                    if (prev != null) {
                        tasks.get(taskobj.getLong("id")).addPreviousTask(prev, pre.getString("logic"),
                                pre.getBigDecimal("delaytime"), pre.getString("delaytype"));
                    }
                }
            }
            // The two lists stay index-aligned, so entry i of calobjs is the record of entry i of
            // caltasks.
            List<AbstractPmtsTask> caltasks = new ArrayList<>();
            List<DynamicObject> calobjs = new ArrayList<>();
            for (DynamicObject taskobj : taskobjs) {
                AbstractPmtsTask task = tasks.get(taskobj.getLong("id"));
                // Conversion runs for every task, free or not, before the free check.
                task.convertTL();
                // 独立任务自行回写日期
                if (!task.isFreeTask(taskobj)) {
                    caltasks.add(task);
                    calobjs.add(taskobj);
                }
            }
            // The calculator is skipped when every task is free.
            if (!caltasks.isEmpty()) {
                new PmtsTaskDateCaculater(caltasks, ctx).calculateTime();
            }
            for (int i = 0; i < caltasks.size(); i++) {
                AbstractPmtsTask task = caltasks.get(i);
                long[] times = {task.getEarlyStartTime(), task.getEarlyFinishTime(), task.getLateStartTime(),
                        task.getLateFinishTime(), task.getEarlyNeedSTime(), task.getEarlyNeedFTime(),
                        task.getLateNeedSTime(), task.getLateNeedFTime()};
                for (int j = 0; j < DATE_FIELDS.length; j++) {
                    calobjs.get(i).set(DATE_FIELDS[j], new Date(times[j]));
                }
            }
            // Saves every loaded record, including those of free tasks.
            SaveServiceHelper.save(taskobjs);
            PmtsTaskHelper.hasRunning(ctx, ResManager.loadKDString("排程计算完成", "PmtsTaskScheduleService_0", "mmc-pmts-business"));
        } catch (RuntimeException e) {
            // Errors already recorded in ctx are returned in it instead of thrown; if one arises
            // before the save, no date is written.
            if (!ctx.isError()) {
                throw e;
            }
        }
        return ctx;
    }
}
