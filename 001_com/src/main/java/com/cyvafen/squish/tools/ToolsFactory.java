package com.cyvafen.squish.tools;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.runner.RunnerProcessFactory;
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.util.IToolRunner;
import com.cyvafen.squish.util.ProcessToolRunner;
import com.cyvafen.squish.util.ProcessToolRunner.NonExecutableApplicationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Static holder for the Squish directory, the cached capabilities for it and the replaceable
 * runners for object maps and test data.
 */
public class ToolsFactory {
    private static ToolsCapabilities toolsCapabilities     = null;

    private static IToolRunner objectMapReader = new ProcessToolRunner();
    private static IToolRunner testDataReader = new ProcessToolRunner();
    
    private static String squishDir = null;
    
    /**
     * A HashSet, so adding the same listener twice registers it only once, and notification order
     * is unspecified.
     */
    private static Set<IToolsLocationChangeListener> toolsChangeListener = new HashSet<IToolsLocationChangeListener>();

    
    public static void addToolsLocationChangeListener (IToolsLocationChangeListener listener) {
        toolsChangeListener.add(listener);
    }


    public static void removeToolsLocationChangeListener (IToolsLocationChangeListener listener) {
        toolsChangeListener.remove(listener);
    }
           
    
    /**
     * Check if the tools location is set or not
     * @return true if the squish directory is set and not empty
     */
    public static boolean toolsLocationSet () {
        return getSquishDirectory() != null && getSquishDirectory().length() > 0;
    }

    /**
     * Set the directory for squish
     * @param dir the squish dir
     */
    public static void setSquishDirectory (String dir)  {
        // A null dir is never treated as unchanged, so setting null again still resets the server
        // and notifies listeners.
        if (dir != null && dir.equals(squishDir)) {
            Logging.log().info("ToolsFactory.setSquishDirectory(dir='" + dir + "') old equals new value; doing nothing");
            return;
        }

        String oldLocation = getSquishDirectory();
        
        // The server is uninitialized before the new directory is stored, so it is never left
        // running against a path that no longer applies.
        SquishServer.getInstance().uninitializeSquishServer();
        squishDir = dir;
        
        Logging.log().info("ToolsFactory.squishDir set to '" + dir + "'");
        
        // the capabilities depend on the squish dir, so they are read again
        // on the next request
        toolsCapabilities = null;
        
        // copy current list of listeners in case one of the listeners removes itself
        // while in the callback, which would cause a ConcurrentModificationException
        // while iterating over the listeners. 
        for (IToolsLocationChangeListener listener : new ArrayList<IToolsLocationChangeListener>(toolsChangeListener)) {
            try {
                listener.toolsLocationUpdated(oldLocation, dir);
            }
            catch (Throwable t) {
                // Each listener is isolated, so one that throws does not stop the others from
                // being notified.
                Logging.logException(t);
            }
        }
    }
         
    /**
     * Returns the tools capabilities of the current squishDir
     * @return The Tools capabilities of the current squish dir
     */
    public static ToolsCapabilities getToolsCapabilities()  {
        // Lazy cache: it is filled on first use and cleared whenever setSquishDirectory changes
        // the directory.
        if (toolsCapabilities == null) {
            toolsCapabilities = getToolsCapabilities(squishDir);
        }
        return toolsCapabilities;
    }
        
        
    /**
     * Returns the tools capabilities for the squishDir given as parameter
     * @param squishDir the squish dir to read the capabilities from
     * @return The Tools capabilities of the given squish dir
     */
    public static ToolsCapabilities getToolsCapabilities(String squishDir)  {
        return ToolsCapabilities.readToolsCapabilities(squishDir);
    }        


    /**
     * Return the directory for squish
     * @return the squish directory
     */
    public static String getSquishDirectory () {
        return squishDir;
    }
    
    
    public static IToolRunner getObjectMapTool () {
        return objectMapReader;
    }
    
    
    public static IToolRunner getTestDataTool () {
        return testDataReader;
    }


    /**
     * Setters let callers such as tests swap in another runner, for example TestToolRunner.
     */
    public static void setTestDataTool (IToolRunner r) {
        testDataReader = r;
    }
    
    
    public static void setObjectMapTool (IToolRunner r) {
        objectMapReader = r;
    }
    
    
    public static boolean checkSanity (String squishDir) {
        try
        {
            ProcessToolRunner runner = RunnerProcessFactory.getSanityCheckRunner(squishDir);
            int exitCode = runner.execute();
            Logging.log().fine("sanity-check output: " + runner.getStdout());
            Logging.log().fine("sanity-check errors: " + runner.getStderr());
            
            // Any other exit code, including nonzero ones outside this list, counts as a passing
            // check.
            return exitCode != 34 && exitCode != 37 && exitCode != 36
                   && exitCode != 39 && exitCode != 40;
        }
        catch (IOException e) {
            Logging.logException(e);
        }
        catch (InterruptedException e) {
            Logging.logException(e);
        }
        catch (NonExecutableApplicationException e) {
            Logging.logException(e);
        }
        // Reached only when running the check threw; the exception has already been logged.
        return false;
    }


    public static void setToolsCapabilities (ToolsCapabilities t) {
        toolsCapabilities = t;        
    }
       
    
    /**
     * Throws a RuntimeException carrying the tool's stderr on a nonzero exit code; IOException and
     * NonExecutableApplicationException are logged and rethrown.
     */
    public static void writeLicenseKeyFile(String key, String squishDir) throws Exception{
      
        try
        {
            ProcessToolRunner runner = RunnerProcessFactory.getWriteLicenseKeyRunner(key, squishDir);
            int exitCode = runner.execute();
            Logging.log().fine("write-license output: " + runner.getStdout());
            Logging.log().fine("write-license errors: " + runner.getStderr());
            
            if (exitCode != 0) {
                throw new RuntimeException(String.format("Error writing file: %s", runner.getStderr()));
            }
                       
        }
        catch (IOException e) {
            Logging.logException(e);
            throw e;
        }
        catch (InterruptedException e) {
            // This one is only logged, so an interrupted run returns normally as if it had
            // succeeded.
            Logging.logException(e);
        }
        catch (NonExecutableApplicationException e) {
            Logging.logException(e);
            throw e;
        }    
    }
}
