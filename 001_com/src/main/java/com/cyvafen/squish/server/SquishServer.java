package com.cyvafen.squish.server;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.util.LimitedLog;
import com.cyvafen.squish.internal.util.StreamReaderThread;
import com.cyvafen.squish.model.suitesettings.ToolkitWrappers;
import com.cyvafen.squish.runner.ExitHandler;
import com.cyvafen.squish.runner.RunnerInfoAll;
import com.cyvafen.squish.runner.RunnerProcessFactory;
import com.cyvafen.squish.util.ILogBuffer;
import com.cyvafen.squish.util.Pair;
import com.cyvafen.squish.util.ProcessToolRunner;
import com.cyvafen.squish.util.SystemProcess;
import com.cyvafen.squish.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SquishServer {
    
    /**
     * Thread-safe state machine for the server connection: every transition and query locks this
     * object, and every transition calls notifyAll so threads waiting on this monitor can re-check
     * the state. Host and port are meaningful only in MANUAL and AUTOMATIC_RUNNING; every other
     * state holds the unset values.
     */
    static class State {
        private static final int UNSET_PORT = -1;
        private static final String UNSET_HOST = "";
        private static final String AUTOMATICSERVER_HOST = "localhost";
        
        /**
         * Allowed transitions: UNINITIALIZED, MANUAL or AUTOMATIC_NOT_RUNNING may go to MANUAL or
         * AUTOMATIC_NOT_RUNNING. AUTOMATIC_NOT_RUNNING goes to AUTOMATIC_STARTING. STARTING goes
         * to RUNNING or back to NOT_RUNNING. RUNNING goes only to NOT_RUNNING. Anything else
         * throws IllegalStateException.
         */
        enum InternalState {
            UNINITIALIZED, MANUAL, AUTOMATIC_NOT_RUNNING, AUTOMATIC_STARTING, AUTOMATIC_RUNNING
        };
        
        private InternalState state;
        private String host;
        private int port;
        
        public State() {
            setDefaultState();
        }
        
        private synchronized void setDefaultState() {
            state = InternalState.UNINITIALIZED;
            host = UNSET_HOST;
            port = UNSET_PORT;
        }
        
        // Transitions to the manual state from one of the valid states.
        // Throws IllegalStateException if internal state doesn't allow this transition
        // Also wakes up threads waiting on this object's monitor
        public synchronized void manualServerEnabled (String manualHost, int manualPort) {
            // Not allowed while an automatic server is starting or running; such a server has to
            // be stopped first, as setManualServer does.
            if (state == InternalState.UNINITIALIZED ||
                state == InternalState.MANUAL ||
                state == InternalState.AUTOMATIC_NOT_RUNNING)
            {
                state = InternalState.MANUAL;
                host = manualHost;
                port = manualPort;
                notifyAll();
                return;
            }
            throw new IllegalStateException();
        }
        // Transitions to the automatic not-running state from one of the valid states.
        // Throws IllegalStateException if internal state doesn't allow this transition
        // Also wakes up threads waiting on this object's monitor
        public synchronized void automaticServerEnabled() {
            if (state == InternalState.UNINITIALIZED ||
                    state == InternalState.MANUAL ||
                    state == InternalState.AUTOMATIC_NOT_RUNNING) 
            {
                state = InternalState.AUTOMATIC_NOT_RUNNING;
                host = UNSET_HOST;
                port = UNSET_PORT;
                notifyAll();
                return;
            }
            throw new IllegalStateException();
        }
        // Transitions to the automatic starting state.
        // Throws IllegalStateException if internal state doesn't allow this transition
        // Also wakes up threads waiting on this object's monitor
        public synchronized void automaticServerStarting() {
            if (state == InternalState.AUTOMATIC_NOT_RUNNING) {
                state = InternalState.AUTOMATIC_STARTING;
                notifyAll();
                return;
            }
            throw new IllegalStateException();
        }
        // Transitions to the automatic running state from one of the valid states.
        // Throws IllegalStateException if internal state doesn't allow this transition
        // Also wakes up threads waiting on this object's monitor
        public synchronized void automaticServerRunning(Integer newPort) {
            // Reached only from the stdout reader thread once the started process reports its
            // port, so a second "Port:" line would throw here.
            if (state == InternalState.AUTOMATIC_STARTING) {
                state = InternalState.AUTOMATIC_RUNNING;
                host = AUTOMATICSERVER_HOST;
                port = newPort;
                notifyAll();
                return;
            }
            throw new IllegalStateException();
        }
        // Transitions to the automatic not-running state from one of the valid states.
        // Throws IllegalStateException if internal state doesn't allow this transition
        // Also wakes up threads waiting on this object's monitor
        public synchronized void automaticServerStartingFailed() {
            // Undoes automaticServerStarting when launching the process fails, so that a later
            // initializeSquishServer can try again from AUTOMATIC_NOT_RUNNING.
            if (state == InternalState.AUTOMATIC_STARTING) {
                state = InternalState.AUTOMATIC_NOT_RUNNING;
                host = UNSET_HOST;
                port = UNSET_PORT;
                notifyAll();
                return;
            }
            throw new IllegalStateException();
        }
        // Transitions to the automatic not-running state from one of the valid states.
        // Throws IllegalStateException if internal state doesn't allow this transition
        // Also wakes up threads waiting on this object's monitor
        public synchronized void automaticServerStopped() {
            // Called by the exit handler thread when the process ends. stopSquishServer and
            // setAutomaticServer wait for this transition.
            if (state == InternalState.AUTOMATIC_RUNNING) {
                state = InternalState.AUTOMATIC_NOT_RUNNING;
                host = UNSET_HOST;
                port = UNSET_PORT;
                notifyAll();
                return;
            }
            throw new IllegalStateException();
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
        public synchronized Pair<String,Integer> getHostAndPort() {
            // Throws in every other state, so callers must first make sure the server is manual or
            // running automatically.
            if (state == InternalState.AUTOMATIC_RUNNING ||
                state == InternalState.MANUAL) {
                return new Pair<String,Integer> ( host, port);
            }
            throw new IllegalStateException("Internal state is " + state);
        }
    }
    
    /**
     * Constants for server side log options, used in the wrapper, hook injector and the application.
     */
    public static final Integer LOG_HOOKING        = new Integer(0x01);
    public static final Integer LOG_APPLICATION    = new Integer(0x02);
    public static final Integer LOG_WRAPPER        = new Integer(0x04);
    public static final Integer LOG_DLLINJECT      = new Integer(0x08);
    
    /**
     * Name of the property where IDE will save the library path before modifying it
     * */
    public static final String LIBRARY_PATH_PROPERTY_NAME = "com.cyvafen.squish.originalLibraryPath";
    
    /**
     * Current state of the server. This class will be created once as singleton.
     */
    private State serverState;
    
    private SystemProcess           serverProcess;
    private String                  m_cwd            = null;
    private Map<String, String>     envVars;
    private ServerMonitor           monitor;
    /**
     * Holds the captured stdout/stderr of the current automatic server. It is reset before each
     * start.
     */
    private ILogBuffer              serverLog        = new LimitedLog(4096);
    private RunnerInfoAll           infoCache        = null;
    private boolean                 startServerMonitor = false;
    private Thread                  readerThread     = null; 
    private Thread                  exitThread       = null;
    
    
    public void setStartServerMonitor(boolean startServerMonitor) {
        this.startServerMonitor = startServerMonitor;
    }
    
    /* Use getInstance() instead ! */
    private SquishServer() {
        serverState = new State();
    }
    
    /**
     * Returns a string representation of the provided server side log options.
     * See {@link #LOG_HOOKING}, {@link #LOG_APPLICATION} and {@link #LOG_WRAPPER} for details.
     * 
     * @param logOptions
     *            Integer containing a bit coded list of server side log options as defined above.
     * @return String suitable to be used as argument of "--debug".
     */
    public static String getDebugLogArgument(Integer logOptions) {
        String debugLogArgument = "";
        // Each set bit adds one letter. For example, logOptions 0x01|0x04 = 5 gives "pw". The
        // result is empty when no known bit is set.
        if ((logOptions & LOG_HOOKING) > 0) {
            debugLogArgument += "p";
        }
        if ((logOptions & LOG_APPLICATION) > 0) {
            debugLogArgument += "a";
        }
        // The "l" letter is added only on Windows; on other systems the flag is ignored.
        if ((logOptions & LOG_DLLINJECT) > 0)
            if (Utils.getOS() == Utils.OS.Windows) {
                debugLogArgument += "l";
            }
        if ((logOptions & LOG_WRAPPER) > 0) {
            debugLogArgument += "w";
        }
        return debugLogArgument;
    }
    
    private static SquishServer instance = null;

    /**
     * Lazily creates the single instance; synchronized on the class so that concurrent first calls
     * get the same object.
     */
    public synchronized static SquishServer getInstance() {
        if (instance == null) {
            instance = new SquishServer();
        }
        return instance;
    }

    public synchronized Pair<String, Integer> getHostAndPort() {
        return serverState.getHostAndPort();
    }

    public synchronized void setEnvVars(Map<String, String> _envVars) {
        envVars = _envVars;
    }
    
    public synchronized Map<String, String> getEnvVars() {
        return envVars;
    }
    
    /** Switches to an automatically started server and starts it, restarting a running one.
     * @throws SquishServerException Is thrown if server cannot be initialized.
     */
    public synchronized void setAutomaticServer() throws SquishServerException {
        // Clears the cached runner info because it describes the previous server.
        infoCache = null;
        if (serverState.isManual()) {
            // If server is currently in manual mode, switch to automatic and initialize automatic server
            serverState.automaticServerEnabled();
            initializeSquishServer();
        } else if (! serverState.isInitialized() || serverState.isAutomaticAndShutdown()) {
            // If the server state is not initialized or we already have an automatic server that is shut down, just enable the automatic Server and initialize it
            serverState.automaticServerEnabled();
            initializeSquishServer();
        } else if (serverState.isAutomaticAndRunning()) {
            // There is currently an automatic server running. We have to shutdown the existing one and then switch to the new automatic server
            stopSquishServer();
            // stopSquishServer returns after joining the handler threads, but this loop also makes
            // sure the exit handler has moved the state to AUTOMATIC_NOT_RUNNING before
            // initializeSquishServer, which only starts a server from that state. The 500 ms wait
            // re-checks the state in case a notification was missed.
            synchronized (serverState) {
                while (! serverState.isAutomaticAndShutdown()) { // Wait until it has really shut down
                    try {
                        serverState.wait(500);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and keeps waiting; the loop ends only once
                        // the state changes.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            initializeSquishServer();
        } else {
            throw new IllegalStateException();
        }
        // Listeners are told after every successful switch. One throwing listener is logged and
        // does not keep the others from being notified.
        synchronized(squishServerListeners) {
            for (ISquishServerListener l : squishServerListeners) {
                try
                {
                        l.settingsReset();
                }
                catch (Throwable t)
                {
                        Logging.logException(t);
                }
            }
        }
    }
    
    public synchronized void setCwd(String cwd) {
        m_cwd = cwd;
    }

    public synchronized  boolean isAutomaticAndRunning() {
        return serverState.isAutomaticAndRunning();
    }

    public synchronized void setManualServer(String host, int port) throws SquishServerException, IOException {
        // A null or empty host is rejected before any state change, so the current server stays as
        // it is.
        if (host == null || host.equals("")) {
            throw new IOException(Messages.getString("SquishServer.missingServerHostName"));
        }
        // Negative port number must be allowed to indicate no socket should be opened.
        if (port < -1 || port > 0xFFFF)
    {
        throw new IOException (Messages.getString("SquishServer.wrongPortNumber"));
    }
    
        infoCache = null;
        if (! serverState.isInitialized()) {
            serverState.manualServerEnabled(host, port);
        } else if (serverState.isAutomaticAndShutdown()) {
            serverState.manualServerEnabled(host, port);
        } else if (serverState.isAutomaticAndRunning()){
            // A running automatic server is shut down fully before switching, because the manual
            // transition is not allowed from AUTOMATIC_RUNNING.
            uninitializeSquishServer();
            serverState.manualServerEnabled(host, port);
        } else if (serverState.isManual()) {
            Pair<String, Integer> currentHostAndPort = serverState.getHostAndPort();
            // The state is touched only when host or port actually differ. Listeners are notified
            // in both cases.
            if (! currentHostAndPort.first.equals(host) || currentHostAndPort.second != port)
                serverState.manualServerEnabled(host, port);
        } else {
            throw new IllegalStateException();
        }
        synchronized(squishServerListeners) {
            for (ISquishServerListener l : squishServerListeners) {
                try
                {
                    l.settingsReset();
                }
                catch (Throwable t)
                {
                    Logging.logException(t);
                }
            }
        }
    }

    private String getSquishServerBinary()
    {
        return Utils.getSquishBinaryPath("squishserver");
    }

    public synchronized void initializeSquishServer() throws SquishServerException{
        try {
            // Does nothing unless an automatic server is enabled and not running, so calling this
            // in manual mode or with a server already running is harmless.
            if (serverState.isAutomaticAndShutdown()){
                // The log is cleared first so that it holds only the output of this server
                // process.
                serverLog.reset();
                serverState.automaticServerStarting();
                startSquishServer();
                synchronized (serverState) {
                    // Leaves only when the reader thread reports the port (RUNNING) or the exit
                    // handler reports the process ended (NOT_RUNNING). The 20 s wait only
                    // re-checks and does not end the waiting.
                    while (!(serverState.isAutomaticAndRunning() || serverState.isAutomaticAndShutdown())) {
                        serverState.wait(20000);
                    }
                }
                if (serverState.isAutomaticAndShutdown()) {
                    throw new SquishServerException("Failed to start SquishServer");
                }
            }
        } catch (InterruptedException e) {                               
            Logging.logException(e);           
        } catch (IOException e){
            // Only startSquishServer throws IOException here, while the state is
            // AUTOMATIC_STARTING, so this transition is valid.
            serverState.automaticServerStartingFailed();
            throw new SquishServerException(e);
        }
    }
    
    /**
     * Windows environment variable names are case-insensitive, so keys are compared in lower case
     * there.
     */
    private boolean isEnvCaseSensitive() {
    	return Utils.getOS() != Utils.OS.Windows;
    }
    
    /**
     * Depending on OS remove non-application libs from the search path. 
     * This prevents server tools (squishrunner/squishserver) from using
     * the JRE libs, which can lead to unpredictable behavior. If this property
     * exist it implies that the IDE is modifying the library path, so the old one has to be used
     * @param env : environment variable
     */
    private void removeIDEJREFromPath(Map<String,String>env) {
    	String envVarToFix = null;
    	if (Utils.getOS() == Utils.OS.Windows) {
    		envVarToFix = "path";
    	} else if (Utils.getOS() == Utils.OS.MacOS) {
    		envVarToFix =  "DYLD_LIBRARY_PATH";
    	} else if (Utils.getOS() == Utils.OS.Unix) {
    		envVarToFix = "LD_LIBRARY_PATH";
    	}
    	// When the property is set, the library path variable is replaced entirely with the saved
    	// value. Otherwise only the entries below java.home are removed.
    	if( System.getProperty(LIBRARY_PATH_PROPERTY_NAME, null) != null)
    	{
    		if (envVarToFix != null) {
                for (Map.Entry<String,String> e : env.entrySet()) {
                	// On Windows the key is lowercased and compared to "path", so "Path" and
                	// "PATH" both match.
                	if (envVarToFix.equals(isEnvCaseSensitive() ? e.getKey() : e.getKey().toLowerCase())) {
                		// Replaces the value of an existing key while iterating; no key is added
                		// or removed, so the entry set is not modified structurally.
                		env.put(e.getKey(), System.getProperty(LIBRARY_PATH_PROPERTY_NAME));
                	}
                }
            }
    		
    	} else {
	    	String jreHome = System.getProperty("java.home");
	    	// Without a java.home there is nothing to strip, and the environment is left
	    	// unchanged.
	    	if (jreHome == null) {
	    		return;
	    	}
	    	jreHome = Utils.normalizePath(jreHome);
	    	
	    	if (envVarToFix != null) {
	            for (Map.Entry<String,String> e : env.entrySet()) {
	            	if (envVarToFix.equals(isEnvCaseSensitive() ? e.getKey() : e.getKey().toLowerCase())) {
	            		String[] orgPaths = e.getValue().split(System.getProperty("path.separator"));
	            		List<String> pathsList = new ArrayList<String>( Arrays.asList(orgPaths));
	            		for (Iterator<String> it = pathsList.iterator(); it.hasNext(); ) {
	            			// A prefix match: any entry that lies at or under the normalized JRE
	            			// home is dropped. For example, with jreHome "/opt/jre",
	            			// "/opt/jre/lib" is removed and "/usr/lib" is kept.
	            			if (Utils.normalizePath(it.next()).indexOf(jreHome) == 0) {
	            				it.remove();
	            			}
	            		}
	            		String newPath = Utils.join(pathsList, System.getProperty("path.separator"));
	            		Logging.log().info("adjusting " + e.getKey() + "=" + e.getValue() + " / "
	            				+ "jreHome=" + jreHome + " / separator=" + System.getProperty("path.separator")
	            				+ " / newPath=" + newPath );
	            		env.put(e.getKey(), newPath);
	            	}
	            }
	        }
    	}
    }
    
    private void startSquishServer() throws IOException {
        String binary = getSquishServerBinary();
        if (binary == null || binary.length() == 0)
            throw new IOException(Messages.getString("SquishServer.noneOrWrongSquishDir"));
        
        List<String> cmd = new LinkedList<String>();
        cmd.add(binary);
        cmd.add("--local");
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The JRE paths are stripped before the caller's envVars are merged, so a variable given
        // explicitly in envVars wins over the adjusted inherited value.
        removeIDEJREFromPath(pb.environment());
        // stderr is merged into stdout so that a single reader thread drains all output and the
        // child does not block on a full pipe.
        pb.redirectErrorStream(true);
        if (this.envVars != null) {
            pb.environment().putAll(envVars);
        }
        if (m_cwd == null) {
            // Without an explicit cwd the server runs in its own binary directory.
            pb.directory(new File(binary).getParentFile()); // Use the directory containing squishserver as working directory for our squishserver process
        } else {
            pb.directory(new File(m_cwd));
        }
        
        serverProcess = Utils.createProcess(pb, false);

        // Start thread that just reads stdout until the end of stream is reached
        // (i.e. the child process has exited):
        InputStream input = serverProcess.getInputStream();
        StreamReaderThread reader = new StreamReaderThread(input) {
        	public void lineReceived(byte[] buf, int len) {
        		String line = null;
        		try {
        		    // Output is decoded as UTF-8; the platform charset is used only if UTF-8 is
        		    // unavailable.
        		    line = new String(buf, 0, len, "UTF-8");
        	    } catch (UnsupportedEncodingException e) {
        		    line = new String(buf, 0, len);
    		    }
    			if (line.startsWith("Port:")) {
    				// Expects one separator character after "Port:". For example, "Port: 4322"
    				// yields 4322. A line that does not parse throws NumberFormatException in the
    				// reader thread.
    				Integer port = Integer.parseInt(line.substring(6));
    				serverState.automaticServerRunning(port);
    			}
    			// Every line, including the port line, goes into the server log.
    			notifyServerOutputReceived(line);
    		}
        };

        // Set up a thread to wait for the child process to terminate and then
        // notify all ISquishServerListeners:
        ExitHandler handler = new ExitHandler(serverProcess) {
            @Override
            public void handleProcessExit(int value) {
            	Logging.log().info ("Server exited: " + value);
                // Moves the state to AUTOMATIC_NOT_RUNNING before listeners run, so listeners and
                // the waiting threads see the stopped state. A server that exits before reporting
                // its port is still starting: that start failed.
                if (serverState.isAutomaticAndRunning())
                    serverState.automaticServerStopped();
                else
                    serverState.automaticServerStartingFailed();
            	notifyServerExited(value);
            }
        };
        
        readerThread = new Thread(reader, "SquishServer StdOut/Err Handler");
        // Daemon threads, so that they do not keep the JVM alive after the process hangs.
        readerThread.setDaemon(true);
        readerThread.start();

        exitThread = new Thread(handler, "SquishServer Exit Handler");
        exitThread.setDaemon(true);
        exitThread.start();
        
        // Make sure squishserver gets killed when we exit (for whichever reason) ...
        Runtime.getRuntime().addShutdownHook(new ServerKiller());
    }

    /**
     * Returns a log buffer that contains the stdout and stderr of the last squishserver call.
     * @return a log buffer
     */
    public ILogBuffer getServerLog() {
        return serverLog;
    }
    
    /**
     * notifies all listeners about output from the server on stdout/stderr and appends
     * the output to the server buffer. If verbose server log is wanted, log the output.
     * @param line : one log line
     */
    private void notifyServerOutputReceived(String line) {
    	if (Logging.isLogRunnerCommunicationEnabled()) {
    		Logging.log().info("SERVERSTDOUT: " + line);
    	}
    	// Appended regardless of the verbose logging switch; the log buffer forwards lines to the
    	// registered log listeners.
    	serverLog.append(line);
    }
    
	/**
	 * Notifies all listeners about the exit of the server process and provides the exit value.
	 * @param exitCode
	 */
    private void notifyServerExited(int exitCode) {
        synchronized (squishServerListeners) {
            for (ISquishServerListener l : squishServerListeners) {
                try
                {
                        l.serverProcessExited(exitCode);
                }
                catch (Throwable t)
                {
                        Logging.logException(t);
                }
            }
        }
    }

    // ---- listeners begin ----
    List<ISquishServerSettingsListener> squishServerSettingsListeners = Collections.synchronizedList(new ArrayList<ISquishServerSettingsListener>()); 
    List<ISquishServerListener> squishServerListeners = Collections.synchronizedList(new ArrayList<ISquishServerListener>()); 
        
    // Default Squish server values
    public static final boolean DEFAULT_CURSOR_ANIMATION_ENABLED = true;
    public static final int DEFAULT_SERVER_PORT = 4322;
    public static final String DEFAULT_SERVER_HOST = "localhost";
    /**
     * 5*60 = 300 seconds, which is also the fallback used by getResponseTimeout.
     */
    public static final int DEFAULT_IPC_TIMEOUT = 5*60; // Seconds
    public static final int DEFAULT_AUT_PM_TIMEOUT = 0;
    public static final int DEFAULT_AUT_TIMEOUT = 20;

    /**
     * adds a server listener and registers it also to listen to the server log
     * @param l
     */
    public void addSquishServerListener(ISquishServerListener l) {
        // Registers each listener only once, but it is added to the server log every time this is
        // called.
        if (! squishServerListeners.contains(l)) {
            squishServerListeners.add(l);
        }
        serverLog.addLogListener(l);
    }

    public void removeSquishServerListeners(ISquishServerListener l) {
        squishServerListeners.remove(l);
        serverLog.removeLogListener(l);
    }

        public void addSquishServerSettingsListener(ISquishServerSettingsListener l) {
                squishServerSettingsListeners.add(l);
        }
        
        public void removeSquishServerSettingsListener(ISquishServerSettingsListener l) {
                squishServerSettingsListeners.remove(l);
        }
        
        public void notifyAutAdded(String appName, String appDir) {
                synchronized(squishServerSettingsListeners) {
                        for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                    try
                    {
                        l.autAdded(appName, appDir);
                    }
                    catch (Throwable t)
                    {
                        Logging.logException(t);
                    }
                        }
                }
        }
        
        public void notifyAutRemoved(String appName, String appDir) {
                synchronized(squishServerSettingsListeners) {
                        for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                    try
                    {
                            l.autRemoved(appName, appDir);
                    }
                    catch (Throwable t)
                    {
                            Logging.logException(t);
                    }
                        }
                }
        }
          
        public void notifyAppPathAdded(String appDir) {
                synchronized(squishServerSettingsListeners) {
                        for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                    try
                    {
                        l.appPathAdded(appDir);
                    }
                    catch (Throwable t)
                    {
                        Logging.logException(t);
                    }
                        }
                }
        }
        
        public void notifyAppPathRemoved(String appDir) {
                synchronized(squishServerSettingsListeners) {
                        for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                    try
                    {
                        l.appPathRemoved(appDir);
                    }
                    catch (Throwable t)
                    {
                        Logging.logException(t);
                    }
                        }
                }
        }
        
        public void notifyAttachableAutAdded(String appName, String host, String port) {
                synchronized(squishServerSettingsListeners) {
                        for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                    try
                    {
                            l.attachableAutAdded(appName, host, port);
                    }
                    catch (Throwable t)
                    {
                            Logging.logException(t);
                    }
                        }
                }
        }

        public void notifyAttachableAutRemoved(String appName, String hostAndPort) {
                synchronized(squishServerSettingsListeners) {
                        for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                    try
                    {
                            l.attachableAutRemoved(appName, hostAndPort);
                    }
                    catch (Throwable t)
                    {
                            Logging.logException(t);
                    }
                        }
                }
        }

        /**
         * Notifies the listeners about the changed AUT timeout value
         * @param autTimeout
         */
        public void notifyAutTimeoutSet(int autTimeout) {
                synchronized(squishServerSettingsListeners) {
                        for (ISquishServerSettingsListener l : squishServerSettingsListeners) {
                    try
                    {
                            l.autTimeoutSet(autTimeout);
                    }
                    catch (Throwable t)
                    {
                            Logging.logException(t);
                    }
                        }
                }
        }
    // ---- listeners end ----

    public void refreshRunnerInfoCache() throws SquishServerException {
        // Forces the next getRunnerInfoAll to run squishrunner again and refills the cache right
        // away.
        infoCache = null;
        getRunnerInfoAll();
    }
    
    /* runs squishrunner --info all (starting the server if necessary)
     * and returns the cached runner info
     */
    public synchronized RunnerInfoAll getRunnerInfoAll() throws SquishServerException {
        // The cached value is reused until a setting changes or the server mode switches, each of
        // which clears infoCache.
        if (infoCache == null) {
            try {
                // squishrunner --info needs a server, so an automatic one is started first if it
                // is enabled and not running.
                initializeSquishServer(); // Will start server if necessary
                List<String> cmd = new LinkedList<String> ();
                cmd.add("--info"); 
                cmd.add("all");
                ProcessToolRunner pt = RunnerProcessFactory.createSquishRunnerToolProcess(cmd, true);
                try {
                    int ret;
                    // Waits up to 30 s. A non-zero exit leaves the cache empty, so the next call
                    // tries again.
                    ret = pt.execute(30000);
                    if (ret != 0)
                        throw new SquishServerException (String.format ("Error fetching server information, runner exited with non-zero value: %d\n%s", ret, pt.getStderr()));
                    try {
                        byte[] bytes = pt.getStdout().getBytes ("UTF-8");
                        infoCache = new RunnerInfoAll(new ByteArrayInputStream(bytes));
                        if (infoCache == null) {
                            String errMsg = pt.getStderr();
                            if (errMsg.trim().length() > 0)
                                throw new SquishServerException (Messages.getString("SquishServer.squishrunnerReportedError")+"\n"+errMsg.trim());
                            else
                                throw new SquishServerException (Messages.getString("SquishServer.readingServerInfoFailedErrorXMLParseMessage"));
                        }
                    } catch (ParserConfigurationException e) {
                        throw new SquishServerException ("Cannot create parser for server information", e);
                    } catch (IOException e) {
                        throw new SquishServerException ("Cannot read server information", e);
                    } catch (SAXException e) {
                        throw new SquishServerException ("Cannot parse server information", e);
                    }
                } catch (TimeoutException e) {
                    // A hanging runner is killed before the error is reported, so that no orphan
                    // process remains.
                    pt.destroy();
                    throw new SquishServerException (Messages.getString("SquishServer.readingServerInfoFailedRunnerHangsMessage"), e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SquishServerException ("Interrupted while fetching server information", e);
                } catch (ProcessToolRunner.NonExecutableApplicationException e) {
                    throw new SquishServerException (String.format("Cannot execute squishrunner: %s", Utils.getSquishBinaryPath("squishrunner")), e);
                }
            } catch (IOException e) {
                throw new SquishServerException (e);
            } 
        }
        return infoCache;
    }


    public void setServerSetting(ILogBuffer runnerLog, String serverCommand,
                                        List<String> serverCommandValues) throws SquishServerException {
           setServerSetting(runnerLog, serverCommand, serverCommandValues, new HashMap<String, String>());        
    }

    /**
     * call squishrunner --config serverCommand value(s)
     * @param serverCommand name of command
     * @param serverCommandValues value(s) of command.
     * @throws SquishServerException
     */
    public void setServerSetting(ILogBuffer runnerLog, String serverCommand,
            List<String> serverCommandValues, Map<String, String> runnerEnv) throws SquishServerException {
        // Each --config call also makes sure an automatic server is started if one is enabled.
        initializeSquishServer(); //  Will start server if necessary 
        List<String> cmd = new LinkedList<String> ();
        cmd.add("--config");
        cmd.add(serverCommand);
        for (String commandValue : serverCommandValues) {
            // On Windows an empty argument would otherwise be dropped from the command line,
            // shifting the following values.
            if (commandValue.length() == 0 && Utils.getOS() == Utils.OS.Windows) {
            	// empty arguments are passed as explicit quotes on Windows
            	cmd.add("\"\"");
            } else {
            	cmd.add(commandValue);
            }
        }
        try {
            ProcessToolRunner p = RunnerProcessFactory.createSquishRunnerToolProcess(cmd, true);
            // A null or empty map leaves the runner with its default environment.
            if(runnerEnv!= null && !runnerEnv.isEmpty())
            {
            	p.setEnvVars(runnerEnv);
            }
            try {
                // Wait up to one minute and terminate process if it takes longer:
                int err = p.execute(60000, 3);
                if (err != 0)
                    throw new SquishServerException("Last --config call exit code: " + err);
                else
                    runnerLog.append(p.getStdout());
            } catch (TimeoutException e) {
                p.destroy();
                throw new SquishServerException(Messages.getString("SquishServer.setConfigFailedRunnerHangsMessage"), e);
            } catch (ProcessToolRunner.NonExecutableApplicationException e) {
                throw new SquishServerException("Could not execute squishrunner", e);
            }
        } catch (InterruptedException e) {
            Logging.logException(e);
        } catch (IOException e) {
            throw new SquishServerException(e);
        }
        // The cache is cleared after the call, even when it was interrupted, so the next read
        // picks up the changed setting.
        infoCache = null;
    }

    /**
     * call squishrunner --config with only one value
     * @param logBuffer
     * @param serverCommand name of command
     * @param serverCommandValue value of command.
     * @throws SquishServerException
     */    
    public void setServerSetting(ILogBuffer logBuffer, String serverCommand, String serverCommandValue)
        throws SquishServerException {
        List<String> tmpCmdValues = new ArrayList<String>();
        tmpCmdValues.add(serverCommandValue);
        setServerSetting(logBuffer, serverCommand, tmpCmdValues);
    }
    
    /**
     * add an Aut
     * @param logBuffer a log buffer
     * @param appName AUT name
     * @param appDir application path
     * @throws SquishServerException
     */    
    public void addAUT(ILogBuffer logBuffer, String appName, String appDir) 
                    throws SquishServerException { 
        List<String> args = new ArrayList<String>();
        args.add(appName);
        args.add(appDir);
        setServerSetting(logBuffer, "addAUT", args);
        // Reached only when the --config call succeeded, since setServerSetting throws otherwise,
        // so listeners are not told about a failed change.
        getInstance().notifyAutAdded(appName, appDir);
    }


    public void removeAUT(ILogBuffer logBuffer, String appName, String appDir) 
        throws SquishServerException { 
        List<String> args = new ArrayList<String>();
        args.add(appName);
        args.add(appDir);
        setServerSetting(logBuffer, "removeAUT", args);
        getInstance().notifyAutRemoved(appName, appDir);
    }
    public void addAppPath(ILogBuffer logBuffer, String appDir) 
                throws SquishServerException { 
        List<String> args = new ArrayList<String>();
        args.add(appDir);
        setServerSetting(logBuffer, "addAppPath", args);
        getInstance().notifyAppPathAdded(appDir);
        
    }

    public void removeAppPath(ILogBuffer logBuffer, String appDir) 
        throws SquishServerException { 
        List<String> args = new ArrayList<String>();
        args.add(appDir);
        setServerSetting(logBuffer, "removeAppPath", args);
        getInstance().notifyAppPathRemoved(appDir);
    }

    public void addAttachableAUT(ILogBuffer logBuffer, String appName, String host, String port) 
                    throws SquishServerException {
            List<String> args = new ArrayList<String>();
            args.add(appName);
            // The server takes a single "host:port" argument; for example, "myhost" and "4711"
            // become "myhost:4711".
            args.add(host + ":" + port);
            setServerSetting(logBuffer, "addAttachableAUT", args);
            getInstance().notifyAttachableAutAdded(appName, host, port);
    }

    public void removeAttachableAUT(ILogBuffer logBuffer, String appName, String hostAndPort) 
            throws SquishServerException { 
        List<String> args = new ArrayList<String>();
        args.add(appName);
        args.add(hostAndPort);
        setServerSetting(logBuffer, "removeAttachableAUT", args);
        getInstance().notifyAttachableAutRemoved(appName, hostAndPort);
    }

    /**
     * read the response timeout's value
     * @return waiting time for response 
     */
    public int getResponseTimeout() {
        try {
            return new Integer(getRunnerInfoAll().getResponseTimeout()).intValue();
        } catch (SquishServerException e) {
            Logging.logException(e);
            // Used when the server info cannot be read.
            return DEFAULT_IPC_TIMEOUT;
        }
    }

    public void setResponseTimeout(ILogBuffer logBuffer, int responseTimeout) {
        try {
            setServerSetting(logBuffer, "setResponseTimeout", new Integer(responseTimeout).toString());
        } catch (SquishServerException ioe) {
            Logging.logException(ioe);
        }
    }

    /**
     * read the AUT PM timeout's value
     * @return time which is waited for a Post mortem
     */
    public  int getAUTPMTimeout()  {
        try {
            return new Integer(getRunnerInfoAll().getAUTPMTimeout()).intValue();
        } catch (SquishServerException e) {
            Logging.logException(e);
        } catch (NumberFormatException e) {
            Logging.logException(e);
        }
        return 300;
    }

    public void setAUTPMTimeout(ILogBuffer logBuffer, int responseTimeout) {
        try {
            setServerSetting(logBuffer, "setAUTPostMortemTimeout", new Integer(responseTimeout).toString());
        }  catch (SquishServerException ioe) {
            Logging.logException(ioe);
        } 

    } 

    /**
     * reads the Aut timeout's value
     * @return timeout time for starting the Aut
     */
    public int getAutTimeout() {
        try {
            return new Integer(getRunnerInfoAll().getAUTTimeout()).intValue();
        } catch (NumberFormatException e) {            
            Logging.logException(e);
        } catch (SquishServerException e) {
            Logging.logException(e);
        }
        // Used when the server info cannot be read or parsed.
        return DEFAULT_AUT_TIMEOUT;
    }
    
    /**
     * Sets the Aut timeout
     * @param autTimeout timeout
     */
    public void setAutTimeout(ILogBuffer logBuffer, int autTimeout) {
        try {
            setServerSetting(logBuffer, "setAUTTimeout", new Integer(autTimeout).toString());
        } catch (SquishServerException ioe) {
            Logging.logException(ioe);
        }
    }

    /**
     * sets the default web browser application
     * @param browserId id of the  web browser
     * @throws SquishServerException
     */
    public void setDefaultWebBrowser(ILogBuffer logBuffer, String browserId) throws SquishServerException {
        setServerSetting(logBuffer, "setDefaultWebBrowser", browserId);
    }

    /**
     * reads the default web browser application
     * @return default web browser id
     */
    public String getDefaultWebBrowser() {
        try {
            return getRunnerInfoAll().getDefaultWebBrowser();
        } catch (SquishServerException e) {
            Logging.logException(e);
            return "";
        }
    }


    /**
     * sets the associated executable for the web browser 
     * @param browserId id of the  web browser
     */
     public void setBrowserExecutable(ILogBuffer logBuffer, String browserId, String executable) throws SquishServerException {
        List<String> values = new ArrayList<String>();
        values.add(browserId);
        values.add(executable);
        setServerSetting(logBuffer, "setBrowserPath", values);
    }

    /**
     * reads the web browsers which are known to the Server
     * @return a list of web browser infos
     */
    public List<RunnerInfoAll.WebBrowserInfo> getWebBrowsers() {
        try {
            return getRunnerInfoAll().getWebBrowsers();
        } catch (SquishServerException e) {
            Logging.logException(e);
            return new ArrayList<RunnerInfoAll.WebBrowserInfo> ();
        }
    }
    
    /**
     * Turn animated mouse cursor on or off.
     * @param useCursorAnimation if "true", use an animated mouse cursor when playing tests, "false" otherwise.
     */
    public void setCursorAnimationEnabled(ILogBuffer logBuffer, boolean useCursorAnimation) {
        try {
            if (useCursorAnimation) {
                setServerSetting(logBuffer, "setCursorAnimation", "on");
            } else {
                setServerSetting(logBuffer, "setCursorAnimation", "off");
            }
        } catch (SquishServerException ioe) {
            Logging.logException(ioe);
        }
    }

    /**
     * @return "true" if an animated mouse cursor is used when playing tests, "false" otherwise.
     */
    public boolean  isCursorAnimationEnabled() {
        try {
            // A value other than "on" counts as disabled. Only a failure to reach the server falls
            // back to true.
            return getRunnerInfoAll().getCursorAnimation().equals("on");
        } catch (SquishServerException e) {
            Logging.logException(e);
            return true;
        }
    }
    
    public List<ToolkitWrappers> getToolkitWrappers() {
        List<ToolkitWrappers> wrappers = new LinkedList<ToolkitWrappers> ();
        try {
            for (String s : getRunnerInfoAll().getToolkitWrappers()) {
                try {
                    // Names the enum does not know are logged and skipped, so the list holds only
                    // the recognised wrappers.
                    wrappers.add (ToolkitWrappers.valueOf (s));
                } catch (IllegalArgumentException e) {
                    Logging.logException(e);
                }
            }
        } catch (SquishServerException e) {
            Logging.logException(e);
        }
        return wrappers;
    }

    /**
     * Stops the SquishServer. NOTE: Outside this class this method should never be called directly.
     * Call setManualServer() / setAutomaticServer() instead !
     */

    private void stopSquishServer() {
        List<String> cmd = new LinkedList<String>();
        
        cmd.add(getSquishServerBinary());
        cmd.add("--stop");
        cmd.add("--port");
        // Reads the port of the running automatic server; this throws unless the state is RUNNING
        // or MANUAL.
        cmd.add(serverState.getHostAndPort().second.toString());
        
        ProcessToolRunner pb = new ProcessToolRunner();
        pb.setArguments(cmd);

        try {
            try {
                pb.execute(30000, 2);
            } catch (TimeoutException e) {
                // A hanging --stop call is killed. The timer below then destroys the server
                // process itself if it has not exited.
                pb.destroy();
            } catch (ProcessToolRunner.NonExecutableApplicationException e) {
                Logging.logException("Unable to gracefully exit squishserver", e);
            }
            
            // Wait that all streams be closed
            // (Shouldn't deadlock if this doesn't happen, but it may result in the server output of the next squishserver invocation being
            //  "polluted" with the output of the  prior squishserver instance)
            
            // Setup timer that destroys process after a certain delay in case
            // we haven't received end-of-stream yet on the output stream. This
            // can happen if the application under test hangs on the Squish
            // connection and the server therefore will not terminate yet.
            // Note that the timer must be quite short, it's ok if we have to
            // destroy the server, but nicer if we don't.
            Timer t = new Timer();
            // The timer task and the joins below act on the process being stopped, even if a new
            // start replaces serverProcess meanwhile.
            final SystemProcess currentServerProc = serverProcess; // Work on copy as member serverProcess could have changed
            t.schedule(new TimerTask() {
                public void run() {
                    if (currentServerProc != null)
                        currentServerProc.destroy();
                    // Ends the timer thread after its single run, so each stop leaves no timer
                    // thread behind.
                    t.cancel();
                }
            }, 2000);
            // Joining the reader first keeps output of this instance out of the log of the next
            // one. The joins return only once the process has ended, either on its own or after
            // the 2 s destroy.
            readerThread.join(); // Wait for end-of-stream on squishserver's stdout
            exitThread.join(); // Wait for exit(ed) squishserver.
        } catch (IOException e) {
            Logging.logException(e);
        } catch (InterruptedException ie) {
            Logging.logException(ie);
        }
    }
    
    /**
     * full shutdown of the squishserver which needs to be done if the caller is meant to stop existing
     * even if the squishserver would run in a higher  automatic server context.
     */
    
    public synchronized void uninitializeSquishServer() {
        // Stops only an automatic server that is running; a manual server is left alone, and the
        // monitor and cache are cleared in every case.
        if (getSquishServerBinary() != null &&
            serverState.isAutomaticAndRunning())
            stopSquishServer();
        if (monitor !=  null) {
            monitor.stop();
            monitor =  null;
        }
        synchronized (squishServerListeners) {
            for (ISquishServerListener l : squishServerListeners) {
                try {
                    l.serverUninitialized();
                } catch (Throwable t) {
                    Logging.logException(t);
                }
            }
        }
        infoCache = null;
    }

    /**
     * Run as a JVM shutdown hook so that an automatic server does not outlive this process.
     */
    class ServerKiller extends Thread {
        public void run() {
            uninitializeSquishServer();
        }
    }
    
    public void stopServerMonitor() {
        if (monitor != null) {
            monitor.stop();
            monitor = null;
        }
    }
    
    public ServerMonitor getServerMonitor() {
        return monitor;
    }
    
    public void restartServerMonitor() throws IOException {
        if (monitor != null)
            monitor.stop();
        // The monitor is created only when enabled. getHostAndPort throws unless a manual or
        // running automatic server is configured.
        if (startServerMonitor) {
	        Pair<String, Integer> hostAndPort = serverState.getHostAndPort(); 
            // The previous monitor is stopped above but replaced only here, so when the monitor is
            // disabled the stopped one stays referenced.
            monitor = new ServerMonitor(hostAndPort.first, hostAndPort.second.intValue());
            new Thread(monitor, "Server Monitor").start();
        }
    }

}
