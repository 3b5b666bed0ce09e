package com.cyvafen.squish.internal.runner;

import static org.junit.Assert.assertEquals;

import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.internal.util.LimitedLog;
import com.cyvafen.squish.util.SystemProcess;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The application starter tells its listeners of a sanity check failure its process prints. */
public class StartAppRunnerTest {

	static final RunnableExecutor DIRECT = new RunnableExecutor() {
		public void addRunnable(Runnable r) {
			r.run();
		}

		public void run() {
		}
	};

	/** A process printing the given lines, as the runner's output. */
	static SystemProcess printing(String lines) throws Exception {
		return new SystemProcess(new ProcessBuilder("printf", lines).start(), new ArrayList<String>());
	}

	@Test
	public void sanityCheckFailureReachesListeners() throws Exception {
		StartAppRunner runner = new StartAppRunner(DIRECT);
		final BlockingQueue<String> failures = new LinkedBlockingQueue<String>();
		runner.addStartAppListener((autId, msg) -> failures.add(autId + " " + msg));
		runner.attachToProcess(printing("sanitycheckfailed:3:no display: lib\\n"), new LimitedLog(10));
		assertEquals("3 no display: lib", failures.poll(10, TimeUnit.SECONDS));
	}
}
