/*
 * Works in whole calendar days. It builds a day map for a date, holding midnight and the work
 * start and finish in epoch milliseconds, and walks working days forward or back from an existing
 * day map. Methods that take a map rebuild the date from its workdate entry in the system time
 * zone, so the map returned by one call can be passed to the next. Each calendar record is loaded
 * once per id and kept in the run context, and every rest-day check and day map reads it from
 * there.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

/**
 * 按天的工作日历（pmts_calendar：每天的上下班时间starthour、finishhour，休息的星期restdays，1为周一）。
 * 日期map：workdate当天零点，workstarttime上班时间，workfinshtime下班时间（毫秒），workdate1当天文本，
 * xs为不足一天的工期在当天所占的毫秒数
 */
public class PmtsProjectCalendarHelper {

    public static final String WORKDATE = "workdate";

    public static final String WORKSTARTTIME = "workstarttime";

    public static final String WORKFINSHTIME = "workfinshtime";

    /**
     * starthour and finishhour are scaled by this, so 8.5 becomes 30600000 ms after midnight.
     */
    private static final long HOUR_MS = 3600000L;

    /**
     * 时间所在当天的日期map
     */
    public static Map getCurrDateMap(long datetime, long calid, PmtsTaskRunTimeInfo ctx) {
        return getDayMap(Instant.ofEpochMilli(datetime).atZone(ZoneId.systemDefault()).toLocalDate(), calid, ctx);
    }

    /**
     * 向后推算totalcost个工作日（小数部分落在最后一个工作日内，记为xs；不足零天即当天）
     */
    public static Map getScheduleNextDate(BigDecimal totalcost, Map curMap, long calid, PmtsTaskRunTimeInfo ctx) {
        return moveWorkDays(totalcost, curMap, calid, ctx, 1);
    }

    /**
     * 向前推算totalcost个工作日（小数部分落在最前一个工作日内，记为xs；不足零天即当天）
     */
    public static Map getSchedulePrevDate(BigDecimal totalcost, Map curMap, long calid, PmtsTaskRunTimeInfo ctx) {
        return moveWorkDays(totalcost, curMap, calid, ctx, -1);
    }

    /**
     * 当天或之后的第一个工作日
     */
    public static Map getUnRestNextDate(Map curMap, long calid, PmtsTaskRunTimeInfo ctx) {
        return skipRestDays(curMap, calid, ctx, 1);
    }

    /**
     * 当天或之前的第一个工作日
     */
    public static Map getUnRestPrevDate(Map curMap, long calid, PmtsTaskRunTimeInfo ctx) {
        return skipRestDays(curMap, calid, ctx, -1);
    }

    public static long getWorkStartDate(Map curMap) {
        // The value is parsed from its text, so any number-like entry works; a missing key gives a
        // NullPointerException.
        return Long.parseLong(curMap.get(WORKSTARTTIME).toString());
    }

    public static long getWorkFinshDate(Map curMap) {
        return Long.parseLong(curMap.get(WORKFINSHTIME).toString());
    }

    public static long getWorkDate(Map curMap) {
        return Long.parseLong(curMap.get(WORKDATE).toString());
    }

    private static Map moveWorkDays(BigDecimal totalcost, Map curMap, long calid, PmtsTaskRunTimeInfo ctx, int direction) {
        // Whole days round up and the fraction is what remains above the floor: 2.5 gives days 3
        // and fraction 0.5, while 2 gives days 2 and no fraction. With 0 the start day itself is
        // returned, whether or not it is a rest day.
        int days = totalcost.setScale(0, RoundingMode.CEILING).intValue();
        BigDecimal fraction = totalcost.subtract(totalcost.setScale(0, RoundingMode.FLOOR));
        LocalDate day = toDay(curMap);
        // Each pass steps at least one day and then past any rest days; restdays must leave a
        // weekday free or the inner loop does not end.
        for (int i = days; i > 0; i--) {
            do {
                day = day.plusDays(direction);
            } while (isRestDay(day, calid, ctx));
        }
        Map dayMap = getDayMap(day, calid, ctx);
        if (fraction.signum() > 0) {
            // For 8:00 to 17:00 the span is 32400000 ms, so fraction 0.5 stores xs 16200000;
            // longValue drops any sub-millisecond part.
            long workms = getWorkFinshDate(dayMap) - getWorkStartDate(dayMap);
            dayMap.put("xs", fraction.multiply(BigDecimal.valueOf(workms)).longValue());
        }
        return dayMap;
    }

    private static Map skipRestDays(Map curMap, long calid, PmtsTaskRunTimeInfo ctx, int step) {
        LocalDate day = toDay(curMap);
        // A start day that is a working day comes back unchanged; otherwise the day moves one step
        // at a time in the given direction.
        while (isRestDay(day, calid, ctx)) {
            day = day.plusDays(step);
        }
        return getDayMap(day, calid, ctx);
    }

    private static LocalDate toDay(Map curMap) {
        return Instant.ofEpochMilli(getWorkDate(curMap)).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static boolean isRestDay(LocalDate day, long calid, PmtsTaskRunTimeInfo ctx) {
        String restdays = getCalendar(calid, ctx).getString("restdays");
        // Weekday numbers follow ISO, Monday 1 to Sunday 7, and are matched as text, so "6,7"
        // marks weekends while "6, 7" misses Sunday because of the space.
        return Arrays.asList(restdays.split(",")).contains(String.valueOf(day.getDayOfWeek().getValue()));
    }

    private static Map getDayMap(LocalDate day, long calid, PmtsTaskRunTimeInfo ctx) {
        DynamicObject calendar = getCalendar(calid, ctx);
        long workdate = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        Map dayMap = new HashMap();
        dayMap.put(WORKDATE, workdate);
        dayMap.put(WORKSTARTTIME, workdate + calendar.getBigDecimal("starthour").multiply(BigDecimal.valueOf(HOUR_MS)).longValue());
        dayMap.put(WORKFINSHTIME, workdate + calendar.getBigDecimal("finishhour").multiply(BigDecimal.valueOf(HOUR_MS)).longValue());
        // Formatted in the default zone, this always shows the date with the time 00:00:00.
        dayMap.put("workdate1", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(workdate)));
        return dayMap;
    }

    private static DynamicObject getCalendar(long calid, PmtsTaskRunTimeInfo ctx) {
        // If the record is missing, computeIfAbsent stores nothing and returns null, so every
        // later call tries the load again.
        return ctx.getCalendars().computeIfAbsent(calid, id -> BusinessDataServiceHelper.loadSingleFromCache(id, "pmts_calendar"));
    }
}
