/*
 * Drives an external runner process. attachToProcess stores the process and starts three threads:
 * one reads stdout, one reads stderr and one waits for the exit. Stdout lines carrying an AUT id,
 * a runner id, an application registration or an application exit are parsed into events. Any
 * other line goes to the subclass's handleLine and, if not handled there, to the runner log kept
 * by the IRunnerManager. Events and listener add/remove requests are all handed as runnables to
 * the shared RunnableExecutor, so listeners are called from there rather than from the reader
 * threads, and commands go to the process's stdin one per line.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.internal.util.StreamReaderThread;
import com.cyvafen.squish.runner.ExitHandler;
import com.cyvafen.squish.runner.IRunnerManager;
import com.cyvafen.squish.runner.ITestRunner;
import com.cyvafen.squish.runner.ITestRunnerExitListener;
import com.cyvafen.squish.runner.ITestRunnerListener;
import com.cyvafen.squish.runner.Messages;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.util.Pair;
import com.cyvafen.squish.util.SystemProcess;
import com.cyvafen.squish.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/*!
    Abstract base class of the TestRunner classes used to run tests and start AUTs.
    \internal
 */
public abstract class AbstractTestRunner implements ITestRunner {

    static final List<String> logBuffer = new ArrayList<String>();

    private IRunnerManager runnerMgr = null;

    private IRunnerManager getRunnerManager() {
        return runnerMgr;
    }

    /**
     * One queued event: each notify method fills only the fields its EVENT needs and hands the
     * object to the executor, and run then calls the matching listener method.
     */
    private class TestRunnerEventDispatcher
            implements Runnable {
        // EVENT can be "receivedAutId", "receivedRunnerId", "applicationRegistered", "applicationExited", "runnerExited"
        public String EVENT;
        public int AUT_ID;
        public String AUT_NAME;
        public String RUNNER_ID;
        public int EXIT_VALUE;
        public String SERVER_HOST;
        public int SERVER_PORT;

        public void run () {
            if (EVENT.equals("receivedAutId")) {
                // Iterating over a copy lets a listener be added or removed during delivery
                // without breaking the loop, and each listener's exception is only logged, so the
                // remaining listeners still get the event; the other branches work the same way.
                for (ITestRunnerListener l : new ArrayList<ITestRunnerListener>(runnerListeners)) {
                    try {
                        l.receivedAutId(AUT_ID);
                    } catch(Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("receivedRunnerId")) {
                for (ITestRunnerListener l : new ArrayList<ITestRunnerListener>(runnerListeners)) {
                    try {
                        l.receivedRunnerId(RUNNER_ID);
                    } catch(Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("applicationRegistered")) {
                for (ITestRunnerListener l : new ArrayList<ITestRunnerListener>(runnerListeners)) {
                    try {
                        l.applicationRegistered(new ITestRunnerListener.AutInformation(AUT_ID,AUT_NAME,SERVER_HOST,SERVER_PORT));
                    } catch(Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("applicationExited")) {
                for (ITestRunnerListener l : new ArrayList<ITestRunnerListener>(runnerListeners)) {
                    try {
                        l.applicationExited(AUT_ID);
                    } catch(Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("runnerExited")) {
                // Exit listeners are kept in their own list, and only they are told about
                // runnerExited.
                for(ITestRunnerExitListener l : new ArrayList<ITestRunnerExitListener>(runnerExitListeners)) {
                    try {
                        l.runnerExited(EXIT_VALUE);
                    } catch(Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else {
                System.err.println("<unknown event>");
            }
        }
    }

    /**
     * Set once by attachToProcess and null until then; sendCommand, kill, getArguments and
     * notifyRunnerExitListener dereference it, so a process must be attached before they are used.
     */
    private SystemProcess runnerProcess = null;
    /**
     * -1 means unknown; it is updated from AUTID: lines on stdout or through setAutId.
     */
    private int autId = -1;

    private Thread stdoutDispatcher = null;
    private Thread stderrDispatcher = null;
    private Thread exitHandler = null;

    private final List<ITestRunnerExitListener> runnerExitListeners = new Vector<ITestRunnerExitListener>();
    private final List<ITestRunnerListener> runnerListeners = new ArrayList<ITestRunnerListener>();
    protected final RunnableExecutor runnableExecutor;

    public synchronized void serverMsg(String msg) { }

    /**
     * Handles a line of the runner output. This is called as each line of
     * the runner output is read.
     * @param buf the buffer containing the output. It should not be
     * modified by implementations of this method.
     * @param len the number of valid bytes in the buffer.
     * @return true if the line was handled and should not be added to the
     * runner log, false if it should be added to the runner log.
     */
    protected abstract boolean handleLine(byte[] buf, int len);

    /**
     * Reads stderr: each line is decoded as UTF-8 and appended to the runner log without any
     * parsing, and is also logged when runner communication logging is on.
     */
    class CaptureOutputDispatcher extends StreamReaderThread {
        CaptureOutputDispatcher(InputStream stream) {
            super(stream);
        }

        @Override
        public void lineReceived(byte[] line, int len) {
            String tmp = Utils.createStringFromUtf8(line, 0, len);
            if (Logging.isLogRunnerCommunicationEnabled()) {
                Logging.log().info("RUNNERSTDOUT: " + tmp);
            }
            AbstractTestRunner.this.getRunnerManager().getRunnerLog().append(tmp);
        }
    }

    /**
     * Listeners are notified before the exit is logged, and a nonzero exit code also adds a
     * message with the code and the arguments to the runner log.
     */
    class RunnerExitHandler extends ExitHandler {
        private final AbstractTestRunner runner;

        public RunnerExitHandler(AbstractTestRunner owner) {
            super(owner.getProcess());
            this.runner = owner;
        }

        @Override
        public void handleProcessExit(int exitValue) {
            // the child process of the TestRunner exited, so we tell
            // all ITestRunnerExitListeners about it that are interested.
            runner.notifyRunnerExitListener();

            Logging.log().info("squishrunner: Process '" + runner.getArguments() + "' exited with: " + exitValue);

            if (exitValue != 0) {
                // Report the non-zero exit code in the runner log
                AbstractTestRunner.this.getRunnerManager().getRunnerLog().append(String.format(Messages.getString("AbstractTestRunner.runnerExitCodeMessage"), exitValue, runner.getArguments()));
            }
        }
    }

    /**
     * Reads stdout, which carries both control lines and ordinary output; the prefixes are checked
     * in order, and only lines matching none of them reach handleLine.
     */
    class CommunicationDispatcher extends StreamReaderThread {
        CommunicationDispatcher(AbstractTestRunner owner) {
            super(owner.getProcess().getInputStream());
        }

        @Override
        public void lineReceived(byte[] buf, int len) {
            String tmp = Utils.createStringFromUtf8(buf, 0, len);
            if (Logging.isLogRunnerCommunicationEnabled()) {
                Logging.log().info("RUNNERSTDOUT: " + tmp);
            }

            // hack for passing IDs from the runners to the results
            if (tmp.startsWith("AUTID:")) {
                try {
                    // Skips the colon and the one character after it, so 'AUTID: 42' gives 42; a
                    // value that does not parse stores -1 in the outer autId field and still
                    // notifies listeners, with -1.
                    autId = Integer.valueOf(tmp.substring(tmp.indexOf(':')+2).trim());
                } catch (NumberFormatException e) {
                    autId = -1;
                }

                notifyReceivedAutIdListener(autId);
            } else if (tmp.startsWith("RUNNERID:")) {
                // Same two-character skip as for AUTID; a runner id of -1 means no id and is not
                // reported.
                String runnerId = tmp.substring(tmp.indexOf(':')+2);

                if (!runnerId.equals("-1")) {
                    notifyReceivedRunnerIdListener(runnerId);
                }
            } else if (tmp.startsWith("application registered ")) {
                String aut = tmp;
                String serverPrefix = "server:";
                String autPrefix = "aut:";
                Pair<String,Integer> hostAndPort = SquishServer.getInstance().getHostAndPort();

                // fallback in case the line can't be parsed below
                String server = hostAndPort.first + " " + hostAndPort.second;

                int serverPos = tmp.indexOf("server:");
                int autPos = tmp.indexOf("aut:");

                // newer squishserver? Format is: "application registered server:[host] [port] aut:[path] [pid]
                if (serverPos != -1 && autPos != -1) {
                    // Takes the text after 'server:' plus one character up to 'aut:', and the text
                    // after 'aut:' plus one character up to the end; for 'application registered
                    // server: localhost 4322 aut: /tmp/app 1234' that gives server 'localhost 4322
                    // ' and aut '/tmp/app 1234'.
                    server = tmp.substring(serverPos + serverPrefix.length() + 1, autPos);
                    aut = tmp.substring(autPos + autPrefix.length() + 1, tmp.length());
                } else { // In old implementation the AUT ran in the same host as the squishserver
                    int lastSp = aut.lastIndexOf(' ');
                    int secLastSp = aut.lastIndexOf(' ', lastSp - 1);
                    // Keeps the last two words, starting at the space before them, so '16:27:21
                    // application registered /tmp/abc 1234' gives ' /tmp/abc 1234'.
                    aut = tmp.substring(secLastSp);
                }
                // The aut part must split into at least a path and a pid; otherwise the line is
                // parsed again with the older rule below.
                List<String> autInfo = Utils.listFromString(aut, ' ', false);
                if (autInfo.size() < 2) {
                    Logging.log().warning("Invalid aut format, trying old algorithm: " + aut);
                    // fallback to old file path PID parse
                    // CURR_TIME application registered <PATH> <PID>
                    // 16:27:21 application registered /tmp/abc 1234
                    int lastSp = tmp.lastIndexOf(' ');
                    // This rule takes the last two space-separated words of the whole line
                    // directly, as path and pid.
                    int secLastSp = tmp.lastIndexOf(' ', lastSp - 1);
                    autInfo.clear();
                    autInfo.add(tmp.substring(secLastSp + 1, lastSp));
                    autInfo.add(tmp.substring(lastSp + 1));
                }

                List<String> serverinfo = Utils.listFromString(server);
                // Without both a host and a port, the squishserver's own host and port are used
                // instead.
                if (serverinfo.size() < 2) {
                    Logging.log().warning("Invalid server string in application-registered:"+server);
                    hostAndPort = SquishServer.getInstance().getHostAndPort();
                    serverinfo.clear();
                    serverinfo.add(hostAndPort.first); // host
                    serverinfo.add(hostAndPort.second.toString()); // port
                }

                String autName = "";
                try {
                    // The path is URL-decoded before its last name component is taken, so
                    // '/tmp/my%20app' gives 'my app'; URL decoding also turns '+' into a space.
                    autName = new File(URLDecoder.decode(autInfo.get(0), "UTF-8")).getName();
                } catch(UnsupportedEncodingException uee) { // this should not happen
                   autName = new File(URLDecoder.decode(autInfo.get(0))).getName();
                }

                // This local variable shadows the autId field, so registration lines never change
                // what getAutId returns.
                Integer autId;
                try {
                    autId = Integer.valueOf(autInfo.get(1).trim());
                } catch (NumberFormatException e) {
                    Logging.logException("Error parsing AUT id from '" + autInfo.get(1) + "' from line: '" + tmp + "'", e);
                    autId = -1;
                }

                Integer serverPort;
                try {
                    serverPort = Integer.valueOf(serverinfo.get(1).trim());
                } catch (NumberFormatException e) {
                    Logging.logException("Error parsing squishserver port from '" + serverinfo.get(1) + "' from line: '" + tmp + "'", e);
                    serverPort = -1;
                }

                // A parse failure gives -1 for the id or the port, but the event is still sent.
                notifyApplicationRegistered(autId, autName, serverinfo.get(0), serverPort);
            } else if (tmp.startsWith("application exited: ") || tmp.startsWith("application crashed: ") ) {
                // The id is the last word of the line, so 'application crashed: 1234' gives 1234.
                int lastSp = tmp.lastIndexOf(' ');
                int autId = Integer.valueOf(tmp.substring(lastSp + 1).trim());
                notifyApplicationExited(autId);
            } else {
                // let the subclass handle the line
                if (!handleLine(buf, len)) {
                        // If this line is not handled by the subclass, add it to the
                        // log:
                        AbstractTestRunner.this.getRunnerManager().getRunnerLog().append(tmp);
                }
            }
        }
    }

    public static String escapePath(String s) {
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch(ch) {
            case '"':
            case ' ':
            case '\\':
            case '\n':
            case '\t':
                switch(ch) {
                case '"':  result.append("\\\""); break;
                case ' ':  result.append(String.format("\\x%02x", (int)ch)); break;
                case '\\': result.append("\\\\"); break;
                case '\n': result.append("\\n");  break;
                case '\t': result.append("\\t");  break;
                }
                break;
            default:
                /* Also escape control and surrogate characters and everything outside of ASCII. */
                switch (Character.getType(ch)) {
                // Newline and tab are also control characters, but the first switch has already
                // handled them, so they keep their short forms.
                case Character.CONTROL:
                case Character.SURROGATE:
                    result.append(String.format("\\u%04x", (int)ch));
                    break;
                default:
                    if (ch > 0x7f)
                        result.append(String.format("\\u%04x", (int)ch));
                    else
                        result.append(ch);
                }
                break;
            }
        }
        return result.toString();
    }

    private void notifyRunnerExitListener() {
        TestRunnerEventDispatcher event = new TestRunnerEventDispatcher();
        // Reads the exit value when the event is queued; its only caller here is
        // RunnerExitHandler, after the process has exited.
        event.EXIT_VALUE = this.runnerProcess.exitValue();
        event.EVENT = "runnerExited";
        this.runnableExecutor.addRunnable(event);
    }

    private void notifyReceivedAutIdListener(int autId) {
        TestRunnerEventDispatcher event = new TestRunnerEventDispatcher();
        event.AUT_ID = autId;
        event.EVENT = "receivedAutId";
        this.runnableExecutor.addRunnable(event);
    }

    private void notifyApplicationRegistered(int autId, String autName, String server, int serverPort) {
        TestRunnerEventDispatcher event = new TestRunnerEventDispatcher();
        event.AUT_ID = autId;
        event.AUT_NAME = autName;
        event.SERVER_HOST = server;
        event.SERVER_PORT = serverPort;
        event.EVENT = "applicationRegistered";
        this.runnableExecutor.addRunnable(event);
    }

    private void notifyApplicationExited(int autId) {
        TestRunnerEventDispatcher event = new TestRunnerEventDispatcher();
        event.AUT_ID = autId;
        event.EVENT = "applicationExited";
        this.runnableExecutor.addRunnable(event);
    }

    private void notifyReceivedRunnerIdListener(String runnerId) {
        TestRunnerEventDispatcher event = new TestRunnerEventDispatcher();
        event.RUNNER_ID = runnerId;
        event.EVENT = "receivedRunnerId";
        this.runnableExecutor.addRunnable(event);
    }

    /**
     * Listener changes are queued on the same executor as the events instead of being applied
     * directly, so a change may not yet be in effect when this method returns; the other add and
     * remove methods work the same way.
     */
    protected void addTestRunnerExitListener(final ITestRunnerExitListener l) {
        this.runnableExecutor.addRunnable(new Runnable() {
            public void run() {
                AbstractTestRunner.this.runnerExitListeners.add(l);
            }
        });
    }

    protected void removeTestRunnerExitListener(final ITestRunnerExitListener l) {
        this.runnableExecutor.addRunnable(new Runnable() {
            public void run() {
                AbstractTestRunner.this.runnerExitListeners.remove(l);
            }
        });
    }

    public void addTestRunnerListener(final ITestRunnerListener l) {
        this.runnableExecutor.addRunnable(new Runnable() {
            public void run() {
                AbstractTestRunner.this.runnerListeners.add(l);
            }
        });
    }

    public void removeTestRunnerListener(final ITestRunnerListener l) {
        this.runnableExecutor.addRunnable(new Runnable() {
            public void run() {
                AbstractTestRunner.this.runnerListeners.remove(l);
            }
        });
    }

    public AbstractTestRunner(IRunnerManager manager, RunnableExecutor executor) {
        this.runnableExecutor = executor;
        this.runnerMgr = manager;
    }

    /**
     * A second call is ignored once a process is attached. runnerProcess is assigned before the
     * threads are built because RunnerExitHandler and CommunicationDispatcher read it through
     * getProcess in their constructors.
     */
    public void attachToProcess(SystemProcess runnerProcess) {
        if (this.runnerProcess != null) {
            return;
        }

        Logging.log().info("squishrunner: Starting process for '" + this + "'");

        this.runnerProcess = runnerProcess;

        exitHandler = new Thread(new RunnerExitHandler(this), "SquishRunner (" + this.getClass().getSimpleName() + ") Exit Handler");
        stdoutDispatcher = new Thread(new CommunicationDispatcher(this), "SquishRunner (" + this.getClass().getSimpleName() + ") StdOut Handler");
        stdoutDispatcher.setUncaughtExceptionHandler(Logging.getUncaughtModelExceptionHandler());

        stderrDispatcher = new Thread(new CaptureOutputDispatcher(runnerProcess.getErrorStream()), "SquishRunner (" + this.getClass().getSimpleName() + ") StdErr Handler");
        stderrDispatcher.setUncaughtExceptionHandler(Logging.getUncaughtModelExceptionHandler());

        stderrDispatcher.start();
        stdoutDispatcher.start();
        exitHandler.start();
    }

    public SystemProcess getProcess() {
        return runnerProcess;
    }

    protected void sendCommand(String cmd)
            throws IOException {
        try {
            Logging.log().info("RUNNER > " + cmd);

            OutputStream os = runnerProcess.getOutputStream();
            // A command is sent as UTF-8 followed by a newline and flushed, so the runner receives
            // it at once; any IOException is rethrown with the command in its message.
            os.write(cmd.getBytes("UTF-8"));
            os.write('\n');
            os.flush();
        } catch (IOException e) {
            throw Utils.IOExceptionWithCause("Error while sending command: \"" + cmd + "\": " + e.getMessage(), e);
        }
    }

    protected void setAutId(int autId) {
        this.autId = autId;
    }
    public int getAutId() {
        return this.autId;
    }

    @Override
    protected void finalize() throws Throwable {
        // Waits only when attachToProcess has run, because the threads are null otherwise.
        if (runnerProcess != null) {
            exitHandler.join();
            stdoutDispatcher.join();
            stderrDispatcher.join();
        }
    }

    /**
     * Asks the runner to exit, then kills the process 2000 ms later whatever happened, and the
     * timer cancels itself after firing. If sending the command fails, the exception propagates
     * and no kill is scheduled.
     */
    public void terminate() throws IOException {
        sendCommand("exit");
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                kill();
                t.cancel();
            }
        }, 2000);
    }

    public void kill() {
        this.getProcess().destroy();
    }

    public List<String> getArguments() {
        return getProcess().getArguments();
    }
}
