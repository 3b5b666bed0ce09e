package com.cyvafen.squish.server;

import com.cyvafen.squish.Logging;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Run on a thread of its own: checks once a second whether the squishserver still accepts
 * connections and logs each change between reachable and unreachable, until stop is called.
 */
public class ServerMonitor implements Runnable {
    private static final int INTERVAL_MILLIS = 1000;

    private final String host;
    private final int port;
    /**
     * volatile so that stop, called from another thread, is seen by the loop, which then ends
     * within about one interval.
     */
    private volatile boolean running = true;

    public ServerMonitor(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {
        // Assumed reachable at start, so nothing is logged while the server is up; the first
        // message comes when it goes down.
        boolean reachable = true;
        while (running) {
            boolean now = isReachable();
            if (now != reachable) {
                Logging.log().warning("squishserver at " + host + ":" + port + (now ? " is reachable again" : " is not reachable"));
                reachable = now;
            }
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // Interrupting the thread ends monitoring just as stop does.
                return;
            }
        }
    }

    private boolean isReachable() {
        Socket s = new Socket();
        try {
            // The connect timeout equals the interval, so one round of check plus sleep can take
            // up to two seconds.
            s.connect(new InetSocketAddress(host, port), INTERVAL_MILLIS);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    public void stop() {
        running = false;
    }
}
