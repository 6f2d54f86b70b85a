/*
 * Schedules a task network in two passes over the shared AbstractPmtsTask graph: a forward pass
 * that computes early times starting from tasks with no predecessors, and a backward pass that
 * computes late times starting from tasks with no successors. Each pass turns a frontier set into
 * the next one. A task is computed only once every neighbour on the relevant side reports both its
 * times calculated; otherwise it is queued again. calculateTime runs the forward pass before the
 * backward pass, and the special backward mode reads the early finish times left on end tasks. The
 * start and end sets are cached in fields.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.steps;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmc.pmts.business.helper.PmtsProjectCalendarHelper;
import kd.pmc.pmts.business.helper.PmtsTaskHelper;
import kd.pmc.pmts.business.task.taskschedule.model.AbstractPmtsTask;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

public class PmtsTaskDateCaculater {
    private static final Log log = LogFactory.getLog(PmtsTaskDateCaculater.class);
    /**
     * Run-time context used for progress reporting and calendar lookups; its isCalByhour flag
     * decides how the special backward pass sets late finish values.
     */
    private PmtsTaskRunTimeInfo ctx;
    private List<AbstractPmtsTask> tasks;
    /**
     * LinkedHashSet, so each task appears once and in the order it was first found.
     */
    private Set<AbstractPmtsTask> noPreviousTasks;
    private Set<AbstractPmtsTask> noNextTasks;
    public List<AbstractPmtsTask> getTasks() {
        return tasks;
    }
    public void setTasks(List<AbstractPmtsTask> tasks) {
        this.tasks = tasks;
    }
    public Set<AbstractPmtsTask> getNoPreviousTasks() {
        return noPreviousTasks;
    }
    public void setNoPreviousTasks(Set<AbstractPmtsTask> noPreviousTasks) {
        this.noPreviousTasks = noPreviousTasks;
    }
    public Set<AbstractPmtsTask> getNoNextTasks() {
        return noNextTasks;
    }
    public void setNoNextTasks(Set<AbstractPmtsTask> noNextTasks) {
        this.noNextTasks = noNextTasks;
    }
    public PmtsTaskDateCaculater(List<AbstractPmtsTask> tasks, PmtsTaskRunTimeInfo ctx) {
        super();
        this.tasks = tasks;
        this.noNextTasks = new LinkedHashSet<AbstractPmtsTask>();
        this.noPreviousTasks = new LinkedHashSet<AbstractPmtsTask>();
        this.ctx = ctx;
    }
    /**
     * Adds every non-null task with an empty predecessor list to the cached field and returns that
     * same set, so repeated calls accumulate rather than replace; a null or empty list returns the
     * set unchanged.
     */
    public Set<AbstractPmtsTask> getNoPreviousTasks(List<AbstractPmtsTask> tasks){
        if(null != tasks && tasks.size()>0){
            for(AbstractPmtsTask task: tasks){
                if(null != task && task.getPreviousTasks().size()==0){
                    this.noPreviousTasks.add(task);
                }
            }
        }
        return this.noPreviousTasks;
    }
    
    /**
     * Mirror of the predecessor lookup for tasks with an empty successor list; results accumulate
     * in the noNextTasks field.
     */
    public Set<AbstractPmtsTask> getNoNextTasks(List<AbstractPmtsTask> tasks){
        if(null != tasks && tasks.size()>0){
            for(AbstractPmtsTask task: tasks){
                if(null != task && task.getNextTasks().size()==0){
                    this.noNextTasks.add(task);
                }
            }
        }
        return this.noNextTasks;
    }
    /**
     * 计算没有前置里程碑的最早开始，开始完成时间
     */
    private Set<AbstractPmtsTask> calculateNoPreviousEarlyTime(List<AbstractPmtsTask> tasks){
        Set<AbstractPmtsTask> calTasks = new LinkedHashSet<AbstractPmtsTask>();
        if(null != tasks && tasks.size()>0){
            Set<AbstractPmtsTask> noPreviousTasks = this.getNoPreviousTasks(tasks);
            for(AbstractPmtsTask task: noPreviousTasks){
                //如果计算过了或者手动调整过了不重算了
                if(!task.isCalEST() && !task.isCalEFT()){
                    task.calEarlyTime();
                }
                // Added even when its calculation is skipped, so the forward pass still reaches
                // its successors.
                calTasks.add(task);
            }
        }
        return calTasks;
    }
    
    /**
     * Processes one frontier of the forward pass. A task is ready when each predecessor reports
     * both isCalEST and isCalEFT; its early time is then computed and its successors go into the
     * next frontier, otherwise the task itself is retried. For A→C and B→C with only A done, C
     * comes back in the next set until B is done.
     */
    public Set<AbstractPmtsTask> calculateEarlyTime(Set<AbstractPmtsTask> nextTasks){
        Set<AbstractPmtsTask> calTasks = new LinkedHashSet<AbstractPmtsTask>();
        if(null != nextTasks && nextTasks.size()>0){
            Iterator<AbstractPmtsTask> it = nextTasks.iterator();
            while(it.hasNext()){
                AbstractPmtsTask task = it.next();
                List<AbstractPmtsTask> befTask = task.getPreviousTasks();
                int count = 0;
                for (int i = 0; i < befTask.size();i++) {
                    AbstractPmtsTask bfTask = befTask.get(i);
                    if(bfTask.isCalEST() && bfTask.isCalEFT()) {
                        count ++;
                    }
                }
                // A task with zero predecessors passes trivially, since count and size are both 0.
                if(count==befTask.size()) {
                    task.calEarlyTime();
                    calTasks.addAll(task.getNextTasks());
                }else{
                    calTasks.add(task);
                }
            }
        }
        return calTasks;
    }
    
    /**
     * 计算没有后置里程碑的最晚开始，结束时间
     */
    public Set<AbstractPmtsTask> calNoNextTasksLateTime(List<AbstractPmtsTask> tasks){
        Set<AbstractPmtsTask> calTasks = new LinkedHashSet<AbstractPmtsTask>();
        if(null != tasks && tasks.size()>0){
            for(AbstractPmtsTask task: this.getNoNextTasks(tasks)){
                //如果计算过了或者手动调整过了不重算了
                if(!task.isCalLST() && !task.isCalLFT()) {
                    task.calculateLT();
                }
                calTasks.add(task);
            }
        }
        return calTasks;
    }
    
    /**
     * Backward counterpart: a task is ready once every successor reports isCalLST and isCalLFT;
     * calculateLT is then called and its predecessors form the next frontier, else the task is
     * retried next round.
     */
    public Set<AbstractPmtsTask> calculateLateTime(Set<AbstractPmtsTask> nextTasks){
        Set<AbstractPmtsTask> calTasks = new LinkedHashSet<AbstractPmtsTask>();
        if(null != nextTasks && nextTasks.size()>0){
            Iterator<AbstractPmtsTask> it = nextTasks.iterator();
            while(it.hasNext()){
                AbstractPmtsTask task = it.next();
                List<AbstractPmtsTask> nextTask = task.getNextTasks();
                int count = 0;
                for (int i = 0; i < nextTask.size();i++) {
                    AbstractPmtsTask ntTask = nextTask.get(i);
                    if(ntTask.isCalLST() && ntTask.isCalLFT()) {
                        count ++;
                    }
                }
                if(count==nextTask.size()) {
                    task.calculateLT();
                    calTasks.addAll(task.getPreviousTasks());
                }else{
                    calTasks.add(task);
                }
            }
        }
        return calTasks;
    }
    
    
    
    public void calculateTime(){
        try{
    	// 正排计算最早日期
    	PmtsTaskHelper.hasRunning(ctx,
				ResManager.loadKDString("开始正排计算最早日期", "PmtsTaskDateCaculater_0", "mmc-pmts-business"));
        Set<AbstractPmtsTask> firstTimes = this.calculateNoPreviousEarlyTime(this.tasks);
        // The start tasks have no predecessors, so this round yields their successors as the next
        // frontier.
        Set<AbstractPmtsTask> nextTimes = this.calculateEarlyTime(firstTimes);
        Set<AbstractPmtsTask> tmpTasks = nextTimes;
        // Feeds each result back in until a round returns an empty set.
        do{
            tmpTasks = nextTimes;
            nextTimes = this.calculateEarlyTime(tmpTasks);
        }while(nextTimes.size()>0);
        
        // Empties the working sets before the same variables are reused for the backward pass; the
        // cached field set is a different object and stays filled.
        firstTimes.clear();
        nextTimes.clear();
        tmpTasks.clear();
        
        //倒排计算最晚日期
        PmtsTaskHelper.hasRunning(ctx,
				ResManager.loadKDString("开始倒排计算最晚日期", "PmtsTaskDateCaculater_1", "mmc-pmts-business"));
        // The first task's crossgroup decides the backward mode for the whole list: "2" aligns
        // every end task to one shared late finish, and any other value computes each end task on
        // its own. An empty list fails here with an IndexOutOfBoundsException, which the catch
        // logs and rethrows.
        if(tasks.get(0).getCrossgroup().equals("2")){
        	 firstTimes = this.calSpecialLateTime(this.tasks);
        }else{
        	 firstTimes = this.calNoNextTasksLateTime(this.tasks);
        }
        nextTimes = this.calculateLateTime(firstTimes);
        do{
            tmpTasks = nextTimes;
            nextTimes = this.calculateLateTime(tmpTasks);
        }while(nextTimes.size()>0);
        
        } catch (Exception e) {
            // Logs with the stack trace, then rethrows the same exception so callers still see the
            // failure.
            log.error(e.getMessage(), e);
            throw e;
        }
    }

	/**
	 * 特殊的倒排计算，对于多独立网络，整个项目要求同时，所有最后一个任务的最迟时间都是一致的 计算没有后置里程碑的最晚开始，结束时间
	 */
	private Set<AbstractPmtsTask> calSpecialLateTime(List<AbstractPmtsTask> tasks) {
		Set<AbstractPmtsTask> calTasks = new LinkedHashSet<>();
        if(null != tasks && tasks.size()>0){
        	Set<AbstractPmtsTask> detailtasks = this.getNoNextTasks(tasks);
        	// Running maxima over all end tasks, seeded from the first task rather than from 0.
        	// With early finish times 5, 8 and 3, maxsftime ends as 8, and every end task gets 8
        	// as its late finish.
        	long maxsftime = 0;
        	long maxnfttime = 0;
        	int i = 0;
        	for (AbstractPmtsTask task : detailtasks) {
            	long temptime = task.getEarlyFinishTime();
            	long tempneedtime = task.getEarlyNeedFTime();
            	if (i == 0) {
					maxsftime = temptime;
					maxnfttime = tempneedtime;
				}
            	if (temptime > maxsftime) {
            		maxsftime = temptime;
				}
            	if (tempneedtime > maxnfttime) {
            		maxnfttime = tempneedtime;
            	}
            	i++;
			}
        	for (AbstractPmtsTask task : detailtasks) {
        		// Tasks already calculated or manually adjusted keep their late times but still
        		// join the start frontier.
        		if(!task.isCalLST() && !task.isCalLFT()){
        			long lft = 0;
        			// Hourly scheduling uses the maxima unchanged. Otherwise each value goes
        			// through the task's own calendar via getCurrDateMap, getUnRestPrevDate and
        			// getWorkFinshDate, so tasks on different calendars can get different values
        			// from the same maximum.
        			if(ctx.isCalByhour()){
        				task.setLateFinishTime(maxsftime);
        				lft = maxnfttime;
        			}else {
        				Map sfMap = PmtsProjectCalendarHelper.getCurrDateMap(maxsftime, task.getCalid(),ctx);
        				sfMap = PmtsProjectCalendarHelper.getUnRestPrevDate(sfMap, task.getCalid(),ctx);

        				task.setLateFinishTime(PmtsProjectCalendarHelper.getWorkFinshDate(sfMap));

        				Map nsfMap = PmtsProjectCalendarHelper.getCurrDateMap(maxnfttime, task.getCalid(),ctx);
        				nsfMap = PmtsProjectCalendarHelper.getUnRestPrevDate(nsfMap, task.getCalid(),ctx);
        				lft = PmtsProjectCalendarHelper.getWorkFinshDate(nsfMap);
        			}
        			task.setLateNeedFTime(lft);
        			// Runs only after both late finish fields are set, so it works from the
        			// aligned values.
        			task.calculateLT();
				}
        		
        		calTasks.add(task);
			}
        }
        return calTasks;
	}
	
	
}
