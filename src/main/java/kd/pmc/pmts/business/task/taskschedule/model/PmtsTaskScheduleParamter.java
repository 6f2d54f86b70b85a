/*
 * Immutable options of one scheduling run, set once in the constructor without checks. The wbsid
 * set is kept as passed, so any later change the caller makes to it shows through the getter.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.util.Set;

/**
 * 排程参数
 */
public class PmtsTaskScheduleParamter {

    private final long projectid;

    /** 计划类型，0为不限 */
    private final long planTypeid;

    /** WBS，空为整个项目 */
    private final Set<Long> wbsid;

    /** 按小时计算，否则按天 */
    private final boolean byhour;

    /** 多个独立网络："2"为同时完成 */
    private final String crossgroup;

    /** 以项目结束时间为最晚完成时间 */
    private final boolean usehopetime;

    public PmtsTaskScheduleParamter(long projectid, long planTypeid, Set<Long> wbsid, boolean byhour,
                                    String crossgroup, boolean usehopetime) {
        this.projectid = projectid;
        this.planTypeid = planTypeid;
        this.wbsid = wbsid;
        this.byhour = byhour;
        this.crossgroup = crossgroup;
        this.usehopetime = usehopetime;
    }

    public long getProjectid() {
        return projectid;
    }

    public long getPlanTypeid() {
        return planTypeid;
    }

    public Set<Long> getWbsid() {
        return wbsid;
    }

    public boolean isByhour() {
        return byhour;
    }

    public String getCrossgroup() {
        return crossgroup;
    }

    public boolean isUsehopetime() {
        return usehopetime;
    }
}
