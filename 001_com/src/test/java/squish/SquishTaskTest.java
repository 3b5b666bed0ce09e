package squish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.build.test.TestCollationService;
import com.atlassian.bamboo.build.test.TestCollectionResult;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.v2.build.agent.capability.Capability;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;
import com.atlassian.plugin.PluginAccessor;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.XmlParserThread;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The task as Bamboo runs it, against the tool stand-in in stubs/ (tests run in all/). */
public class SquishTaskTest {
    /**
     * Relative path; it reaches the stubs only when tests run from a sibling directory.
     */
    private static final File STUBS = new File("../stubs");

    @Rule
    public TemporaryFolder workingDirectory = new TemporaryFolder();

    /**
     * Set by run; it holds the state of the latest run.
     */
    private TaskState state;

    /**
     * Every run sets ss "true" and an empty envvar, so only the suite, the test cases and the
     * extra options vary between tests.
     */
    private TaskContext run(String testSuite, String testCase, String extraOptions) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put("test_suite", testSuite);
        config.put("test_case", testCase);
        config.put("ss", "true");
        config.put("envvar", "");
        config.put("extra_options", extraOptions);
        TaskContext context = new TaskContext(7, "task test", workingDirectory.getRoot(), config, new BuildLogger());
        CapabilitySet capabilities = new CapabilitySet();
        capabilities.addCapability(new Capability("squish", new File(STUBS, "squish").getCanonicalPath()));
        state = new SquishTask(new CapabilityContext(capabilities), new ProcessService(), new TestCollationService(),
                new PluginAccessor()).execute(context).getTaskState();
        return context;
    }

    /**
     * Joins class.method names with single spaces; the trim drops the leading space, and an empty
     * list gives "".
     */
    private static String names(List<TestResults> tests) {
        String names = "";
        for (TestResults test : tests) {
            names += " " + test.getClassName() + "." + test.getMethodName();
        }
        return names.trim();
    }

    @Test
    public void failingVerificationFailsTheTask() throws Exception {
        String suite = new File(STUBS, "suites/suite_demo").getCanonicalPath();
        // An empty test case runs every case in the suite.
        TaskContext context = run(suite, "", "");
        assertEquals(TaskState.FAILED, state);
        List<String> log = context.getBuildLogger().getBuildLog();
        assertTrue(log.toString(), log.contains("START: Test Suite: suite_demo"));
        assertTrue(log.toString(), log.contains("END: Test Case: tst_order"));
        TestCollectionResult tests = context.getTestCollectionResults().get(0);
        assertEquals("suite_demo.tst_add suite_demo.tst_text", names(tests.getSuccessfulTestResults()));
        assertEquals("suite_demo.tst_order", names(tests.getFailedTestResults()));
        // The failed case carries the message of its failed verification as its first error.
        assertTrue(tests.getFailedTestResults().get(0).getErrors().get(0).startsWith("Sorted ignoring case: "));

        // A comma-separated list limits the run to the two passing cases, so the task succeeds.
        context = run(suite, "tst_add,tst_text", "");
        assertEquals(TaskState.SUCCESS, state);
        assertEquals("suite_demo.tst_add suite_demo.tst_text", names(context.getTestCollectionResults().get(0).getSuccessfulTestResults()));
    }

    @Test
    public void suiteListSkipsHashLinesAndExpandsDirectories() throws Exception {
        workingDirectory.newFolder("suites", "suite_a");
        workingDirectory.newFolder("suites", "other");
        List<String> log = run("#suite_off\nsuites/*\nsuite_missing", "", "").getBuildLogger().getBuildLog();
        assertEquals(TaskState.FAILED, state);
        assertTrue(log.toString(), log.contains("Test suite: \"suite_off\" was excluded from the execution."));
        assertTrue(log.toString(), log.contains("Test suite: \"" + new File(workingDirectory.getRoot(), "suites/suite_a") + "\""));
        // The log names suites/suite_a, but other never appears in it.
        assertFalse(log.toString(), log.toString().contains("other"));
        assertTrue(log.toString(), log.contains("ERROR: Test suite does not exist on this agent!"));

        log = run("nowhere/*", "", "").getBuildLogger().getBuildLog();
        assertEquals(TaskState.FAILED, state);
        // A pattern whose parent directory is missing gives this error, with the pattern on a new
        // line.
        assertTrue(log.toString(), log.contains("ERROR: Error: The Test suite parent directory is incorrect: \nnowhere/*"));
    }

    @Test
    public void badExtraOptionsFailTheSetup() throws Exception {
        List<String> log = run(new File(STUBS, "suites/suite_demo").getCanonicalPath(), "", "--tags").getBuildLogger().getBuildLog();
        assertEquals(TaskState.FAILED, state);
        // --tags with nothing after it fails the setup before any suite runs.
        assertTrue(log.toString(), log.contains("ERROR: expected argument for --tags option"));
        assertFalse(log.toString(), log.toString().contains("Execute Test Suite"));
    }

    @Test
    public void nestedSectionsKeepTheTestCaseLevels() throws Exception {
        String t = "<prolog time=\"2026-12-12T13:05:00+00:00\"/>";
        String e = "<epilog time=\"2026-12-12T13:05:01+00:00\"/></test>";
        // Nesting is suite, tst_a, a scenario, a step, then tst_b; t opens a level and e closes
        // one.
        String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SquishReport version=\"2.2\">"
                + "<test name=\"suite_bdd\">" + t + "<test name=\"tst_a\">" + t
                + "<test name=\"Scenario: add\">" + t + "<test name=\"Step: Given\">" + t + e + e + e
                + "<test name=\"tst_b\">" + t + e + e + "</SquishReport>";
        BuildLogger logger = new BuildLogger();
        // The task's listener fed the report as the executor's parser thread feeds it
        new XmlParserThread(new ByteArrayInputStream(report.getBytes(StandardCharsets.UTF_8)),
                Collections.<IReportEventHandler>singletonList(new SquishResultListener(logger))).run();
        // Only the suite and the two test cases are logged; the deeper scenario and step levels
        // add no lines.
        assertEquals(Arrays.asList("START: Test Suite: suite_bdd", "START: Test Case: tst_a", "END: Test Case: tst_a",
                "START: Test Case: tst_b", "END: Test Case: tst_b", "END: Test Suite: suite_bdd"), logger.getBuildLog());
    }
}
