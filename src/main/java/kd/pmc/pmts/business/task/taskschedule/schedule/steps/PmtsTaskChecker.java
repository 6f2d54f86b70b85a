/*
 * Validates a project's task network, or the subset under the WBS ids in the parameter, before
 * scheduling, then records summary counts. execute builds its queries from getDefaultFilters and
 * reports each check through PmtsTaskHelper. It stops early when no tasks exist, when the linked
 * tasks have no starting task, or when the project has no default calendar. It then walks
 * predecessor links level by level in checkCircle, collecting path totals into ctx and stopping on
 * a loop. If no loop is found, createStatistics appends count rows to the run's detail record and
 * saves it.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.steps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.business.helper.PmtsTaskHelper;
import kd.pmc.pmts.business.helper.TaskScheduleDetailHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskScheduleParamter;

/**
 * One step of the task schedule run; the parameter and runtime context passed in are used by every
 * query and message for the life of the step.
 */
public class PmtsTaskChecker extends PmtsTaskScheduleStep {

    /**
     * Field names of the statistics entry row: a label and its count.
     */
    private static final String STATICS = "statics";
    private static final String QTY = "qty";

    /**
     * Supplies the project id, optional plan type id and optional WBS id list that scope every
     * query.
     */
    private PmtsTaskScheduleParamter param;

    /**
     * Receives progress and error messages and accumulates the path maps built in checkCircle.
     */
    private PmtsTaskRunTimeInfo ctx;

    /**
     * Every query sorts by number descending, so alltasks.get(0) is the task with the highest
     * number.
     */
    private static final String BYNUMBER = "number desc";

    public PmtsTaskChecker(PmtsTaskScheduleParamter param, PmtsTaskRunTimeInfo ctx) {
        this.param = param;
        this.ctx = ctx;
    }

    /**
     * Returns 0 on every path; the outcome is signalled through setStop and the messages in ctx,
     * not the return value.
     */
    @Override
    public Object execute() {
        //检查是否存在开口和底部节点
        QFilter topqf = new QFilter("prepositiontaskentry.prepositiontask.id", "is null", null);
        // Each call returns a new list, so adding the top filter here does not affect the other
        // filter sets.
        List<QFilter> topFilters = getDefaultFilters();
        topFilters.add(topqf);
        QFilter[] topqfs = topFilters.toArray(new QFilter[topFilters.size()]);

        // Matches tasks with no successor entry, the bottom of the network.
        QFilter bottomqf = new QFilter("postpositiontaskentry.postpositiontask.id", "is null", null);
        List<QFilter> botFilters = getDefaultFilters();
        botFilters.add(bottomqf);
        QFilter[] bottomqfs = botFilters.toArray(new QFilter[botFilters.size()]);

        // Combining both null conditions selects isolated tasks with neither predecessor nor
        // successor.
        List<QFilter> freefilters = getDefaultFilters();
        freefilters.add(topqf);
        freefilters.add(bottomqf);
        QFilter[] freefilter = freefilters.toArray(new QFilter[freefilters.size()]);

        List<QFilter> allFilters = getDefaultFilters();
        QFilter[] allqfs = allFilters.toArray(new QFilter[allFilters.size()]);

        String msg = "";

        // The WBS wording is used whenever WBS ids are given; otherwise the project wording is
        // used.
        if (CollectionUtils.isNotEmpty(param.getWbsid())) {
            msg = ResManager.loadKDString("检查WBS任务清单", "PmtsTaskChecker_0", "mmc-pmts-business");
        } else {
            msg = ResManager.loadKDString("检查项目任务清单", "PmtsTaskChecker_0", "mmc-pmts-business");
        }
        PmtsTaskHelper.hasRunning(ctx, msg); //检查任务清单

        DynamicObjectCollection alltasks = QueryServiceHelper.query("pmts_task",
                "id,name,scheduletype,plantime,projectnum.pjcale.id as projectcalid," +
                        "executestatus,limitone,limitonedate,limittwo,limittwodate", allqfs, BYNUMBER);

        Set<Long> allids = alltasks.stream().map(task -> task.getLong("id")).collect(Collectors.toSet());
        // Nothing in scope means there is nothing to schedule, so the run is stopped here.
        if (alltasks.isEmpty()) {
            if (CollectionUtils.isNotEmpty(param.getWbsid())) {
                msg = ResManager.loadKDString("该WBS不存在任务进度计划，运算结束", "PmtsTaskChecker_1", "mmc-pmts-business");
            } else {
                msg = ResManager.loadKDString("该项目不存在任务进度计划，运算结束", "PmtsTaskChecker_1", "mmc-pmts-business");
            }
            PmtsTaskHelper.hasError(ctx, msg);
            setStop(true);
            return 0;
        }


        if (CollectionUtils.isNotEmpty(param.getWbsid())) {
            msg = ResManager.loadKDString("检查WBS任务开口", "PmtsTaskChecker_2", "mmc-pmts-business");
        } else {
            msg = ResManager.loadKDString("检查项目任务开口", "PmtsTaskChecker_2", "mmc-pmts-business");
        }

        PmtsTaskHelper.hasRunning(ctx, msg);//检查任务开口
        DynamicObjectCollection freetasks = QueryServiceHelper.query("pmts_task",
                "id", freefilter, BYNUMBER);
        Set<Long> freeids = freetasks.stream().map(free -> free.getLong("id")).collect(Collectors.toSet());

        DynamicObjectCollection kktasks = QueryServiceHelper.query("pmts_task",
                "id", topqfs, BYNUMBER);
        // True when every task without a predecessor is also isolated (trivially true if there are
        // none). Example: tasks A, B and C, with A isolated and B, C each having a predecessor:
        // kktasks={A}, freeids={A}, so this is true; B is not free, so isnotallfree is true and
        // the error fires.
        boolean isallkkfree = kktasks.stream().allMatch(kk -> freeids.contains(kk.getLong("id")));//开口任务是否独立
        boolean isnotallfree = allids.stream().anyMatch(id -> !freeids.contains(id));

        if (isallkkfree && isnotallfree) {
            msg = ResManager.loadKDString("该项目无开口任务，请检查任务关系", "PmtsTaskChecker_3", "mmc-pmts-business");
            if (CollectionUtils.isNotEmpty(param.getWbsid())) {
                msg = ResManager.loadKDString("该WBS无开口任务，请检查任务关系", "PmtsTaskChecker_3", "mmc-pmts-business");
            }
            PmtsTaskHelper.hasError(ctx, msg);
            setStop(true);
            return 0;
        }

        // Bottom tasks are only used later for the count handed to createStatistics.
        DynamicObjectCollection tltasks = QueryServiceHelper.query("pmts_task",
                "id", bottomqfs, BYNUMBER);

        // All rows share one project through the default filters, so the first row's calendar id
        // stands for the project; a missing calendar reads as 0.
        long defaultcalid = alltasks.get(0).getLong("projectcalid"); //项目日历
        PmtsTaskHelper.hasRunning(ctx, ResManager.loadKDString("检查项目日历", "PmtsTaskChecker_4", "mmc-pmts-business"));
        if (defaultcalid == 0) {
            PmtsTaskHelper.hasError(ctx, ResManager.loadKDString("该项目未维护项目默认日历，运算结束"
                    , "PmtsTaskChecker_5", "mmc-pmts-business"));
            setStop(true);
            return 0;
        }

        PmtsTaskHelper.hasRunning(ctx, ResManager.loadKDString("检查网络回路", "PmtsTaskChecker_6", "mmc-pmts-business"));
        //检查是否有网络运算回路
        Set topids = new HashSet<>();
        Set totalids = new HashSet<>();
        for (DynamicObject task : alltasks) {
            totalids.add(task.getLong("id"));
        }
        for (DynamicObject kktask : kktasks) {
            topids.add(kktask.getLong("id"));
        }
        // Starting rows for the walk: tasks with no predecessor, so parentid is empty. Each path
        // begins as project name plus task name, and idpath begins as the task's own id.
        DataSet kkset = QueryServiceHelper.queryDataSet("PMTS_TASK_KK",
                "pmts_task", "prepositiontaskentry.prepositiontask.id as parentid,"
                        + "id,projectnum.name as parentname,name,plantime,needtime,wbs.id as wbsid",
                topqfs, BYNUMBER);
        kkset = kkset.select("parentid,id,wbsid,concat(parentname,'_',name) as path,id as idpath,plantime,needtime");
        boolean hasCircle = this.checkCircle(totalids, topids, kkset);
        // checkCircle has already reported the loop and called setStop, so returning here only
        // skips the statistics.
        if (hasCircle) {
            return 0;
        }

        PmtsTaskHelper.hasRunning(ctx, ResManager.loadKDString("收集任务信息", "PmtsTaskChecker_7", "mmc-pmts-business"));
        //封装统计任务数量表体
        createStatistics(kktasks.size() + tltasks.size(), alltasks);
        return 0;
    }


    /**
     * Loads this run's detail record, finds the row type of its entryentity_sta collection so new
     * rows can be created, and appends eight label/count rows before saving.
     */
    private void createStatistics(int count, DynamicObjectCollection alltasks) {
        long detailId = TaskScheduleDetailHelper.getDetailid(ctx);
        ORM orm = ORM.create();
        BasedataEntityType mType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType("pmts_taskschedule_detail");
        DynamicObject detailObj = BusinessDataServiceHelper.loadSingle(detailId, mType);

        DynamicObjectType entryTP = null;
        // Stops at the first property named entryentity_sta; every new row below is built from
        // that row type.
        for (IDataEntityProperty property : mType.getProperties()) {
            if (property.getName().equals("entryentity_sta")) {
                EntryProp entryProp = (EntryProp) property;
                entryTP = entryProp.getDynamicCollectionItemPropertyType();
                break;
            }
        }
        DynamicObjectCollection staEntrys = detailObj.getDynamicObjectCollection("entryentity_sta");

        DynamicObject staEntry = orm.newDynamicObject(entryTP);
        staEntry.set(STATICS, ResManager.loadKDString("项目任务总数", "PmtsTaskChecker_8", "mmc-pmts-business"));
        staEntry.set(QTY, alltasks.size());
        staEntrys.add(staEntry);

        int plantime = 0;
        int islcb = 0;
        int notStart = 0;
        int isStart = 0;
        int ispause = 0;
        int isEnd = 0;
        int hasLimt = 0;

        for (DynamicObject task : alltasks) {
            // compareTo ignores scale, so a stored 0.00 counts as zero duration.
            if (task.getBigDecimal("plantime").compareTo(BigDecimal.ZERO) == 0) {
                plantime++;
            }

            // scheduletype 3 or 4 counts toward the milestone row; getString results are compared
            // with equals, so these fields are expected to be non-null.
            if (task.getString("scheduletype").equals("3") || task.getString("scheduletype").equals("4")) {
                islcb++;
            }

            // Status codes 1 to 4 are counted separately; a task with any other status adds to
            // none of the four counts.
            if (task.getString("executestatus").equals("1")) {
                notStart++;
            }

            if (task.getString("executestatus").equals("2")) {
                isStart++;
            }

            if (task.getString("executestatus").equals("3")) {
                ispause++;
            }

            if (task.getString("executestatus").equals("4")) {
                isEnd++;
            }

            // A limit counts only when both its type and its date are set; a task with both limits
            // filled still adds one.
            boolean hasLO = Objects.nonNull(task.get("limitone")) && Objects.nonNull(task.get("limitonedate"));
            boolean hasLT = Objects.nonNull(task.get("limittwo")) && Objects.nonNull(task.get("limittwodate"));
            if (hasLO || hasLT) {
                hasLimt++;
            }
        }

        DynamicObject plEntry = orm.newDynamicObject(entryTP);
        plEntry.set(STATICS, ResManager.loadKDString("工期为0的任务", "PmtsTaskChecker_9", "mmc-pmts-business"));
        plEntry.set(QTY, plantime);
        staEntrys.add(plEntry);

        DynamicObject lcbEntry = orm.newDynamicObject(entryTP);
        lcbEntry.set(STATICS, ResManager.loadKDString("里程碑任务", "PmtsTaskChecker_10", "mmc-pmts-business"));
        lcbEntry.set(QTY, islcb);
        staEntrys.add(lcbEntry);

        DynamicObject nsEntry = orm.newDynamicObject(entryTP);
        nsEntry.set(STATICS, ResManager.loadKDString("未开始任务", "PmtsTaskChecker_11", "mmc-pmts-business"));
        nsEntry.set(QTY, notStart);
        staEntrys.add(nsEntry);

        DynamicObject isEntry = orm.newDynamicObject(entryTP);
        isEntry.set(STATICS, ResManager.loadKDString("正在进行的任务", "PmtsTaskChecker_12", "mmc-pmts-business"));
        isEntry.set(QTY, isStart);
        staEntrys.add(isEntry);

        DynamicObject ipEntry = orm.newDynamicObject(entryTP);
        ipEntry.set(STATICS, ResManager.loadKDString("暂停的任务", "PmtsTaskChecker_13", "mmc-pmts-business"));
        ipEntry.set(QTY, ispause);
        staEntrys.add(ipEntry);

        DynamicObject ieEntry = orm.newDynamicObject(entryTP);
        ieEntry.set(STATICS, ResManager.loadKDString("完工的任务", "PmtsTaskChecker_14", "mmc-pmts-business"));
        ieEntry.set(QTY, isEnd);
        staEntrys.add(ieEntry);

        DynamicObject hlEntry = orm.newDynamicObject(entryTP);
        hlEntry.set(STATICS, ResManager.loadKDString("有限制条件的任务", "PmtsTaskChecker_15", "mmc-pmts-business"));
        hlEntry.set(QTY, hasLimt);
        staEntrys.add(hlEntry);

        // The rows are appended to whatever the collection already holds and saved in one call.
        SaveServiceHelper.save(new DynamicObject[]{detailObj});
    }

    /**
     * Breadth-first walk over predecessor links. topids is the current level, totalset holds the
     * accumulated path ending at each task of that level, and each call finds the tasks whose
     * predecessor is in topids, extends their paths, checks for a repeat id and recurses with the
     * new level. Returns true only when a loop is found.
     */
    private boolean checkCircle(Set totalids, Set topids, DataSet totalset) {
        boolean hasCircle = false;

        QFilter normalqf = new QFilter("prepositiontaskentry.prepositiontask.id", "in", topids.toArray());
        DataSet taskset = QueryServiceHelper.queryDataSet("PMTS_TASK_KK",
                "pmts_task", "prepositiontaskentry.prepositiontask.name as parentname,"
                        + "name,prepositiontaskentry.prepositiontask.id as parentid,plantime,needtime,id,"
                        + "wbs.id as wbsid",
                normalqf.toArray(), BYNUMBER);
        //如果dataset的取某个变量会被销毁，因此需要保留一个变量
        DataSet newset = taskset.copy();
        DataSet newtotalset = totalset.copy();

        // No task follows the current level, so the walk ends without a loop.
        if (taskset.isEmpty()) {
            return hasCircle;
        }

        taskset = taskset.select("wbsid as cwbsid,parentid,id,name as path,plantime as cplantime,needtime as cneedtime");
        // Joins each child to the path ending at its predecessor. The child's own name becomes
        // cpath; path, idpath, plantime, needtime and wbsid come from the predecessor's
        // accumulated row.
        taskset = taskset.leftJoin(totalset)
                .on("parentid", "id")
                .select(new String[]{"parentid", "cwbsid", "id", "path cpath", "cplantime", "cneedtime"},
                        new String[]{"path", "idpath", "plantime", "needtime", "wbsid"}).finish();

        Set currids = new HashSet<>();

        for (Iterator<Row> iterator = taskset.iterator(); iterator.hasNext(); ) {
            Row row = iterator.next();
            String path = row.getString("path");
            String cpath = row.getString("cpath");

            if (CollectionUtils.isNotEmpty(param.getWbsid())) {
                // Under a WBS restriction both the child and its predecessor must lie in the
                // listed WBS ids. A mismatch is reported, but the loop continues and the run is
                // not stopped.
                if (!param.getWbsid().contains(row.getLong("cwbsid")) || !param.getWbsid().contains(row.getLong("wbsid"))) {
                    PmtsTaskHelper.hasError(ctx, ResManager.loadKDString("当前WBS节点下的任务关系维护了非当前WBS节点任务，计算失败。", "PmtsTaskChecker_5", "mmc-pmts-business"));
                }
            }

            double plantime = Double.parseDouble(row.getString("plantime"));
            double needtime = Double.parseDouble(row.getString("needtime"));
            double cplantime = Double.parseDouble(row.getString("cplantime"));
            double cneedtime = Double.parseDouble(row.getString("cneedtime"));

            // Records every extended path, not only complete ones. Example: predecessor path "P_A"
            // with plantime 3 and child B with plantime 2 gives path "P_A_B" and plantime 5.0.
            Map pathMap = new HashMap<>();
            pathMap.put("path", path + "_" + cpath);
            pathMap.put("plantime", plantime + cplantime);
            pathMap.put("needtime", needtime + cneedtime);
            ctx.getPaths().add(pathMap); //收集所有路径

            // idpath lists the ids along the path joined by "_". Example: idpath "5_8" and child
            // id 5 means the path returns to task 5, a loop.
            String[] pathArr = row.getString("idpath").split("_");
            for (int i = 0; i < pathArr.length; i++) {
                if (pathArr[i].equals(row.getString("id"))) {
                    hasCircle = true;
                    StringBuilder msg = new StringBuilder();
                    msg.append(cpath).append(ResManager.loadKDString("存在循环引用，引用路径为", "PmtsTaskChecker_16", "mmc-pmts-business"));
                    msg.append(path);
                    PmtsTaskHelper.hasError(ctx, msg.toString());
                    setStop(true);
                    return hasCircle;
                }
            }
            // Children that passed the check form the next level.
            currids.add(row.getLong("id"));
        }

        if (!currids.isEmpty()) {
            // Rebuilds the same join from the preserved copies, because taskset was consumed by
            // the loop above.
            newset = newset.select("parentid,id,wbsid,name as path,plantime as cplantime,needtime as cneedtime");
            DataSet s1 = newset.leftJoin(newtotalset)
                    .on("parentid", "id")
                    .select(new String[]{"parentid", "id", "path cpath", "cplantime", "cneedtime"},
                            new String[]{"path", "idpath", "plantime", "needtime", "wbsid"}).finish().copy();

            // Carries each path one level deeper. Example: idpath "5" with child 8 becomes "5_8",
            // and the child's times are added to the running totals.
            DataSet s2 = s1.select(new String[]{"parentid", "wbsid", "id", "concat(path,'_',cpath) as path", "concat(idpath,'_',id) as idpath",
                    "cplantime+plantime as plantime", "cneedtime+needtime as needtime"}).copy();
            //下一层
            hasCircle = checkCircle(totalids, currids, s2);
        }
        return hasCircle;
    }

    /**
     * Shared scope for all task queries: the parameter's project, version empty or 0, the plan
     * type when its id is above 0, and the WBS ids when any are given. The conditions apply
     * together, and each call builds a new list that callers may extend.
     */
    public List<QFilter> getDefaultFilters() {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("projectnum", "=", param.getProjectid()));
        filters.add(new QFilter("version", "is null", null).or("version", "=", 0));
        if (param.getPlanTypeid() > 0) {
            filters.add(new QFilter("plantype.id", "=", param.getPlanTypeid()));
        }
        if (CollectionUtils.isNotEmpty(param.getWbsid())) {
            filters.add(new QFilter("wbs.id", "in", param.getWbsid()));
        }
        return filters;
    }
}
