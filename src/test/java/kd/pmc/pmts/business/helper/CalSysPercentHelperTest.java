/*
 * Tests CalSysPercentHelper.calSysPercent against JSON fixtures loaded into the in-memory ORM.
 * Each test clears the store, loads a fixture, runs the helper over all tasks or a chosen id set,
 * and reads back sysactualper as a fraction and finishpercent as a percent. The cases cover
 * progress from report hours mapped through ratio ranges, from elapsed time, and from actual
 * start, plus status changes and records with missing data. ratio builds a one-task fixture so the
 * range rules can be checked one at a time.
 */
package kd.pmc.pmts.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalSysPercentHelperTest {

    /**
     * Clearing first keeps records of an earlier fixture out of the store; try-with-resources
     * closes the stream even if loading fails.
     */
    private static void load(InputStream data) throws IOException {
        ORM.clear();
        try (data) {
            ORM.loadData(data);
        }
    }

    private static void loadExample(String file) throws IOException {
        // The path is relative to the working directory of the test run.
        load(new FileInputStream("examples/" + file));
    }

    /**
     * Reads the record by id each time, so every assertion sees what the helper saved.
     */
    private static DynamicObject task(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmts_task");
    }

    private static void assertPercent(String sysactualper, String finishpercent, long id) {
        // compareTo ignores scale, so "0.8" matches a stored 0.80; equals would not.
        assertEquals(0, new BigDecimal(sysactualper).compareTo(task(id).getBigDecimal("sysactualper")), "sysactualper " + id);
        assertEquals(0, new BigDecimal(finishpercent).compareTo(task(id).getBigDecimal("finishpercent")), "finishpercent " + id);
    }

    /**
     * One run over all of percent.json; the inline comments give the expected derivation for each
     * task.
     */
    @Test
    void allTasksGetTheirProgressFromReportsOrElapsedTime() throws IOException {
        loadExample("percent.json");
        CalSysPercentHelper.calSysPercent();
        assertPercent("0.8", "80", 101);   // 6/10 -> 60, project range [50,100] -> 80
        assertPercent("0.1", "20", 106);   // 5/10 -> 50, general range -> 10; finishpercent kept
        assertPercent("1", "100", 201);    // planned end passed
        assertPercent("0", "0", 202);      // planned start to come
        assertPercent("0.99", "99", 203);  // elapsed past plantime
        assertPercent("0", "0", 204);      // no planned start: skipped
    }

    /**
     * Passing an id set limits the run, so 203 keeps its zero progress and 102 keeps status "2".
     */
    @Test
    void chosenTasksOnlyAreCalculated() throws IOException {
        loadExample("percent.json");
        CalSysPercentHelper.calSysPercent(Set.of(101L, 201L));
        assertPercent("0.8", "80", 101);
        assertPercent("1", "100", 201);
        assertPercent("0", "0", 203);
        // In reportStatusMovesTheTask the same task 102 becomes "4" when it is chosen, which shows
        // the status here was left alone.
        assertEquals("2", task(102).getString("executestatus"));
    }

    /**
     * Report rows decide the status; 102's sysactualper goes to 1 while its finishpercent is
     * expected to stay 0.
     */
    @Test
    void reportStatusMovesTheTask() throws IOException {
        loadExample("percent.json");
        CalSysPercentHelper.calSysPercent(Set.of(102L, 103L, 104L, 105L));
        assertEquals("4", task(102).getString("executestatus"));       // every bound row finished
        assertPercent("1", "0", 102);
        assertEquals("2", task(103).getString("executestatus"));       // not started, a row not in "A"
        assertNotNull(task(103).getDate("actualstartdate"));
        assertPercent("0.3", "30", 103);
        assertPercent("0.5", "50", 104);                               // manual: untouched
        assertPercent("1", "100", 105);                                // already finished: untouched
    }

    /**
     * The fixture is run twice, first with its parameter record as stored, then with isstart
     * switched off.
     */
    @Test
    void unboundTasksFollowTheParameter() throws IOException {
        loadExample("percent-actualstart.json");
        CalSysPercentHelper.calSysPercent();
        assertPercent("0.99", "99", 301);  // from actual start
        assertPercent("1", "100", 302);    // actual end passed
        assertPercent("0", "0", 303);      // not started: skipped
        assertNull(task(303).getDate("actualstartdate"));

        // Reloaded so that the second run starts from the fixture's values and not the first run's
        // results.
        loadExample("percent-actualstart.json");
        DynamicObject param = BusinessDataServiceHelper.loadSingle(1570895031550671872L, "pmts_calsysprecentparam");
        param.set("isstart", false);
        SaveServiceHelper.save(new DynamicObject[]{param});
        CalSysPercentHelper.calSysPercent();
        assertPercent("0", "0", 301);      // neither actual nor planned start: nothing is calculated
        assertPercent("0", "0", 303);
    }

    /**
     * Row 11 gives 6 of 10 hours, so 0.6 for tasks 1 and 2. Task 2's rows 12 (null work hours) and
     * 13 (zero work hours) leave that share unchanged. Tasks 3 and 5 lack a usable planned
     * duration, and tasks 4 and 6 lack a planned end.
     */
    @Test
    void missingProjectHoursDurationOrEndDoNotStopTheRun() throws IOException {
        String data = """
                {"pmts_calsysprecentparam": [{"id": 1570895031550671872, "isfirstday": true}],
                 "pmts_project": [{"id": 1}],
                 "pmts_operationreport": [{"id": 1, "entryentity": [{"id": 11, "taskstatus": "B", "oprworkhours": 10, "oprcustomhours": 6},
                   {"id": 12, "taskstatus": "B", "oprworkhours": null, "oprcustomhours": 6},
                   {"id": 13, "taskstatus": "B", "oprworkhours": 0, "oprcustomhours": 2}]}],
                 "fmm_task_relations": [{"sourcebillid": "1", "sourcebillentryid": "11", "targetbillid": "1"},
                   {"sourcebillid": "1", "sourcebillentryid": "11", "targetbillid": "2"},
                   {"sourcebillid": "1", "sourcebillentryid": "12", "targetbillid": "2"},
                   {"sourcebillid": "1", "sourcebillentryid": "13", "targetbillid": "2"},
                   {"sourcebillid": "1", "sourcebillentryid": "11", "targetbillid": "3"},
                   {"sourcebillid": "1", "sourcebillentryid": "11", "targetbillid": "4"}],
                 "pmts_task": [{"id": 1, "percenttype": "3", "executestatus": "2"},
                   {"id": 2, "projectnum": 1, "percenttype": "3", "executestatus": "2"},
                   {"id": 3, "projectnum": 1, "percenttype": "2", "executestatus": "2", "plantime": 0, "planstartdate": "2020-01-01", "planenddate": "2099-12-31"},
                   {"id": 4, "projectnum": 1, "percenttype": "2", "executestatus": "2", "plantime": 100000, "planstartdate": "2020-01-01"},
                   {"id": 5, "projectnum": 1, "executestatus": "2", "plantime": null, "planstartdate": "2020-01-01", "planenddate": "2099-12-31"},
                   {"id": 6, "projectnum": 1, "executestatus": "2", "plantime": 100000, "planstartdate": "2020-01-01"}]}
                """;
        load(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        CalSysPercentHelper.calSysPercent();
        assertPercent("0.6", "60", 1);   // no project: the general ranges (none here)
        assertPercent("0.6", "60", 2);   // rows without standard hours count 0
        assertPercent("0", "0", 3);      // no planned duration: skipped
        assertPercent("0", "0", 5);
        assertTrue(task(4).getBigDecimal("sysactualper").compareTo(BigDecimal.ONE) < 0);  // no planned end: not done
        assertTrue(task(6).getBigDecimal("sysactualper").compareTo(BigDecimal.ONE) < 0);
    }

    /** sysactualper of one type-3 task whose one report row has these hours, under these project-1 ranges. */
    private static String ratio(String ranges, String otherRanges, int workhours, int customhours) throws IOException {
        // The text block takes the joined range records and the row's work and custom hours
        // through formatted; none of the inserted text may contain a percent sign.
        String data = """
                {"pmts_calsysprecentparam": [{"id": 1570895031550671872, "isfirstday": true}],
                 "pmts_project": [{"id": 1}, {"id": 2}],
                 "pmts_ratiorange": [%s],
                 "pmts_operationreport": [{"id": 1, "entryentity": [{"id": 11, "taskstatus": "B", "oprworkhours": %d, "oprcustomhours": %d}]}],
                 "fmm_task_relations": [{"sourcebillid": "1", "sourcebillentryid": "11", "targetbillid": "7"}],
                 "pmts_task": [{"id": 7, "projectnum": 1, "percenttype": "3", "executestatus": "2"}]}
                """.formatted(String.join(",", rangeRecord(1, ranges), rangeRecord(2, otherRanges)).replaceAll("^,|,$", ""),
                workhours, customhours);
        load(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        CalSysPercentHelper.calSysPercent();
        // stripTrailingZeros and toPlainString make 0.90 read "0.9" and zero read "0", so the
        // expected strings stay short.
        return task(7).getBigDecimal("sysactualper").stripTrailingZeros().toPlainString();
    }

    private static String rangeRecord(long project, String ranges) {
        // An empty range list yields "", leaving that project without any range record.
        return ranges.isEmpty() ? "" : "{\"project\": %d, \"entryentity\": [%s]}".formatted(project, ranges);
    }

    private static String range(int lower, String lcondition, int ceiling, String ccondition, int ratio) {
        return "{\"lower\": %d, \"lcondition\": \"%s\", \"ceiling\": %d, \"ccondition\": \"%s\", \"ratio\": %d}"
                .formatted(lower, lcondition, ceiling, ccondition, ratio);
    }

    /**
     * The reported share is custom over work hours in percent: 10 of 10 is 100, which lies in
     * [100,100], so ratio 90 gives 0.9. In the nearest-ceiling case, 6 of 10 is 60, which lies in
     * both [0,100] and [0,70]; the ceiling 70 is nearer, so 20 gives 0.2.
     */
    @Test
    void reportedShareIsMappedThroughTheProjectRanges() throws IOException {
        assertEquals("0.9", ratio(range(100, "0", 100, "0", 90), "", 10, 10));    // "0": equal only
        assertEquals("0.6", ratio(range(50, "0", 100, "0", 90), "", 10, 6));      // "0" on a span: no range
        assertEquals("0.5", ratio(range(50, "1", 100, "2", 90), "", 10, 5));      // "1": above the lower, not on it
        assertEquals("0.9", ratio(range(50, "2", 100, "2", 90), "", 10, 5));      // other: on the lower too
        assertEquals("0.6", ratio(range(0, "2", 60, "1", 90), "", 10, 6));        // "1": below the ceiling, not on it
        assertEquals("0.2", ratio(range(0, "2", 100, "2", 10) + "," + range(0, "2", 70, "2", 20), "", 10, 6)); // nearest ceiling
        assertEquals("0.6", ratio("", "", 10, 6));                                // no ranges at all: as reported
        assertEquals("0", ratio("", range(0, "2", 100, "2", 10), 10, 6));         // ranges of another project only
    }
}
