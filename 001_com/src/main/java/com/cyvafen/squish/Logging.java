/*
 * Configures java.util.logging for the library when the class loads, and gives access to its
 * shared logger. If librarylogging.conf exists in the settings directory it is loaded; otherwise
 * updateLogLevel writes an INFO-level setup with a rotating file handler. logException writes a
 * throwable and its causes as warnings. A shared uncaught-exception handler passes thread failures
 * to the registered model exception listeners.
 */
package com.cyvafen.squish;

import com.cyvafen.squish.util.UserSettingsDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Logging {
    private static boolean logRunnerCommunicationEnabled;
    /**
     * Handler list put into the generated configuration; it is cleared when there is no settings
     * directory, so no log file is set up.
     */
    private static String handlers = "java.util.logging.FileHandler,";
    private static Thread.UncaughtExceptionHandler uncaughtModelExceptionHandler;

    private static List<IModelExceptionListener> modelExceptionListeners = new ArrayList<IModelExceptionListener>();
    private static Logger logger;

	static {
        if (UserSettingsDir.getDotSquishDir() == null)
            handlers = "";
		// With a null parent, File resolves the name against the working directory.
		File logconfig = new File(UserSettingsDir.getDotSquishDir(),
				"librarylogging.conf");
        try {
            InputStream is = null;
            if (logconfig.exists()) {
    			is = new FileInputStream(logconfig);
           		LogManager lm = LogManager.getLogManager();
                try {
                     lm.readConfiguration(is);
                } finally {
                    is.close();
                }
    		} else {
                updateLogLevel("INFO");
    		}
        }
        catch (IOException ioe) {
            // Failures are only printed, so class loading still completes.
            ioe.printStackTrace();
        }

		uncaughtModelExceptionHandler = 
			new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					uncaughtThreadException(e);
				}
			};
	}
	
	public static void updateLogLevel(String level) throws IOException {
		// Logged before the change, so this message still uses the old settings.
		log().info(String.format("Changing loglevel to %s", level));

		// An empty level leaves the configuration as it is.
		if (!level.equals("")) {
			File dotSquishDir = UserSettingsDir.getDotSquishDir();
			// without a settings directory there is no file handler, so no log file pattern either
			String pattern = dotSquishDir == null ? "" :
					"java.util.logging.FileHandler.pattern=" + dotSquishDir.getAbsolutePath().replace(File.separator, "/") + "/squishlibrary%u.log.%g";
			// Log files rotate at 1000000 bytes over 10 generations; %u and %g are FileHandler's
			// unique and generation numbers.
			@SuppressWarnings("deprecation")
			InputStream is = new ByteArrayInputStream(
				new String(
					"handlers=" + handlers + "\n" +
					"java.util.logging.FileHandler.level=" + level + "\n" +
					"java.util.logging.FileHandler.encoding=UTF-8\n" +
					"java.util.logging.FileHandler.limit=1000000\n" +
					"java.util.logging.FileHandler.append=true\n" +
					"java.util.logging.FileHandler.count=10\n" +
					pattern
				).getBytes("utf-8")
			);
			
			LogManager lm = LogManager.getLogManager();
            // readConfiguration resets every logger, so the library logger's level is set again
            // afterwards; an unknown name makes Level.parse throw after the new configuration is
            // already active.
            lm.readConfiguration(is);
            
            log().setLevel(Level.parse(level));	
		}
	}
	
	public static boolean isLogRunnerCommunicationEnabled() {
	      return logRunnerCommunicationEnabled;
	   }

	public static void setLogRunnerCommunicationEnabled(
	         boolean logRunnerCommunicationEnabled) {
	      Logging.logRunnerCommunicationEnabled = logRunnerCommunicationEnabled;
	   }

	public static void logException(Throwable t) {
		logException("", t);
	}

	public static void logException(String msg, Throwable t) {
		// Causes are logged first, recursively, so the deepest cause appears first, each as its
		// own warning.
		if (t.getCause() != null)
			logException(t.getCause());
		
		StringWriter sw = new StringWriter();
		if (msg != null && msg.length() > 0)
			sw.write(msg + "\n");
			
		sw.write(t.getMessage());
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		Logging.log().warning(sw.toString());
	}
	
	public static Logger log() {
		// Logger.getLogger returns one instance per name, so racing first calls end with the same
		// logger.
		if (logger == null)
			logger = Logger.getLogger("com.cyvafen.squish");
		
		return logger;
	}
	
	public static synchronized void addModelExceptionListener(
						IModelExceptionListener listener) {
		modelExceptionListeners.add(listener);
	}
	
	/**
	 * Holds the same class lock as addModelExceptionListener; a listener that throws is logged and
	 * the rest still run.
	 */
	public synchronized static void uncaughtThreadException(Throwable t) {
		for (IModelExceptionListener listener : modelExceptionListeners)
			try {
				listener.handleException(t);
			} catch (Throwable e) {
				Logging.logException(e);
			}
	}
	
	public static Thread.UncaughtExceptionHandler getUncaughtModelExceptionHandler() {
		return Logging.uncaughtModelExceptionHandler;
	}
}
