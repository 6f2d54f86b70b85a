/*
 * Mutable state of one scheduling run, handed to the helpers: PmtsProjectCalendarHelper caches
 * calendar records in its calendar map, TaskScheduleDetailHelper keeps the detail id, and
 * PmtsTaskHelper writes the message and the error flag. The hour flag is fixed at construction,
 * and the rest changes during the run.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一次排程运算的运行信息：进度消息、是否出错、收集的路径、统计明细单及日历缓存
 */
public class PmtsTaskRunTimeInfo {

    private final boolean calByhour;

    private final List<Map> paths = new ArrayList<>();

    /**
     * The live map is returned, so a calendar loaded by one helper call is reused by every later
     * call in the run.
     */
    private final Map<Long, DynamicObject> calendars = new HashMap<>();

    private String message;

    private boolean error;

    /**
     * 0 means no detail record has been created yet.
     */
    private long detailid;

    public PmtsTaskRunTimeInfo(boolean calByhour) {
        this.calByhour = calByhour;
    }

    public boolean isCalByhour() {
        return calByhour;
    }

    public List<Map> getPaths() {
        return paths;
    }

    public Map<Long, DynamicObject> getCalendars() {
        return calendars;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public long getDetailid() {
        return detailid;
    }

    public void setDetailid(long detailid) {
        this.detailid = detailid;
    }
}
