/*
 * Drives a TestDebugger end to end against the tool directory ../stubs/squish. Each test writes a
 * one-case suite with its own test.py into a temporary folder and launches the debugger on it. The
 * test learns what happened by reading a queue of strings that the debugger's listeners fill.
 * Calls to resume, stop and getVariableBindings are each followed by a poll for the event they
 * should cause, so the order of calls has to match the order in which the events arrive. After a
 * run, the report is parsed to count passes, and the shared server is uninitialized after every
 * test.
 */
package com.cyvafen.squish.internal.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvafen.squish.internal.util.LimitedLog;
import com.cyvafen.squish.report.TestSummaryHandler;
import com.cyvafen.squish.runner.ITestRunParameters;
import com.cyvafen.squish.runner.RunnerConfig;
import com.cyvafen.squish.runner.TestDebuggerEventAdapter;
import com.cyvafen.squish.runner.TestSuiteInformation;
import com.cyvafen.squish.runner.Variable;
import com.cyvafen.squish.runner.XmlParserThread;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.tools.ToolsFactory;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The debugger against the tool's stand-in (stubs/squish): it stops at a breakpoint in a test.py, or
 * where stop() finds the running script, shows the script's variables there and, resumed, runs to
 * the end and writes the report.
 */
public class TestDebuggerRunTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stopServer() {
		// The server is a singleton, so it is uninitialized after each test to keep one test's
		// server state out of the next.
		SquishServer.getInstance().uninitializeSquishServer();
	}

	/**
	 * Each listener callback adds one line: "file:line" for a breakpoint, "suspended file:line"
	 * for a stop, a comma-joined list of "type name=value" for variables, and "exited code" at the
	 * end. The tests poll with timeouts, so a missing event gives null and fails the assertion
	 * instead of blocking.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Both are set by launch and read later by the tests and by readReport, so launch must come
	 * first.
	 */
	private File script, report;

	/** Starts the debugger on a test case whose test.py is the given text; its events go to {@link #events}. */
	private TestDebugger launch(String testPy) throws Exception {
		ToolsFactory.setSquishDirectory(new File("../stubs/squish").getCanonicalPath());
		SquishServer.getInstance().setAutomaticServer();
		// The test case is the folder tst_dbg inside suite_dbg, next to an empty suite.conf; its
		// path is the test case identifier given below.
		final File suite = tmp.newFolder("suite_dbg"), testCase = new File(suite, "tst_dbg");
		testCase.mkdir();
		new File(suite, "suite.conf").createNewFile();
		script = new File(testCase, "test.py");
		Files.write(script.toPath(), testPy.getBytes("UTF-8"));
		report = new File(tmp.getRoot(), "report.xml");

		TestDebugger dbg = new TestDebugger(StartAppRunnerTest.DIRECT);
		dbg.addEventListener(new TestDebuggerEventAdapter() {
			public void breakpointHit(String file, int line) {
				events.add(file + ":" + line);
			}

			public void suspended(String file, int line) {
				events.add("suspended " + file + ":" + line);
			}

			public void receivedVariables(Variable[] vars) {
				events.add(Arrays.stream(vars).map(v -> v.getType() + " " + v.getName() + "=" + v.getValue())
						.collect(Collectors.joining(", ")));
			}
		});
		dbg.addTestRunnerExitListener(code -> events.add("exited " + code));
		// Only the test case path and the suite information carry real values here; the report
		// file is passed to launch as its own argument.
		dbg.launch(new ITestRunParameters() {
			public String getGlobalScriptDirectories() { return ""; }
			public String getTestCaseIdentifier() { return testCase.getPath(); }
			public float getSnoozeFactor() { return -1; }
			public String getResultDirectory() { return null; }
			public String getReportFileName() { return null; }
			public RunnerConfig getRunnerConfig() { return null; }
			public String getReportFormat() { return null; }
			public TestSuiteInformation getTestSuiteInformation() { return new TestSuiteInformation(suite.getPath(), null); }
		}, report, 0, new LimitedLog(100), new ArrayList<String>());
		return dbg;
	}

	private TestSummaryHandler readReport() throws Exception {
		TestSummaryHandler summary = new TestSummaryHandler();
		// run() is called directly rather than started, so the parsing happens on this thread and
		// the summary is complete when it is returned.
		new XmlParserThread(new FileInputStream(report), Collections.singletonList(summary)).run();
		return summary;
	}

	@Test(timeout = 60000)
	public void stopsAtBreakpointAndRunsToTheEnd() throws Exception {
		TestDebugger dbg = launch("n = 6 * 7\nname = 'x' + str(n)\ntest.compare(n, 42)\n");
		dbg.addBreakpoint(script.getPath(), 3);
		dbg.resume();
		assertEquals(script.getPath() + ":3", events.poll(30, TimeUnit.SECONDS));
		dbg.getVariableBindings();
		assertEquals("Test test=null, int n=42, str name='x42'", events.poll(10, TimeUnit.SECONDS));
		dbg.resume();
		assertEquals("exited 0", events.poll(10, TimeUnit.SECONDS));
		assertEquals(1, readReport().numPasses);
	}

	@Test(timeout = 60000)
	public void stopSuspendsTheRunningScript() throws Exception {
		// The script first creates a file named running, then loops 40 times with 0.1 s sleeps,
		// which takes about 4 s. That gives stop() time to catch it inside the loop.
		TestDebugger dbg = launch("import time\nopen('running', 'w').close()\nn = 0\nwhile n < 40:\n    n += 1\n"
				+ "    time.sleep(0.1)\ntest.compare(n, 40)\n");
		dbg.resume();
		// The loop below waits for the script to create running next to test.py, so stop() is only
		// called once the script is actually executing.
		while (!new File(script.getParentFile(), "running").exists())
			Thread.sleep(50);
		dbg.stop();
		String stop = events.poll(10, TimeUnit.SECONDS);
		assertTrue(stop, stop.matches("suspended " + Pattern.quote(script.getPath()) + ":[456]"));
		dbg.getVariableBindings();
		String vars = events.poll(10, TimeUnit.SECONDS);
		// The pattern accepts n from 1 to 39, which shows the stop came after the loop had started
		// and before it finished.
		assertTrue(vars, vars.matches(".*, int n=([1-9]|[1-3][0-9])(,.*|$)"));
		dbg.resume();
		// This poll waits longer than the others because the rest of the loop can still take up to
		// about 4 s.
		assertEquals("exited 0", events.poll(20, TimeUnit.SECONDS));
		assertEquals(1, readReport().numPasses);
	}
}
