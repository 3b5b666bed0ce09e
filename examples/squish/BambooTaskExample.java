/*
 * Runs the Squish task once outside Bamboo against stub host objects, then prints what the host
 * would show. The main method builds the task's settings and a fresh temporary working directory,
 * registers the tool directory as the agent's "squish" capability and calls SquishTask.execute.
 * Anything logged or collated during execute goes into the one TaskContext, which main reads back
 * only after execute returns.
 */
package squish;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.build.test.TestCollationService;
import com.atlassian.bamboo.build.test.TestCollectionResult;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.v2.build.agent.capability.Capability;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;
import com.atlassian.plugin.PluginAccessor;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Bamboo's part for one run of the task: an agent with the capability "squish", a build
 * working directory and the task's saved settings. Prints the build log, the collated tests and
 * the task result.
 * Arguments (optional): the tool's install directory (default stubs/squish) and the test suite
 * list (default stubs/suites/suite_demo).
 */
public class BambooTaskExample {
    public static void main(String[] args) throws Exception {
        // The default tool path is relative to the directory the JVM was started in and is made
        // absolute here.
        String squishDir = new File(args.length > 0 ? args[0] : "stubs/squish").getAbsolutePath();
        // A suite list given as the second argument is passed as typed; only the default is made
        // absolute.
        String suites = args.length > 1 ? args[1] : new File("stubs/suites/suite_demo").getAbsolutePath();

        // Settings as the host hands them over: every value is a string, so the flag "ss" is
        // "true" and unused options are empty strings rather than absent keys.
        Map<String, String> config = new HashMap<String, String>();
        config.put("test_suite", suites);
        config.put("test_case", "");
        config.put("ss", "true");
        config.put("host", "");
        config.put("port", "");
        config.put("envvar", "");
        config.put("extra_options", "");
        // A new temporary directory on each run, so result files left by earlier runs are not
        // collated again; it is not deleted afterwards.
        File workingDirectory = Files.createTempDirectory("bamboo-build").toFile();
        TaskContext taskContext = new TaskContext(1, "demo run", workingDirectory, config, new BuildLogger());

        CapabilitySet capabilities = new CapabilitySet();
        // The capability keyed "squish", whose value is the absolute tool directory.
        capabilities.addCapability(new Capability("squish", squishDir));
        SquishTask task = new SquishTask(new CapabilityContext(capabilities), new ProcessService(),
                new TestCollationService(), new PluginAccessor());
        // A TaskException thrown here leaves main, and nothing below is printed.
        TaskResult result = task.execute(taskContext);

        System.out.println("--- build log");
        // getBuildLog returns a copy of the log, so entries added later do not affect this loop.
        for (String line : taskContext.getBuildLogger().getBuildLog()) {
            System.out.println(line);
        }
        System.out.println("--- tests");
        // Each collated result file gives one TestCollectionResult; its passed tests are printed
        // before its failed ones, and TestResults.toString marks each "passed" or "FAILED" with
        // its errors.
        for (TestCollectionResult tests : taskContext.getTestCollectionResults()) {
            for (TestResults test : tests.getSuccessfulTestResults()) {
                System.out.println(test);
            }
            for (TestResults test : tests.getFailedTestResults()) {
                System.out.println(test);
            }
        }
        System.out.println("--- task result: " + result.getTaskState());
    }
}
