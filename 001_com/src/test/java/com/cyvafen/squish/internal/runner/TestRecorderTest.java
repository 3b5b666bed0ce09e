/*
 * Tests TestRecorder's handling of runner output and a full recording. recorder() builds a
 * recorder for a fixed host and port on StartAppRunnerTest.DIRECT, with a listener that turns each
 * callback into a string in a shared queue. The first test feeds printed lines to attachToProcess.
 * The second uses StartAppRunnerTest.standIns, records into a temporary file, ends the recording
 * and parses the file with RecordSnippetParser, resetting the server singleton in finally.
 */
package com.cyvafen.squish.internal.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvafen.squish.internal.util.LimitedLog;
import com.cyvafen.squish.runner.IRecordParameters;
import com.cyvafen.squish.runner.ITestRecorderEventListener;
import com.cyvafen.squish.runner.TestSuiteInformation;
import com.cyvafen.squish.runner.recording.RecordSnippetParser;
import com.cyvafen.squish.server.SquishServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The recorder tells its listeners that recording started, its runner id and that it quit; against
 * the tool's stand-ins, an ended recording leaves a file the snippet parser reads.
 */
public class TestRecorderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by the listener and the test thread; blocking polls give callbacks time to arrive.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private TestRecorder recorder() {
		TestRecorder recorder = new TestRecorder("localhost", 4322, StartAppRunnerTest.DIRECT);
		recorder.addListener(new ITestRecorderEventListener() {
			public void recorderStarted() {
				events.add("started");
			}

			public void logMsgReceived(String msg) {
				events.add("log " + msg);
			}

			public void recorderQuitted() {
				events.add("quitted");
			}

			public void receivedRecorderId(String value) {
				events.add("id " + value);
			}
		});
		return recorder;
	}

	@Test
	public void recorderEventsReachListeners() throws Exception {
		TestRecorder recorder = recorder();
		// Three lines must yield exactly three events, compared as a set because their order is
		// not asserted.
		recorder.attachToProcess(StartAppRunnerTest.printing("Recording initialized.\\nRUNNERID: 7\\nRUNNERID: -1\\n"),
				new LimitedLog(10));
		HashSet<String> received = new HashSet<String>();
		for (int i = 0; i < 3; ++i)
			received.add(events.poll(10, TimeUnit.SECONDS));
		assertEquals(new HashSet<String>(Arrays.asList("started", "id 7", "quitted")), received);
		// A further poll must time out, so no line produced an extra event such as a log message.
		assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test(timeout = 60000)
	public void standInRecordingIsReadBack() throws Exception {
		TestSuiteInformation suite = StartAppRunnerTest.standIns(tmp.getRoot());
		// Python, synchronised by waitFor, events compressed (the runner's command line takes no more)
		IRecordParameters python = (IRecordParameters) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IRecordParameters.class }, (proxy, method, args) -> method.getName().equals("getLang")
						? "Python" : method.getName().equals("getScriptSync") ? "waitfor" : false);
		File out = new File(tmp.getRoot(), "recording.xml");
		try {
			TestRecorder recorder = recorder();
			recorder.launch(suite, python, out.getPath(), Collections.<Integer>emptyList(), 0, false, new LimitedLog(10));
			// In this run the id event must come before the started event.
			assertTrue(events.poll(10, TimeUnit.SECONDS).startsWith("id "));
			assertEquals("started", events.poll(10, TimeUnit.SECONDS));
			// Ending the recording must make the recorder report that it quit, and only then is
			// the file read.
			recorder.sendEndRecord();
			assertEquals("quitted", events.poll(10, TimeUnit.SECONDS));
		} finally {
			SquishServer.getInstance().uninitializeSquishServer();
			SquishServer.getInstance().setEnvVars(null);
		}
		RecordSnippetParser recording = new RecordSnippetParser();
		SAXParserFactory.newInstance().newSAXParser().parse(out, recording);
		// The parsed recording must hold no script snippet and no gestures.
		assertEquals("", recording.getSnippet());
		assertTrue(recording.getGestures().isEmpty());
	}
}
