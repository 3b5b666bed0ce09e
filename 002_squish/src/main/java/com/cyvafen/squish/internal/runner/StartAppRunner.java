/*
 * Starts a runner that launches an application under test, either a program with arguments or a
 * web URL, through RunnerProcessFactory, and then attaches to that process. Runner lines beginning
 * with "sanitycheckfailed:" are split into an AUT id and a message and passed to the registered
 * start-app listeners. All other lines return false, so the base class logs them. terminate only
 * sends "exit", with no forced kill.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.runner.IStartAppListener;
import com.cyvafen.squish.runner.ITestRunnerExitListener;
import com.cyvafen.squish.runner.RunnerConfig;
import com.cyvafen.squish.runner.RunnerProcessFactory;
import com.cyvafen.squish.runner.TestSuiteInformation;
import com.cyvafen.squish.util.ILogBuffer;
import com.cyvafen.squish.util.SystemProcess;
import com.cyvafen.squish.util.Utils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StartAppRunner extends AbstractTestRunner {

    public StartAppRunner(RunnableExecutor re) {
        super(re);
    }

    /**
     * A HashSet, so adding the same listener twice keeps one entry; it is changed directly, not
     * through the executor.
     */
    private Set<IStartAppListener>   listeners = new HashSet<IStartAppListener>(); 

    static final String sanitycheckPfx = "sanitycheckfailed:";
    /**
     * Handles a SanityCheckFailed message
     * 
     */
    protected boolean handleLine(byte[] buf, int len) {
        String s = Utils.createStringFromUtf8(buf, 0, len);
        // Example: "sanitycheckfailed:3:missing lib" gives autIdStr "3" and msg "missing lib". The
        // line returns true even when the id fails to parse, so it never reaches the process log.
        if (s.startsWith(sanitycheckPfx)){
            int secondColonIdx = s.indexOf(":", sanitycheckPfx.length() + 1);
            String autIdStr = s.substring(sanitycheckPfx.length(), secondColonIdx);
            String msg = s.substring(secondColonIdx + 1);
            try {
                Integer autId = new Integer(autIdStr);
                // Iterates over a copy so a listener can unregister itself; a failing listener is
                // logged and the rest are still called.
                for (IStartAppListener l: new HashSet<IStartAppListener>(listeners)){
                    try {
                        l.sanityCheckFailed(autId, msg);
                    } catch (Throwable t){
                        Logging.logException("Tried to call Listener: " + l.getClass(), t);
                    }
                }
            } catch (NumberFormatException nfex){
                // unable to parse
                Logging.logException("Failed to parse autId:", nfex);
            }
            return true;
        }
        return false;
    }

    public void launch(TestSuiteInformation suiteInfo, String application, List<String> applicationArguments, int serverLogLevel,
            boolean isAttachable, RunnerConfig runnerConfig, ILogBuffer processLog) throws IOException {
        SystemProcess p = RunnerProcessFactory.getAppStarterRunner(suiteInfo, application, applicationArguments, serverLogLevel, 
                isAttachable, runnerConfig);
        attachToProcess(p, processLog);
    }

    public void launch(TestSuiteInformation suiteInfo, String url, int serverLogLevel, ILogBuffer processLog) throws IOException {
        SystemProcess p = RunnerProcessFactory.getWebAppStarterRunner(suiteInfo, url, serverLogLevel);
        attachToProcess(p, processLog);
    }

    /**
     * Overrides the base terminate, so no kill follows if the runner ignores "exit".
     */
    public void terminate() throws IOException {
        sendCommand("exit");
    }
    
    public void addStartAppListener(IStartAppListener l){
        listeners.add(l);
    }
    
    public void removeStartAppListener(IStartAppListener l){
        listeners.remove(l);
    }

    /**
     * Widens the base method from protected to public.
     */
    @Override
    public void addTestRunnerExitListener(ITestRunnerExitListener l) {
        super.addTestRunnerExitListener(l);
    }

}
