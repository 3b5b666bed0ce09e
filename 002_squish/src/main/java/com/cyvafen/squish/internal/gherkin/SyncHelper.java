/*
 * Passes a single result from a callback thread to one waiting caller. put and error store their
 * value under the object lock and release a latch with a count of one. get polls that latch until
 * it opens or the time limit passes. Only the first release opens the latch, but a later put or
 * error still overwrites its field.
 */
package com.cyvafen.squish.internal.gherkin;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A simple synchronisation helper in when results from synchronised callback
 * methods are need back in the caller thread.
 *
 */
public class SyncHelper<E> {

    E object;
    String errorMessage;
    String timeoutMsg;
    CountDownLatch syncLock;

    public SyncHelper(String timeoutMsg) {
        this.timeoutMsg = timeoutMsg;
        this.syncLock = new CountDownLatch(1);
    }

    public void put(E object) {
        synchronized(this) {
            this.object = object;
            this.syncLock.countDown();
        }
    }

    public void error(String msg) {
        synchronized(this) {
            this.errorMessage = msg;
            this.syncLock.countDown();
        }
    }

    /**
     * The elapsed time is checked after each 20 ms wait. With a 1000 ms limit, about 50 polls run
     * before TimeoutException carries timeoutMsg, and with 0 the call still waits one poll. If
     * both values were set, the error message takes precedence over the object.
     */
    public E get(long timeoutInMs) throws TimeoutException, ScriptHelperError {
        long startTime = System.currentTimeMillis();
        for (;;) {
            try {
                if (syncLock.await(20, TimeUnit.MILLISECONDS)) {
                    synchronized(this) {
                        if (this.errorMessage != null) {
                            throw new ScriptHelperError(this.errorMessage);
                        }
                        return object;
                    }
                }
            } catch (InterruptedException e) {
                // ignore, since we do our own timeout handling.
            }
            long endTime = System.currentTimeMillis();
            if (endTime-startTime >= timeoutInMs) {
                throw new TimeoutException(timeoutMsg);
            }
        }
    }
}
