/*
 * Base for one scheduling step: execute returns the step's result, and a step may raise the stop
 * flag, which starts false.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.steps;

/**
 * 排程计算的一个步骤，setStop(true)表示运算到此结束
 */
public abstract class PmtsTaskScheduleStep {

    private boolean stop;

    public abstract Object execute();

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }
}
