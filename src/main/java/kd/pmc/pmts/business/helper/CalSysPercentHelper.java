/*
 * Recomputes the system progress ratio (sysactualper) of pmts_task records and saves the changed
 * tasks. Each public entry point reads binding rows from fmm_task_relations and groups them per
 * target task in a TaskBindCardCollect. It then splits the tasks: bound ones go to
 * calBindCardTaskPercent and unbound ones to calUnBindCardTaskPercent. Bound tasks of percent type
 * "3" take their ratio from summed report hours, mapped through per-project range settings in
 * matchPbcent. Other tasks derive it from elapsed time against planned duration. When
 * finishpercent is empty or not positive, it is filled with the same ratio times 100.
 */
package kd.pmc.pmts.business.helper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.business.task.BindCardData;
import kd.pmc.pmts.business.task.TaskBindCardCollect;

public class CalSysPercentHelper {

    /**
     * Field names shared by the queries and row lookups below; SFC_STHOURS and SFC_ACHOURS are the
     * two report hour fields divided in the hours-based path.
     */
    public static final String TASK_SYSACTUALPER = "sysactualper";
    public static final String BCARD_TARGETBILLID = "targetbillid";
    public static final String BCARD_SOURCEBILLID = "sourcebillid";
    public static final String BCARD_SOURCEBILLENTRYID = "sourcebillentryid";
    public static final String SFC_TASKSTATUS = "taskstatus";
    public static final String SFC_STHOURS = "oprworkhours";
    public static final String SFC_ACHOURS = "oprcustomhours";

    /**
     * 计算所有任务单的系统进度
     */
    public static void calSysPercent() {
        // Only binding rows that carry a target task are read; ids arrive as strings and are
        // parsed to long, so a non-numeric value throws NumberFormatException.
        QFilter filter = new QFilter(BCARD_TARGETBILLID,"is not null",null);
        Set<Long> taskSet = Sets.newHashSet();
        TaskBindCardCollect tcollect = new TaskBindCardCollect();
        //获取绑卡信息
        DataSet dataSet = QueryServiceHelper.queryDataSet("QUERY_BINGCARD", "fmm_task_relations", "sourcebillid,sourcebillentryid,targetbillid", filter.toArray(), "");

        // try-with-resources on the existing DataSet closes it after iteration, even when parsing
        // a row throws.
        try (dataSet) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long sid = Long.parseLong(row.getString(BCARD_SOURCEBILLID));
                Long seid = Long.parseLong(row.getString(BCARD_SOURCEBILLENTRYID));
                Long tid = Long.parseLong(row.getString(BCARD_TARGETBILLID));
                // taskSet holds each bound task id once, while every binding row is handed to the
                // collector under its target task id.
                taskSet.add(tid);
                tcollect.putBcDataToMap(tid,new BindCardData(tid,sid,seid));
            }
        }
        // Bound tasks are calculated first; every task whose id is outside taskSet then goes
        // through the time-based calculation.
        QFilter bcfilter = new QFilter("id","in",taskSet);
        calBindCardTaskPercent(tcollect,bcfilter);

        // 无绑卡 走自动
        QFilter ubcfilter = new QFilter("id","not in",taskSet);
        calUnBindCardTaskPercent(ubcfilter);
    }

    /**
     * 计算无绑卡任务单的系统进度
     * @param ubcfilter 过滤条件
     */
    private static void calUnBindCardTaskPercent(QFilter ubcfilter) {
        // 系统进度计算参数
        DynamicObject param = BusinessDataServiceHelper.loadSingle(Long.valueOf("1570895031550671872"), "pmts_calsysprecentparam");
        BigDecimal pbcent = BigDecimal.ZERO;
        DynamicObject[] taskobjs = BusinessDataServiceHelper.load("pmts_task", "id,executestatus,projectnum,releasetime,actualstartdate," +
                "actualenddate,sysactualper,plantime,finishpercent,planstartdate,planenddate", new QFilter[]{ubcfilter});
        for (DynamicObject task : taskobjs) {
            // Tasks without a project are not changed here but are still part of the array saved
            // at the end.
            if (!Objects.isNull(task.getDynamicObject("projectnum"))) {
                pbcent = BigDecimal.ZERO;
                // Planned duration in days is converted to milliseconds (86,400,000 per day) so it
                // can be compared with epoch timestamps, e.g. 5 days becomes 432,000,000. A
                // missing planned end becomes Long.MAX_VALUE so the "already ended" branch cannot
                // fire.
                BigDecimal plantime = Objects.isNull(task.get("plantime")) ? BigDecimal.ZERO :
                        task.getBigDecimal("plantime").multiply(new BigDecimal(24 * 60 * 60 * 1000));
                BigDecimal endtime = Objects.isNull(task.get("planenddate")) ? new BigDecimal(Long.MAX_VALUE) :
                        new BigDecimal(task.getDate("planenddate").getTime());
                BigDecimal actime = BigDecimal.ZERO;
                // 确定开始时间 计划开始还是实际开始时间 （结束时间同样）
                //使用实际时间或者计划时间管理系统单据（取决于参数设置）
                if (param.getBoolean("isstart")){
                    // In actual-date mode, tasks with no actual start or with execution status "1"
                    // or "4" are skipped; an actual end date replaces the planned end when
                    // present.
                    if (Objects.isNull(task.get("actualstartdate"))
                            || StringUtils.equals(task.getString("executestatus"),"1")
                            || StringUtils.equals(task.getString("executestatus"),"4")) {
                        continue;
                    }
                    actime = new BigDecimal(task.getDate("actualstartdate").getTime());
                    endtime = Objects.isNull(task.get("actualenddate")) ? endtime :
                            new BigDecimal(task.getDate("actualenddate").getTime());
                } else {
                    // In planned-date mode, the task is skipped unless isfirstday is set and a
                    // planned start exists.
                    if (!param.getBoolean("isfirstday")
                            || Objects.isNull(task.get("planstartdate"))) {
                        continue;
                    }
                    actime = new BigDecimal(task.getDate("planstartdate").getTime());
                }
                BigDecimal curtime = new BigDecimal(System.currentTimeMillis());
                // Past the end date the ratio is 1; before the start it is 0; otherwise
                // elapsed/planned is rounded to 2 places and capped at 0.99, so only reaching the
                // end gives 1. Example: started 2 days ago with 5 planned days gives 172,800,000 /
                // 432,000,000 = 0.40; started 6 days ago gives 1.20, which is capped to 0.99.
                if (endtime.compareTo(curtime) <= 0) {
                    pbcent = BigDecimal.ONE;
                } else if (actime.compareTo(curtime) > 0 ) {
                    pbcent = BigDecimal.ZERO;
                } else if (actime.compareTo(curtime) <= 0) {
                    BigDecimal diftime = curtime.subtract(actime);
                    if ( diftime.compareTo(BigDecimal.ZERO) < 0) {
                        diftime = BigDecimal.ZERO;
                    }
                    // 缺少计划工期时跳过
                    if (plantime.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    pbcent = diftime.divide(plantime, 2, RoundingMode.HALF_UP);
                    if ( pbcent.compareTo(BigDecimal.ONE) >= 0 ) {
                        pbcent = new BigDecimal("0.99");
                    }
                }
                // sysactualper is stored as a fraction, while finishpercent is a percentage (0.40
                // becomes 40.00). finishpercent is only written when it is empty or not positive,
                // so a positive existing value is kept.
                task.set("sysactualper",pbcent);
                if (Objects.isNull(task.get("finishpercent"))
                        || (task.getBigDecimal("finishpercent").compareTo(BigDecimal.ZERO) <= 0)) {
                    task.set("finishpercent",pbcent.multiply(new BigDecimal("100")));
                }
            }
        }
        // Saves every loaded task, including those skipped above.
        if (ArrayUtils.isNotEmpty(taskobjs)) {
            SaveServiceHelper.save(taskobjs);
        }
    }

    /**
     * 通过操作汇报和绑卡信息遍历
     * @param tcollect 汇报信息
     * @param taskfilter 任务单过滤条件
     */
    private static void calBindCardTaskPercent(TaskBindCardCollect tcollect, QFilter taskfilter) {

        DynamicObject param = BusinessDataServiceHelper.loadSingle(Long.valueOf("1570895031550671872"), "pmts_calsysprecentparam");
        // Loads the bound tasks only to find the completed ones, which are then dropped from the
        // collector.
        DynamicObject[] taskobjs = BusinessDataServiceHelper.load("pmts_task", "id,projectnum,executestatus,releasetime,actualstartdate," +
                "actualenddate,sysactualper,finishpercent,planstartdate,planenddate", taskfilter.toArray());
        Set<Long> pjids = Arrays.stream(taskobjs).map(task -> Objects.isNull(task.getDynamicObject("projectnum")) ? 0L : task.getDynamicObject("projectnum").getLong("id")).collect(Collectors.toSet());

        // 去除当前为已完成的任务单信息
        List<Object> doneids = Arrays.stream(taskobjs).filter(task -> task.get("executestatus").equals("4"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());
        doneids.stream().forEach(o-> tcollect.getTbcollect().remove(o));
        // Each remaining task is paired with its report rows; the loop updates these task objects,
        // not taskobjs.
        Map<DynamicObject, List<DynamicObject>> bccolects = tcollect.receiveSfcColls();

        List<DynamicObject> totalobjs = new ArrayList<>(2);
        BigDecimal pbcent = BigDecimal.ZERO;
        // 获取累计
        BigDecimal sysprecent;
        for (Map.Entry<DynamicObject, List<DynamicObject>> tbc : bccolects.entrySet()) {
            DynamicObject task = tbc.getKey();
            // A missing project maps to id 0, the same key matchPbcent uses for its fallback
            // settings.
            Long project = Objects.isNull(task.getDynamicObject("projectnum")) ? 0L : task.getDynamicObject("projectnum").getLong("id");
            //去除为手工填报的任务单
            String percenttype = task.getString("percenttype");
            // Percent type "1" is skipped before it is added to totalobjs, so such tasks are not
            // saved here.
            if (StringUtils.equals(percenttype,"1")) {
                continue;
            }
            // Tasks are added before the later skip checks, so tasks skipped further down are
            // still saved with any changes already made.
            totalobjs.add(task);
            // 任务单执行状态
            String executestatus = task.getString("executestatus");
            // 任务单对应操作汇报信息
            List<DynamicObject> sfcs = tbc.getValue();
            // 判断任务单是否完成
            boolean isdone = false;
            // stcollect maps a task id to a completion flag; a completed task gets status "4" and
            // ratio 1, and no further calculation.
            Map<Long, Boolean> stcollect = tcollect.getStcollect();
            if (stcollect.containsKey(task.getLong("id"))) {
                isdone = stcollect.get(task.getLong("id"));
            }
            if (isdone) {
                task.set("executestatus","4");
                task.set("sysactualper",1);
                continue;
            }
            // For a task in status "1", any report whose taskstatus is not "A" moves it to status
            // "2", stamps now as its actual start and resets the ratio. The calculation below then
            // continues and may overwrite that ratio.
            if (StringUtils.equals(executestatus,"1")) {
                // 未开始的任务单存在非A状态的汇报则置为进行中
                boolean isstart = sfcs.stream().anyMatch(dy -> {
                    String taskstatus = dy.getString("taskstatus");
                    return !StringUtils.equals(taskstatus, "A");
                });
                if (isstart) {
                    task.set("executestatus", "2");
                    task.set("actualstartdate", new Date());
                    // 更新累计比例
                    task.set("sysactualper",0);
                } else {
                    // 缺少计划工期或开始时间时跳过
                    if (Objects.isNull(task.get("plantime")) || (Objects.isNull(task.get("actualstartdate")) && Objects.isNull(task.get("releasetime")))) {
                        continue;
                    }
                }
            }
            // Each report contributes actual/standard hours rounded to 2 places, or 0 when either
            // is missing or the standard is zero. The sum is scaled by 100; e.g. 4/8 = 0.50 and
            // 3/10 = 0.30 give 80.
            if (StringUtils.equals(percenttype,"3")) {
                // 依据所有汇报信息计算累计比例
                ArrayList<BigDecimal> collect = sfcs.stream().collect(ArrayList::new, (l1, dy) -> {
                    BigDecimal sysprecent1 = BigDecimal.ZERO;
                    if (Objects.nonNull(dy.get(SFC_STHOURS)) && Objects.nonNull(dy.get(SFC_ACHOURS))
                            && dy.getBigDecimal(SFC_STHOURS).compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal sthour = dy.getBigDecimal(SFC_STHOURS);
                        BigDecimal achour = dy.getBigDecimal(SFC_ACHOURS);
                        sysprecent1 = achour.divide(sthour, 2, RoundingMode.HALF_UP);
                    }
                    l1.add(sysprecent1);
                }, (l1, l2) -> l1.addAll(l2));
                sysprecent = collect.stream().reduce((d1, d2) -> {
                    return d1.add(d2);
                }).get().multiply(new BigDecimal(100));
                //获取对应项目的系数范围配置
                pbcent = matchPbcent(sysprecent, project, tcollect);
                pbcent = pbcent.divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
            } else {
                // All other percent types use the same time-based rule as unbound tasks, with the
                // same skips and the 0.99 cap.
                BigDecimal plantime = Objects.isNull(task.get("plantime")) ? BigDecimal.ZERO :
                        task.getBigDecimal("plantime").multiply(new BigDecimal(24 * 60 * 60 * 1000));
                BigDecimal endtime = Objects.isNull(task.get("planenddate")) ? new BigDecimal(Long.MAX_VALUE) :
                        new BigDecimal(task.getDate("planenddate").getTime());
                BigDecimal actime = BigDecimal.ZERO;
                // 确定开始时间 计划开始还是实际开始时间 （结束时间同样）
                //使用实际时间或者计划时间管理系统单据（取决于参数设置）
                if (param.getBoolean("isstart")){
                    if (Objects.isNull(task.get("actualstartdate"))
                            || StringUtils.equals(task.getString("executestatus"),"1")
                            || StringUtils.equals(task.getString("executestatus"),"4")) {
                        continue;
                    }
                    actime = new BigDecimal(task.getDate("actualstartdate").getTime());
                    endtime = Objects.isNull(task.get("actualenddate")) ? endtime :
                            new BigDecimal(task.getDate("actualenddate").getTime());
                } else {
                    if (!param.getBoolean("isfirstday")
                            || Objects.isNull(task.get("planstartdate"))) {
                        continue;
                    }
                    actime = new BigDecimal(task.getDate("planstartdate").getTime());
                }
                BigDecimal curtime = new BigDecimal(System.currentTimeMillis());
                if (endtime.compareTo(curtime) <= 0) {
                    pbcent = BigDecimal.ONE;
                } else if (actime.compareTo(curtime) > 0 ) {
                    pbcent = BigDecimal.ZERO;
                } else if (actime.compareTo(curtime) <= 0) {
                    BigDecimal diftime = curtime.subtract(actime);
                    if ( diftime.compareTo(BigDecimal.ZERO) < 0) {
                        diftime = BigDecimal.ZERO;
                    }
                    // 缺少计划工期时跳过
                    if (plantime.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    pbcent = diftime.divide(plantime, 2, RoundingMode.HALF_UP);
                    if ( pbcent.compareTo(BigDecimal.ONE) >= 0 ) {
                        pbcent = new BigDecimal("0.99");
                    }
                }
            }
            task.set("sysactualper",pbcent);
            if (Objects.isNull(task.get("finishpercent"))
                    || (task.getBigDecimal("finishpercent").compareTo(BigDecimal.ZERO) <= 0)) {
                task.set("finishpercent",pbcent.multiply(new BigDecimal("100")));
            }
        }
        // Only the tasks collected in the loop are saved.
        if (!totalobjs.isEmpty()) {
            SaveServiceHelper.save(totalobjs.toArray(new DynamicObject[totalobjs.size()]));
        }
    }

    /**
     * 获取对应项目折算比例的比例
     * @param sysprecent 累计汇报比例
     * @param project 项目id
     * @param tcollect 汇报信息
     * @return 折算后的比例
     */
    private static BigDecimal matchPbcent(BigDecimal sysprecent, Long project, TaskBindCardCollect tcollect) {
        // With no range settings at all, the summed percentage is returned unchanged.
        Map<Long, List<DynamicObject>> pbcollect = tcollect.getPbcollect();
        if (pbcollect.isEmpty()) {
            return sysprecent;
        }
        List<DynamicObject> pbdetail = new ArrayList<>(2);
        // 获取对应的比例配置信息
        if (pbcollect.containsKey(project)) {
            List<DynamicObject> obj = pbcollect.get(project);
            if (Objects.nonNull(obj)) {
                pbdetail = obj;
            }
        } else {
            List<DynamicObject> obj = pbcollect.get(0L);
            if ((Objects.nonNull(obj))) {
                pbdetail = obj;
            }
        }
        if (pbdetail.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // 数据过滤、系数与汇报累计情况完全匹配的比例
        List<DynamicObject> collect = pbdetail.stream().filter(dy -> {
            BigDecimal low = dy.getBigDecimal("lower");
            BigDecimal up = dy.getBigDecimal("ceiling");
            // 数据范围不存在
            if (up.compareTo(low) < 0) {
                return false;
            }
            String lcondition = dy.getString("lcondition");
            String ccondition = dy.getString("ccondition");
            // 条件判断
            if (StringUtils.isBlank(lcondition) || StringUtils.isBlank(ccondition)) {
                return false;
            }
            // 系数处于等于的范围但并非完全相等
            if (StringUtils.equals(lcondition, "0")) {
                if (!StringUtils.equals(ccondition, "0")) {
                    return false;
                }
                if (low.compareTo(up) != 0) {
                    return false;
                }
            }
            if (StringUtils.equals(ccondition, "0")) {
                if (!StringUtils.equals(lcondition, "0")) {
                    return false;
                }
                if (low.compareTo(up) != 0) {
                    return false;
                }
            }
            boolean lmatch = false;
            if (StringUtils.equals(lcondition, "0")) {
                lmatch = (sysprecent.compareTo(low)) == 0;
            } else if (StringUtils.equals(lcondition, "1")) {
                lmatch = (sysprecent.compareTo(low)) > 0;
            } else {
                lmatch = (sysprecent.compareTo(low)) >= 0;
            }
            boolean cmatch = false;
            if (StringUtils.equals(ccondition, "0")) {
                cmatch = (sysprecent.compareTo(up)) == 0;
            } else if (StringUtils.equals(ccondition, "1")) {
                cmatch = (sysprecent.compareTo(up)) < 0;
            } else {
                cmatch = (sysprecent.compareTo(up)) <= 0;
            }
            return lmatch && cmatch;
        }).collect(Collectors.toList());
        // When no row matches, the unscaled percentage is returned rather than zero.
        if (CollectionUtils.isEmpty(collect)) {
            return sysprecent;
        }
        // 汇报数对阈值的差距
        Map<BigDecimal, List<DynamicObject>> maps = collect.stream().collect(Collectors.groupingBy(col -> col.getBigDecimal("ceiling").subtract(sysprecent)));
        // 取与上限差距最小的配置
        BigDecimal decimal = maps.keySet().stream().min((m1, m2) -> {
            return m1.compareTo(m2);
        }).get();
        return maps.get(decimal).get(0).getBigDecimal("ratio");
    }

    /**
     * 计算指定任务单的系统进度
     * @param ids 任务单id
     */
    public static void calSysPercent(Set<Long> ids) {
        // 根据ids获取绑卡信息
        QFilter filter = new QFilter(BCARD_TARGETBILLID,"in",ids.stream().map(id->String.valueOf(id)).collect(Collectors.toSet()));

        Set<Long> taskSet = Sets.newHashSet();
        TaskBindCardCollect tcollect = new TaskBindCardCollect();
        //获取绑卡信息
        DataSet dataSet = QueryServiceHelper.queryDataSet("QUERY_BINGCARD", "fmm_task_relations", "sourcebillid,sourcebillentryid,targetbillid", filter.toArray(), "");
        // Same binding scan as the no-argument entry point, limited to the requested tasks.
        try (dataSet) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long sid = Long.parseLong(row.getString(BCARD_SOURCEBILLID));
                Long seid = Long.parseLong(row.getString(BCARD_SOURCEBILLENTRYID));
                Long tid = Long.parseLong(row.getString(BCARD_TARGETBILLID));
                taskSet.add(tid);
                tcollect.putBcDataToMap(tid,new BindCardData(tid,sid,seid));
            }
        }
        // 有绑卡 走逻辑计算
        QFilter bcfilter = new QFilter("id","in",taskSet);
        calBindCardTaskPercent(tcollect,bcfilter);

        // 无绑卡 走自动
        Set<Long> remainids = ids.stream().filter(id -> !taskSet.contains(id)).collect(Collectors.toSet());
        if (!remainids.isEmpty()) {
            QFilter ubcfilter = new QFilter("id","in",remainids);
            calUnBindCardTaskPercent(ubcfilter);
        }
    }

}
