/*
 * Models one node of the scheduling network, used by both the by-day and the by-hour scheduler.
 * setTaskInfo copies a task record's need duration, time unit, calendar, status, logic type and
 * project dates, plus two schedule parameters, into the node. addPreviousTask links two nodes in
 * both directions. Subclasses supply duration conversion, free-task detection and the late-time
 * pass. Apart from the two late finish setters, this class never writes the time fields or isCal
 * flags; it only exposes them through getters.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.pmts.business.helper.PmtsProjectCalendarHelper;
import kd.pmc.pmts.business.helper.PmtsTaskHelper;

/**
 * 排程计算的任务节点：工期、日历、前后置关系，以及最早/最晚开始完成时间（正常工期与需求工期各四个）
 */
public abstract class AbstractPmtsTask {

    /**
     * Run context passed to the calendar and error helpers; the schedule service hands the same
     * instance to every node of one run.
     */
    protected PmtsTaskRunTimeInfo ctx;

    private final String taskNumber;

    /** 工期 */
    protected BigDecimal dut;

    /** 需求工期 */
    protected BigDecimal needdut = BigDecimal.ZERO;

    /** 工期时间单位 */
    protected long tlunitid;

    /** 工期是否已换算 */
    protected boolean iscaldut;

    /** 任务日历，未维护时取项目日历 */
    protected long calid;

    /**
     * Project begin date in epoch milliseconds; getStandardHours reads the calendar day at this
     * instant.
     */
    private long projectdate;

    /**
     * Project end date in epoch milliseconds.
     */
    private long projectenddate;

    /**
     * Project calendar id; calid falls back to it when the task record has no calendar.
     */
    private long projectcalenid;

    /** 执行状态 */
    protected String status = "";

    /** 逻辑类型 */
    protected String logictype = "";

    /**
     * Stays "1" only until setTaskInfo replaces it with the parameter's value.
     */
    private String crossgroup = "1";

    /** 以项目结束时间为最晚完成时间 */
    protected boolean isusehopetime;

    /** 开口任务 */
    protected boolean iskk;

    /**
     * The four isCal flags start false and are not set in this class.
     */
    protected boolean isCalEST;

    protected boolean isCalEFT;

    protected boolean isCalLST;

    protected boolean isCalLFT;

    /**
     * All eight times are epoch milliseconds; the schedule service turns each into a Date for the
     * record.
     */
    protected long earlyStartTime;

    protected long earlyFinishTime;

    protected long lateStartTime;

    protected long lateFinishTime;

    /**
     * Need-duration counterparts of the four times above, written to the "n"-prefixed date fields.
     */
    protected long earlyNeedSTime;

    protected long earlyNeedFTime;

    protected long lateNeedSTime;

    protected long lateNeedFTime;

    /**
     * Kept index-aligned with previousInfoTasks, because addPreviousTask appends to both lists
     * together.
     */
    private final List<AbstractPmtsTask> previousTasks = new ArrayList<>();

    private final List<PmtsTaskPreviousInfo> previousInfoTasks = new ArrayList<>();

    /**
     * Filled by the successors' addPreviousTask calls, never by this node's own calls.
     */
    protected final List<AbstractPmtsTask> nextTasks = new ArrayList<>();

    /**
     * Each entry wraps the same relation object that the successor keeps in its previousInfoTasks.
     */
    private final List<PmtsTaskPostInfo> postTaskInfos = new ArrayList<>();

    /**
     * Only the number, planned duration and context are set here; the other fields keep their
     * defaults until setTaskInfo runs.
     */
    public AbstractPmtsTask(String taskNumber, BigDecimal plantime, PmtsTaskRunTimeInfo ctx) {
        this.taskNumber = taskNumber;
        this.dut = plantime;
        this.ctx = ctx;
    }

    /**
     * 取任务单的需求工期、时间单位、日历、执行状态、逻辑类型及项目开始结束时间，排程参数的网络类型与固定结束
     */
    public void setTaskInfo(DynamicObject pmtstask, PmtsTaskScheduleParamter param) {
        // The task must reference a project that has both begin and end dates, because all three
        // values are dereferenced.
        DynamicObject project = pmtstask.getDynamicObject("projectnum");
        needdut = pmtstask.getBigDecimal("needtime");
        tlunitid = pmtstask.getLong("timeunit");
        projectcalenid = project.getLong("pjcale");
        // A stored calendar of 0 counts as unset.
        calid = pmtstask.getLong("calendar") == 0 ? projectcalenid : pmtstask.getLong("calendar");
        projectdate = project.getDate("begindate").getTime();
        projectenddate = project.getDate("enddate").getTime();
        status = pmtstask.getString("executestatus");
        logictype = pmtstask.getString("logictype");
        crossgroup = param.getCrossgroup();
        isusehopetime = param.isUsehopetime();
    }

    /**
     * 本任务以prev为前置，prev的后置同序加入本任务
     */
    public void addPreviousTask(AbstractPmtsTask prev, String logic, BigDecimal delayTime, String delaytype) {
        // One relation object is shared by both ends, so logic, delay and delay type read the same
        // from the predecessor and the successor.
        PmtsTaskPreviousInfo relation = new PmtsTaskPreviousInfo(prev, logic, delayTime, delaytype);
        previousTasks.add(prev);
        previousInfoTasks.add(relation);
        // Writes directly into the predecessor's private lists, which Java allows within the same
        // class.
        prev.nextTasks.add(this);
        prev.postTaskInfos.add(new PmtsTaskPostInfo(this, relation));
    }

    /**
     * 计算最早时间前先把工期换算为计算单位
     */
    public void calEarlyTime() {
        // Only converts the duration here; this class sets no early times.
        convertTL();
    }

    public abstract void calculateLT();

    public abstract void calLaterTime(List<PmtsTaskPostInfo> postTasks, AbstractPmtsTask abstask);

    public abstract boolean isFreeTask(DynamicObject pmtstask);

    public abstract void convertTL();

    public void hasError(String msg) {
        PmtsTaskHelper.hasError(ctx, msg);
    }

    /**
     * 任务日历一天的标准工时（小时）
     */
    public long getStandardHours() {
        // Takes the working day at the project begin date in the task's calendar. Integer division
        // truncates: 08:00-16:00 is 28,800,000 ms, which gives 8, while 08:00-12:30 gives 4.
        Map day = PmtsProjectCalendarHelper.getCurrDateMap(projectdate, calid, ctx);
        return (PmtsProjectCalendarHelper.getWorkFinshDate(day) - PmtsProjectCalendarHelper.getWorkStartDate(day)) / 3600000L;
    }

    public BigDecimal getDut() {
        return dut;
    }

    public BigDecimal getNeeddut() {
        return needdut;
    }

    public long getCalid() {
        return calid;
    }

    public long getProjectdate() {
        return projectdate;
    }

    public long getProjectenddate() {
        return projectenddate;
    }

    public long getProjectcalenid() {
        return projectcalenid;
    }

    public String getCrossgroup() {
        return crossgroup;
    }

    public List<AbstractPmtsTask> getPreviousTasks() {
        return previousTasks;
    }

    public List<PmtsTaskPreviousInfo> getPreviousInfoTasks() {
        return previousInfoTasks;
    }

    public List<AbstractPmtsTask> getNextTasks() {
        return nextTasks;
    }

    public List<PmtsTaskPostInfo> getPostTaskInfos() {
        return postTaskInfos;
    }

    public boolean isCalEST() {
        return isCalEST;
    }

    public boolean isCalEFT() {
        return isCalEFT;
    }

    public boolean isCalLST() {
        return isCalLST;
    }

    public boolean isCalLFT() {
        return isCalLFT;
    }

    public long getEarlyStartTime() {
        return earlyStartTime;
    }

    public long getEarlyFinishTime() {
        return earlyFinishTime;
    }

    public long getLateStartTime() {
        return lateStartTime;
    }

    public long getLateFinishTime() {
        return lateFinishTime;
    }

    public long getEarlyNeedSTime() {
        return earlyNeedSTime;
    }

    public long getEarlyNeedFTime() {
        return earlyNeedFTime;
    }

    public long getLateNeedSTime() {
        return lateNeedSTime;
    }

    public long getLateNeedFTime() {
        return lateNeedFTime;
    }

    /**
     * The two late finish times are the only times that can be set from outside this class
     * hierarchy.
     */
    public void setLateFinishTime(long lateFinishTime) {
        this.lateFinishTime = lateFinishTime;
    }

    public void setLateNeedFTime(long lateNeedFTime) {
        this.lateNeedFTime = lateNeedFTime;
    }
}
