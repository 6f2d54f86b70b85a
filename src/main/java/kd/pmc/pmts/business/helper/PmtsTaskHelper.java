/*
 * Writes progress or error text to the run context; hasError also sets the error flag and throws
 * an IllegalStateException with the same message, so a calculation that calls it stops there.
 */
package kd.pmc.pmts.business.helper;

import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

/**
 * 排程运算的进度与错误
 */
public class PmtsTaskHelper {

    /**
     * 记录运算进度，供调用方展示
     */
    public static void hasRunning(PmtsTaskRunTimeInfo ctx, String msg) {
        ctx.setMessage(msg);
    }

    /**
     * 记录错误并结束运算
     */
    public static void hasError(PmtsTaskRunTimeInfo ctx, String msg) {
        ctx.setMessage(msg);
        ctx.setError(true);
        throw new IllegalStateException(msg);
    }
}
