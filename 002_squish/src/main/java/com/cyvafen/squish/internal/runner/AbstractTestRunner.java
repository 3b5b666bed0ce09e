/*
 * Attaches to a running squishrunner process and turns its output into listener events.
 * attachToProcess starts three threads: one reads stdout lines and parses AUT id,
 * application-registered and application-exited/crashed lines, one copies stderr into the process
 * log, and one waits for the process to exit. Stdout lines this class does not recognise go to the
 * subclass's handleLine, and to the process log if it declines them. Each event becomes a
 * TestRunnerEventDispatcher queued on the RunnableExecutor, and listener add/remove calls are
 * queued on that same executor. attachToProcess must run once before sendCommand, terminate, kill
 * or getArguments, since those use the attached process.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.internal.util.StreamReaderThread;
import com.cyvafen.squish.runner.ExitHandler;
import com.cyvafen.squish.runner.ITestRunner;
import com.cyvafen.squish.runner.ITestRunnerExitListener;
import com.cyvafen.squish.runner.ITestRunnerListener;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.util.ILogBuffer;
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

/**
 * A SquishRunner background process.
 */
public abstract class AbstractTestRunner implements ITestRunner {

    static final List<String> logBuffer = new ArrayList<String>();

    /**
     * The process of the Runner.
     */
    private SystemProcess    runnerProcess = null;
    
    /**
     * The ID of the AUT which is currently started and not finished.
     */
    private int              autId = -1;

    /**
     * The stdout dispatcher thread.
     */
    private Thread           stdoutDispatcher = null;
    
    /**
     * The stderr dispatcher thread.
     */
    private Thread           stderrDispatcher = null;

    /**
     * The thread which handles a dying runner.
     */
    private Thread           exitHandler = null;
    
    /**
     * The listeners for the exit of this runner.
     */
    private final List<ITestRunnerExitListener> runnerExitListeners = new Vector<ITestRunnerExitListener>();

    /**
     * The listeners for this runner.
     */
    private final List<ITestRunnerListener> runnerListeners = new ArrayList<ITestRunnerListener>();
    
    /**
     * The executor which executes the listener notifications.
     */
    protected final RunnableExecutor runnableExecutor;
         
    /**
     * Receives a message from the server; ignored by default.
     *
     * @param msg
     */
    public synchronized void serverMsg(String msg) {
    }

    /**
     * Handles a line which has been read from the communication stream which
     * has not been handled by the AbstractTestRunner.
     *
     * @param data
     * @param len
     * @return true only if this line has been handled
     */
    protected abstract boolean handleLine(byte[] data, int len);

    /**
     * Logs all output of the std error output.
     */
    class CaptureOutputDispatcher extends StreamReaderThread {
        
        /**
         * Log buffer that receives every decoded stderr line.
         */
        private final ILogBuffer processLog;
        
        CaptureOutputDispatcher(InputStream stream, ILogBuffer processLog) {
            super(stream);
            this.processLog = processLog;
        }

        
        /**
         * Decodes the first len bytes as UTF-8, echoes the line to the log when runner
         * communication logging is on, and always appends it to the process log.
         */
        public void lineReceived(byte[] line, int len) {
            String tmp = Utils.createStringFromUtf8(line, 0, len);
            if (Logging.isLogRunnerCommunicationEnabled()){
                Logging.log().info("RUNNERSTDOUT: " + tmp);
            }
            processLog.append(tmp);
        }   
     };
    
     
     /**
      * Built with runner.getProcess(), so it can only be created after attachToProcess has stored
      * the process.
      */
     class RunnerExitHandler extends ExitHandler {
         
        private final AbstractTestRunner runner;
        private final ILogBuffer processLog;
        
        public RunnerExitHandler(AbstractTestRunner runner, ILogBuffer processLog) {
            super(runner.getProcess());
            this.runner = runner;
            this.processLog = processLog;
        }
        
        
        /**
         * Queues the runnerExited notification before logging; a non-zero exit value is also
         * written to the process log as a localized message with the value and the runner's
         * arguments.
         */
        public void handleProcessExit(int value) {
            runner.notifyRunnerExitListener();
            
            Logging.log().info("squishrunner: Process '" + runner.getArguments() + "' exited with: " + value);
            if (value != 0){
                processLog.append(String.format(Messages.getString("AbstractTestRunner.runnerExitCodeMessage"), value,
                                                runner.getArguments()));
            }
        } 
     };
     
    /**
     * Dispatches all lines which can be received from the communication port
     * and handles them accordingly.
     */
    class CommunicationDispatcher extends StreamReaderThread {
        
        private final ILogBuffer processLog;
        
        /**
         * Reads the runner's stdout, which is the process input stream, so the process must
         * already be attached.
         */
        CommunicationDispatcher(AbstractTestRunner runner, ILogBuffer processLog) {
            super(runner.getProcess().getInputStream());
            this.processLog = processLog;
        }

        
        /**
         * Lines are matched by prefix in a fixed order: AUT id, application registered,
         * application exited or crashed, and anything else goes to the subclass.
         */
        public void lineReceived(byte[] buf, int len) {
            String tmp = Utils.createStringFromUtf8(buf, 0, len);
            if (Logging.isLogRunnerCommunicationEnabled()){
                Logging.log().info("RUNNERSTDOUT: " + tmp);
            }
            // Example: "AUTID: 42" gives indexOf(':')+2, which skips the colon and the following
            // space, so the substring is "42" and the id is 42. This assigns the runner's own
            // autId field, and an unparsable value is stored and notified as -1.
            if(tmp.startsWith("AUTID:")){
                try {
                    autId = Integer.valueOf(tmp.substring(tmp.indexOf(':')+2).trim());
                } catch (NumberFormatException nfe){
                    // failed to parse the number - unknown
                    autId = -1;
                }
                notifyReceivedAutIdListener(autId);
            } else if (tmp.startsWith("application registered ")){
                // The local autId declared below shadows the runner's field, so a registration
                // never changes getAutId().
                String aut = tmp;
                String autName = null;
                String server = null;
                Integer serverPort = null;
                Integer autId = null;
                String serverPrefix = "server:";
                String autPrefix = "aut:";
                // Default server string is the local squishserver host and port joined by a space;
                // it is kept when the line has no "server:" part.
                Pair<String, Integer> hostAndPort = SquishServer.getInstance().getHostAndPort();
                server = hostAndPort.first + " " + hostAndPort.second;
                int serverPos = tmp.indexOf(serverPrefix);
                int autPos = tmp.indexOf(autPrefix);
                // If either prefix is missing, the text from the second-to-last space onward is
                // used, e.g. "application registered /opt/app 7" gives aut " /opt/app 7".
                if (serverPos == -1 || autPos == -1){
                    // fallback to old style if autPos == -1 or serverPos == -1
                    int lastSp = aut.lastIndexOf(' ');
                    int secLastSp = aut.lastIndexOf(' ', lastSp-1);
                    aut = tmp.substring(secLastSp);
                } else {
                    // + 1 skips the separator following the prefix
                    server = tmp.substring(serverPos + serverPrefix.length() + 1 , autPos);
                    aut = tmp.substring(autPos + autPrefix.length() + 1, tmp.length());
                }
                // The AUT part is split on spaces; with fewer than two entries, the name and id
                // are rebuilt from the line's last two space-separated tokens.
                List<String> autInfo = Utils.listFromString(aut, ' ', false);
                if (autInfo.size() < 2){
                    Logging.log().warning("Invalid aut format, trying old algorithm: " + aut);
                    int lastSp = tmp.lastIndexOf(' ');
                    int secLastSp = tmp.lastIndexOf(' ', lastSp-1);
                    autInfo.clear();
                    autInfo.add(tmp.substring(secLastSp + 1, lastSp));
                    autInfo.add(tmp.substring(lastSp + 1));
                }
                
                // the server string may lack the port,
                // in this case we might not have two entries here
                List<String> serverinfo = Utils.splitStringOnSpace(server);
                // A server string without a port yields one entry, so both host and port are
                // replaced with the squishserver's values.
                if (serverinfo.size() < 2){
                    Logging.log().warning("Invalid server string in application-registered:" + server);
                    // fall back to the squishserver instance again here (overwrite)
                    Pair<String, Integer> hostAndPort2 = SquishServer.getInstance().getHostAndPort();
                    serverinfo.clear();
                    serverinfo.add(hostAndPort2.first);
                    serverinfo.add(hostAndPort2.second.toString());
                }
                
                // The first AUT token is URL-decoded and reduced to its last path component, e.g.
                // "%2Fopt%2Fapp" becomes "/opt/app" and then "app".
                try {
                    autName = new File(URLDecoder.decode(autInfo.get(0), "UTF-8")).getName();
                } catch (UnsupportedEncodingException uee){
                    // Only reached if UTF-8 is reported unsupported; decodes with the platform
                    // default charset instead.
                    autName = new File(URLDecoder.decode(autInfo.get(0))).getName(); // decode with default charset
                }    
                
                // An unparsable id or port is logged and sent as -1; the registration is still
                // notified.
                try {
                    autId = Integer.valueOf(autInfo.get(1).trim());
                } catch(NumberFormatException nfe){
                    Logging.logException("Error parsing AUT id from '" + autInfo.get(1) + "' from line: '" + tmp + "'", nfe);
                    autId = -1;
                }
                try {
                    serverPort = Integer.valueOf(serverinfo.get(1).trim());
                } catch (NumberFormatException nfe){
                    Logging.logException("Error parsing squishserver port from '" + serverinfo.get(1) + "' from line: '" + tmp + "'", nfe);
                    serverPort = -1;
                }
                notifyApplicationRegistered(autId, autName, serverinfo.get(0), serverPort);
            } else if (tmp.startsWith("application exited: ") || tmp.startsWith("application crashed: ")){
                // Example: "application crashed: 5" takes the token after the last space, so the
                // id is 5.
                int lastSp = tmp.lastIndexOf(' ');
                int autId = Integer.valueOf(tmp.substring(lastSp + 1).trim());
                notifyApplicationExited(autId);
            } else {
                // other lines are for subclasses
                if (!handleLine(buf, len)){
                    // add the line to the process log if the subclass can't handle it
                    processLog.append(tmp);
                }
            }
        }
    }
    
    /**
     * Escapes the critical characters for a pathname and return the escaped
     * string.
     * 
     * @param s - the string which should be escaped
     * @return the escaped string
     */
    public static String escapePath(String s) {
        StringBuilder result = new StringBuilder();
        
        for (int i=0;i<s.length();i++){
            char ch = s.charAt(i);
            switch (ch) {
                case '\\':
                    result.append("\\\\");
                    break;
                case '"':
                    result.append("\\\"");
                    break;
                case '\n':
                    result.append("\\n");
                    break;
                case ' ':
                    result.append(String.format("\\x%02x", Integer.valueOf(ch)));
                    break;
                case '\t':
                    result.append("\\t");
                    break;
                default:
                    if (ch > 127 || Character.getType(ch) == Character.CONTROL || Character.getType(ch) == Character.UNASSIGNED) {
                        result.append(String.format("\\u%04x", Integer.valueOf(ch)));
                    } else {
                        result.append(ch);
                    }
                    break;
            }
        }
        return result.toString();
    }

    /**
     * Reads exitValue() when the event is queued; the exit handler calls this only after the
     * process has exited.
     */
    private void notifyRunnerExitListener() {
        TestRunnerEventDispatcher dispatcher = new TestRunnerEventDispatcher();
        dispatcher.EXIT_VALUE = runnerProcess.exitValue();
        dispatcher.EVENT = "runnerExited";
        runnableExecutor.addRunnable(dispatcher);
    }

    /**
     * Each notifier sets only the fields its event uses and leaves the rest at Java defaults.
     */
    private void notifyReceivedAutIdListener(int autId) {
        TestRunnerEventDispatcher dispatcher = new TestRunnerEventDispatcher();
        dispatcher.AUT_ID = autId;
        dispatcher.EVENT = "receivedAutId";
        runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyApplicationRegistered(int autId, String autName, String server, int serverPort) {
        TestRunnerEventDispatcher dispatcher = new TestRunnerEventDispatcher();
        dispatcher.AUT_ID = autId;
        dispatcher.AUT_NAME = autName;
        dispatcher.SERVER_HOST = server;
        dispatcher.SERVER_PORT = serverPort;
        dispatcher.EVENT = "applicationRegistered";
        runnableExecutor.addRunnable(dispatcher);
    }

    private void notifyApplicationExited(int autId) {
        TestRunnerEventDispatcher dispatcher = new TestRunnerEventDispatcher();
        dispatcher.AUT_ID = autId;
        dispatcher.EVENT = "applicationExited";
        runnableExecutor.addRunnable(dispatcher);
    }
    
    /**
     * EVENT selects which listener method run() calls. Each loop iterates over a copy of the list,
     * so listeners may add or remove listeners during a callback. A Throwable from one listener is
     * logged and does not stop the others.
     */
    private class TestRunnerEventDispatcher implements Runnable {

        public String EVENT;
        public int AUT_ID;
        public String AUT_NAME;
        public String SERVER_HOST;
        public int SERVER_PORT;
        public int EXIT_VALUE;
        
        public void run(){
            if (EVENT.equals("receivedAutId")){
                for (ITestRunnerListener l: new ArrayList<ITestRunnerListener>(runnerListeners)){
                    try {
                        l.currentAutIdChanged(AUT_ID);
                    } catch (Throwable t){
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("applicationRegistered")){
                for (ITestRunnerListener l: new ArrayList<ITestRunnerListener>(runnerListeners)){
                    try {
                        l.applicationRegistered(new ITestRunnerListener.AutInformation(AUT_ID, AUT_NAME, SERVER_HOST, SERVER_PORT));
                    } catch (Throwable t){
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("applicationExited")){
                for (ITestRunnerListener l: new ArrayList<ITestRunnerListener>(runnerListeners)){
                    try {
                        l.applicationExited(AUT_ID);
                    } catch (Throwable t){
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("runnerExited")){
                for (ITestRunnerExitListener l: new ArrayList<ITestRunnerExitListener>(runnerExitListeners)){
                    try {
                        l.runnerExited(EXIT_VALUE);
                    } catch (Throwable t){
                        Logging.logException(t);
                    }
                }
            } else {
                // Reached only for an EVENT string that none of the notifiers sets.
                System.err.println("<unknown event>");
            }
        }
        
    };
    
    /**
     * Exit-listener changes are applied by the executor instead of on the caller's thread, so they
     * go through the same executor as the notifications that iterate the list.
     */
    protected void addTestRunnerExitListener(final ITestRunnerExitListener l){
        runnableExecutor.addRunnable(new Runnable() {
            public void run() {
                runnerExitListeners.add(l);
            }
        });
    }
    
    protected void removeTestRunnerExitListener(final ITestRunnerExitListener l){
        runnableExecutor.addRunnable(new Runnable() {
            public void run() {
                runnerExitListeners.remove(l);
            }
        });
    }
    
    /**
     * Same queued pattern for the general listeners; a listener added here may miss events already
     * queued ahead of it.
     */
    public void addTestRunnerListener(final ITestRunnerListener l){
        runnableExecutor.addRunnable(new Runnable() {
            public void run() {
                runnerListeners.add(l);
            }
        });
    }
    public void removeTestRunnerListener(final ITestRunnerListener l){
        runnableExecutor.addRunnable(new Runnable() {
            public void run() {
                runnerListeners.remove(l);
            }
        });
    }
    
    public AbstractTestRunner(RunnableExecutor re) {
        this.runnableExecutor = re;
    }

    /**
     * The assertion only fires with assertions enabled. The reader threads get the model's
     * uncaught-exception handler, but the exit handler does not. Readers start before the exit
     * handler, and the log line records the pid and thread ids for matching log output.
     */
    protected void attachToProcess(SystemProcess processToAttachTo, ILogBuffer processLog) {
        assert runnerProcess == null: "Relaunching a squishrunner object is not supported";
        runnerProcess = processToAttachTo;
        exitHandler = new Thread(new RunnerExitHandler(this, processLog), "SquishRunner (" + this.getClass().getSimpleName() + ") Exit Handler");
        stdoutDispatcher = new Thread(new CommunicationDispatcher(this, processLog), "SquishRunner (" + this.getClass().getSimpleName() + ") StdOut Handler");
        stdoutDispatcher.setUncaughtExceptionHandler(Logging.getUncaughtModelExceptionHandler());
        stderrDispatcher = new Thread(new CaptureOutputDispatcher(runnerProcess.getErrorStream(), processLog), "SquishRunner (" + this.getClass().getSimpleName() + ") StdErr Handler");
        stderrDispatcher.setUncaughtExceptionHandler(Logging.getUncaughtModelExceptionHandler());

        stderrDispatcher.start();
        stdoutDispatcher.start();
        exitHandler.start();
        Logging.log().info("squishrunner: Started process for '" + this + "' process id: " + processToAttachTo.getPid() + 
                ", stdoutThread: " + stdoutDispatcher.getId() + " stderrThread: " + stderrDispatcher.getId() + " exitHandler: " + exitHandler.getId());
    }
    
    public SystemProcess getProcess(){
        return runnerProcess;
    }
    
    /**
     * Each command is sent as UTF-8 text followed by byte 10 (newline) and flushed so the runner
     * receives it at once. Any IOException is rethrown with the command text added to its message.
     */
    protected  void sendCommand(String cmd) throws IOException {
        try {
            Logging.log().info("RUNNER > " + cmd);
            OutputStream os = runnerProcess.getOutputStream();
            os.write(cmd.getBytes("UTF-8"));
            os.write(10);
            os.flush();
        } catch (IOException e){
            throw Utils.IOExceptionWithCause("Error while sending command: \"" + cmd + "\": " + e.getMessage(), e);
        }
    }

    /**
     * -1 means no AUT id is known.
     */
    protected void setAutId(int autId) {
        this.autId = autId;
    }

    public int getAutId() {
        return autId;
    }
    
    /**
     * If a process was attached, waits for all three helper threads to finish.
     */
    protected void finalize() throws Throwable {
        if (runnerProcess != null){
            exitHandler.join();
            stdoutDispatcher.join();
            stderrDispatcher.join();
        }
    }

    /**
     * Asks the runner to exit and, 2000 ms later, destroys the process anyway; cancelling the
     * timer afterwards ends its thread. If sending "exit" throws, no timer is scheduled.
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
    
    public void kill(){
        getProcess().destroy();
    }
    
    /**
     * Delegates to the attached process, so calling it before attachToProcess fails.
     */
    public List<String> getArguments(){
        return getProcess().getArguments();
    }
}
