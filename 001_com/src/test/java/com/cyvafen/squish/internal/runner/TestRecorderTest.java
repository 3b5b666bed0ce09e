package com.cyvafen.squish.internal.runner;

import static org.junit.Assert.assertEquals;

import com.cyvafen.squish.internal.util.LimitedLog;
import com.cyvafen.squish.runner.ITestRecorderEventListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The recorder tells its listeners that recording started, its runner id and that it quit. */
public class TestRecorderTest {

	@Test
	public void recorderEventsReachListeners() throws Exception {
		TestRecorder recorder = new TestRecorder("localhost", 4322, StartAppRunnerTest.DIRECT);
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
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
		recorder.attachToProcess(StartAppRunnerTest.printing("Recording initialized.\\nRUNNERID: 7\\nRUNNERID: -1\\n"),
				new LimitedLog(10));
		HashSet<String> received = new HashSet<String>();
		for (int i = 0; i < 3; ++i)
			received.add(events.poll(10, TimeUnit.SECONDS));
		assertEquals(new HashSet<String>(Arrays.asList("started", "id 7", "quitted")), received);
		assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));
	}
}
