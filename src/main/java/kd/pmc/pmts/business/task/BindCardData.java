/*
 * Immutable holder of one binding between a task and a report entry; TaskBindCardCollect groups
 * these by task id and reads the report and entry ids to fetch the report rows.
 */
package kd.pmc.pmts.business.task;

/**
 * 任务单与操作汇报分录的一条绑卡关系（fmm_task_relations）
 */
public class BindCardData {

    /** 任务单id（targetbillid） */
    private final Long tid;

    /** 操作汇报单id（sourcebillid） */
    private final Long sid;

    /** 操作汇报分录id（sourcebillentryid） */
    private final Long seid;

    public BindCardData(Long tid, Long sid, Long seid) {
        this.tid = tid;
        this.sid = sid;
        this.seid = seid;
    }

    public Long getSid() {
        return sid;
    }

    public Long getSeid() {
        return seid;
    }
}
