package com.cyvafen.squish.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.util.SystemProcess;

/**
 * Run on a thread of its own: waits until the process has exited, then hands its exit code to
 * handleProcessExit.
 */
public abstract class ExitHandler implements Runnable {
    private final SystemProcess process;

    public ExitHandler(SystemProcess process) {
        this.process = process;
    }

    public abstract void handleProcessExit(int exitValue);

    @Override
    public void run() {
        try {
            handleProcessExit(process.waitFor());
        } catch (InterruptedException e) {
            // On interruption only the exception is logged; handleProcessExit is then never
            // called.
            Logging.logException(e);
        }
    }
}
