/*
 * Turns recorder output lines, server messages and the runner's exit into listener events. Each
 * event is wrapped in a dispatcher Runnable and queued on the base class's RunnableExecutor, which
 * also receives listener additions and removals, so list changes and events take effect in queue
 * order. The exit listener registered in the constructor raises the quit event, and sendEndRecord
 * sends the endrecord command.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.runner.IRunnerManager;
import com.cyvafen.squish.runner.ITestRecorderEventListener;
import com.cyvafen.squish.runner.ITestRunnerExitListener;
import com.cyvafen.squish.util.EventDispatcher;
import com.cyvafen.squish.util.Utils;

import java.io.IOException;

public class TestRecorder extends AbstractTestRunner {
    @Override
    protected synchronized boolean handleLine(byte[] buf, int len) {
        String s = Utils.createStringFromUtf8(buf, 0, len);
        // Only the exact line "Recording initialized." is consumed and raises recorderStarted; it
        // returns true, and every other line returns false.
        if (s.equals("Recording initialized.")) {
            TestRecorderEventDispatcher dispatcher = new TestRecorderEventDispatcher();
            dispatcher.EVENT = "recorderStarted";
            runnableExecutor.addRunnable(dispatcher);
            return true;
        }
        return false;
    }

    @Override
    public synchronized void serverMsg(String msg) {
        Logging.log().info("SERVERMONITOR < " + msg);
        // Each server message is logged and then forwarded unchanged as a logMsgReceived event.
        TestRecorderEventDispatcher dispatcher = new TestRecorderEventDispatcher();
        dispatcher.EVENT = "logMsgReceived";
        dispatcher.SERVER_MSG = msg;
        runnableExecutor.addRunnable(dispatcher);
    }

    public TestRecorder(IRunnerManager mgr, String squishServerHost, int squishServerPort, RunnableExecutor re) {
        super(mgr, re);

        // The exit value is not passed on; listeners learn only that the recorder quit.
        addTestRunnerExitListener(new ITestRunnerExitListener() {
            @Override
            public void runnerExited(int exitValue) {
                TestRecorderEventDispatcher dispatcher = new TestRecorderEventDispatcher();
                dispatcher.EVENT = "recorderQuitted";
                runnableExecutor.addRunnable(dispatcher);
            }
        });
    }

    /**
     * EVENT selects the listener method, and SERVER_MSG is read only for logMsgReceived; each
     * instance is filled in before it is queued. A listener that throws is logged and the rest
     * still run.
     */
    private class TestRecorderEventDispatcher implements Runnable {
        public String EVENT;
        public String SERVER_MSG;
        public void run() {
            if (EVENT.equals("recorderStarted")) {
                for (ITestRecorderEventListener l: listeners.getItems()) {
                    try {
                        l.recorderStarted();
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("logMsgReceived")) {
                for (ITestRecorderEventListener l: listeners.getItems()) {
                    try {
                        l.logMsgReceived(SERVER_MSG);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("recorderQuitted")) {
                for (ITestRecorderEventListener l: listeners.getItems()) {
                    try {
                        l.recorderQuitted();
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else {
                System.err.println("<unknown event>");
            }
        }
    }

    public void addListener(final ITestRecorderEventListener listener) {
        // Queued rather than applied at once, so a listener added after an event was queued does
        // not receive that event.
        runnableExecutor.addRunnable(new Runnable() {
            @Override
            public void run() {
                listeners.addListener(listener);
            }
        });
    }

    public synchronized void removeListener(final ITestRecorderEventListener listener) {
        runnableExecutor.addRunnable(new Runnable() {
            @Override
            public void run() {
                listeners.removeListener(listener);
            }
        });
    }

    public void sendEndRecord() throws IOException {
        sendCommand("endrecord");
    }

    /**
     * In this class it is read and changed only inside runnables queued on runnableExecutor.
     */
    private final EventDispatcher<ITestRecorderEventListener> listeners = new EventDispatcher<ITestRecorderEventListener>();
}
