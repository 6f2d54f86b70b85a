/*
 * Stand-in for the Kingdee Cosmic platform (host, not this project's code): the example runner. It does the
 * host's part only: loads a data file into the in-memory store, runs one job as the platform would call it,
 * and prints what the job says and then the stored records, as JSON.
 *
 *   percent  <data.json> [taskId ...]
 *   schedule <data.json> <projectId> [--byhour] [--plantype id] [--wbs id,id] [--crossgroup 2] [--usehopetime]
 */
package kd.bos.host;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.orm.ORM;
import kd.pmc.pmts.business.helper.CalSysPercentHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskScheduleParamter;
import kd.pmc.pmts.business.task.taskschedule.schedule.PmtsTaskScheduleService;

public class ExampleRunner {

    public static void main(String[] args) throws IOException {
        if (args.length < 2 || !(args[0].equals("percent") || (args[0].equals("schedule") && args.length > 2))) {
            System.err.println("usage: percent <data.json> [taskId ...]\n"
                    + "       schedule <data.json> <projectId> [--byhour] [--plantype id] [--wbs id,id]"
                    + " [--crossgroup 2] [--usehopetime]");
            System.exit(2);
        }
        ORM.clear();
        try (InputStream in = new FileInputStream(args[1])) {
            ORM.loadData(in);
        }
        List<String> rest = Arrays.asList(args).subList(2, args.length);
        Map<String, Object> output = new LinkedHashMap<>();
        if (args[0].equals("percent")) {
            if (rest.isEmpty()) {
                CalSysPercentHelper.calSysPercent();
            } else {
                CalSysPercentHelper.calSysPercent(rest.stream().map(Long::valueOf).collect(Collectors.toSet()));
            }
            output.put("job", rest.isEmpty() ? "percent of all tasks" : "percent of tasks " + rest);
        } else {
            PmtsTaskRunTimeInfo ctx = PmtsTaskScheduleService.schedule(new PmtsTaskScheduleParamter(
                    Long.parseLong(rest.get(0)), Long.parseLong(option(rest, "--plantype", "0")),
                    Arrays.stream(option(rest, "--wbs", "").split(",")).filter(s -> !s.isEmpty())
                            .map(Long::valueOf).collect(Collectors.toSet()),
                    rest.contains("--byhour"), option(rest, "--crossgroup", "1"), rest.contains("--usehopetime")));
            output.put("job", "schedule of project " + rest.get(0));
            output.put("message", ctx.getMessage());
            output.put("error", ctx.isError());
            output.put("paths", ctx.getPaths());
        }
        output.put("records", ORM.dump());
        System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(output));
    }

    private static String option(List<String> args, String name, String defaultValue) {
        int at = args.indexOf(name);
        return at < 0 ? defaultValue : args.get(at + 1);
    }
}
