/*
 * Checks ITestExecutor in two setups. runsSuiteWithAutomaticServer runs the sample suite with the
 * squish directory under ../stubs and counts the results through a TestSummaryHandler. The other
 * tests share setUp: a temporary suite with two case directories, a runner script, and a fixed
 * host and port. Each line of the runner's output is captured, so runnerArgs ends up as the exact
 * argument list. Capabilities are switched per test through ToolsFactory's static setting to show
 * which options are emitted and which are refused.
 */
package com.cyvafen.squish.internal.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvafen.squish.execute.ITestExecutionOutputListener;
import com.cyvafen.squish.execute.ITestExecutor;
import com.cyvafen.squish.execute.ITestExecutor.ReportGen;
import com.cyvafen.squish.execute.TestCaseNotFoundException;
import com.cyvafen.squish.execute.TestCaseStartException;
import com.cyvafen.squish.execute.TestExecutorFactory;
import com.cyvafen.squish.report.TestSummaryHandler;
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.server.SquishServerTest;
import com.cyvafen.squish.tools.ToolsFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A suite run against the tool's stand-ins (stubs/squish); then the rules the executor builds the
 * runner's command line by, with a squishrunner that prints its arguments and a manually set
 * server (so no server is started).
 */
public class TestExecutorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ITestExecutor executor;
    private String suite;
    /**
     * Synchronized because lines arrive through the output listener, which may run on a thread
     * other than the test's.
     */
    private final List<String> runnerArgs = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        File suiteDir = tmp.newFolder("suite_x");
        new File(suiteDir, "suite.conf").createNewFile();
        // Test case names given to the executor resolve to these directories, tst_one and tst_a_b.
        new File(suiteDir, "tst_one").mkdir();
        new File(suiteDir, "tst_a_b").mkdir();
        suite = suiteDir.getCanonicalPath();
        executor = TestExecutorFactory.createExecutor();
        // The script answers --version with a version line and exits; for any other call, printf
        // writes each argument on its own line.
        executor.setSquishDirectory(SquishServerTest.squishDir(tmp, null,
                "[ \"$1\" = --version ] && echo 'squishrunner 6.7.2' && exit\nprintf '%s\\n' \"$@\"").getPath());
        capabilities("TableVPs,BDDSupport,RunnerSupportsRetryAbortTimeoutArguments,RunnerSupportsRandomArgument");
        executor.setSuiteDirectory(suite);
        executor.setServerHost("localhost");
        executor.setServerPort(4322);
        executor.addOutputListener(new ITestExecutionOutputListener() {
            public void receivedRunnerOutput(String line) {
                runnerArgs.add(line);
            }
        });
    }

    @Test(timeout = 120000)
    public void runsSuiteWithAutomaticServer() throws Exception {
        ITestExecutor ex = TestExecutorFactory.createExecutor();
        ex.setSquishDirectory(new File("../stubs/squish").getCanonicalPath());
        ex.setSuiteDirectory(new File("../stubs/suites/suite_demo").getCanonicalPath());
        // A zero delay lets the automatic server stop as soon as the run ends, which the last
        // assertion checks.
        ex.setServerShutdownDelay(0);
        TestSummaryHandler summary = new TestSummaryHandler();
        ex.addReportListener(summary);
        // The call returns 0 although a comparison fails, so pass and fail counts come from the
        // report listener and not the return value.
        assertEquals(0, ex.executeTestSuite());
        // tst_order fails one of its two comparisons, tst_text warns once
        assertEquals(3, summary.numTestCases);
        assertEquals(4, summary.numPasses);
        assertEquals(1, summary.numFails);
        // Warnings are counted apart from passes and fails.
        assertEquals(1, summary.numWarnings);
        assertFalse(SquishServer.getInstance().isAutomaticAndRunning());
    }

    private static void capabilities(String caps) {
        ToolsFactory.setToolsCapabilities(new ToolsCapabilities(caps, 5));
    }

    /**
     * Every run begins with host, port, debug log and suite in this order, followed by the given
     * arguments.
     */
    private List<String> expected(String... args) {
        List<String> l = new ArrayList<String>(Arrays.asList("--host", "localhost", "--port", "4322",
                "--debugLog", "pawl", "--testsuite", suite));
        l.addAll(Arrays.asList(args));
        return l;
    }

    @Test
    public void testCaseNamesGetPrefixAndLoseHashes() throws Exception {
        String report = tmp.newFile().getPath();
        executor.setReportFile(report);
        // A negative snooze factor yields no --snoozeFactor argument, whereas the next test, which
        // sets none, gets "0.0".
        executor.setSnoozeFactor(-1);
        // Each name becomes a path under the suite: "one" becomes suite/tst_one, "tst_one" stays
        // as it is, and "a#b" becomes suite/tst_a_b, with the '#' turned into '_'.
        executor.executeTestCases(new Vector<String>(Arrays.asList("one", "tst_one", "a#b")));
        // With only a report file set, a single xml2.2 generator comes last.
        assertEquals(expected("--testcase", suite + "/tst_one", "--testcase", suite + "/tst_one",
                "--testcase", suite + "/tst_a_b", "--reportgen", "xml2.2," + report), runnerArgs);
        runnerArgs.clear();
        try {
            // "two" resolves to tst_two, which has no directory, so the exception names it before
            // any process is started.
            executor.executeTestCases(new Vector<String>(Arrays.asList("one", "two")));
            fail();
        } catch (TestCaseNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("tst_two"));
        }
        assertTrue("an unknown test case keeps the runner from starting", runnerArgs.isEmpty());
    }

    @Test
    public void optionsNeedTheirCapabilities() throws Exception {
        String report = tmp.newFile().getPath();
        File html = tmp.newFolder("html");
        executor.setReportFile(report);
        executor.addReportGen(ReportGen.HTML, html);
        executor.addTagFilter("@smoke");
        executor.enableAbortOnFailure();
        // Tag filter, abort-on-failure and setRetrySequence(7), emitted as "--random 7", all rely
        // on the capabilities set on the next line.
        executor.setRetrySequence(7);
        capabilities("TableVPs,BDDSupport,MultiReportGenerators,RunnerSupportsRetryAbortTimeoutArguments,RunnerSupportsRandomArgument");
        // Names passed to executeTestSuite are skipped, so tst_a_b appears after --skip-testcase.
        executor.executeTestSuite(new Vector<String>(Arrays.asList("tst_a_b")));
        // The order is: fixed prefix, skipped cases, HTML report, XML report, snooze factor, abort
        // flag, tags, random.
        assertEquals(expected("--skip-testcase", "tst_a_b", "--reportgen", "html," + html, "--reportgen",
                "xml2.2," + report, "--snoozeFactor", "0.0", "--abortOnFail", "--tags", "@smoke", "--random", "7"),
                runnerArgs);

        // With BDDSupport and RunnerSupportsRandomArgument removed, HTML is no longer a supported
        // generator.
        capabilities("TableVPs,MultiReportGenerators,RunnerSupportsRetryAbortTimeoutArguments");
        assertFalse(executor.getSupportedReportGenerators().contains(ReportGen.HTML));
        runnerArgs.clear();
        try {
            // The tag filter set earlier no longer has BDDSupport behind it, so the start fails
            // before the runner is launched.
            executor.executeTestSuite();
            fail("tags without BDDSupport");
        } catch (TestCaseStartException e) {
            assertTrue(runnerArgs.isEmpty());
        }
    }
}
