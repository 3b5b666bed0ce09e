/*
 * Runner for starting AUTs that also recognises sanity-check failure lines on stdout and reports
 * them to IStartAppListeners; all other output handling, events and process control come from
 * AbstractTestRunner.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.runner.IRunnerManager;
import com.cyvafen.squish.runner.IStartAppListener;
import com.cyvafen.squish.runner.ITestRunnerExitListener;
import com.cyvafen.squish.util.Utils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class StartAppRunner
       extends AbstractTestRunner {

    static final String sanitycheckPfx = "sanitycheckfailed:";

    public StartAppRunner(IRunnerManager mgr, RunnableExecutor re) {
        super(mgr, re);
    }

    private Set<IStartAppListener> listeners = new HashSet<IStartAppListener>();

    @Override
    /* Handles "sanitycheckfailed:<autId>:<message>" lines. See the
     * docs for AbstractTestRunner.handleLine for details. */
    protected boolean handleLine(byte[] buf, int len) {
        String s = Utils.createStringFromUtf8(buf, 0, len);
        if(s.startsWith(sanitycheckPfx)) {
            // For 'sanitycheckfailed:7:AUT not found' this gives the id '7' and the message 'AUT
            // not found'; the second colon is searched from one past the prefix, so the id must be
            // at least one character long.
            int secondColonIdx = s.indexOf(":", sanitycheckPfx.length() + 1);
            String autIdStr = s.substring(sanitycheckPfx.length(), secondColonIdx);
            String msg = s.substring(secondColonIdx + 1);
            try {
                Integer autId = new Integer(autIdStr);
                // Iterating over a copy lets listeners change the set during delivery; a HashSet
                // gives no call order and ignores duplicate registrations.
                for (IStartAppListener l : new HashSet<IStartAppListener>(listeners)) {
                    try {
                        l.sanityCheckFailed(autId, msg);
                    } catch (Throwable t) {
                        Logging.logException("Tried to call Listener: " + l.getClass(), t);
                    }
                }
            } catch(NumberFormatException e) {
                Logging.logException("Failed to parse autId:", e);
            }
            // Returns true even when the id does not parse, so these lines never go to the runner
            // log.
            return true;
        }
        return false;
    }

    /**
     * Unlike the base class, this only sends exit and schedules no kill.
     */
    public void terminate()
            throws IOException {
        sendCommand("exit");
    }

    public void addStartAppListener(IStartAppListener l) {
        listeners.add(l);
    }

    public void removeStartAppListener(IStartAppListener l) {
        listeners.remove(l);
    }

    /**
     * Overridden only to make the protected base method public.
     */
    @Override
    public void addTestRunnerExitListener(ITestRunnerExitListener l) {
        super.addTestRunnerExitListener(l);
    }
}
