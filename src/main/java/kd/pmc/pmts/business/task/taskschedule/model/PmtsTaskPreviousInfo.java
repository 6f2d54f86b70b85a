/*
 * Immutable description of one predecessor link: the predecessor task, the relation's logic code,
 * the delay amount and the delay type. PmtsTaskPostInfo wraps an instance and reads the last three
 * values from it, so the successor's view gets the same values.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.math.BigDecimal;

/**
 * 前置任务关系：逻辑类型（1完成-开始 2完成-完成 3开始-开始 4开始-完成）、延迟时间及延迟类型
 */
public class PmtsTaskPreviousInfo {

    private final AbstractPmtsTask prevtask;

    private final String logic;

    private final BigDecimal delayTime;

    private final String delaytype;

    public PmtsTaskPreviousInfo(AbstractPmtsTask prevtask, String logic, BigDecimal delayTime, String delaytype) {
        this.prevtask = prevtask;
        this.logic = logic;
        this.delayTime = delayTime;
        this.delaytype = delaytype;
    }

    public AbstractPmtsTask getPrevtask() {
        return prevtask;
    }

    public String getLogic() {
        return logic;
    }

    public BigDecimal getDelayTime() {
        return delayTime;
    }

    public String getDelaytype() {
        return delaytype;
    }
}
