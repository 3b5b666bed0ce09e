/*
 * Manages one Squish Server address, either a host and port given by the user (manual mode) or a
 * local squishserver process that this class launches and watches (automatic mode). The nested
 * State object holds the mode, host and port, checks every transition and wakes threads waiting on
 * its monitor. An automatic start moves State to starting, launches the process with a reader
 * thread that turns its "Port:" line into the running state and an exit thread that moves back to
 * not running, then waits for one of those outcomes. Settings are read and changed by running
 * squishrunner against that address: "--info" output is cached as a RunnerInfoAll, and the cache
 * is dropped after each "--config" change or mode switch. Listener lists receive settings resets,
 * server output, server exit and setting changes, and each listener exception is logged without
 * stopping the others.
 */
package com.cyvafen.squish.server;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.util.StreamReaderThread;
import com.cyvafen.squish.model.ToolkitWrappers;
import com.cyvafen.squish.runner.ExitHandler;
import com.cyvafen.squish.runner.RunnerInfoAll;
import com.cyvafen.squish.runner.RunnerProcessFactory;
import com.cyvafen.squish.util.ILogBuffer;
import com.cyvafen.squish.util.LimitedLog;
import com.cyvafen.squish.util.OSInfo;
import com.cyvafen.squish.util.Pair;
import com.cyvafen.squish.util.ProcessToolRunner;
import com.cyvafen.squish.util.SquishDirectoryUtils;
import com.cyvafen.squish.util.SystemProcess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 *
 * Class that manages communication with Squish Server. Most operations are implemented as synchronous
 * calls to the Squish Runner.
 *
 * Generally, all operations here may block waiting either for the Squish Server to start-up or
 * for the Squish Runner to connect to the Squish Server and perform a request.
 *
 *
 */

public class SquishServer {
    /**
     * Every method locks the State object itself, and every transition checks its source state,
     * throws IllegalStateException on a wrong one and calls notifyAll so that threads waiting on
     * this monitor re-check. Allowed moves: UNINITIALIZED, MANUAL or AUTOMATIC_NOT_RUNNING to
     * MANUAL or AUTOMATIC_NOT_RUNNING; AUTOMATIC_NOT_RUNNING to AUTOMATIC_STARTING;
     * AUTOMATIC_STARTING to AUTOMATIC_RUNNING or back to AUTOMATIC_NOT_RUNNING; AUTOMATIC_RUNNING
     * to AUTOMATIC_NOT_RUNNING.
     */
    static class State {
        /**
         * Placeholders held while no address is valid; getHostAndPort never hands them out because
         * it only answers in MANUAL or AUTOMATIC_RUNNING.
         */
        private static final int UNSET_PORT = -1;
        private static final String UNSET_HOST = "";
        /**
         * The automatic server is launched on this machine with "--local", so its host is fixed
         * and only the port comes from the process.
         */
        private static final String AUTOMATICSERVER_HOST = "localhost";

        /**
         * UNINITIALIZED exists only until the first mode is chosen; no transition method returns
         * to it, since setDefaultState is called only from the constructor.
         */
        enum InternalState {
            UNINITIALIZED,
            MANUAL,
            AUTOMATIC_NOT_RUNNING,
            AUTOMATIC_STARTING,
            AUTOMATIC_RUNNING
        };

        private InternalState state;
        private String host;
        private int port;

        public State() {
            setDefaultState();
        }

        public String toString() {
            return String.format("state: %s, host: %s, port: %d", state.toString(), host, port);
        }

        private synchronized void setDefaultState() {
            state = InternalState.UNINITIALIZED;
            host = UNSET_HOST;
            port = UNSET_PORT;
        }

        /**
         * Allowed again while already MANUAL, which simply replaces host and port; an automatic
         * server that is starting or running must be stopped first or this throws.
         */
        public synchronized void manualServerEnabled(String manualHost, int manualPort) {
            if(state != InternalState.UNINITIALIZED &&
                state != InternalState.MANUAL &&
                state != InternalState.AUTOMATIC_NOT_RUNNING) {
                throw new IllegalStateException("Invalid state transition (enable manual) from " + state + " to " + InternalState.MANUAL);
            }
            state = InternalState.MANUAL;
            host = manualHost;
            port = manualPort;
            notifyAll();
        }

        /**
         * Chooses automatic mode without starting anything; the process is launched later by
         * initializeSquishServer, which requires exactly this state.
         */
        public synchronized void automaticServerEnabled() {
            if(state != InternalState.UNINITIALIZED &&
                state != InternalState.MANUAL &&
                state != InternalState.AUTOMATIC_NOT_RUNNING) {
                throw new IllegalStateException("Invalid state transition (enable automatic) from " + state + " to " + InternalState.AUTOMATIC_NOT_RUNNING);
            }
            state = InternalState.AUTOMATIC_NOT_RUNNING;
            host = UNSET_HOST;
            port = UNSET_PORT;
            notifyAll();
        }

        /**
         * Host and port stay unset here; they are filled in only when the reader thread sees the
         * port line and calls automaticServerRunning.
         */
        public synchronized void automaticServerStarting() {
            if(state != InternalState.AUTOMATIC_NOT_RUNNING) {
                throw new IllegalStateException("Invalid state transition (starting server) from " + state + " to " + InternalState.AUTOMATIC_STARTING);
            }
            state = InternalState.AUTOMATIC_STARTING;
            notifyAll();
        }

        /**
         * Called from the server's output reader thread, so it may run while another thread is
         * waiting on this monitor inside initializeSquishServer.
         */
        public synchronized void automaticServerRunning(Integer newPort) {
            if(state != InternalState.AUTOMATIC_STARTING) {
                throw new IllegalStateException("Invalid state transition (servver running) from " + state + " to " + InternalState.AUTOMATIC_RUNNING);
            }
            state = InternalState.AUTOMATIC_RUNNING;
            host = AUTOMATICSERVER_HOST;
            port = newPort;
            notifyAll();
        }

        /**
         * Rollback path shared by the three failure cases: start threw an IOException, the process
         * exited before printing a port, or the startup deadline passed.
         */
        public synchronized void automaticServerStartingFailed() {
            if(state != InternalState.AUTOMATIC_STARTING) {
                throw new IllegalStateException("Invalid state transition (starting failed) from " + state + " to " + InternalState.AUTOMATIC_NOT_RUNNING);
            }
            state = InternalState.AUTOMATIC_NOT_RUNNING;
            host = UNSET_HOST;
            port = UNSET_PORT;
            notifyAll();
        }

        /**
         * Reached from the exit handler when a process that had reported its port terminates.
         */
        public synchronized void automaticServerStopped() {
            if(state != InternalState.AUTOMATIC_RUNNING) {
                throw new IllegalStateException("Invalid state transition (server stopped) from " + state + " to " + InternalState.AUTOMATIC_NOT_RUNNING);
            }
            state = InternalState.AUTOMATIC_NOT_RUNNING;
            host = UNSET_HOST;
            port = UNSET_PORT;
            notifyAll();
        }

        public synchronized boolean isInitialized() {
            return state != InternalState.UNINITIALIZED;
        }

        public synchronized boolean isManual() {
            return state == InternalState.MANUAL;
        }

        public synchronized boolean isAutomaticAndRunning() {
            return state == InternalState.AUTOMATIC_RUNNING;
        }

        public synchronized boolean isAutomaticAndShutdown() {
            return state == InternalState.AUTOMATIC_NOT_RUNNING;
        }

        /**
         * Returns a new Pair each call; in any other state it throws, so getAddress and
         * stopSquishServer must only be called while running or manual.
         */
        public synchronized Pair<String, Integer> getHostAndPort() {
            if(state == InternalState.AUTOMATIC_RUNNING || state == InternalState.MANUAL) {
                return new Pair<String, Integer>(host, port);
            }
            throw new IllegalStateException("Invalid request to read host/port, internal state is " + state + " expected to be " + InternalState.AUTOMATIC_RUNNING + " or " + InternalState.MANUAL);
        }
    }

    /**
     * Bit flags that callers combine with OR; getDebugLogArgument turns the combination into a
     * letter string.
     */
    public static final Integer LOG_HOOKING = 0x0001;
    public static final Integer LOG_APPLICATION = 0x0002;
    public static final Integer LOG_WRAPPER = 0x0004;
    public static final Integer LOG_DLLINJECT = 0x0008;

    /**
     * Letters are appended in the fixed order p, a, l, w. Example: LOG_HOOKING | LOG_WRAPPER =
     * 0x0005 gives "pw"; 0x000F gives "palw" on Windows and "paw" elsewhere; 0 gives an empty
     * string.
     */
    public static String getDebugLogArgument(Integer logOptions) {
        String result = "";
        if((logOptions & LOG_HOOKING) > 0) {
            result += "p";
        }
        if((logOptions & LOG_APPLICATION) > 0) {
            result += "a";
        }
        // The LOG_DLLINJECT letter is added only when OSInfo reports Windows; on other systems the
        // flag is ignored.
        if(((logOptions & LOG_DLLINJECT) > 0) && (OSInfo.getOS() == OSInfo.OS.Windows)) {
            result += "l";
        }
        if((logOptions & LOG_WRAPPER) > 0) {
            result += "w";
        }
        return result;
    }

    /**
     * Startup wait limit for the "Port:" line (20000 ms), and the limit for joining the exit and
     * reader threads once the process has ended (5000 ms).
     */
    private static final long SERVER_STARTUP_TIMEOUT_MS = 20000L;
    private static final int POST_SHUTDOWN_READ_TIMEOUT_MS = 5000;

    /**
     * Shared with the reader and exit threads; they lock this State object rather than the
     * SquishServer, so they can change state while a synchronized SquishServer method is blocked
     * waiting for that change.
     */
    private SquishServer.State serverState;
    /**
     * Set by each automatic start and cleared in stopSquishServer's finally block.
     */
    private SystemProcess serverProcess;
    /**
     * When null, the server's working directory is the directory that holds the server binary.
     */
    private String m_cwd = null;
    /**
     * Stored as given and read only in startSquishServer, so a change takes effect at the next
     * automatic start.
     */
    private Map<String, String> envVars;

    /**
     * Collects server output lines; it is reset at each automatic start, and listeners added
     * through addSquishServerListener are registered on it for output.
     */
    private ILogBuffer serverLog = new LimitedLog(4096);
    // keeps the information about Runner (squishrunner)
    private RunnerInfoAll infoCache = null;

    /**
     * Both threads are created per start and joined in stopSquishServer; the exit thread is also
     * joined when startup times out.
     */
    private Thread readerThread = null;
    private Thread exitThread = null;

    /**
     * One hook instance, registered with the runtime while a server process is alive and removed
     * again by the exit handler.
     */
    private Thread serverKiller = new ServerKiller();

    /**
     * Plain list; notifyRunnerInfoAllUpdated iterates over a copy of it.
     */
    private final List<IRunnerInfoAllUpdateListener> runnerInfoAllUpdateListeners =
            new ArrayList<IRunnerInfoAllUpdateListener>();

    /**
     * Private so that only getInstance creates the single instance.
     */
    private SquishServer() {
        serverState = new SquishServer.State();
    }

    private static SquishServer instance = null;

    /**
     * Creates the instance lazily on first call while holding the class lock, so concurrent first
     * calls get the same object.
     */
    synchronized public static SquishServer getInstance() {
        if (instance == null)
        {
            instance = new SquishServer();
        }
        return instance;
    }


    synchronized public Pair<String, Integer> getHostAndPort() {
        return serverState.getHostAndPort();
    }

    /**
     * createUnresolved performs no name lookup, so a manual host name is passed on unresolved;
     * throws IllegalStateException unless manual or automatic and running.
     */
    synchronized public InetSocketAddress getAddress() {
        Pair<String, Integer> hostAndPort = getHostAndPort();
        return InetSocketAddress.createUnresolved(hostAndPort.first, hostAndPort.second);
    }

    /**
     * Takes effect at the next automatic start, where these variables are put into the server's
     * environment after the tool defaults.
     */
    synchronized public void setEnvVars(Map<String, String> _envVars) {
        envVars = _envVars;
    }

    synchronized public Map<String, String> getEnvVars() {
        return envVars;
    }

    /**
     * Outcome depends on the current state: from manual, uninitialized or stopped it enables
     * automatic mode and starts the server; from running it restarts the server; while a start is
     * still in progress it throws.
     */
    synchronized public void setAutomaticServer() throws SquishServerException {
        // The cached runner information belongs to the previous server, so it is dropped before
        // switching.
        infoCache = null;
        if(serverState.isManual()) {
            serverState.automaticServerEnabled();
            initializeSquishServer();
        } else if(!serverState.isInitialized() || serverState.isAutomaticAndShutdown()) {
            serverState.automaticServerEnabled();
            initializeSquishServer();
        } else if(serverState.isAutomaticAndRunning()) {
            // stopSquishServer joins the exit thread, whose handler moves the state to
            // AUTOMATIC_NOT_RUNNING; this loop re-checks in 500 ms steps until that transition is
            // visible, re-setting the interrupt flag if interrupted and continuing.
            stopSquishServer();
            synchronized(serverState) {
                while(!serverState.isAutomaticAndShutdown()) {
                    try {
                        serverState.wait(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // The state is AUTOMATIC_NOT_RUNNING again here, which is the only state in which
            // initializeSquishServer launches a process.
            initializeSquishServer();
        } else {
            throw new IllegalStateException("Invalid request for changing to automatic server, internal state: " + serverState);
        }

        // Each listener is told the settings were reset; one that throws is logged and the rest
        // still run.
        synchronized (squishServerListeners) {
            for (ISquishServerListener l : squishServerListeners) {
                try {
                    l.settingsReset();
                } catch(Throwable t) {
                    Logging.logException(t);
                }
            }
        }
    }

    synchronized public void setCwd(String cwd) {
        m_cwd = cwd;
    }

    synchronized public boolean isAutomaticAndRunning() {
        return serverState.isAutomaticAndRunning();
    }

    synchronized public boolean isInitializedAndRunning() {
        return serverState.isAutomaticAndRunning() || serverState.isManual();
    }

    /**
     * Host must be non-empty and port within -1 to 65535; -1 is accepted. Failures are reported as
     * IOException before any state changes.
     */
    synchronized public void setManualServer(String host, int port) throws SquishServerException, IOException {
        if(host == null || host.equals("")) {
            throw new IOException("Squish Server Hostname is empty");
        }
        if(port < -1 || port > 65535) {
            throw new IOException("Squish Server Port is wrong");
        }
        // Cache cleared for every accepted call, even when the address stays the same.
        infoCache = null;
        if(!serverState.isInitialized()) {
            serverState.manualServerEnabled(host, port);
        } else if(serverState.isAutomaticAndShutdown()) {
            serverState.manualServerEnabled(host, port);
        } else if(serverState.isAutomaticAndRunning()) {
            // manualServerEnabled rejects AUTOMATIC_RUNNING, so the local server is stopped first;
            // its exit handler then moves the state to AUTOMATIC_NOT_RUNNING.
            uninitializeSquishServer();
            serverState.manualServerEnabled(host, port);
        } else if(serverState.isManual()) {
            // The state is updated only if host or port differ; for example, calling again with
            // the same host and 4322 leaves State untouched, though listeners still receive
            // settingsReset below.
            Pair<String, Integer> currentHostAndPort = serverState.getHostAndPort();
            if(!currentHostAndPort.first.equals(host) || currentHostAndPort.second != port) {
                serverState.manualServerEnabled(host, port);
            }
        } else {
            throw new IllegalStateException("Invalid request for changing to manual server, internal state: " + serverState);
        }
        synchronized (squishServerListeners) {
            for (ISquishServerListener l : squishServerListeners) {
                try {
                    l.settingsReset();
                } catch(Throwable t) {
                    Logging.logException(t);
                }
            }
        }
    }

    /**
     * A FileNotFoundException here is an IOException, so initializeSquishServer treats a missing
     * binary as a failed start.
     */
    private String getSquishServerBinary() throws FileNotFoundException {
        return SquishDirectoryUtils.getSquishToolPath(SquishDirectoryUtils.SquishTool.Server);
    }

    /**
     * Does nothing unless the state is AUTOMATIC_NOT_RUNNING, so in manual mode or with a server
     * already running it returns at once; the runner-based methods therefore call it before every
     * use.
     */
    synchronized public void initializeSquishServer() throws SquishServerException {
        try {
            if(serverState.isAutomaticAndShutdown()) {
                // Clears the previous run's output so the log only shows the new process.
                serverLog.reset();
                // Moved to starting before the process exists, so automaticServerRunning finds a
                // valid source state even if the port line arrives immediately after launch.
                serverState.automaticServerStarting();
                startSquishServer();

                Logging.log().fine(String.format("Starting server, waiting %d seconds for Port", SERVER_STARTUP_TIMEOUT_MS));
                long startTime = System.currentTimeMillis();
                // wait releases the State monitor so the reader and exit threads can make their
                // transitions; their notifyAll ends the wait early, and otherwise the state is
                // re-checked every 500 ms until the deadline.
                synchronized(serverState) {
                    while(System.currentTimeMillis() - startTime < SERVER_STARTUP_TIMEOUT_MS) {
                        try {
                            if (serverState.isAutomaticAndRunning()) {
                                break;
                            }
                            if (serverState.isAutomaticAndShutdown()) {
                                break;
                            }
                            serverState.wait(500);
                        } catch (InterruptedException e) {
                            // An interruption is logged and ignored; the loop keeps waiting until
                            // a state change or the deadline.
                            Logging.logException("Unexpected interruption waiting for server to finish starting", e);
                            continue;
                        }
                    }
                }
                // Shutdown state here means the exit handler already rolled back because the
                // process ended before reporting a port.
                if(serverState.isAutomaticAndShutdown()) {
                    Logging.log().fine("Server Startup failure, in shutdown state");
                    throw new SquishServerException(String.format("Server startup failed, in %s state after %d seconds", serverState, SERVER_STARTUP_TIMEOUT_MS));
                }
                // Still AUTOMATIC_STARTING after the deadline: the process started but never
                // printed a "Port:" line. The process is destroyed and the state returns to
                // AUTOMATIC_NOT_RUNNING so that a later start can proceed.
                if(!serverState.isAutomaticAndRunning()) {
                    Logging.log().fine("Server startup failure, still in startup state, likely no port number received");
                    serverProcess.destroy();
                    try {
                        // Waits up to 5000 ms for the exit handler, which normally performs the
                        // rollback itself; the check below performs it only if the handler has
                        // not.
                        exitThread.join(POST_SHUTDOWN_READ_TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    synchronized(serverState) {
                        if(!serverState.isAutomaticAndShutdown()) {
                            serverState.automaticServerStartingFailed();
                        }
                    }
                    throw new SquishServerException(String.format("Server startup failed, in %s state after %d seconds, no Port number received.", serverState, SERVER_STARTUP_TIMEOUT_MS));
                }
            }
        } catch (IOException e) {
          // automaticServerStarting ran before startSquishServer, so the state is
          // AUTOMATIC_STARTING here and the rollback transition is valid.
          Logging.logException("Server startup failed", e);
          serverState.automaticServerStartingFailed();
          throw new SquishServerException (e);
        }
    }

    /**
     * Launches "squishserver --local" and starts the reader and exit threads that drive the State
     * transitions; the caller must already have moved State to AUTOMATIC_STARTING.
     */
    private void startSquishServer() throws IOException {
        String binary = getSquishServerBinary();
        // A null or empty tool path is reported as an incomplete installation instead of launching
        // anything.
        if ((binary != null) && (binary.length() != 0))
        {
            List<String> cmd = new LinkedList<String>();
            cmd.add(binary);
            cmd.add("--local");

            ProcessBuilder pb = new ProcessBuilder(cmd);
            // The tool defaults are applied first and envVars afterwards, so a user variable with
            // the same name overrides the default.
            RunnerProcessFactory.adaptToolEnvironment(pb.environment());
            // stderr is merged into stdout so the single reader thread sees both, including the
            // port line whichever stream carries it.
            pb.redirectErrorStream(true);

            if(envVars != null) {
                pb.environment().putAll(envVars);
            }

            if(m_cwd == null) {
                pb.directory(new File(binary).getParentFile());
            } else {
                pb.directory(new File(m_cwd));
            }

            serverProcess = SystemProcess.createProcess(pb, false);

            InputStream input = serverProcess.getInputStream();

            // Runs for each output line, decoding the first len bytes as UTF-8.
            StreamReaderThread reader = new StreamReaderThread(input) {
                @Override
                public void lineReceived(byte[] buf, int len) {
                    String line = new String(buf, 0, len, StandardCharsets.UTF_8);
                    if(line.startsWith("Port:")) {
                        // substring(6) drops the "Port:" prefix and one following character; for
                        // "Port: 4322" this parses 4322 and marks the server running on
                        // localhost:4322.
                        Integer port = Integer.parseInt(line.substring(6));
                        serverState.automaticServerRunning(port);
                    }
                    // Every line, including the port line, is appended to serverLog.
                    notifyServerOutputReceived(line);
                }
            };

            // Runs on the exit thread once the process has ended, moving State back to not running
            // and informing listeners.
            ExitHandler handler = new ExitHandler(serverProcess) {

                @Override
                public void handleProcessExit(int value) {
                    Logging.log().fine("Server exited: " + value);
                    // The process is gone, so the shutdown hook is no longer needed; removing it
                    // also allows the next start to register the same hook thread again, which the
                    // runtime refuses while it is still registered.
                    Runtime.getRuntime().removeShutdownHook(serverKiller);
                    // If the process dies before printing its port, the state is still
                    // AUTOMATIC_STARTING and is moved back to AUTOMATIC_NOT_RUNNING, so the
                    // startup wait ends by seeing the shutdown state.
                    synchronized(serverState) {
                        // Checked and changed while holding the State monitor, so no other thread
                        // can change the state between the check and the transition.
                        if(serverState.isAutomaticAndRunning()) {
                            serverState.automaticServerStopped();
                        } else if(serverState.state == State.InternalState.AUTOMATIC_STARTING) {
                            serverState.automaticServerStartingFailed();
                        }
                    }
                    // Listeners get the exit code after State has already been updated.
                    notifyServerExited(value);
                }

            };

            // Daemon threads, so neither one keeps the JVM alive on its own.
            readerThread = new Thread(reader, "SquishServer StdOut/Err Handler");
            readerThread.setDaemon(true);
            readerThread.start();

            exitThread = new Thread(handler, "SquishServer Exit Handler");
            exitThread.setDaemon(true);
            exitThread.start();

            // Registered last, after both threads are running, so that JVM exit calls
            // uninitializeSquishServer and stops the server.
            Runtime.getRuntime().addShutdownHook(serverKiller);
        }
        else
        {
            throw new IOException(
                    "Squish Tools installation directory is unspecified or the Squish Tools installation is incomplete."
            );
        }
    }

    /**
     * The same buffer object for every run; its contents are reset at each automatic start.
     */
    public ILogBuffer getServerLog() {
        return serverLog;
    }

    /**
     * Called on the reader thread; the line is written to the Java log only when runner
     * communication logging is enabled, but it is always appended to serverLog.
     */
    private void notifyServerOutputReceived(String line) {
        if(Logging.isLogRunnerCommunicationEnabled()) {
            Logging.log().fine("SERVERSTDOUT: " + line);
        }
        serverLog.append(line);
    }

    /**
     * Called on the exit thread; the list lock is held during all callbacks, and each listener
     * exception is logged and skipped.
     */
    private void notifyServerExited(int exitCode) {
        synchronized (squishServerListeners) {
            for (ISquishServerListener l : squishServerListeners) {
                try {
                    l.serverProcessExited(exitCode);
                } catch(Throwable t) {
                    Logging.logException(t);
                }
            }
        }
    }

    // ================ support for listening of settings changes ==================

    List<ISquishServerSettingsListener> squishServerSettingsListeners = Collections
            .synchronizedList(new ArrayList<ISquishServerSettingsListener>());

    /**
     * A synchronizedList still requires iteration to be done while holding its lock, which is why
     * every loop over it is wrapped in synchronized on the list.
     */
    List<ISquishServerListener> squishServerListeners = Collections
            .synchronizedList(new ArrayList<ISquishServerListener>());

    public static final boolean DEFAULT_CURSOR_ANIMATION_ENABLED = true;

    public static final int DEFAULT_SERVER_PORT = 4322;
    public static final String DEFAULT_SERVER_HOST = "localhost";

    /**
     * Added only once to the event list; the listener is also registered with serverLog so it
     * receives server output lines.
     */
    public void addSquishServerListener(ISquishServerListener l) {
        if(!squishServerListeners.contains(l)) {
            squishServerListeners.add(l);
        }
        serverLog.addLogListener(l);
    }

    /**
     * Removes the listener from both the event list and serverLog.
     */
    public void removeSquishServerListeners(ISquishServerListener l) {
        squishServerListeners.remove(l);
        serverLog.removeLogListener(l);
    }


    /**
     * No duplicate check here, unlike addSquishServerListener, so a listener added twice is
     * notified twice.
     */
    public void addSquishServerSettingsListener(ISquishServerSettingsListener l) {
        squishServerSettingsListeners.add(l);
    }

    public void removeSquishServerSettingsListener(ISquishServerSettingsListener l) {
        squishServerSettingsListeners.remove(l);
    }

    /**
     * Called by addAUT only after the runner accepted the change; each listener exception is
     * logged and the loop continues.
     */
    public void notifyAutAdded(String appName, String appDir) {
        synchronized (squishServerSettingsListeners) {
            for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                try {
                    l.autAdded(appName, appDir);
                } catch(Throwable t) {
                    Logging.logException(t);
                }
            }
        }
    }

    public void notifyAutRemoved(String appName, String appDir) {
        synchronized (squishServerSettingsListeners) {
            for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                try {
                    l.autRemoved(appName, appDir);
                }  catch(Throwable t) {
                    Logging.logException(t);
                }
            }
        }
    }

    public void notifyAppPathAdded(String appDir) {
        synchronized (squishServerSettingsListeners) {
            for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                try {
                    l.appPathAdded(appDir);
                }  catch(Throwable t) {
                    Logging.logException(t);
                }
            }
        }
    }

    public void notifyAppPathRemoved(String appDir) {
        synchronized (squishServerSettingsListeners) {
            for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                try {
                    l.appPathRemoved(appDir);
                }  catch(Throwable t) {
                    Logging.logException(t);
                }
            }
        }
    }

    /**
     * Port is passed on as the same string the caller supplied to addAttachableAUT.
     */
    public void notifyAttachableAutAdded(String appName, String host, String port) {
        synchronized (squishServerSettingsListeners) {
            for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                try {
                    l.attachableAutAdded(appName, host, port);
                }  catch(Throwable t) {
                    Logging.logException(t);
                }
            }
        }
    }

    /**
     * hostAndPort is the combined "host:port" form that addAttachableAUT builds.
     */
    public void notifyAttachableAutRemoved(String appName, String hostAndPort) {
        synchronized (squishServerSettingsListeners) {
            for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                try {
                    l.attachableAutRemoved(appName, hostAndPort);
                }  catch(Throwable t) {
                    Logging.logException(t);
                }
            }
        }
    }

    /**
     * Broadcasts a new AUT timeout to settings listeners in the same way as the other notify
     * methods.
     */
    public void notifyAutTimeoutSet(int autTimeout) {
        synchronized (squishServerSettingsListeners) {
            for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                try {
                    l.autTimeoutSet(autTimeout);
                } catch(Throwable t) {
                    Logging.logException(t);
                }
            }
        }
    }

    /**
     * Forces a fresh "--info" query; the result is not returned but is cached, and update
     * listeners are notified.
     */
    public void refreshRunnerInfoCache() throws SquishServerException {
        infoCache = null;
        getRunnerInfoAll();
    }

    /**
     * Queries only when nothing is cached or Android instrumentation is requested and the cache
     * lacks it. Example: a call with true followed by one with false reuses the richer cache,
     * while the reverse order runs squishrunner twice.
     */
    synchronized private RunnerInfoAll getRunnerInfoAll(boolean withAndroidInstrumentation) throws SquishServerException {
        if(infoCache == null || (withAndroidInstrumentation && !infoCache.withAndroidInstrumentation())) {
            try {
                // Starts the automatic server if it is stopped, so getAddress below has a host and
                // port in automatic mode.
                initializeSquishServer();
                List<String> cmd = new LinkedList<String>();
                cmd.add("--info");
                // Comma-separated list of the sections requested from the runner;
                // androidInstrumentation is added only when asked for, and iosSimulatorDevices is
                // always last.
                String infos = "applications,wrappers,toolkitWrappers,autPaths,AUTTimeout,responseTimeout,AUTPMTimeout,cursorAnimation,attachableApplications,webBrowsers,defaultWebBrowser,settingsGroups,androidDevices,javaPath";
                if(withAndroidInstrumentation) {
                    infos += ",androidInstrumentation";
                }
                infos += ",iosSimulatorDevices";
                cmd.add(infos);
                // The runner is pointed at the current server address, manual or automatic.
                ProcessToolRunner pt = RunnerProcessFactory.createSquishRunnerToolProcess(cmd, getAddress());
                try {
                    // Waits up to 30000 ms; a non-zero exit becomes an exception that carries the
                    // runner's stderr.
                    int ret = pt.execute(30000);
                    if (ret != 0) {
                        throw new SquishServerException(String.format("Error fetching server information, runner exited with non-zero value: %d\n%s", ret, pt.getStderr()));
                    }
                    try {
                        // stdout is re-encoded as UTF-8 and parsed; infoCache is replaced only
                        // after parsing succeeds, so a parse failure leaves the cache null.
                        byte[] bytes = pt.getStdout().getBytes(StandardCharsets.UTF_8);
                        infoCache = new RunnerInfoAll(new ByteArrayInputStream(bytes));
                        notifyRunnerInfoAllUpdated();
                    } catch (ParserConfigurationException e) {
                        throw new SquishServerException("Cannot create parser for server information", e);
                    } catch (IOException e) {
                        throw new SquishServerException("Cannot read server information, runner reported: " + pt.getStderr(), e);
                    } catch (SAXException e) {
                        throw new SquishServerException("Cannot parse server information, runner reported: " + pt.getStderr(), e);
                    }
                } catch (TimeoutException e) {
                    // The hung runner is destroyed before reporting the timeout.
                    pt.destroy();
                    throw new SquishServerException("Connection to SquishRunner Timed Out", e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interruption into a
                    // SquishServerException.
                    Thread.currentThread().interrupt();
                    throw new SquishServerException("Interrupted while fetching server information", e);
                } catch (ProcessToolRunner.NonExecutableApplicationException e) {
                    throw new SquishServerException( String.format("Cannot execute squishrunner: %s", SquishDirectoryUtils.getSquishToolPath(SquishDirectoryUtils.SquishTool.Runner)), e);
                }
            } catch (IOException e) {
                throw new SquishServerException(e);
            }
        }
        return infoCache;
    }


    /**
     * Iterates a copy so that a listener may add or remove listeners during its callback without
     * disturbing the loop.
     */
    private void notifyRunnerInfoAllUpdated() {
        for (IRunnerInfoAllUpdateListener listener : new ArrayList<IRunnerInfoAllUpdateListener>(runnerInfoAllUpdateListeners)) {
            try {
                listener.runnerInfoUpdated();
            } catch(Throwable t) {
                Logging.logException("RunnerInfoAll Update Listener threw exception: " + listener, t);
            }
        }
    }

    /**
     * Adds the listener only if it is not already registered.
     */
    public void addRunnerInfoAllUpdateListener(IRunnerInfoAllUpdateListener listener) {
        if(!runnerInfoAllUpdateListeners.contains(listener)) {
            runnerInfoAllUpdateListeners.add(listener);
        }
    }
    public void removeRunnerInfoAllUpdateListener(IRunnerInfoAllUpdateListener listener) {
        synchronized (runnerInfoAllUpdateListeners){
            runnerInfoAllUpdateListeners.remove(listener);
        }
    }

    /**
     * Variant without the Android instrumentation section.
     */
    public RunnerInfoAll getRunnerInfoAll() throws SquishServerException{
        return getRunnerInfoAll(false);
    }

    /**
     * Variant that also fetches the Android instrumentation section.
     */
    public RunnerInfoAll getRunnerInfoAllAndAndroidInstrumentation() throws SquishServerException {
        return getRunnerInfoAll(true);
    }

    /**
     * Delegates with an empty runner environment, which the four-argument form leaves unapplied.
     */
    public void setServerSetting(ILogBuffer runnerLog, String serverCommand, List<String> serverCommandValues) throws SquishServerException {
        setServerSetting(runnerLog, serverCommand, serverCommandValues, new HashMap<String, String>());
    }

    /**
     * Runs "squishrunner --config <command> <values...>" against the server address, appends the
     * runner's stdout to runnerLog on success, and drops the cached info so the next read queries
     * the changed settings.
     */
    public void setServerSetting(ILogBuffer runnerLog, String serverCommand, List<String> serverCommandValues, Map<String, String> runnerEnv) throws SquishServerException {
        initializeSquishServer();
        List<String> cmd = new LinkedList<String>();
        cmd.add("--config");
        cmd.add(serverCommand);
        for (String commandValue : serverCommandValues) {
            // On Windows an empty value is sent as two quote characters instead of an empty
            // string; other values, and all values elsewhere, are passed unchanged.
            if (commandValue.length() == 0 && OSInfo.getOS()==OSInfo.OS.Windows){
                cmd.add("\"\"");
            } else {
                cmd.add(commandValue);
            }

        }
        try {
            ProcessToolRunner p = RunnerProcessFactory.createSquishRunnerToolProcess(cmd, getAddress());
            // The environment is applied only when it is non-null and non-empty.
            if (runnerEnv != null && !runnerEnv.isEmpty())
                p.setEnvVars(runnerEnv);
            try {
                // Uses a 60000 timeout; a non-zero exit throws before stdout is logged and before
                // the cache is cleared.
                int err = p.execute(60000, 3);
                if (err != 0) {
                    throw new SquishServerException("Last --config call exit code: " + err);
                }
                runnerLog.append(p.getStdout());
            } catch (TimeoutException e) {
                p.destroy();
                throw new SquishServerException("Cannot set config, runner hangs", e);
            } catch (ProcessToolRunner.NonExecutableApplicationException e) {
                throw new SquishServerException("Could not execute squishrunner", e);
            }
        } catch (IOException e) {
            throw new SquishServerException(e);
        }
        // Reached only on success; after any failure the previous cache is kept.
        infoCache = null;
    }


    /**
     * Convenience form for commands that take exactly one value.
     */
    public void setServerSetting(ILogBuffer logBuffer, String serverCommand, String serverCommandValue) throws SquishServerException {
        List<String> tmpCmdValues = new ArrayList<String>();
        tmpCmdValues.add(serverCommandValue);
        setServerSetting(logBuffer, serverCommand, tmpCmdValues);
    }


    /**
     * Listeners are notified only after the runner accepted the change; if setServerSetting
     * throws, no notification is sent.
     */
    public void addAUT(ILogBuffer logBuffer, String appName, String appDir) throws SquishServerException {
        List<String> args = new ArrayList<String>();
        args.add(appName);
        args.add(appDir);

        setServerSetting(logBuffer, "addAUT", args);
        notifyAutAdded(appName, appDir);
    }

    public void removeAUT(ILogBuffer logBuffer, String appName, String appDir) throws SquishServerException {
        List<String> args = new ArrayList<String>();
        args.add(appName);
        args.add(appDir);

        setServerSetting(logBuffer, "removeAUT", args);
        notifyAutRemoved(appName, appDir);
    }

    public void addAppPath(ILogBuffer logBuffer, String appDir) throws SquishServerException {
        List<String> args = new ArrayList<String>();
        args.add(appDir);
        setServerSetting(logBuffer, "addAppPath", args);
        notifyAppPathAdded(appDir);
    }
    public void removeAppPath(ILogBuffer logBuffer, String appDir) throws SquishServerException {
        List<String> args = new ArrayList<String>();
        args.add(appDir);
        setServerSetting(logBuffer, "removeAppPath", args);
        notifyAppPathRemoved(appDir);
    }

    /**
     * Host and port are joined as "host:port" for the runner, while listeners receive them
     * separately.
     */
    public void addAttachableAUT(ILogBuffer logBuffer, String appName, String host, String port) throws SquishServerException {
        List<String> args = new ArrayList<String>();
        args.add(appName);
        args.add(host + ":" + port);

        setServerSetting(logBuffer, "addAttachableAUT", args);
        notifyAttachableAutAdded(appName, host, port);
    }

    public void removeAttachableAUT(ILogBuffer logBuffer, String appName, String hostAndPort) throws SquishServerException {
        List<String> args = new ArrayList<String>();
        args.add(appName);
        args.add(hostAndPort);

        setServerSetting(logBuffer, "removeAttachableAUT", args);
        notifyAttachableAutRemoved(appName, hostAndPort);
    }

    /**
     * Falls back to 300 when the runner information cannot be fetched; the failure is only logged.
     */
    public int getResponseTimeout() {
        try {
            return getRunnerInfoAll().getResponseTimeout();
        } catch (SquishServerException e) {
            Logging.logException(e);
            return 300;
        }
    }

    /**
     * Errors are logged and swallowed, so the caller gets no failure signal.
     */
    public void setResponseTimeout(ILogBuffer logBuffer, int responseTimeout) {
        try {
            setServerSetting(logBuffer, "setResponseTimeout", new Integer(responseTimeout).toString());
        } catch (SquishServerException ioe) {
            Logging.logException(ioe);
        }
    }

    /**
     * Falls back to 300 on failure, like the response timeout.
     */
    public int getAUTPMTimeout() {
        try {
            return getRunnerInfoAll().getAUTPMTimeout();
        } catch (SquishServerException e) {
            Logging.logException(e);
            return 300;
        }
    }

    /**
     * Sent as "setAUTPostMortemTimeout"; errors are logged and swallowed.
     */
    public void setAUTPMTimeout(ILogBuffer logBuffer, int responseTimeout) {
        try {
            setServerSetting(logBuffer, "setAUTPostMortemTimeout", new Integer(responseTimeout).toString());
        } catch (SquishServerException ioe) {
            Logging.logException(ioe);
        }
    }

    /**
     * Falls back to 20 when the runner information cannot be fetched.
     */
    public int getAutTimeout() {
        try {
            return getRunnerInfoAll().getAUTTimeout();
        } catch (SquishServerException e) {
            Logging.logException(e);
            return 20;
        }
    }

    /**
     * Errors are logged and swallowed.
     */
    public void setAutTimeout(ILogBuffer logBuffer, int autTimeout) {
        try {
            setServerSetting(logBuffer, "setAUTTimeout", new Integer(autTimeout).toString());
        } catch (SquishServerException ioe) {
            Logging.logException(ioe);
        }
    }

    public void setDefaultWebBrowser(ILogBuffer logBuffer, String browserId) throws SquishServerException {
        setServerSetting(logBuffer, "setDefaultWebBrowser", browserId);
    }

    /**
     * Falls back to an empty string on failure.
     */
    public String getDefaultWebBrowser() {
        try {
            return getRunnerInfoAll().getDefaultWebBrowser();
        } catch (SquishServerException e) {
            Logging.logException(e);
            return "";
        }
    }

    public void setBrowserExecutable(ILogBuffer logBuffer, String browserId, String executable) throws SquishServerException {
        List<String> values = new ArrayList<String>();
        values.add(browserId);
        values.add(executable);
        setServerSetting(logBuffer, "setBrowserPath", values);
    }

    /**
     * Falls back to a new empty list on failure.
     */
    public List<RunnerInfoAll.WebBrowserInfo> getWebBrowsers() {
        try {
            return getRunnerInfoAll().getWebBrowsers();
        } catch (SquishServerException e) {
            Logging.logException(e);
            return new ArrayList<>();
        }
    }


    /**
     * Maps true and false to the "on" and "off" values of setCursorAnimation; errors are logged
     * and swallowed.
     */
    public void setCursorAnimationEnabled(ILogBuffer logBuffer, boolean useCursorAnimation) {
        try {
            if (useCursorAnimation) {
                setServerSetting(logBuffer,"setCursorAnimation", "on");
            } else {
                setServerSetting(logBuffer,"setCursorAnimation", "off");
            }
        } catch (SquishServerException ioe) {
            Logging.logException(ioe);
        }
    }


    /**
     * Falls back to true on failure, the same value as DEFAULT_CURSOR_ANIMATION_ENABLED.
     */
    public boolean isCursorAnimationEnabled() {
        try {
            return getRunnerInfoAll().getCursorAnimation();
        } catch (SquishServerException e) {
            Logging.logException(e);
            return true;
        }
    }

    /**
     * Retrieves ToolkitWrappers from Squish Runner statically at first call and reused for all further calls
     * @return a List of ToolkitWrappers
     * if exception occurred during retrieval returns an empty List
     */
    public List<ToolkitWrappers> getToolkitWrappers() {
        try {
            return getRunnerInfoAll().getToolkitWrappers();
        } catch (SquishServerException e) {
            Logging.logException(e);
            return new LinkedList<ToolkitWrappers>();
        }
    }

    /**
     * Falls back to an empty string on failure.
     */
    public String getJavaPath() {
        try {
            return getRunnerInfoAll().getJavaPath();
        } catch (SquishServerException e) {
            Logging.logException(e);
            return "";
        }
    }

    /**
     * Asks the server to stop with "squishserver --stop --port <port>", schedules a forced destroy
     * after 2000 ms, then waits for the exit thread and the reader thread; finally clears the
     * per-run fields and the cache.
     */
    private void stopSquishServer() {
        try {
            List<String> cmd = new LinkedList<String>();
            cmd.add(getSquishServerBinary());
            cmd.add("--stop");
            cmd.add("--port");
            // The port comes from State, so this must run only while AUTOMATIC_RUNNING; both
            // callers ensure that before calling.
            cmd.add(serverState.getHostAndPort().second.toString());

            ProcessToolRunner pb = new ProcessToolRunner();
            pb.setArguments(cmd);
            try {
                try {
                    pb.execute(30000, 2);
                } catch (TimeoutException e) {
                    // Only the hung stop command is destroyed here; the server process itself is
                    // left to the timer below.
                    pb.destroy();
                } catch (ProcessToolRunner.NonExecutableApplicationException e) {
                    Logging.logException("Unable to gracefully exit squishserver", e);
                }
                //Kill the server process if it has not terminated after 2 seconds.
                final Timer t = new Timer();
                // Captured in a local because the finally block nulls this.serverProcess, possibly
                // before the timer fires.
                final SystemProcess currentServerProc = this.serverProcess;
                t.schedule( new TimerTask() {
                    @Override
                    public void run() {
                        if (currentServerProc != null) {
                            //Close stdin of the server before destroying it
                            currentServerProc.closeOutputStreamQuietly();
                            currentServerProc.destroy();
                        }
                        // Cancelling after the single run lets the timer's thread end.
                        t.cancel();
                    }
                }, 2000);
                // Joined with no time limit; once it returns, the exit handler has moved State to
                // AUTOMATIC_NOT_RUNNING.
                exitThread.join();
                //after  process finish the sys closes the pipe handles
                //(so the input stream will fall down)
                readerThread.join(POST_SHUTDOWN_READ_TIMEOUT_MS);
                if (readerThread.isAlive()) {
                    //brutal close of streams
                    this.serverProcess.getInputStream().close();
                    // Closing the stream should end the reader's blocking read; a short join then
                    // gives it time to finish.
                    readerThread.join(50);
                }
            } catch (IOException e) {
                Logging.logException(e);
            } catch (InterruptedException ie) {
                Logging.logException(ie);
            } finally {
                // Always cleared, even after an error, so the next start creates fresh threads and
                // re-queries runner information.
                readerThread = null;
                exitThread = null;
                serverProcess = null;
                infoCache = null;
            }
        } catch (FileNotFoundException e) {
            // Without a binary path no stop command can be built, so nothing is stopped and the
            // error is only logged.
            Logging.logException(e);
        }
    }

    /**
     * Stops only a running automatic server; a manual server is left alone. Listeners are told of
     * uninitialization in every case, and the cache is dropped.
     */
    synchronized public void uninitializeSquishServer() {
        try {
            // do we have squishhome ?
            this.getSquishServerBinary();
            // Only the server this class launched is stopped; in manual mode the external server
            // keeps running.
            if (serverState.isAutomaticAndRunning()) {
                stopSquishServer();
            }

        } catch (FileNotFoundException e) {
            // No server can be stopped, ignore
        }

        // Sent even when nothing was stopped, for example in manual mode or when the binary is
        // missing.
        synchronized (squishServerListeners) {
            for (ISquishServerListener l : squishServerListeners) {
                try {
                    l.serverUninitialized();
                } catch(Throwable t) {
                    Logging.logException(t);
                }
            }
        }
        infoCache = null;
    }

    /**
     * Shutdown hook thread; it calls uninitializeSquishServer, which needs the SquishServer
     * monitor, so it waits for any synchronized call still in progress.
     */
    class ServerKiller extends Thread {
        public ServerKiller() {
            setName("SquishServer Shutdown Hook");
        }

        @Override
        public void run() {
            Logging.log().fine("Shutting down IDE, terminating squishserver");
            SquishServer.this.uninitializeSquishServer();
            Logging.log().fine("Shutting down IDE, squishserver exited");
        }
    }
}
