/*
 * Successor side of a dependency: it pairs the successor task with the relation stored on it and
 * reads the logic, delay time and delay type straight from that relation, so both views of the
 * link always agree.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.math.BigDecimal;

/**
 * 后置任务关系：即后置任务上的那条前置关系
 */
public class PmtsTaskPostInfo {

    private final AbstractPmtsTask posttask;

    private final PmtsTaskPreviousInfo relation;

    public PmtsTaskPostInfo(AbstractPmtsTask posttask, PmtsTaskPreviousInfo relation) {
        this.posttask = posttask;
        this.relation = relation;
    }

    public AbstractPmtsTask getPosttask() {
        return posttask;
    }

    public String getLogic() {
        return relation.getLogic();
    }

    public BigDecimal getDelayTime() {
        return relation.getDelayTime();
    }

    public String getDelaytype() {
        return relation.getDelaytype();
    }
}
