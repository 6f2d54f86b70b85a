/*
 * Computes day-based schedule times for one task on two parallel tracks, one driven by dut and one
 * by needdut, each with early and late start and finish times held in fields of AbstractPmtsTask.
 * calEarlyTime runs the forward pass from predecessors through one of four link handlers chosen by
 * a logic key, and calLaterTime runs the backward pass from successors. Each pass commits its
 * results only once every linked task has its own times, so calls can be repeated until all flags
 * are set. Every date step goes through PmtsProjectCalendarHelper, whose date maps carry work
 * date, work start and work finish as millisecond values and, after some steps, an "xs" offset.
 * isFreeTask handles a task with no links from the project start and end dates, and convertTL
 * rescales both durations once.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.day;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.business.helper.PmtsProjectCalendarHelper;
import kd.pmc.pmts.business.helper.PmtsTaskHelper;
import kd.pmc.pmts.business.task.taskschedule.model.AbstractPmtsTask;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskPostInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskPreviousInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

/**
 *
 * 基于天的计算模型计算
 *
 */
public class PmtsTask extends AbstractPmtsTask {

    /**
     * Used only in the two catch blocks, to record a failure before it is rethrown.
     */
    private static final Log log = LogFactory.getLog(PmtsTask.class);

    /**
     * ctx is the run-time context later handed to every PmtsProjectCalendarHelper call and to
     * PmtsTaskHelper.hasError.
     */
    public PmtsTask(String taskNumber, BigDecimal plantime, PmtsTaskRunTimeInfo ctx) {
        super(taskNumber, plantime, ctx);
    }

    /**
     * 计算最早开始时间与最早结束时间
     */

    @Override
    public void calEarlyTime() {
        // Any exception marks both early flags as done before it is rethrown, so a repeat call
        // returns at the guard below instead of failing again on the same data.
        try {
            // The start step is skipped once isCalEST is set, whether by calFirstEST, by a
            // completed predecessor loop, or by the catch block.
            if (!isCalEST) {
                // est and needest keep, per track, the candidate date map with the latest work
                // date seen so far; tempest and tempneedest receive the current predecessor's two
                // candidates.
                Map est = new HashMap();
                Map needest = new HashMap();
                Map tempest = new HashMap();
                Map tempneedest = new HashMap();
                // Ends true only when every predecessor already has its early finish computed.
                boolean isTmp = false;
                if (getPreviousTasks().isEmpty()) {
                    // 计算第一个节点,无前置的时候 只需要计算开始时间
                    calFirstEST();
                } else {
                    // 多个任务
                    for (int i = 0; i < getPreviousInfoTasks().size(); i++) {
                        PmtsTaskPreviousInfo previousInfoTask = getPreviousInfoTasks().get(i);
                        // The logic value selects the link handler: "1" finish-to-start, "2"
                        // finish-to-finish, "3" start-to-start, "4" start-to-finish. Each handler
                        // returns the normal-track map first and the need-track map second.
                        String logicKey = previousInfoTask.getLogic();
                        List<Map> ls = new ArrayList<>(8);// 第一个map是正常资源的时间 第二个是需求资源的最早结束时间
                        if (logicKey.equals("1")) {
                            ls = calEstByFS(previousInfoTask);
                        } else if (logicKey.equals("2")) {
                            ls = calEstByFF(previousInfoTask);
                        } else if (logicKey.equals("3")) {
                            ls = calEstBySS(previousInfoTask);
                        } else if (logicKey.equals("4")) {
                            ls = calEstBySF(previousInfoTask);
                        }
                        // Any other logic value leaves ls empty, and an error is reported through
                        // PmtsTaskHelper.hasError before ls is read.
                        if (ls.isEmpty()) {
                            PmtsTaskHelper.hasError(
                                ctx, ResManager.loadKDString("计算出错", "PmtsTask_0", "mmc-pmts-business"));
                        }
                        tempest = ls.get(0);
                        tempneedest = ls.get(1);
                        // Candidates are compared by work date only, so two candidates on the same
                        // day keep the one seen first even if their times of day differ.
                        long tempdate = getWkDate(tempest);
                        long tempneeddate = getWkDate(tempneedest);
                        // On the first predecessor the candidates are taken as they are, so the
                        // comparisons that follow compare them with themselves and change nothing.
                        if (i == 0) {// 第一次循环直接赋值给变量就可以了
                            est = tempest;
                            needest = tempneedest;
                        }
                        // Re-read on every iteration because est and needest may have been
                        // replaced by an earlier predecessor.
                        long estdate = getWkDate(est);
                        long needestdate = getWkDate(needest);
                        // Keeping the larger work date makes the task start no earlier than its
                        // most demanding predecessor. For example, candidates on day 10 and day 12
                        // give day 12.
                        if (tempdate > estdate) {// 数值小 改取值
                            est = tempest;
                        }
                        if (tempneeddate > needestdate) {// 数值小 改取值
                            needest = tempneedest;
                        }

                        // Once one predecessor lacks an early finish, isTmp stays false for the
                        // rest of the loop. isCalEST is then not set and the method returns at the
                        // guard, so a later call must run the whole loop again.
                        isTmp = (i == 0 || isTmp) && previousInfoTask.getPrevtask().isCalEFT();
                    }
                    if (isTmp) {
                        // 如果前置已经算完了 就可以取值了 这里好像不用管 第二天的后续开始时间
                        earlyStartTime = getWstDate(est);
                        // With logictype "2" and status "2", the need-track start ignores the
                        // predecessors. It is taken from the day getUnRestNextDate returns for the
                        // project date on this task's calendar.
                        if (logictype.equals("2") && status.equals("2")) {
                            // 普通任务 类型是FF 并且在施工状态的话
                            earlyNeedSTime = getWstDate(getUrNextDate(getDateMap(getProjectdate()), calid));
                        } else {
                            earlyNeedSTime = getWstDate(needest);
                        }

                        isCalEST = true;
                    }

                }
            }
            // Finish times are derived only after the start is known, and only once. An incomplete
            // predecessor loop therefore also leaves the finish unset.
            if (isCalEFT || !isCalEST) {
                return;
            }
            // A zero duration makes the task a single point, so finish equals start.
            if (getDut().compareTo(BigDecimal.ZERO) == 0) {// 历程碑特殊处理
                earlyFinishTime = getEarlyStartTime();
            } else {
                Map todayMap = getDateMap(getEarlyStartTime());
                // The start day itself counts as the first day, so a dut of 3 passes 2 to
                // getScheduleNextDate.
                todayMap = getScNextDate(getDut().subtract(BigDecimal.ONE), todayMap, calid);
                // When the helper adds an "xs" entry, that Long is added to the work start of the
                // reached day. Otherwise the finish is that day's work finish.
                if (todayMap.containsKey("xs")) {
                    Long xsdate = (Long)todayMap.get("xs");
                    earlyFinishTime = xsdate + getWstDate(todayMap);// 最早结束的时间加上时分秒的时间
                } else {
                    // 不跨天
                    earlyFinishTime = getWftDate(todayMap);
                }
            }

            // The need track repeats the same steps with needdut and earlyNeedSTime, independently
            // of the normal track.
            if (getNeeddut().compareTo(BigDecimal.ZERO) == 0) {// 里程碑特殊处理
                earlyNeedFTime = getEarlyNeedSTime();// 最早开始时间给需求资源的最早开始时间
            } else {
                Map todayMap = getDateMap(getEarlyNeedSTime());
                todayMap = getScNextDate(getNeeddut().subtract(BigDecimal.ONE), todayMap, calid);
                if (todayMap.containsKey("xs")) {
                    Long xsdate = (Long)todayMap.get("xs");
                    earlyNeedFTime = xsdate + getWstDate(todayMap);// 最早结束的时间加上时分秒的时间
                } else {
                    // 不跨天
                    earlyNeedFTime = getWftDate(todayMap);
                }
            }
            isCalEFT = true;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            isCalEST = true;
            isCalEFT = true;
            throw e;
        }
    }

    /**
     * Used for a task without predecessors. Both tracks start at the work start of the day
     * getUnRestNextDate returns for the project date. iskk is set here; calLaterTime clears it for
     * a task without successors.
     */
    private void calFirstEST() {
        // 第一个节点最早开始为项目开始时间套用当前日历计算
        Map todayMap = getDateMap(getProjectdate());
        // The map stores workstarttime as text, so it is parsed back to a long.
        earlyStartTime = Long.parseLong(getUrNextDate(todayMap, calid).get("workstarttime").toString());
        earlyNeedSTime = earlyStartTime;
        isCalEST = true;
        iskk = true;
    }

    /**
     * 计算最早开始时间基于类型为开始到完成
     * 
     * @param previousInfoTask
     * @return
     */
    private List<Map> calEstBySF(PmtsTaskPreviousInfo previousInfoTask) {
        // Start-to-finish: the predecessor's early start, plus any delay, gives the day this task
        // must finish on. Stepping back dut minus one days from it gives this task's early start
        // candidate.
        List<Map> mapList = new ArrayList<>(8);
        // 开始到完成 最早结束等于前置的最早开始时间加上延迟时间
        AbstractPmtsTask previousTask = previousInfoTask.getPrevtask();
        Map todayMap = null;
        Map needMap = null;

        // With a delay, the time is shifted by calculateDelayAsc, reduced to its work date, moved
        // one day forward by getTimeAsc and then onto a non-rest day of this task's calendar.
        // Without a delay, the predecessor's start day is used as it is.
        if (previousInfoTask.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {// 前置任务有延迟时间
            // 计算延迟时间
            // 前置任务时间的最早开始加上延迟的时间
            todayMap = calculateDelayAsc(previousInfoTask, previousTask.getEarlyStartTime());
            // Reducing to the work date discards the time of day the delay produced before the
            // one-day step.
            todayMap = getDateMap(getWkDate(todayMap));// 当天的日期↑
            todayMap = getTimeAsc(getWkDate(todayMap));// 算出它的最早结束
            todayMap = getUrNextDate(todayMap, calid);

            needMap = calculateDelayAsc(previousInfoTask, previousTask.getEarlyNeedSTime());
            needMap = getDateMap(getWkDate(needMap));// 当天的日期↑
            needMap = getTimeAsc(getWkDate(needMap));// 算出它的最早结束
            needMap = getUrNextDate(needMap, calid);
        } else {
            todayMap = getDateMap(previousTask.getEarlyStartTime());
            needMap = getDateMap(previousTask.getEarlyNeedSTime());
        }
        // 这里用里程碑的开始时间减持续时间点算出它的最早开始时间
        mapList.add(getScPrevDate(getDut().subtract(BigDecimal.ONE), todayMap));
        // Each track steps back from its own predecessor time with its own duration, so the two
        // candidates can fall on different days.
        mapList.add(getScPrevDate(needdut.subtract(BigDecimal.ONE), needMap));
        return mapList;
    }

    /**
     * 计算最早结束时间基于类型为开始到开始
     * 
     * @param previousInfoTask
     * @return
     */
    private List<Map> calEstBySS(PmtsTaskPreviousInfo previousInfoTask) {
        // Start-to-start: the candidates are the predecessor's early start days themselves. With a
        // delay, those days are shifted by calculateDelayAsc, moved one day on by getTimeAsc and
        // placed on a non-rest day of this task's calendar. No duration step is needed because the
        // candidate is already a start.
        List<Map> mapList = new ArrayList<>(8);
        // 开始到开始 当前任务的最早开始时间等于前置任务的最早开始加上逻辑类型时长
        AbstractPmtsTask previousTask = previousInfoTask.getPrevtask();
        if (previousInfoTask.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {// 前置任务有延迟时间
            // 计算延迟时间
            // 前置任务时间的最早开始加上延迟的时间
            Map tempest = calculateDelayAsc(previousInfoTask, previousTask.getEarlyStartTime());
            tempest = getDateMap(getWkDate(tempest));// 当天的日期↑
            tempest = getTimeAsc(getWkDate(tempest));
            tempest = getUrNextDate(tempest, calid);// 算出他的最早开始
            Map tempneedest = calculateDelayAsc(previousInfoTask, previousTask.getEarlyNeedSTime());
            tempneedest = getDateMap(getWkDate(tempneedest));// 当天的日期↑
            tempneedest = getTimeAsc(getWkDate(tempneedest));
            tempneedest = getUrNextDate(tempneedest, calid);// 算出他的最早开始

            mapList.add(tempest);
            mapList.add(tempneedest);

        } else {
            Map tempest = getDateMap(previousTask.getEarlyStartTime());
            Map tempneedest = getDateMap(previousTask.getEarlyNeedSTime());// 需求资源的最早开始
            mapList.add(tempest);
            mapList.add(tempneedest);
        }

        return mapList;

    }

    /**
     * @param previousInfoTask 计算最早开始时间 基于逻辑类型为结束到结束
     * @return
     */
    private List<Map> calEstByFF(PmtsTaskPreviousInfo previousInfoTask) {
        // Finish-to-finish: the predecessor's early finish gives this task's finish day, and
        // stepping back dut minus one days yields the start candidate. Unlike the other links, the
        // delayed path goes straight to a non-rest day without the extra getTimeAsc step.
        List<Map> mapList = new ArrayList<>(8);
        // 完成到完成 最早结束时间等于前置的最早结束加上持续天数 再根据当前这个节点的日历锁定开始时间
        AbstractPmtsTask previousTask = previousInfoTask.getPrevtask();

        Map todayMap = null;
        Map needMap = null;

        if (previousInfoTask.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {// 前置任务有延迟时间
            // 计算延迟时间
            // 前置任务时间的最早结束加上延迟的时间
            todayMap = calculateDelayAsc(previousInfoTask, previousTask.getEarlyFinishTime());
            todayMap = getDateMap(getWkDate(todayMap));// 当天的日期↑
            todayMap = getUrNextDate(todayMap, calid);

            needMap = calculateDelayAsc(previousInfoTask, previousTask.getEarlyNeedFTime());
            needMap = getDateMap(getWkDate(needMap));// 当天的日期↑
            needMap = getUrNextDate(needMap, calid);
        } else {
            todayMap = getDateMap(previousTask.getEarlyFinishTime());
            needMap = getDateMap(previousTask.getEarlyNeedFTime());
        }
        mapList.add(getScPrevDate(getDut().subtract(BigDecimal.ONE), todayMap));
        mapList.add(getScPrevDate(getNeeddut().subtract(BigDecimal.ONE), needMap));
        return mapList;
    }

    /**
     * 基于逻辑类型是完成到开始计算最早开始时间
     * 
     * @param previousInfoTask
     * @return
     */
    private List<Map> calEstByFS(PmtsTaskPreviousInfo previousInfoTask) {
        // Finish-to-start: the candidate is one scheduled day after the predecessor's early
        // finish, so a predecessor ending on day 10 gives day 11. With a delay, the delayed day is
        // moved one day on and then onto a non-rest day of this task's calendar.
        List<Map> mapList = new ArrayList<>(8);
        // 完成到开始 当前任务的最早开始时间等于前置任务的最早结束加上延迟时间
        AbstractPmtsTask previousTask = previousInfoTask.getPrevtask();
        if (previousInfoTask.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {// 前置任务有延迟时间
            // 计算延迟时间
            // 前置任务时间的最早结束加上延迟的时间
            Map todayMap = calculateDelayAsc(previousInfoTask, previousTask.getEarlyFinishTime());
            todayMap = getDateMap(getWkDate(todayMap));// 当天的日期↑
            todayMap = getTimeAsc(getWkDate(todayMap));
            mapList.add(getUrNextDate(todayMap, calid));// 算出他的最早开始

            Map needMap = calculateDelayAsc(previousInfoTask, previousTask.getEarlyNeedFTime());
            needMap = getDateMap(getWkDate(needMap));// 当天的日期↑
            needMap = getTimeAsc(getWkDate(needMap));
            mapList.add(getUrNextDate(needMap, calid));// 算出他的最早开始

        } else {
            // Without a delay no getUnRestNextDate step follows; the day comes straight from the
            // one-day getScheduleNextDate step.
            mapList.add(getTimeAsc(getWkDate(getDateMap(previousTask.getEarlyFinishTime()))));
            // 需求资源的最早开始时间
            mapList.add(getTimeAsc(getWkDate(getDateMap(previousTask.getEarlyNeedFTime()))));
        }
        return mapList;
    }

    /**
     * Both branches make the same call because calLaterTime sets isCalLST and isCalLFT together.
     * The second call runs only when the first left them unset, for example because a successor
     * had no late times yet.
     */
    @Override
    public void calculateLT() {
        if (!isCalLST()) {
            // 倒排开始时间 =? =结束-持续时间天
            calLaterTime(getPostTaskInfos(), this);
        }
        if (!isCalLFT()) {// 不算最晚结束 算最晚开始 这里还是用结束时间去推算
            // 倒排结束时间 = 下级最近的最晚开始
            calLaterTime(getPostTaskInfos(), this);
        }
    }

    /**
     * 计算最晚开始与最晚结束
     *
     * @param postTasks
     * @param abstask
     */
    @Override
    public void calLaterTime(List<PmtsTaskPostInfo> postTasks, AbstractPmtsTask abstask) {
        // abstask must be a PmtsTask or the cast throws ClassCastException; calculateLT passes
        // this. Emptiness and the loop bound use this instance's nextTasks while entries are read
        // from postTasks, so the two lists must match in length and order.
        PmtsTask task = (PmtsTask)abstask;
        // As in calEarlyTime, a failure marks both late flags done before rethrowing, so later
        // calls skip this task.
        try {
            Map lft = null;
            Map needlft = null;
            Map templft = null;
            Map tempneedlft = null;
            boolean isTmp = false;
            // Without successors, late times are fixed here only when both early times exist.
            // Otherwise the method returns and leaves the late flags unset.
            if (nextTasks.isEmpty()) {
                // 无后置
                // 算里程碑特殊处理,某些逻辑是 有后置或者无后置的 这个的里程碑是倒数第二个算法,这里要先置为有
                if (task.isCalEST() && task.isCalEFT()) {// 第一个任务也是最后一个任务 倒叙排序第一个任务是最后的计刻
                    // With isusehopetime, both finishes are pinned to the work finish of the
                    // project end date's day on the task's calendar. Each track's start is then
                    // found by stepping back its own duration minus one.
                    if (task.isusehopetime) {// 固定结束时间
                        Map pjdateMap = getDateMap(task.getProjectenddate(), task.getCalid());
                        task.lateFinishTime = getWftDate(pjdateMap);
                        task.lateNeedFTime = getWftDate(pjdateMap);
                        // 算出开始时间
                        Map startMap = getScPrevDate(task.getDut().subtract(BigDecimal.ONE), pjdateMap, task.getCalid());
                        Map needStartMap =
                            getScPrevDate(task.getNeeddut().subtract(BigDecimal.ONE), pjdateMap, task.getCalid());
                        task.lateStartTime = getWstDate(startMap);
                        task.lateNeedSTime = getWstDate(needStartMap);// 需求资源的最晚开始时间
                    } else if (task.getCrossgroup().equals("2")) {// 撞车类型以结束时间倒算
                        // 以结束时间去计算开始时间
                        Map startMap = getDateMap(task.lateFinishTime, task.getCalid());
                        Map needstartMap = getDateMap(task.lateNeedFTime, task.getCalid());
                        startMap = getScPrevDate(task.getDut().subtract(BigDecimal.ONE), startMap, task.getCalid());
                        needstartMap =
                            getScPrevDate(task.getNeeddut().subtract(BigDecimal.ONE), needstartMap, task.getCalid());
                        task.lateStartTime = getWstDate(startMap);
                        task.lateNeedSTime = getWstDate(needstartMap);
                    } else {
                        // 取推算
                        task.lateFinishTime = task.getEarlyFinishTime();
                        task.lateNeedFTime = task.getEarlyNeedFTime();
                        task.lateStartTime = task.getEarlyStartTime();
                        task.lateNeedSTime = task.getEarlyNeedSTime();// 需求资源最晚开始
                    }
                    // All three branches end with both late flags set and iskk cleared. The copy
                    // branch leaves late equal to early, so such a task has no slack.
                    task.isCalLFT = true;
                    task.isCalLST = true;
                    task.iskk = false;
                }

                return;
            }
            // Every successor must already have both late times. The first one that does not stops
            // the method with nothing stored, so this task can only be completed on a later call.
            for (int i = 0; i < nextTasks.size(); i++) {
                // 多于Mp这里是否需要进行循环 暂时不一致
                PmtsTaskPostInfo postInfo = postTasks.get(i);
                AbstractPmtsTask nextTask = postInfo.getPosttask();
                if (!nextTask.isCalLFT()) {
                    // 先计算完成到下级的数据 如果下级叶暂时没有计算最晚结束时间 退出
                    return;
                }
                if (!nextTask.isCalLST()) {
                    return;
                }

                // 逻辑类型定义 逻辑类型1 完成到开始
                if ("1".equals(postInfo.getLogic())) {
                    // Finish-to-start: this task must end one scheduled day before the successor's
                    // late start, so a successor starting late on day 20 gives day 19. With a
                    // delay, calculateDelayDesc moves back first and the result is then placed on
                    // a non-rest day of this task's calendar.
                    Map todayMap = null;
                    Map needMap = null;
                    if (postInfo.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {// 当前任务有延迟时间
                        // 计算延迟时间 规则 当前任务的最晚结束等于下一个任务的最晚开始时间 开始到开始时间减去逻辑类型持续时间加上延迟的时间
                        todayMap = calculateDelayDesc(postInfo, task, nextTask.getLateStartTime());
                        todayMap = getDateMap(getWkDate(todayMap));// 当天的日期↑
                        todayMap = getTimeDesc(getWkDate(todayMap));
                        // 一般是正常时间,然后从当前任务日历的休息日推
                        todayMap = getUrPrevDate(todayMap, task.getCalid());// 算出他的最晚结束
                        needMap = calculateDelayDesc(postInfo, task, nextTask.getLateNeedSTime());
                        needMap = getDateMap(getWkDate(needMap));// 当天的日期↑
                        needMap = getTimeDesc(getWkDate(needMap));
                        needMap = getUrPrevDate(needMap, task.getCalid());// 算出他的最晚结束

                        templft = todayMap;
                        tempneedlft = needMap;
                    } else {
                        // 当前任务的最晚结束等于下一个任务的最晚开始时间 开始到开始时间减去逻辑类型持续时间
                        todayMap = getDateMap(nextTask.getLateStartTime());
                        needMap = getDateMap(nextTask.getLateNeedSTime());

                        templft = getTimeDesc(getWkDate(todayMap));
                        tempneedlft = getTimeDesc(getWkDate(needMap));
                    }

                } else if ("2".equals(postInfo.getLogic())) {
                    // 结束到结束
                    Map todayMap = null;
                    // Finish-to-finish: the successor's late finish day, shifted back by any
                    // delay, is this task's late-finish candidate directly.
                    Map needMap = null;
                    if (postInfo.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {// 当前任务有延迟时间
                        // 计算延迟时间 规则 当前任务的最晚结束等于下一个任务的最晚结束时间减去延迟的时间
                        todayMap = calculateDelayDesc(postInfo, task, nextTask.getLateFinishTime());
                        todayMap = getDateMap(getWkDate(todayMap));// 当天的日期↑
                        // 一般是正常时间,然后从当前任务日历的休息日推
                        todayMap = getUrPrevDate(todayMap, task.getCalid());// 算出他的最晚结束
                        needMap = calculateDelayDesc(postInfo, task, nextTask.getLateNeedFTime());
                        needMap = getDateMap(getWkDate(needMap));// 当天的日期↑
                        // 一般是正常时间,然后从当前任务日历的休息日推
                        needMap = getUrPrevDate(needMap, task.getCalid());// 算出他的最晚结束
                    } else {
                        // 当前任务的最晚结束等于下一个任务的最晚结束时间减去逻辑类型
                        todayMap = getDateMap(nextTask.getLateFinishTime());
                        needMap = getDateMap(nextTask.getLateNeedFTime());
                    }
                    templft = todayMap;
                    tempneedlft = needMap;
                } else if ("3".equals(postInfo.getLogic())) {
                    // 开始到开始
                    Map todayMap = null;
                    // Start-to-start: the successor's late start day is the base, moved back by
                    // the delay and one more day when a delay exists. Stepping dut minus one days
                    // forward gives the late finish, because this task's start is the linked
                    // point.
                    Map needMap = null;
                    if (postInfo.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {// 当前任务有延迟时间
                        // 计算延迟时间 规则 当前任务的最晚结束等于下一个任务的最晚开始时间 开始到开始时间减去逻辑类型持续时间加上延迟的时间
                        todayMap = calculateDelayDesc(postInfo, task, nextTask.getLateStartTime());
                        todayMap = getDateMap(getWkDate(todayMap));// 当天的日期↑
                        todayMap = getTimeDesc(getWkDate(todayMap));
                        todayMap = getUrPrevDate(todayMap, task.getCalid());

                        needMap = calculateDelayDesc(postInfo, task, nextTask.getLateNeedSTime());// 需求资源
                        needMap = getDateMap(getWkDate(needMap));// 当天的日期↑
                        needMap = getTimeDesc(getWkDate(needMap));// 算出它的最早结束
                        needMap = getUrPrevDate(needMap, task.getCalid());
                    } else {
                        // 当前任务的最晚结束等于下一个任务的最晚开始时间 开始到开始时间减去逻辑类型持续时间
                        todayMap = getDateMap(nextTask.getLateStartTime());
                        needMap = getDateMap(nextTask.getLateNeedSTime());// 需求资源
                    }
                    // 这里用里程碑的结束时间点加持续时间点算出它的最晚结束时间
                    templft = getScNextDate(task.getDut().subtract(BigDecimal.ONE), todayMap, task.getCalid());
                    tempneedlft = getScNextDate(task.getNeeddut().subtract(BigDecimal.ONE), needMap, task.getCalid());

                } else if ("4".equals(postInfo.getLogic())) {
                    // 开始到结束
                    Map todayMap = null;
                    // Start-to-finish: the successor's late finish, moved back by any delay, marks
                    // this task's latest start. Stepping dut minus one days forward gives its
                    // late-finish candidate.
                    Map needMap = null;
                    if (postInfo.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {// 当前任务有延迟时间
                        // 计算延迟时间 规则 当前任务的最晚结束等于下一个任务的最晚开始时间 开始到开始时间减去逻辑类型持续时间加上延迟的时间
                        todayMap = calculateDelayDesc(postInfo, task, nextTask.getLateFinishTime());
                        todayMap = getDateMap(getWkDate(todayMap));// 当天的日期↑
                        todayMap = getTimeDesc(getWkDate(todayMap));
                        todayMap = getUrPrevDate(todayMap, task.getCalid());

                        needMap = calculateDelayDesc(postInfo, task, nextTask.getLateNeedFTime());
                        needMap = getDateMap(getWkDate(needMap));// 当天的日期↑
                        needMap = getTimeDesc(getWkDate(needMap));// 算出它的最早结束
                        needMap = getUrPrevDate(needMap, task.getCalid());
                    } else {
                        todayMap = getDateMap(nextTask.getLateFinishTime());
                        needMap = getDateMap(nextTask.getLateNeedFTime());
                    }
                    // 这里用里程碑的最晚结束时间点算出它的最早开始时间
                    todayMap = getScNextDate(task.getDut().subtract(BigDecimal.ONE), todayMap, task.getCalid());
                    needMap = getScNextDate(task.getNeeddut().subtract(BigDecimal.ONE), needMap, task.getCalid());

                    templft = todayMap;
                    tempneedlft = needMap;
                }

                // The first successor seeds lft and needlft, so its comparison below is with
                // itself.
                if (i == 0) {// 第一次取值
                    lft = templft;
                    needlft = tempneedlft;
                }

                long tempdate = getWkDate(templft);
                long tempneeddate = getWkDate(tempneedlft);
                long lftdate = getWkDate(lft);
                long needlftdate = getWkDate(needlft);
                // The earliest work date wins, so successors yielding day 19 and day 17 leave day
                // 17 and every successor's constraint is met. Equal dates keep the earlier entry.
                if (tempdate < lftdate) {// 如果他的晚比我的晚要晚 就取我的时间
                    lft = templft;
                }
                if (tempneeddate < needlftdate) {// 需求资源的最晚结束
                    needlft = tempneedlft;
                }
                // The loop returns on any successor lacking a late finish, so isTmp is true
                // whenever the loop completes at least one pass.
                isTmp = nextTask.isCalLFT();

            }

            // Late times are written only when the early pass for this task has also finished.
            if (isTmp && task.isCalEST() && task.isCalEFT()) {
                // 最晚开始
                if (task.getDut().compareTo(BigDecimal.ZERO) == 0) {// 里程碑特殊处理
                    // For a zero duration, both late times take the work start of the chosen day
                    // rather than its work finish.
                    task.lateFinishTime = getWstDate(lft);// 里程碑的最晚开始和最晚结束相等
                    task.lateStartTime = task.lateFinishTime;// 最晚结束时间
                } else {
                    // Otherwise the late finish is the day's work finish and the start lies dut
                    // minus one days earlier. An "xs" entry is subtracted from that day's work
                    // finish instead of taking its work start.
                    task.lateFinishTime = getWftDate(lft);
                    Map todayMap = getScPrevDate(task.getDut().subtract(BigDecimal.ONE), lft, task.getCalid());
                    if (todayMap.containsKey("xs")) {
                        Long xsdate = (Long)todayMap.get("xs");
                        task.lateStartTime = getWftDate(todayMap) - xsdate;
                    } else {
                        // 不跨天
                        task.lateStartTime = getWstDate(todayMap);
                    }
                }
                // The need track repeats these steps with needdut and needlft.
                if (task.getNeeddut().compareTo(BigDecimal.ZERO) == 0) {// 里程碑特殊处理
                    task.lateNeedFTime = getWstDate(needlft);// 里程碑的最晚开始和最晚结束相等
                    task.lateNeedSTime = task.lateNeedFTime;// 最晚结束时间
                } else {
                    task.lateNeedFTime = getWftDate(needlft);
                    Map needMap = getScPrevDate(task.getNeeddut().subtract(BigDecimal.ONE), needlft, task.getCalid());
                    if (needMap.containsKey("xs")) {
                        Long xsdate = (Long)needMap.get("xs");
                        task.lateNeedSTime = getWftDate(needMap) - xsdate;
                    } else {
                        // 不跨天
                        task.lateNeedSTime = getWstDate(needMap);
                    }
                }
                task.isCalLST = true;
                task.isCalLFT = true;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            task.isCalLST = true;
            task.isCalLFT = true;
            throw e;
        }
    }

    /**
     * 根据时间获取地点为向下推的 获取第二天的开始时间
     * 
     * @param finishTime
     * @return
     */
    private Map getTimeAsc(long finishTime) {
        // Moves one scheduled day forward on this instance's calid. finishTime only selects the
        // starting day's map.
        Map todayMap = getDateMap(finishTime);
        todayMap = getScNextDate(BigDecimal.ONE, todayMap, calid);
        return todayMap;
    }

    /**
     * 根据时间按当前日历向前推算一天
     * 
     * @param finishTime
     * @return
     */
    private Map getTimeDesc(long finishTime) {
        // Counterpart of getTimeAsc: one scheduled day back on calid, through the two-argument
        // getScPrevDate.
        Map todayMap = getDateMap(finishTime);
        todayMap = getScPrevDate(BigDecimal.ONE, todayMap);
        return todayMap;
    }

    /**
     * 向前推算的延迟时间 一般是开始-时间
     *
     * @param postInfo
     * @param task
     * @param time
     * @return
     */
    private Map calculateDelayDesc(PmtsTaskPostInfo postInfo, PmtsTask task, long time) {
        // The date map, built on the successor's calendar, is copied into a new HashMap so delay
        // type 3 can overwrite entries without altering the map the helper returned. Types "1" and
        // "4" first step back to a non-rest day; type "2" does not. Any other type returns the
        // copy unshifted.
        Map startMap = new HashMap();
        startMap.putAll(getDateMap(time, postInfo.getPosttask().getCalid()));
        if (postInfo.getDelaytype().equals("1")) {
            // 自己日历
            startMap = getUrPrevDate(startMap, task.getCalid());
            startMap = getScPrevDate(postInfo.getDelayTime(), startMap, task.getCalid());
        } else if (postInfo.getDelaytype().equals("2")) {
            // 后置日历
            startMap = getScPrevDate(postInfo.getDelayTime(), startMap, postInfo.getPosttask().getCalid());
        } else if (postInfo.getDelaytype().equals("3")) {
            // 24小时
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The delay is in days and is converted to milliseconds, so 1.5 becomes 129,600,000.
            // The conversion goes through double and a long cast, which drops any fraction of a
            // millisecond.
            long delaytime = (long)(postInfo.getDelayTime().doubleValue() * (24 * 60 * 60 * 1000));
            long newsttime = Long.parseLong(startMap.get("workstarttime").toString()) - delaytime;
            // All three timestamps move by the same amount and are stored back as strings.
            // workdate1 is reformatted from the new workdate so the text and the number agree.
            long newwktime = Long.parseLong(startMap.get("workdate").toString()) - delaytime;
            long newfttime = Long.parseLong(startMap.get("workfinshtime").toString()) - delaytime;
            c.setTimeInMillis(newwktime);
            String newwkdate = sdf.format(c.getTime());
            startMap.put("workstarttime", String.valueOf(newsttime));
            startMap.put("workdate", String.valueOf(newwktime));
            startMap.put("workdate1", newwkdate);
            startMap.put("workfinshtime", String.valueOf(newfttime));
        } else if (postInfo.getDelaytype().equals("4")) {
            // 取项目日历 这里去掉了流程
            startMap = getUrPrevDate(startMap, task.getProjectcalenid());
            startMap = getScPrevDate(postInfo.getDelayTime(), startMap, task.getProjectcalenid());
        }
        return startMap;

    }

    /**
     * 向后推算的延迟时间 一般是结束+时间
     * 
     * @param previousInfoTask
     * @param time
     * @return
     */
    private Map calculateDelayAsc(PmtsTaskPreviousInfo previousInfoTask, long time) {
        // Mirror of calculateDelayDesc for the forward pass; the starting map is built on the
        // predecessor's calendar. A delay type outside "1" to "4" yields an empty map.
        Map finishMap = new HashMap();
        finishMap.putAll(getDateMap(time, previousInfoTask.getPrevtask().getCalid()));
        Map resultMap = new HashMap();
        switch (previousInfoTask.getDelaytype()) {
            case "1":
                resultMap = calDateByPCalendar(previousInfoTask, finishMap);
                break;
            case "2":// 后置日历
                resultMap = calDateByNCalendar(previousInfoTask, finishMap);
                break;
            case "3":// 24小时
                resultMap = calDateBy24Calendar(previousInfoTask, finishMap);
                break;
            case "4":// 计算项目日历
                resultMap = calDateByPJCalendar(previousInfoTask, finishMap);
                break;
            default:
                break;
        }
        return resultMap;
    }

    /**
     * 按项目日历计算
     * 
     * @param previousInfoTask
     * @param finishMap
     * @return
     */
    private Map calDateByPJCalendar(PmtsTaskPreviousInfo previousInfoTask, Map finishMap) {
        // Steps onto a non-rest day of the project calendar first, then schedules the delay on
        // that same calendar.
        finishMap = getUrNextDate(finishMap, getProjectcalenid());
        return getScNextDate(previousInfoTask.getDelayTime(), finishMap, getProjectcalenid());
    }

    /**
     * 按24小时计算
     * 
     * @param previousInfoTask
     * @param finishMap
     * @return
     */
    private Map calDateBy24Calendar(PmtsTaskPreviousInfo previousInfoTask, Map finishMap) {
        // Unlike the calendar-based variants, this ignores rest days: a delay of 0.5 adds
        // 43,200,000 ms to each timestamp. The result holds only these four keys, so any other
        // entry of finishMap, such as "xs", is dropped.
        Calendar c = Calendar.getInstance();
        Map rsMap = new HashMap();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long delaytime = (long)(previousInfoTask.getDelayTime().doubleValue() * (24 * 60 * 60 * 1000));
        long newsttime = Long.parseLong(finishMap.get("workstarttime").toString()) + delaytime;
        long newwktime = Long.parseLong(finishMap.get("workdate").toString()) + delaytime;
        long newfttime = Long.parseLong(finishMap.get("workfinshtime").toString()) + delaytime;
        c.setTimeInMillis(newwktime);
        String newwkdate = sdf.format(c.getTime());
        rsMap.put("workstarttime", String.valueOf(newsttime));
        rsMap.put("workdate", String.valueOf(newwktime));
        rsMap.put("workdate1", newwkdate);
        rsMap.put("workfinshtime", String.valueOf(newfttime));
        return rsMap;
    }

    /***
     * 按后置日历计算
     * 
     * @param previousInfoTask
     * @param finishMap
     * @return
     */
    private Map calDateByNCalendar(PmtsTaskPreviousInfo previousInfoTask, Map finishMap) {
        // calid is this task's own calendar, which is the successor side of the link being
        // evaluated.
        finishMap = getUrNextDate(finishMap, calid);
        return getScNextDate(previousInfoTask.getDelayTime(), finishMap, calid);
    }

    /**
     * 按前置日历计算延迟时间
     * 
     * @param previousInfoTask
     * @param finishMap
     * @return
     */
    private Map calDateByPCalendar(PmtsTaskPreviousInfo previousInfoTask, Map finishMap) {
        // 前置日历
        return getScNextDate(previousInfoTask.getDelayTime(), finishMap, previousInfoTask.getPrevtask().getCalid());
    }

    /**
     * Every date map comes from getCurrDateMap for the given calendar id; the one-argument
     * overload below uses this task's calid.
     */
    private Map getDateMap(long datetime, long cId) {
        return PmtsProjectCalendarHelper.getCurrDateMap(datetime, cId, ctx);
    }

    private Map getDateMap(long datetime) {
        return getDateMap(datetime, calid);
    }

    /**
     * totalcost is a number of days to schedule forward; callers pass a duration minus one, a
     * delay, or one.
     */
    private Map getScNextDate(BigDecimal totalcost, Map curMap, long cId) {
        return PmtsProjectCalendarHelper.getScheduleNextDate(totalcost, curMap, cId, ctx);
    }

    private Map getScPrevDate(BigDecimal totalcost, Map curMap) {
        return getScPrevDate(totalcost, curMap, calid);
    }

    private Map getScPrevDate(BigDecimal totalcost, Map curMap, long cId) {
        return PmtsProjectCalendarHelper.getSchedulePrevDate(totalcost, curMap, cId, ctx);
    }

    private Map getUrNextDate(Map curMap, long cId) {
        return PmtsProjectCalendarHelper.getUnRestNextDate(curMap, cId, ctx);
    }

    private Map getUrPrevDate(Map curMap, long cId) {
        return PmtsProjectCalendarHelper.getUnRestPrevDate(curMap, cId, ctx);
    }

    /**
     * Readers of a date map. Candidate comparisons use only the work date, while stored times use
     * the work start or work finish.
     */
    private long getWstDate(Map curMap) {
        return PmtsProjectCalendarHelper.getWorkStartDate(curMap);
    }

    private long getWftDate(Map curMap) {
        return PmtsProjectCalendarHelper.getWorkFinshDate(curMap);
    }

    private long getWkDate(Map curMap) {
        return PmtsProjectCalendarHelper.getWorkDate(curMap);
    }

    /**
     * A task with any predecessor or successor is not free and is left untouched. Otherwise its
     * whole window is derived from the project bounds: early start from the project date and late
     * finish from the project end date. Each duration is counted from those ends on the task's
     * calendar.
     */
    @Override
    public boolean isFreeTask(final DynamicObject pmtstask) {
        if (!getPreviousTasks().isEmpty() || !getNextTasks().isEmpty()) {
            return false;
        }
        // 计算该任务的紧前紧后
        Map estartMap = PmtsProjectCalendarHelper.getCurrDateMap(getProjectdate(), getCalid(), ctx);
        estartMap = PmtsProjectCalendarHelper.getUnRestNextDate(estartMap, getCalid(), ctx);
        Calendar pesc = Calendar.getInstance();
        pesc.setTimeInMillis(PmtsProjectCalendarHelper.getWorkStartDate(estartMap));
        Calendar peec = Calendar.getInstance();
        // Assigning pesc makes both variables refer to one Calendar. Neither is changed
        // afterwards, so a zero-duration task finishes at its start.
        if (getDut().compareTo(BigDecimal.ZERO) == 0) {// 里程碑特殊处理
            peec = pesc;
        } else {
            Map eendMap = PmtsProjectCalendarHelper
                .getScheduleNextDate(getDut().subtract(BigDecimal.ONE), estartMap, getCalid(), ctx);
            if (eendMap.containsKey("xs")) {
                Long xsdate = (Long)eendMap.get("xs");
                peec.setTimeInMillis(xsdate + PmtsProjectCalendarHelper.getWorkStartDate(eendMap));// 最早结束的时间加上时分秒的时间
            } else {
                peec.setTimeInMillis(PmtsProjectCalendarHelper.getWorkFinshDate(eendMap));
            }
        }

        Calendar npeec = Calendar.getInstance();
        // The need track has its own finish but shares the same early start.
        if (getNeeddut().compareTo(BigDecimal.ZERO) == 0) {// 里程碑特殊处理
            npeec = pesc;
        } else {
            Map neendMap = PmtsProjectCalendarHelper
                .getScheduleNextDate(getNeeddut().subtract(BigDecimal.ONE), estartMap, getCalid(), ctx);
            if (neendMap.containsKey("xs")) {
                Long xsdate = (Long)neendMap.get("xs");
                npeec.setTimeInMillis(xsdate + PmtsProjectCalendarHelper.getWorkStartDate(neendMap));// 最早结束的时间加上时分秒的时间
            } else {
                npeec.setTimeInMillis(PmtsProjectCalendarHelper.getWorkFinshDate(neendMap));
            }
        }

        // The late side starts from the work finish of the day getUnRestPrevDate returns for the
        // project end date.
        Map lendMap = PmtsProjectCalendarHelper.getCurrDateMap(getProjectenddate(), getCalid(), ctx);
        lendMap = PmtsProjectCalendarHelper.getUnRestPrevDate(lendMap, getCalid(), ctx);
        Calendar plec = Calendar.getInstance();
        plec.setTimeInMillis(PmtsProjectCalendarHelper.getWorkFinshDate(lendMap));
        Calendar plsc = Calendar.getInstance();
        if (getDut().compareTo(BigDecimal.ZERO) == 0) {// 里程碑特殊处理
            plsc = plec;
        } else {
            Map lstartMap = PmtsProjectCalendarHelper
                .getSchedulePrevDate(getDut().subtract(BigDecimal.ONE), lendMap, getCalid(), ctx);
            if (lstartMap.containsKey("xs")) {
                Long xsdate = (Long)lstartMap.get("xs");
                // Backward "xs" handling mirrors calLaterTime: the offset is subtracted from the
                // reached day's work finish.
                plsc.setTimeInMillis(PmtsProjectCalendarHelper.getWorkFinshDate(lstartMap) - xsdate);
            } else {
                plsc.setTimeInMillis(PmtsProjectCalendarHelper.getWorkStartDate(lstartMap));
            }
        }

        Calendar nplsc = Calendar.getInstance();
        if (getNeeddut().compareTo(BigDecimal.ZERO) == 0) {// 里程碑特殊处理
            nplsc = plec;
        } else {
            Map nlstartMap = PmtsProjectCalendarHelper
                .getSchedulePrevDate(getNeeddut().subtract(BigDecimal.ONE), lendMap, getCalid(), ctx);
            if (nlstartMap.containsKey("xs")) {
                Long xsdate = (Long)nlstartMap.get("xs");
                nplsc.setTimeInMillis(PmtsProjectCalendarHelper.getWorkFinshDate(nlstartMap) - xsdate);
            } else {
                nplsc.setTimeInMillis(PmtsProjectCalendarHelper.getWorkStartDate(nlstartMap));
            }
        }

        // Both tracks share the early start and the late finish; only the times tied to each
        // duration differ.
        earlyStartTime = pesc.getTimeInMillis();
        earlyFinishTime = peec.getTimeInMillis();
        lateStartTime = plsc.getTimeInMillis();
        lateFinishTime = plec.getTimeInMillis();
        earlyNeedSTime = pesc.getTimeInMillis();
        earlyNeedFTime = npeec.getTimeInMillis();
        lateNeedSTime = nplsc.getTimeInMillis();
        lateNeedFTime = plec.getTimeInMillis();

        // The same eight times are written to the DynamicObject under these property names, so the
        // record is filled without running the forward and backward passes.
        pmtstask.set("firststartdate", pesc.getTime());
        pmtstask.set("firstenddate", peec.getTime());
        pmtstask.set("laststartdate", plsc.getTime());
        pmtstask.set("lastenddate", plec.getTime());
        pmtstask.set("nfirststartdate", pesc.getTime());
        pmtstask.set("nfirstenddate", npeec.getTime());
        pmtstask.set("nlaststartdate", nplsc.getTime());
        pmtstask.set("nlastenddate", plec.getTime());

        return true;
    }

    /**
     * Runs once per instance because of iscaldut. The unit is loaded from the pmpd_timeunit cache
     * by tlunitid. When its number is "40", both durations are divided by 24 to two decimals with
     * HALF_UP, so 36 becomes 1.50 and 10 becomes 0.42. Other units leave the durations unchanged
     * but still set the flag.
     */
    @Override
    /**
     * 很多时候数据源为人为估工,里面单位不一定是天,可以转换一下
     */
    public void convertTL() {
        if (!iscaldut) {
            DynamicObject unitobj = BusinessDataServiceHelper.loadSingleFromCache(tlunitid, "pmpd_timeunit");
            String number = unitobj.getString("number");
            if (StringUtils.equals(number, "40")) {
                dut = dut.divide(new BigDecimal(24), 2, RoundingMode.HALF_UP);
                needdut = needdut.divide(new BigDecimal(24), 2, RoundingMode.HALF_UP);
            }
            iscaldut = true;
        }
    }

}
