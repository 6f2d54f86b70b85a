/*
 * Computes a project task's early and late start and finish times in two parallel sets, planned
 * (from dut) and need (from needdut), through a forward pass over predecessors and a backward pass
 * over successors. calEarlyTime takes the latest start that any predecessor link allows, and
 * calLaterTime takes the earliest finish that any successor link allows. Each pass completes only
 * after the neighbouring tasks have set their isCalEFT or isCalLFT/isCalLST flags. Until then the
 * method returns with this task's flags still false, so the same call can be made again later.
 * convertTL must run first: it converts durations to milliseconds and loads rate, which every
 * delay calculation multiplies by. All calendar stepping goes through PmtsProjectCalendarNewHelper
 * with the shared ctx.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.hour;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.business.helper.PmtsProjectCalendarNewHelper;
import kd.pmc.pmts.business.task.taskschedule.model.AbstractPmtsTask;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskPostInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskPreviousInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

public class PmtsNewTask extends AbstractPmtsTask {
    private static final Log log = LogFactory.getLog(PmtsNewTask.class);
    public PmtsNewTask(String taskNumber, BigDecimal plantime,PmtsTaskRunTimeInfo ctx) {
        super(taskNumber, plantime,ctx);
    }
    /**
     * Hours multiplier applied to every link delay. It stays 0 until convertTL copies
     * getStandardHours() into it, so a delay computed before then has zero length.
     * calculateDelayDesc uses the successor's rate, not this task's.
     */
    private long rate = 0;
    @Override
    public void calEarlyTime() {
        super.calEarlyTime();
        try {
        	// Skipped once the early start is known, so a repeated call does no extra work here.
        	if(!isCalEST) {
        		long est=0;
        		long needest=0;
        		long tempest=0;
        		long tempneedest=0;
        		boolean isTmp=false;
        		if(getPreviousTasks().isEmpty()) {
//        			获取到开始时间
        			calFirstEST();
        		}else{
//        			拿到所有的前置任务，计算早开始时间
        			for(int i=0;i<getPreviousInfoTasks().size();i++) {
        				PmtsTaskPreviousInfo previousInfoTask=getPreviousInfoTasks().get(i);
        				String logicKey=previousInfoTask.getLogic();
            			List<Long> ls=new ArrayList<>(8);
    					// Each branch returns a two-element list: index 0 is the candidate planned
    					// early start and index 1 the candidate need early start.
    					if(logicKey.equals("1")) {//完成-开始
    						ls=calEstByFS(previousInfoTask);
    					}else if(logicKey.equals("2")) {//完成-完成
    						ls=calEstByFF(previousInfoTask);
    					}else if(logicKey.equals("3")) {//开始-开始
    						ls=calEstBySS(previousInfoTask);
    					}else if(logicKey.equals("4")) {//开始-完成
    						ls=calEstBySF(previousInfoTask);
    					}
    					if(ls.isEmpty()) {
    						hasError(ResManager.loadKDString("计算出错", "PmtsNewTask_0", "mmc-pmts-business"));
    					}
    					tempest=ls.get(0);
    					tempneedest=ls.get(1);
    					// The first predecessor seeds both maxima, so the result never falls back
    					// to the initial 0; later predecessors can only raise them. Example:
    					// candidates 100 and 150 give est 150.
    					if(i==0) {
    						est=tempest;
    						needest=tempneedest;
    					}
    					if(tempest>est) {
    						est=tempest;
    					}
    					if(tempneedest>needest) {
    						needest=tempneedest;
    					}
    					// Stays true only while every predecessor checked so far has its early
    					// finish computed. One unfinished predecessor makes it false for the rest
    					// of the loop, and the early start is then left unset for a later call.
    					isTmp=(i==0 || isTmp) && previousInfoTask.getPrevtask().isCalEFT();
        			}
        			if(isTmp) {
        				this.earlyStartTime=est;
        				// When logictype and status are both "2", the need start ignores
        				// predecessors and uses the first step from the project date on this
        				// task's calendar. The planned start still follows the predecessors.
        				if(logictype.equals("2") && status.equals("2")) {//将需求最早开始时间设置为项目开始时间
        					this.earlyNeedSTime=getUrNextDate(getProjectdate(),this.calid);
        				}else {
        					this.earlyNeedSTime=needest;
        				}
        				isCalEST=true;
        			}
        		}
        	}
        	
//        	已知开始计算完成
        	if(!isCalEFT && isCalEST) {
        		// A zero duration makes finish equal start. Otherwise dut, in milliseconds after
        		// convertTL, is scheduled forward on this task's calendar; needdut below follows
        		// the same rule for the need finish.
        		if(dut.compareTo(BigDecimal.ZERO)==0){
        			this.earlyFinishTime=getEarlyStartTime();
        		}else {
        			this.earlyFinishTime=getScNextDate(this.dut, getEarlyStartTime(), this.calid);
        		}
            	
            	if(needdut.compareTo(BigDecimal.ZERO)==0){
            		this.earlyNeedFTime=getEarlyNeedSTime();
        		}else {
        			this.earlyNeedFTime=getScNextDate(this.needdut, getEarlyNeedSTime(), this.calid);
        		}
        		// Set only after both finish times exist, because successors' finish-based links
        		// read them.
        		isCalEFT=true;
        	}
        } catch (Exception e) {
        	// Both flags are forced true before rethrowing, so later calls skip this task instead
        	// of recomputing it.
        	log.error(e.getMessage(),e);
        	isCalEST=true;
        	isCalEFT=true;
        	throw e;
		}
    }

    private void calFirstEST() {
        // Both early starts begin at the first step forward from the project date on this task's
        // calendar.
        this.earlyStartTime=getUrNextDate(getProjectdate(),this.calid);
        this.earlyNeedSTime=earlyStartTime;
        isCalEST=true;
        this.iskk = true;
    }

    /**
     * Start-to-finish: the predecessor's early start, plus any delay, bounds this task's finish.
     * The candidate start is that time walked back by dut, and by needdut for the need time, on
     * this task's calendar.
     */
    private List<Long> calEstBySF(PmtsTaskPreviousInfo previousInfoTask) {
        List<Long> mapList = new ArrayList<>(8);
        AbstractPmtsTask previousTask = previousInfoTask.getPrevtask();
        long today = 0L;
        long need = 0L;
        if(previousInfoTask.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {
            today = calculateDelayAsc(previousInfoTask,previousTask.getEarlyStartTime());
            need = calculateDelayAsc(previousInfoTask,previousTask.getEarlyNeedSTime());
        } else {
            today = previousTask.getEarlyStartTime();
            need = previousTask.getEarlyNeedSTime();
        }
        mapList.add(getScPrevDate(dut,today)); //最早开始
        mapList.add(getScPrevDate(needdut,need)); //需求最早开始
        return mapList;
    }

    /**
     * Start-to-start: the candidate start is the predecessor's early start, delayed if a delay is
     * set, with no duration adjustment. Both branches add the same two values.
     */
    private List<Long> calEstBySS(PmtsTaskPreviousInfo previousInfoTask) {
        List<Long> mapList = new ArrayList<>(8);
        AbstractPmtsTask previousTask = previousInfoTask.getPrevtask();
        long tempest=0;
        long tempneedest=0;
        if(previousInfoTask.getDelayTime().compareTo(BigDecimal.ZERO)!=0) {
//        计算出最早开始时间
            tempest = calculateDelayAsc(previousInfoTask,previousTask.getEarlyStartTime());
            tempneedest = calculateDelayAsc(previousInfoTask,previousTask.getEarlyNeedSTime());
            mapList.add(tempest); //最早开始
            mapList.add(tempneedest);//需求开始
        }else {
            tempest = previousTask.getEarlyStartTime();
            tempneedest = previousTask.getEarlyNeedSTime();
            mapList.add(tempest); //最早开始
            mapList.add(tempneedest);//需求开始
        }
        return mapList;
    }

    /**
     * Finish-to-finish: the predecessor's early finish, plus any delay, is taken as this task's
     * finish. It is walked back by dut and by needdut to get the candidate starts.
     */
    private List<Long> calEstByFF(PmtsTaskPreviousInfo previousInfoTask) {
        List<Long> mapList = new ArrayList<>(8);
        AbstractPmtsTask previousTask = previousInfoTask.getPrevtask();
        long today = 0L;
        long need = 0L;
        if(previousInfoTask.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {
            today = calculateDelayAsc(previousInfoTask,previousTask.getEarlyFinishTime());
            need = calculateDelayAsc(previousInfoTask,previousTask.getEarlyNeedFTime());
        } else {
            today = previousTask.getEarlyFinishTime();
            need = previousTask.getEarlyNeedFTime();
        }
        mapList.add(getScPrevDate(dut,today));
        mapList.add(getScPrevDate(needdut,need));
        return mapList;
    }

    private List<Long> calEstByFS(PmtsTaskPreviousInfo previousInfoTask) {
//    	前置任务完成后当前任务开始，由前置最早完成时间算出当前任务最早开始时间
        AbstractPmtsTask previousTask=previousInfoTask.getPrevtask();
        long pcalid=previousTask.getCalid();
        List<Long> mapList = new ArrayList<>(8);
        long est=0;
        long nest=0;
        // With a delay, the result is stepped on this task's calendar inside calculateDelayAsc.
        // Without one, the step after the predecessor's finish is taken on the predecessor's
        // calendar (pcalid).
        if(previousInfoTask.getDelayTime().compareTo(BigDecimal.ZERO)!=0) {
//        	前置-后置有延迟
            est=calculateDelayAsc(previousInfoTask,previousTask.getEarlyFinishTime());
            mapList.add(est);
            nest=calculateDelayAsc(previousInfoTask,previousTask.getEarlyNeedFTime());
            mapList.add(nest);
        }else {
            long peft=getUrNextDate(previousTask.getEarlyFinishTime(),pcalid);
            long pneft=getUrNextDate(previousTask.getEarlyNeedFTime(),pcalid);
            mapList.add(peft);
            mapList.add(pneft);
        }
        return mapList;
    }

    @Override
    public void calculateLT() {
        // Two guarded attempts. The second runs only if the first left the late finish unset, for
        // example because a successor was not yet done.
        if(!this.isCalLST()) {
            //  首先计算本任务的最晚开始时间和最晚完成时间
            calLaterTime(getPostTaskInfos(),this);
        }
        if(!this.isCalLFT()) {
            //          最晚完成时间仍未算出时再计算一次
            calLaterTime(getPostTaskInfos(),this);
        }
    }

    @Override
    public void calLaterTime(List<PmtsTaskPostInfo> postTasks,AbstractPmtsTask abstask) {
        // The cast requires every task passed here to be a PmtsNewTask.
        PmtsNewTask task = (PmtsNewTask) abstask;
        try {
            long lft = 0L;long needlft = 0l;long templft = 0;long tempneedlft =0L;boolean isTmp=false;
            if(nextTasks.isEmpty()) {//nextTasks为空时就是最后任务
                // Late times of the last task are set only after its early times exist.
                if(task.isCalEST() && task.isCalEFT()) {
                    // 设置最晚开始和最晚结束时间
                    if(task.isusehopetime) {//以项目结束时间为最晚完成时间
                        // The project end date, stepped back on this task's calendar, becomes both
                        // late finishes. Both late starts are that date walked back by dut and by
                        // needdut.
                        long pjdate=getUrPrevDate(task.getProjectenddate(), task.getCalid());
                        task.lateFinishTime=pjdate;
                        task.lateNeedFTime=pjdate;
//					再根据工期算出最晚开始时间
                        task.lateStartTime=getScPrevDate(task.dut,pjdate,task.getCalid());
                        task.lateNeedSTime=getScPrevDate(task.needdut,pjdate, task.getCalid());
                    }else {
                        // With crossgroup "2", the late finishes already stored on the task are
                        // kept and only the late starts are derived from them. Otherwise late
                        // equals early, so the last task has no float.
                        if(task.getCrossgroup().equals("2")) {
                            task.lateStartTime=getScPrevDate(task.dut, task.lateFinishTime, task.getCalid());
                            task.lateNeedSTime=getScPrevDate(task.needdut, task.lateNeedFTime, task.getCalid());
                        }else {
                            task.lateFinishTime=task.getEarlyFinishTime();
                            task.lateNeedFTime=task.getEarlyNeedFTime();
                            task.lateStartTime=task.getEarlyStartTime();
                            task.lateNeedSTime=task.getEarlyNeedSTime();
                        }
                    }
                    task.isCalLFT=true;
                    task.isCalLST=true;
                    task.iskk=false;
                }
            }else {
                //  根据后置任务计算本任务的最晚完成时间和最晚开始时间
                for(int i=0;i<nextTasks.size();i++) {
                    // The emptiness check and the loop bound use the field nextTasks, but entries
                    // are read from postTasks. postTasks must therefore hold at least as many
                    // entries, in the same order.
                    PmtsTaskPostInfo postInfo = postTasks.get(i);
                    AbstractPmtsTask nextTask = postInfo.getPosttask();
                    // A successor without both late times stops the whole call with nothing
                    // changed, which leaves this task for a later pass.
                    if(!nextTask.isCalLFT()) {
                        return;
                    }
                    if(!nextTask.isCalLST()) {
                        return;//判断下一个任务的最晚开始时间和结束时间是否当计算过
                    }
                    long today = 0l; long need = 0l;
                    // Each branch yields templft, a candidate late finish for this task. Example:
                    // finish-to-start with no delay gives the step before the successor's late
                    // start on this task's calendar.
                    if("1".equals(postInfo.getLogic())) { //完成-开始关系
                        if(postInfo.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {
                            today=calculateDelayDesc(postInfo,task,nextTask.getLateStartTime());
                            need = calculateDelayDesc(postInfo,task,nextTask.getLateNeedSTime());
                            templft = today;tempneedlft = need;
                        }else {
                            today=getUrPrevDate(nextTask.getLateStartTime(), task.getCalid());
                            need = getUrPrevDate(nextTask.getLateNeedSTime(), task.getCalid());
                            templft = today;tempneedlft = need;
                        }

                    }else if("2".equals(postInfo.getLogic())){ //完成-完成关系
                        if(postInfo.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {
                            today=calculateDelayDesc(postInfo,task,nextTask.getLateFinishTime());
                            need=calculateDelayDesc(postInfo,task,nextTask.getLateNeedFTime());
                        }else {
                            today=getUrPrevDate(nextTask.getLateFinishTime(),task.getCalid());
                            need=getUrPrevDate(nextTask.getLateNeedFTime(),task.getCalid());
                        }
                        templft = today; tempneedlft = need;
                    }else if("3".equals(postInfo.getLogic())){ //开始-开始关系
                        if(postInfo.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {
                            today=calculateDelayDesc(postInfo,task,nextTask.getLateStartTime());
                            need=calculateDelayDesc(postInfo,task,nextTask.getLateNeedSTime());
                        }else {
                            today=getUrPrevDate(nextTask.getLateStartTime(),task.getCalid());
                            need=getUrPrevDate(nextTask.getLateNeedSTime(),task.getCalid());
                        }
                        // For start-based links, the time derived so far bounds this task's start.
                        // Walking it forward by dut (and needdut) turns it into a late finish; the
                        // start-to-finish branch below does the same.
                        today=getScNextDate(task.dut,today,task.getCalid());
                        need=getScNextDate(task.needdut,need,task.getCalid());
                        templft = today; tempneedlft = need;
                    }else if("4".equals(postInfo.getLogic())){ //开始-完成关系
                        if(postInfo.getDelayTime().compareTo(BigDecimal.ZERO) != 0) {
                            today=calculateDelayDesc(postInfo,task,nextTask.getLateFinishTime());
                            need=calculateDelayDesc(postInfo,task,nextTask.getLateNeedFTime());
                        }else {
                            today=getUrPrevDate(nextTask.getLateFinishTime(),task.getCalid());
                            need=getUrPrevDate(nextTask.getLateNeedFTime(),task.getCalid());
                        }
                        today=getScNextDate(task.dut,today,task.getCalid());
                        need=getScNextDate(task.needdut,need,task.getCalid());
                        templft = today; tempneedlft = need;
                    }
                    // The first successor seeds the minima and later ones can only lower them.
                    // Example: candidates 300 and 250 give lft 250.
                    if(i==0) {
                        lft=templft;
                        needlft=tempneedlft;
                    }
                    if(templft < lft) {
                        lft = templft;
                    }
                    if(tempneedlft < needlft) {
                        needlft = tempneedlft;
                    }
                    // Every successor that reaches this line has both late flags set, so this ends
                    // true whenever the loop completes.
                    isTmp=nextTask.isCalLFT();
                }
//            计算晚开始时间和最晚完成时间
                if(isTmp && task.isCalEST() && task.isCalEFT()) {
                    // Late finish takes the minimum. Late start equals it for a zero duration;
                    // otherwise it is walked back by dut on this task's calendar. The need times
                    // follow the same rule with needdut.
                    if(task.dut.compareTo(BigDecimal.ZERO)==0) {
                        task.lateFinishTime=lft;
                        task.lateStartTime=task.lateFinishTime;
                    }else {
                        task.lateFinishTime=lft;
                        task.lateStartTime=getScPrevDate(task.dut, lft, task.getCalid());
                    }
                    if(task.needdut.compareTo(BigDecimal.ZERO)==0) {
                        task.lateNeedFTime=needlft;
                        task.lateNeedSTime=task.lateNeedFTime;
                    }else {
                        task.lateNeedFTime=needlft;
                        task.lateNeedSTime=getScPrevDate(task.needdut, needlft, task.getCalid());
                    }
                    task.isCalLST=true;
                    task.isCalLFT=true;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            // Forced true before rethrowing, so this task is not recalculated.
            task.isCalLST=true;
            task.isCalLFT=true;
            throw e;
        }
    }
    private Long calculateDelayDesc(PmtsTaskPostInfo postInfo,PmtsNewTask task,long time) {
//    	time为后置任务对应的最晚时间，根据任务中间的延迟时间算出前置任务的时间
        long lft=time;
        // Delay length in milliseconds is delay × the successor's rate × 3,600,000. Example: delay
        // 2 with rate 8 gives 57,600,000.
        BigDecimal delaytime=postInfo.getDelayTime().multiply(new BigDecimal(((PmtsNewTask) postInfo.getPosttask()).rate)).multiply(new BigDecimal(3600000));
        // Type 1 counts back on this task's (the predecessor's) calendar, 2 on the successor's, 3
        // subtracts raw milliseconds, and 4 uses the project calendar. Any other type subtracts
        // nothing.
        if(postInfo.getDelaytype().equals("1")) {
//      找前置任务日历
            lft=getScPrevDate(delaytime, lft, task.getCalid());
        }else if(postInfo.getDelaytype().equals("2")) {
//          时间差是以自身日历为基础
            lft=getScPrevDate(delaytime, lft,postInfo.getPosttask().getCalid());
        }else if(postInfo.getDelaytype().equals("3")) {
//            按24小时计算，直接减时间差
            lft = time - delaytime.longValue();
        }else if(postInfo.getDelaytype().equals("4")) {
//            延迟时间是以项目日历为基准
            lft = getScPrevDate(delaytime, lft,task.getProjectcalenid());
        }
        // The result is finally stepped back once on this task's calendar, whichever calendar the
        // delay used.
        return getUrPrevDate(lft, task.getCalid());
    }
    private Long calculateDelayAsc(PmtsTaskPreviousInfo previousInfoTask,long time) {
        // time 为前置开始或者结束时间，加上延迟时间
        long est = 0L;
        // The delay type chooses the calendar the delay is counted on, mirroring
        // calculateDelayDesc but moving forward. The result is then stepped forward on this task's
        // calendar.
        switch (previousInfoTask.getDelaytype()) {
            case "1":
                est= calDateByPCalendar(previousInfoTask, time);
                break;
            case "2":
                est= calDateByNCalendar(previousInfoTask, time);
                break;
            case "3":
                est= calDateBy24Calendar(previousInfoTask, time);
                break;
            case "4":
                est= calDateByPJCalendar(previousInfoTask, time);
                break;
            default:
                break;
        }
        return this.getUrNextDate(est, this.calid);
    }
//    根据项目日历计算一个时间点
    private long calDateByPJCalendar(PmtsTaskPreviousInfo previousInfoTask, Long time) {
        // The time is first moved onto the project calendar before the delay is added, a step the
        // other delay types leave out.
        time=getUrNextDate(time, getProjectcalenid());
        BigDecimal delaytime=previousInfoTask.getDelayTime().multiply(new BigDecimal(rate)).multiply(new BigDecimal(3600000));
        time=getScNextDate(delaytime, time, getProjectcalenid());
        return time;
    }

    private long calDateBy24Calendar(PmtsTaskPreviousInfo previousInfoTask, long time) {
        // Adds raw milliseconds without any calendar, and longValue drops any fraction. Example:
        // delay 1.5 with rate 8 adds 43,200,000.
        BigDecimal delaytime=previousInfoTask.getDelayTime().multiply(new BigDecimal(rate)).multiply(new BigDecimal(3600000));
        time += delaytime.longValue();
        return time;
    }
//    根据自己的日历计算一个时间点
    private long calDateByNCalendar(PmtsTaskPreviousInfo previousInfoTask, Long time) {
        BigDecimal delaytime = previousInfoTask.getDelayTime().multiply(new BigDecimal(rate)).multiply(new BigDecimal(3600000));
        time = getScNextDate(delaytime, time, this.calid);
        return time;
    }
//    根据前置日历计算一个时间点
    private long calDateByPCalendar(PmtsTaskPreviousInfo previousInfoTask, Long time) {
        BigDecimal delaytime = previousInfoTask.getDelayTime().multiply(new BigDecimal(rate)).multiply(new BigDecimal(3600000));
        time = getScNextDate(delaytime, time,previousInfoTask.getPrevtask().getCalid());
        return time;
    }

    private Long getScNextDate(BigDecimal totalcost,long time,long cId) {
        // Every helper wrapper passes the shared ctx to the calendar helper.
        return PmtsProjectCalendarNewHelper.getScheduleNextDate(totalcost, time,cId,ctx);
    }
    /**
     * The two-argument form always uses this task's calendar.
     */
    private long getScPrevDate(BigDecimal totalcost,long today) {
        return PmtsProjectCalendarNewHelper.getSchedulePrevDate(totalcost, today, this.calid,ctx);
    }
    private long getScPrevDate(BigDecimal totalcost,long today,long cal) {
        return PmtsProjectCalendarNewHelper.getSchedulePrevDate(totalcost, today, cal,ctx);
    }
    private Long getUrPrevDate(long date,long cId) {
        // The same helper with a fixed cost of one, used wherever a time is stepped once rather
        // than by a duration.
        return PmtsProjectCalendarNewHelper.getSchedulePrevDate(BigDecimal.ONE, date, cId,ctx);
    }
    private Long getUrNextDate(long date, long cId) {
        return PmtsProjectCalendarNewHelper.getScheduleNextDate(BigDecimal.ONE, date,cId,ctx);
    }

    @Override
    public void convertTL() {
        // The iscaldut guard stops the conversion from running twice, which would multiply the
        // durations again.
        if(!this.iscaldut) {
            // Unit number "30" is treated as days and "40" as hours. Other numbers leave the
            // durations unchanged, and a missing unit record falls back to days. Example: dut 2 in
            // days becomes 2 × 24 × 3,600,000 = 172,800,000 ms.
            DynamicObject unitobj = BusinessDataServiceHelper.loadSingleFromCache(this.tlunitid, "pmpd_timeunit");
            if(Objects.nonNull(unitobj)) {
                String number = unitobj.getString("number");
                if(StringUtils.equals(number, "30")) { //天为单位
                    this.dut = this.dut.multiply(new BigDecimal(24)).multiply(new BigDecimal(3600000));
                    this.needdut = this.needdut.multiply(new BigDecimal(24)).multiply(new BigDecimal(3600000));
                }else if(StringUtils.equals(number, "40")) { //小时为单位
                    this.dut = this.dut.multiply(new BigDecimal(3600000));
                    this.needdut = this.needdut.multiply(new BigDecimal(3600000));
                }
            }else {
                this.dut = this.dut.multiply(new BigDecimal(24)).multiply(new BigDecimal(3600000));
                this.needdut = this.needdut.multiply(new BigDecimal(24)).multiply(new BigDecimal(3600000));
            }

            this.iscaldut = true;
            // rate is loaded here, so delay calculations depend on convertTL having run.
            this.rate = this.getStandardHours();
        }
    }

    @Override
    public boolean isFreeTask(DynamicObject pmtstask) {
        // Only a task with neither predecessors nor successors is handled. It spans the whole
        // project: early start at the project date and late finish at the project end, each
        // stepped onto this task's calendar.
        if(getPreviousTasks().isEmpty() && getNextTasks().isEmpty()) {
//      最早开始时间等于项目开始时间
            long pesc = getUrNextDate(getProjectdate(),getCalid());
            this.earlyStartTime = pesc;long peec = 0;
            long plec = getUrPrevDate(getProjectenddate(),getCalid());
            this.lateFinishTime = plec;long plsc = 0;
            long npesc = pesc;
            this.earlyNeedSTime = npesc;long npeec = 0;
            long nplec = plec;
            this.lateNeedFTime = nplec;long nplsc = 0;
            // The remaining ends come from the durations. A zero duration makes start and finish
            // equal; otherwise dut is walked forward from the early start and back from the late
            // finish. needdut does the same for the need set, which starts from the same bounds.
            if(getDut().compareTo(BigDecimal.ZERO) == 0) {
                peec = pesc;
                plsc = plec;
            }else {
                peec = getScNextDate(getDut(),pesc,getCalid());
                plsc = getScPrevDate(getDut(),plec,getCalid());
            }
            this.earlyFinishTime = peec;
            this.lateStartTime = plsc;
            if(getNeeddut().compareTo(BigDecimal.ZERO) == 0) {
                npeec = npesc;
                nplsc = nplec;
            }else {
                npeec = getScNextDate(getNeeddut(),npesc,getCalid());
                nplsc = getScPrevDate(getNeeddut(),nplec,getCalid());
            }
            this.earlyNeedFTime = npeec;
            this.lateNeedSTime = nplsc;

            // 回写
            pmtstask.set("firststartdate",pesc);
            // All eight values are written into the given record; the n-prefixed fields hold the
            // need times.
            pmtstask.set("firstenddate",peec);
            pmtstask.set("laststartdate",plsc);
            pmtstask.set("lastenddate",plec);
            pmtstask.set("nfirststartdate",npesc);
            pmtstask.set("nfirstenddate",npeec);
            pmtstask.set("nlaststartdate",nplsc);
            pmtstask.set("nlastenddate",nplec);
            return true;
        }

        // A task with any link is left untouched here.
        return false;
    }
}
