/*
 * Tests the squishserver handling with generated sh scripts in place of the real programs.
 * squishDir writes the scripts into a temporary Squish directory and points ToolsFactory at it.
 * The tests then drive the one shared SquishServer instance in manual or automatic mode and check
 * its state after failed starts, an ignored stop, an interrupt and a failing --config call.
 */
package com.cyvafen.squish.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvafen.squish.internal.util.LimitedLog;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Start, stop and --config errors of the squishserver handling, with small sh scripts as the
 * tool's programs.
 */
public class SquishServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * getInstance hands every test the same object, so each test sets the manual or automatic mode
     * it needs.
     */
    private final SquishServer srv = SquishServer.getInstance();

    /** A Squish directory whose bin holds the given scripts (null: no such program). */
    public static File squishDir(TemporaryFolder tmp, String server, String runner) throws IOException {
        File bin = new File(tmp.newFolder(), "bin");
        bin.mkdir();
        String[][] programs = { { "squishserver", server }, { "squishrunner", runner } };
        for (String[] p : programs) {
            if (p[1] != null) {
                File f = new File(bin, p[0]);
                Files.write(f.toPath(), ("#!/bin/sh\n" + p[1] + "\n").getBytes("UTF-8"));
                f.setExecutable(true);
            }
        }
        ToolsFactory.setSquishDirectory(bin.getParent());
        return bin.getParentFile();
    }

    @Test
    public void manualServerNeedsHostAndPortInRange() throws Exception {
        // Rejected in turn: an empty host, a null host, a port above 65535 and a negative port.
        Object[][] bad = { { "", 4322 }, { null, 4322 }, { "localhost", 65536 }, { "localhost", -2 } };
        for (Object[] b : bad) {
            try {
                srv.setManualServer((String) b[0], (Integer) b[1]);
                fail("accepted " + b[0] + ":" + b[1]);
            } catch (IOException e) {
                // expected
            }
        }
    }

    @Test(timeout = 30000)
    public void failedStartsLeaveTheServerStopped() throws Exception {
        // no squishserver program at all, then one that exits before it reports its port
        String[] servers = { null, "echo 'no licence' >&2; exit 1" };
        for (String server : servers) {
            squishDir(tmp, server, null);
            try {
                srv.setAutomaticServer();
                fail("started: " + server);
            } catch (SquishServerException e) {
                // The server must be stopped after each failed start, including the first one,
                // before the next script is tried.
                assertFalse(srv.isAutomaticAndRunning());
            }
        }
    }

    @Test(timeout = 30000)
    public void serverThatIgnoresStopIsEndedAnyway() throws Exception {
        // The script exits with 1 when called with --stop; otherwise it prints the port line and
        // replaces itself with a 60-second sleep, longer than the 30-second timeout, so the test
        // passes only if the server is ended some other way.
        squishDir(tmp, "[ \"$1\" = --stop ] && exit 1\necho 'Port: 4999'\nexec sleep 60", null);
        srv.setAutomaticServer();
        // The host is localhost and the port comes from the printed Port: 4999 line.
        assertEquals(new Pair<String, Integer>("localhost", 4999), srv.getHostAndPort());
        srv.uninitializeSquishServer();
        assertFalse(srv.isAutomaticAndRunning());
    }

    @Test(timeout = 30000)
    public void interruptedInfoCallThrowsAndKeepsTheInterrupt() throws Exception {
        squishDir(tmp, null, "sleep 2");
        srv.setManualServer("localhost", 4322);
        // The flag is set before the call, so the 2-second runner script is still running when the
        // wait sees the interrupt.
        Thread.currentThread().interrupt();
        try {
            fail("returned " + srv.getRunnerInfoAll());
        } catch (SquishServerException e) {
            assertTrue(Thread.currentThread().isInterrupted());
        } finally {
            // Clears the flag so it does not reach later tests on this thread.
            Thread.interrupted();
        }
    }

    @Test
    public void configCallsGoToTheServerAndFailOnRunnerError() throws Exception {
        // $7 is the AUT name after --host H --port P --config addAUT
        squishDir(tmp, null, "[ \"$7\" = bad ] && exit 3\necho \"$@\"");
        srv.setManualServer("localhost", 4322);
        LimitedLog log = new LimitedLog(10);
        srv.addAUT(log, "good", "/apps");
        assertTrue(log.getContent().toString(),
                log.getContent().iterator().next().endsWith("--host localhost --port 4322 --config addAUT good /apps\n"));
        try {
            srv.addAUT(log, "bad", "/apps");
            fail();
        } catch (SquishServerException e) {
            // The message ends with the runner's exit code 3, from the bad AUT name.
            assertTrue(e.getMessage(), e.getMessage().endsWith(": 3"));
        }
    }
}
