/*
 * Collects bindings per task and later resolves them into loaded records. Callers add bindings
 * with putBcDataToMap, then call receiveSfcColls, which loads the tasks and report entries, pairs
 * them, and fills the completion and ratio maps as it goes. The getters hand out the live maps, so
 * the completion and ratio maps stay empty until receiveSfcColls runs.
 */
package kd.pmc.pmts.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 任务单绑卡信息汇总：任务单对应的操作汇报分录、完工情况及项目折算比例配置
 */
public class TaskBindCardCollect {

    /** 操作汇报单 */
    public static final String SFC_ENTITY = "pmts_operationreport";

    /** 折算比例范围配置 */
    public static final String RATIO_ENTITY = "pmts_ratiorange";

    /** 汇报状态：已完成 */
    public static final String SFC_STATUS_DONE = "C";

    /** 任务单id -> 绑卡信息 */
    private final Map<Long, List<BindCardData>> tbcollect = new HashMap<>();

    /** 任务单id -> 绑定的汇报是否全部完成 */
    private final Map<Long, Boolean> stcollect = new HashMap<>();

    /** 项目id（0为通用配置） -> 比例范围分录 */
    private final Map<Long, List<DynamicObject>> pbcollect = new HashMap<>();

    public void putBcDataToMap(Long tid, BindCardData data) {
        // Bindings for one task accumulate in the order they are added, and duplicates are kept.
        tbcollect.computeIfAbsent(tid, key -> new ArrayList<>()).add(data);
    }

    /**
     * 加载绑卡任务单及其绑定的操作汇报分录，并汇总完工情况与项目折算比例配置
     * @return 任务单 -> 绑定的汇报分录
     */
    public Map<DynamicObject, List<DynamicObject>> receiveSfcColls() {
        Map<DynamicObject, List<DynamicObject>> sfcColls = new LinkedHashMap<>();
        // With no bindings nothing is loaded, and the completion and ratio maps are left as they
        // were.
        if (tbcollect.isEmpty()) {
            return sfcColls;
        }
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmts_task", "id,projectnum,executestatus,percenttype," +
                "plantime,releasetime,actualstartdate,actualenddate,planstartdate,planenddate,sysactualper,finishpercent",
                new QFilter[]{new QFilter("id", "in", tbcollect.keySet())});
        Set<Long> sids = tbcollect.values().stream().flatMap(List::stream).map(BindCardData::getSid).collect(Collectors.toSet());
        DynamicObject[] sfcs = BusinessDataServiceHelper.load(SFC_ENTITY, "id,entryentity.taskstatus," +
                "entryentity.oprworkhours,entryentity.oprcustomhours", new QFilter[]{new QFilter("id", "in", sids)});
        // Entries of all loaded reports are indexed by entry id, so each binding's entry can be
        // looked up directly.
        Map<Long, DynamicObject> sfcRows = new HashMap<>();
        for (DynamicObject sfc : sfcs) {
            sfc.getDynamicObjectCollection("entryentity").forEach(row -> sfcRows.put(row.getLong("id"), row));
        }
        for (DynamicObject task : tasks) {
            // Bindings whose entry is not among the loaded reports are dropped, so a task can map
            // to an empty list.
            List<DynamicObject> rows = tbcollect.get(task.getLong("id")).stream().map(bc -> sfcRows.get(bc.getSeid()))
                    .filter(Objects::nonNull).collect(Collectors.toList());
            sfcColls.put(task, rows);
            // A task counts as complete only with at least one entry and every entry in status C:
            // C,C gives true, C,B gives false and no entries gives false.
            stcollect.put(task.getLong("id"), !rows.isEmpty()
                    && rows.stream().allMatch(row -> SFC_STATUS_DONE.equals(row.getString("taskstatus"))));
        }
        // Every ratio record is loaded without a filter; entries of records that share a project
        // are appended to one list, and a second call appends them again.
        for (DynamicObject ratio : BusinessDataServiceHelper.load(RATIO_ENTITY, "id,project,entryentity", new QFilter[0])) {
            pbcollect.computeIfAbsent(ratio.getLong("project"), key -> new ArrayList<>())
                    .addAll(ratio.getDynamicObjectCollection("entryentity"));
        }
        return sfcColls;
    }

    public Map<Long, List<BindCardData>> getTbcollect() {
        return tbcollect;
    }

    public Map<Long, Boolean> getStcollect() {
        return stcollect;
    }

    public Map<Long, List<DynamicObject>> getPbcollect() {
        return pbcollect;
    }
}
