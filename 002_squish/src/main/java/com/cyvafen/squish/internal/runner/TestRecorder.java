/*
 * Starts a recording process, reads its output lines and turns them into recorder events for
 * registered listeners. launch gets the process from RunnerProcessFactory and attaches to it;
 * handleLine and serverMsg then build one event object per recognised line or server message.
 * Every event is handed to the shared RunnableExecutor rather than calling listeners directly. The
 * exit listener registered in the constructor reports process exit in the same way. sendEndRecord
 * asks the running process to stop recording through the inherited command channel.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.runner.IRecordParameters;
import com.cyvafen.squish.runner.ITestRecorderEventListener;
import com.cyvafen.squish.runner.ITestRunnerExitListener;
import com.cyvafen.squish.runner.RunnerProcessFactory;
import com.cyvafen.squish.runner.TestSuiteInformation;
import com.cyvafen.squish.util.EventDispatcher;
import com.cyvafen.squish.util.ILogBuffer;
import com.cyvafen.squish.util.SystemProcess;
import com.cyvafen.squish.util.Utils;

import java.io.IOException;

public class TestRecorder extends AbstractTestRunner
{
    public TestRecorder(String squishServerHost, int squishServerPort,
                 RunnableExecutor re)
    {
        super(re);

        // Turns process exit into a recorderQuitted event; listeners learn only that the recorder
        // quit, not the exit value.
        addTestRunnerExitListener(new ITestRunnerExitListener() {
            public void runnerExited(int exitValue)
            {
                TestRecorderEventDispatcher et = new TestRecorderEventDispatcher();
                et.EVENT = "recorderQuitted";
                runnableExecutor.addRunnable(et);
            }
        });
    }

    public void launch(TestSuiteInformation suiteInfo,
                       IRecordParameters recordParams, String outFileName,
                       Iterable<Integer> autIds, int serverLogLevel,
                       boolean recordStartApp, ILogBuffer processLog)
            throws IOException
    {
        // The factory builds the full command from the suite, parameters and AUT ids; attaching to
        // the process is what feeds its output into handleLine.
        SystemProcess p = RunnerProcessFactory.getRecordRunner(recordParams,
                                    suiteInfo, outFileName, autIds,
                                    serverLogLevel, recordStartApp);

        attachToProcess(p, processLog);
    }

    /**
     * Decodes the raw bytes as UTF-8 and matches whole lines. It returns true only for the
     * initialisation line; a RUNNERID line still raises an event but returns false.
     */
    protected synchronized boolean handleLine(byte buf[], int len)
    {
        String s = Utils.createStringFromUtf8(buf, 0, len);
        if (s.equals("Recording initialized.")) {
            TestRecorderEventDispatcher et = new TestRecorderEventDispatcher();
            et.EVENT = "recorderStarted";
            runnableExecutor.addRunnable(et);
            return true;
        } else if(s.startsWith("RUNNERID:")){
            // Takes the text starting two characters after the first colon, so "RUNNERID: 42"
            // yields "42"; an id of "-1" raises no event.
            String id = s.substring(s.indexOf(':') + 2);
            if (!id.equals("-1")) {
                TestRecorderEventDispatcher et = new TestRecorderEventDispatcher();
                et.RECORDER_ID = id;
                et.EVENT = "receivedRecorderId";
                runnableExecutor.addRunnable(et);
            }            
        }

        return false;
    }

    public synchronized void serverMsg(String msg)
    {
        // Every server message is logged and forwarded, with no filtering.
        Logging.log().info("SERVERMONITOR < " + msg);
        TestRecorderEventDispatcher et = new TestRecorderEventDispatcher();
        et.EVENT = "logMsgReceived";
        et.SERVER_MSG = msg;
        runnableExecutor.addRunnable(et);
    }
    
    /**
     * One instance carries one event: EVENT selects the listener method, and only the field that
     * event needs is set (RECORDER_ID or SERVER_MSG). Each listener call is wrapped, so an
     * exception from one listener is logged and the remaining listeners are still notified.
     */
    private class TestRecorderEventDispatcher implements Runnable {
        public String EVENT;
        public String RECORDER_ID;
        public String SERVER_MSG;
        
        public void run() {
            if (EVENT.equals("recorderStarted")) {
                for (ITestRecorderEventListener l : listeners.getItems()) {
                    try {
                        l.recorderStarted();
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("logMsgReceived")) {
                for (ITestRecorderEventListener l : listeners.getItems()) {
                    try {
                        l.logMsgReceived(SERVER_MSG);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("recorderQuitted")) {
                for (ITestRecorderEventListener l : listeners.getItems()) {
                    try {
                        l.recorderQuitted();
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("receivedRecorderId")) {
                for (ITestRecorderEventListener l : listeners.getItems()) {
                    try {
                        l.receivedRecorderId(RECORDER_ID);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else {
                System.err.println("<unknown event>");
            }
        }
    }

    /**
     * The change is queued on the same executor that runs the dispatchers, so in the shown code
     * the listener list is read and changed only from runnables on that executor.
     */
    public void addListener(final ITestRecorderEventListener listener)
    {
        runnableExecutor.addRunnable(new Runnable() {
            public void run() {
                listeners.addListener(listener);
            }
        });
    }

    public synchronized void removeListener(final ITestRecorderEventListener listener)
    {
        runnableExecutor.addRunnable(new Runnable() {
            public void run() {
                listeners.removeListener(listener);
            }
        });
    }

    public void sendEndRecord() throws IOException
    {
        // Recording ends when the process acts on this command; the running recorder reports its
        // exit to listeners as recorderQuitted.
        sendCommand("endrecord");
    }

    private final EventDispatcher<ITestRecorderEventListener> listeners = new EventDispatcher<ITestRecorderEventListener>();
}
