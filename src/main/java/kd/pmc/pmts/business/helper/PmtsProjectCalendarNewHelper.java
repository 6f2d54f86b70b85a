/*
 * Moves a point in time forward or back by a number of milliseconds of working time, counting only
 * the span between start and finish on working days. Each method first lands on the nearest
 * working day and spends what that day offers. It then steps one working day at a time through
 * PmtsProjectCalendarHelper until the remainder fits, and rounds the result to the whole second.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

/**
 * 按小时的工作日历：在日历的工作时间（工作日的上下班时间之间）内推移毫秒数，结果精确到秒
 */
public class PmtsProjectCalendarNewHelper {

    /**
     * 从time起向后消耗totalcost毫秒的工作时间，返回到达的时间点
     */
    public static long getScheduleNextDate(BigDecimal totalcost, long time, long calid, PmtsTaskRunTimeInfo ctx) {
        long remaining = totalcost.longValue();
        Map day = PmtsProjectCalendarHelper.getUnRestNextDate(
                PmtsProjectCalendarHelper.getCurrDateMap(time, calid, ctx), calid, ctx);
        while (true) {
            long begin = Math.max(time, PmtsProjectCalendarHelper.getWorkStartDate(day));
            // Starting at 15:00 on an 8:00 to 17:00 day with 3 hours to go, 2 hours are used here
            // and the last hour ends at 9:00 on the next working day; a time after finish leaves 0
            // available.
            long available = Math.max(PmtsProjectCalendarHelper.getWorkFinshDate(day) - begin, 0);
            if (remaining <= available) {
                return toSecond(begin + remaining);
            }
            remaining -= available;
            day = PmtsProjectCalendarHelper.getScheduleNextDate(BigDecimal.ONE, day, calid, ctx);
        }
    }

    /**
     * 从time起向前消耗totalcost毫秒的工作时间，返回到达的时间点
     */
    public static long getSchedulePrevDate(BigDecimal totalcost, long time, long calid, PmtsTaskRunTimeInfo ctx) {
        long remaining = totalcost.longValue();
        Map day = PmtsProjectCalendarHelper.getUnRestPrevDate(
                PmtsProjectCalendarHelper.getCurrDateMap(time, calid, ctx), calid, ctx);
        while (true) {
            long end = Math.min(time, PmtsProjectCalendarHelper.getWorkFinshDate(day));
            long available = Math.max(end - PmtsProjectCalendarHelper.getWorkStartDate(day), 0);
            if (remaining <= available) {
                return toSecond(end - remaining);
            }
            remaining -= available;
            day = PmtsProjectCalendarHelper.getSchedulePrevDate(BigDecimal.ONE, day, calid, ctx);
        }
    }

    private static long toSecond(long time) {
        // Rounds to the nearest second, with halves going up: 1500 ms gives 2000 and 1499 gives
        // 1000.
        return Math.round(time / 1000.0) * 1000L;
    }
}
