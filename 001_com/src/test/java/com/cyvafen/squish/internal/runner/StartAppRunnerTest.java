/*
 * Tests StartAppRunner and InspectRunner against real processes whose output they parse. One test
 * feeds a printf process's output to attachToProcess. The other uses standIns to configure the
 * SquishServer singleton, then registers an application, launches it, lists its objects and
 * properties, and ends both runners. DIRECT, printing and standIns are reused by TestRecorderTest.
 * The singleton server outlives each test, so it is shut down and its environment cleared in
 * finally.
 */
package com.cyvafen.squish.internal.runner;

import static org.junit.Assert.assertEquals;

import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.internal.util.LimitedLog;
import com.cyvafen.squish.model.spy.IInspectRunner;
import com.cyvafen.squish.model.spy.TestSpyEventAdapter;
import com.cyvafen.squish.model.suitesettings.TestSuiteSettingsFactory;
import com.cyvafen.squish.runner.RunnerConfig;
import com.cyvafen.squish.runner.TestRunnerListenerAdapter;
import com.cyvafen.squish.runner.TestSuiteInformation;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.Pair;
import com.cyvafen.squish.util.SystemProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The application starter tells its listeners of a sanity check failure its process prints; against
 * the tool's stand-ins, it starts a registered application that is then inspected and ended.
 */
public class StartAppRunnerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs each submitted runnable at once on the submitting thread; run() has nothing to drain
	 * because nothing is queued.
	 */
	static final RunnableExecutor DIRECT = new RunnableExecutor() {
		public void addRunnable(Runnable r) {
			r.run();
		}

		public void run() {
		}
	};

	/** A process printing the given lines, as the runner's output. */
	static SystemProcess printing(String lines) throws Exception {
		// printf expands backslash-n escapes in its format argument, so each escaped newline
		// becomes a separate output line.
		return new SystemProcess(new ProcessBuilder("printf", lines).start(), new ArrayList<String>());
	}

	@Test
	public void sanityCheckFailureReachesListeners() throws Exception {
		StartAppRunner runner = new StartAppRunner(DIRECT);
		final BlockingQueue<String> failures = new LinkedBlockingQueue<String>();
		runner.addStartAppListener((autId, msg) -> failures.add(autId + " " + msg));
		// The Java literal holds a backslash-n for printf to expand. The line splits at its first
		// two colons into the marker, id 3 and the message "no display: lib", whose own colon
		// stays in the message.
		runner.attachToProcess(printing("sanitycheckfailed:3:no display: lib\\n"), new LimitedLog(10));
		assertEquals("3 no display: lib", failures.poll(10, TimeUnit.SECONDS));
	}

	/** The sample suite, with a server of the tool's stand-ins (stubs/squish) keeping its AUTs in dir. */
	static TestSuiteInformation standIns(File dir) throws Exception {
		// Every setting here lives on a static or singleton, which is why the caller resets the
		// server in finally.
		ToolsFactory.setSquishDirectory(new File("../stubs/squish").getCanonicalPath());
		SquishServer.getInstance().setEnvVars(Collections.singletonMap("SQUISH_USER_SETTINGS_DIR", dir.getPath()));
		SquishServer.getInstance().setAutomaticServer();
		return new TestSuiteInformation(new File("../stubs/suites/suite_demo").getCanonicalPath(),
				TestSuiteSettingsFactory.createTestSuiteSettings());
	}

	/**
	 * The 60-second limit bounds the whole test, while each poll waits at most 10 seconds.
	 */
	@Test(timeout = 60000)
	public void registeredAutIsStartedInspectedAndEnded() throws Exception {
		TestSuiteInformation suite = standIns(tmp.getRoot());
		SquishServer srv = SquishServer.getInstance();
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		try {
			// Registers the application name "sleep" with /bin as its path.
			srv.addAUT(new LimitedLog(10), "sleep", "/bin");
			StartAppRunner starter = new StartAppRunner(DIRECT);
			starter.addTestRunnerListener(new TestRunnerListenerAdapter() {
				public void currentAutIdChanged(int autId) {
					events.add("" + autId);
				}

				public void applicationExited(int autId) {
					events.add("exited " + autId);
				}
			});
			// Runs "sleep 60", which stays up long enough to be inspected; the first event is the
			// id given to the application.
			starter.launch(suite, "sleep", Arrays.asList("60"), 0, false, new RunnerConfig(), new LimitedLog(10));
			// parseInt throws if the poll timed out and returned null, or if the first event was
			// not an id.
			int autId = Integer.parseInt(events.poll(10, TimeUnit.SECONDS));

			// the application's objects are those of the suite's object map
			InspectRunner spy = new InspectRunner(0, DIRECT, autId);
			spy.addEventListener(new TestSpyEventAdapter() {
				public void objectListReceived(String name, List<InspectRunner.ObjectData> objects, IInspectRunner s) {
					// Each object appends " name/type" to the list name; the expected text opens
					// with a space, so the top-level list arrives under an empty name.
					for (InspectRunner.ObjectData o : objects)
						name += " " + o.spyName + "/" + o.type;
					events.add(name);
				}

				public void propertiesListReceived(String name, String property, List<InspectRunner.PropertyData> props,
						IInspectRunner s) {
					for (InspectRunner.PropertyData p : props)
						name += " " + p.name + "=" + p.value;
					events.add(name);
				}
			});
			Pair<String, Integer> server = srv.getHostAndPort();
			// The host and port are read after the automatic server has started, so the inspector
			// connects to the actual address.
			spy.launch(autId, suite, 0, server.first, server.second, new LimitedLog(10));
			spy.listObjects();
			assertEquals(" :Address Book_MainWindow/MainWindow :Address Book - Add_Dialog/Dialog",
					events.poll(10, TimeUnit.SECONDS));
			spy.listProps(":Address Book.Add_QPushButton");
			assertEquals(":Address Book.Add_QPushButton text=Add type=QPushButton window=:Address Book_MainWindow",
					events.poll(10, TimeUnit.SECONDS));
			// The inspector ends first; terminating the starter must then end the application,
			// reported as applicationExited with the same id.
			spy.terminate();

			starter.terminate();
			assertEquals("exited " + autId, events.poll(10, TimeUnit.SECONDS));
		} finally {
			srv.uninitializeSquishServer();
			srv.setEnvVars(null);
		}
	}
}
