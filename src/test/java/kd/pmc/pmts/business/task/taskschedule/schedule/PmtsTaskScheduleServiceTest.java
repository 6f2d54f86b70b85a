package kd.pmc.pmts.business.task.taskschedule.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskScheduleParamter;

/**
 * examples/schedule.json: project 100 from Monday 2026-01-05 to Friday 2026-01-30, calendar Monday to Friday
 * 8-16h; T03 has its own calendar, Monday to Saturday 8-18h.
 */
class PmtsTaskScheduleServiceTest {

    /**
     * Each test starts from a fresh copy of the example, so dates written by one run never carry
     * into the next.
     */
    @BeforeEach
    void loadExample() throws IOException {
        ORM.clear();
        try (InputStream in = new FileInputStream("examples/schedule.json")) {
            ORM.loadData(in);
        }
    }

    private static PmtsTaskRunTimeInfo schedule(long project, Set<Long> wbs, boolean byhour, String crossgroup,
                                                boolean usehopetime) {
        return PmtsTaskScheduleService.schedule(new PmtsTaskScheduleParamter(project, 0, wbs, byhour, crossgroup, usehopetime));
    }

    /**
     * Fails at once with the run's message if the schedule reported an error.
     */
    private static PmtsTaskRunTimeInfo schedule(boolean byhour, String crossgroup, boolean usehopetime) {
        PmtsTaskRunTimeInfo ctx = schedule(100, Set.of(), byhour, crossgroup, usehopetime);
        assertFalse(ctx.isError(), ctx.getMessage());
        return ctx;
    }

    /** "early start - early finish / late start - late finish" of a task, as MM-dd HH:mm. */
    private static String dates(long id, String prefix) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(id, "pmts_task");
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
        String[] fields = {"firststartdate", "firstenddate", "laststartdate", "lastenddate"};
        String[] text = new String[4];
        for (int i = 0; i < 4; i++) {
            text[i] = format.format(task.getDate(prefix + fields[i]));
        }
        return text[0] + " - " + text[1] + " / " + text[2] + " - " + text[3];
    }

    @Test
    void checkCollectsPathsAndWritesStatistics() {
        PmtsTaskRunTimeInfo ctx = schedule(false, "1", false);
        assertEquals(8, ctx.getPaths().size());
        assertTrue(ctx.getPaths().stream().anyMatch(path -> path.get("path").equals("装配线_设计_采购_加工_交付")));
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(ctx.getDetailid(), "pmts_taskschedule_detail");
        // Rows are joined in their stored order, so the statistics must come back in exactly this
        // order.
        assertEquals("项目任务总数=10,工期为0的任务=1,里程碑任务=1,未开始任务=7,正在进行的任务=1,暂停的任务=1,完工的任务=1,有限制条件的任务=1",
                detail.getDynamicObjectCollection("entryentity_sta").stream()
                        .map(row -> row.getString("statics") + "=" + row.getLong("qty")).collect(Collectors.joining(",")));
    }

    @Test
    void byDayGivesEarlyAndLateDatesOnTheCalendar() {
        schedule(false, "1", false);
        assertEquals("01-05 08:00 - 01-07 16:00 / 01-05 08:00 - 01-07 16:00", dates(1001, ""));   // 3 days from Monday
        assertEquals("01-05 08:00 - 01-06 16:00 / 01-05 08:00 - 01-06 16:00", dates(1001, "n")); // need: 2 days
        assertEquals("01-09 08:00 - 01-12 16:00 / 01-09 08:00 - 01-12 16:00", dates(1002, ""));  // FS + 1 day, weekend
        assertEquals("01-14 08:00 - 01-14 08:00 / 01-14 08:00 - 01-14 08:00", dates(1006, ""));  // milestone
        // The free task's late pair ends on the project end, Friday 01-30, two working days back.
        assertEquals("01-05 08:00 - 01-06 16:00 / 01-29 08:00 - 01-30 16:00", dates(1008, ""));  // free task
    }

    @Test
    void relationAndDelayTypesByDay() {
        schedule(false, "1", false);
        // SS, 1 day on its own calendar (Monday to Saturday, 8-18h); T05's day of float
        assertEquals("01-07 08:00 - 01-08 18:00 / 01-08 08:00 - 01-09 18:00", dates(1003, ""));
        // FF, 1 day of 24 hours after T02's finish
        assertEquals("01-12 08:00 - 01-13 16:00 / 01-12 08:00 - 01-13 16:00", dates(1004, ""));
        // SF, 2 days on the project calendar after T03's start; 1 day of float before the milestone
        assertEquals("01-12 08:00 - 01-12 16:00 / 01-13 08:00 - 01-13 16:00", dates(1005, ""));
        // FS after T01; 12 hours are half a day: it ends inside the day
        assertEquals("01-08 08:00 - 01-08 12:00 / 01-08 08:00 - 01-08 12:00", dates(1007, ""));
        // project 600: S1 -> SF, 2 days on the project calendar -> S2, the longest chain
        assertFalse(schedule(600, Set.of(), false, "1", false).isError());
        assertEquals("01-05 08:00 - 01-06 16:00 / 01-05 08:00 - 01-06 16:00", dates(6001, ""));
        assertEquals("01-08 08:00 - 01-08 16:00 / 01-08 08:00 - 01-08 16:00", dates(6002, ""));
    }

    @Test
    void networksEndTogetherOrAtTheProjectEnd() {
        schedule(false, "2", false);
        // With network type "2", the separate network's late finish moves to 01-14, the same as
        // the main chain.
        assertEquals("01-06 08:00 - 01-06 16:00 / 01-14 08:00 - 01-14 16:00", dates(1010, ""));  // other network
        assertEquals("01-08 08:00 - 01-08 12:00 / 01-14 08:00 - 01-14 16:00", dates(1007, ""));
        // With the project-end flag set, late finishes are counted back from the project end on
        // 01-30.
        schedule(false, "1", true);
        assertEquals("01-14 08:00 - 01-14 08:00 / 01-30 08:00 - 01-30 16:00", dates(1006, ""));
        assertEquals("01-12 08:00 - 01-13 16:00 / 01-28 08:00 - 01-29 16:00", dates(1004, ""));
        schedule(true, "2", false);  // by hour the need dates end together at the latest need finish
        assertEquals("01-08 08:00 - 01-12 16:00 / 01-19 08:00 - 01-22 08:00", dates(1010, "n"));
    }

    @Test
    void byHourMovesThroughWorkingHours() {
        schedule(true, "1", false);
        // 3 days are 72 working hours: nine days of 8 hours
        assertEquals("01-05 08:00 - 01-15 16:00 / 01-02 08:00 - 01-14 16:00", dates(1001, ""));
        // FS + 1 day of 8 working hours on T01's calendar
        assertEquals("01-19 08:00 - 01-26 16:00 / 01-16 08:00 - 01-23 16:00", dates(1002, ""));
        // SS + 1 day of its own calendar's 10 hours; 48 hours over Monday to Saturday, 8-18h
        assertEquals("01-06 08:00 - 01-10 16:00 / 01-23 08:00 - 01-28 16:00", dates(1003, ""));
        assertEquals("01-16 08:00 - 01-19 12:00 / 01-16 08:00 - 01-19 12:00", dates(1007, ""));  // 12 hours
        assertEquals("01-27 08:00 - 01-27 08:00 / 01-27 08:00 - 01-27 08:00", dates(1006, ""));  // milestone
        // project 600 on a 10-hour calendar: the SF delay is as long backwards as forwards
        DynamicObject project = BusinessDataServiceHelper.loadSingle(600L, "pmts_project");
        // Moves project 600 to calendar 2, the 10-hour calendar named above. The save is needed
        // because the service loads the project from the store.
        project.set("pjcale", 2);
        SaveServiceHelper.save(new DynamicObject[]{project});
        assertFalse(schedule(600, Set.of(), true, "1", false).isError());
        assertEquals("01-05 08:00 - 01-09 16:00 / 01-05 08:00 - 01-09 16:00", dates(6001, ""));
    }

    @Test
    void checkErrorsEndTheRunWithoutDates() {
        // Each case gives the project, a WBS id or empty, and the exact message expected.
        String[][] cases = {
                {"200", "", "该项目不存在任务进度计划，运算结束"},
                {"300", "", "K2存在循环引用，引用路径为回路项目_K1_K2_K3"},
                {"400", "", "该项目未维护项目默认日历，运算结束"},
                {"500", "", "该项目无开口任务，请检查任务关系"},
                {"100", "1", "当前WBS节点下的任务关系维护了非当前WBS节点任务，计算失败。"},
                {"100", "3", "该WBS不存在任务进度计划，运算结束"}};
        for (String[] c : cases) {
            Set<Long> wbs = c[1].isEmpty() ? Set.of() : Set.of(Long.valueOf(c[1]));
            PmtsTaskRunTimeInfo ctx = schedule(Long.parseLong(c[0]), wbs, false, "1", false);
            assertTrue(ctx.isError(), c[0]);
            assertEquals(c[2], ctx.getMessage());
        }
        // After all six failing runs, no task has a date and no schedule detail exists, so a
        // failed check writes nothing.
        assertEquals(0, BusinessDataServiceHelper.load("pmts_task", "id",
                new QFilter("firststartdate", "is not null", null).toArray()).length);
        assertEquals(0, BusinessDataServiceHelper.load("pmts_taskschedule_detail", "id", new QFilter[0]).length);
    }

    @Test
    void sameTaskNamesInAChainAreNoCircle() {
        // T02 gets the same name as its predecessor. The run must not read that as a circle, and
        // schedule asserts there is no error.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(1002L, "pmts_task");
        task.set("name", "设计");  // as its predecessor T01
        SaveServiceHelper.save(new DynamicObject[]{task});
        schedule(false, "1", false);
    }

    @Test
    void wbsRunsOnlyItsOwnTasks() {
        // Only WBS 2's tasks are scheduled: T10 gets dates, and T01 keeps none.
        assertFalse(schedule(100, Set.of(2L), false, "1", false).isError());
        assertEquals("01-06 08:00 - 01-06 16:00 / 01-06 08:00 - 01-06 16:00", dates(1010, ""));
        assertNull(BusinessDataServiceHelper.loadSingle(1001L, "pmts_task").getDate("firststartdate"));
    }
}
