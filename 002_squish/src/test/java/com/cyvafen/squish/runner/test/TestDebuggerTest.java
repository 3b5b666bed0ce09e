/*
 * Unit tests that drive TestDebugger against a fake squishrunner process instead of a real one.
 * Commands the debugger writes to the runner's stdin collect in a byte buffer, and each test
 * compares that buffer with the exact command text it expects. Runner output is simulated by
 * writing lines into piped streams that the debugger reads as the runner's stdout and stderr.
 * Tests register listeners and then wait on monitors, a latch or sleeps, because notifications
 * arrive only after the written line is read back. setUp builds a new fake and debugger for each
 * test, so each buffer holds only that test's commands.
 */
package com.cyvafen.squish.runner.test;

import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.internal.runner.TestDebugger;
import com.cyvafen.squish.runner.ITestDebugger;
import com.cyvafen.squish.runner.ITestRunnerExitListener;
import com.cyvafen.squish.runner.ITestRunnerListener;
import com.cyvafen.squish.runner.TestDebuggerEventAdapter;
import com.cyvafen.squish.runner.TestRunnerListenerAdapter;
import com.cyvafen.squish.runner.Variable;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.server.SquishServerException;
import com.cyvafen.squish.util.SystemProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestDebuggerTest extends TestCase {
    /**
     * A class emulating the squishrunner type.
     */
    private final class FakeSquishRunner extends SystemProcess
    {
        /**
         * Holds every byte the debugger writes to the runner's stdin. It is never cleared, so a
         * test that sends two commands sees both concatenated in toString().
         */
        private final OutputStream outputStream = new ByteArrayOutputStream();
        /**
         * Writing end of the runner's simulated stdout; tests write protocol lines here and the
         * debugger reads them through inputStream.
         */
        private final PipedOutputStream stdoutResponseStream = new PipedOutputStream();
        private final PipedOutputStream stderrResponseStream = new PipedOutputStream();
        /**
         * Assigned in the constructor after super() returns, where each pipe is connected to its
         * matching response stream.
         */
        private PipedInputStream inputStream = null;
        private PipedInputStream errorStream = null;
        /**
         * Set by destroy() and polled by waitFor(), so waitFor() blocks until something destroys
         * the fake.
         */
        private boolean destroyed = false;

        public FakeSquishRunner() throws IOException {
            // The superclass gets a placeholder Process whose streams are null and whose exit
            // value is zero. The fake overrides the same methods on itself, so code calling them
            // on the fake gets the pipes and the buffer instead.
            super(new Process() {
					@Override
					public int waitFor() throws InterruptedException {
						return 0;
					}
					
					@Override
					public OutputStream getOutputStream() {
						return null;
					}
					
					@Override
					public InputStream getInputStream() {
						return null;
					}
					
					@Override
					public InputStream getErrorStream() {
						return null;
					}
					
					@Override
					public int exitValue() {
						return 0;
					}
					
					@Override
					public void destroy() {
					}
				}, new ArrayList<String>());
            // Each PipedInputStream uses the library's default buffer size, so a test writing more
            // than that without a reader would block on write().
            inputStream = new PipedInputStream(stdoutResponseStream);
            errorStream = new PipedInputStream(stderrResponseStream);
        }

        @Override
        public Long getPid() {
            // A fixed pid of -1, since there is no real operating-system process behind the fake.
            return new Long(-1);
        }

        public OutputStream getStdoutResponseStream() {
            return stdoutResponseStream;
        }

        public OutputStream getStderrResponseStream() {
            return stderrResponseStream;
        }

        @Override
        public void destroy() {
            // Only records the request; waitFor() notices it within about 100 ms.
            destroyed = true;
        }

        @Override
        public int exitValue() {
            return 0;
        }

        @Override
        public InputStream getErrorStream() {
            return errorStream;
        }

        @Override
        public InputStream getInputStream() {
            return inputStream;
        }

        @Override
        public OutputStream getOutputStream() {
            return outputStream;
        }

        @Override
        public int waitFor() throws InterruptedException {
            // Polls every 100 ms and returns exit status 0 only after destroy(). Without a kill()
            // or destroy() call, any caller of waitFor() stays blocked.
            while (!destroyed) {
                Thread.sleep(100);
            }
            return 0;
        }
    }

    private TestDebugger dbg = null;
    /**
     * Separator the breakpoint expectations use between directory and file name, stored in its
     * escaped form.
     */
    private String sep = "";
    private FakeSquishRunner fakeRunner = null;

    public TestDebuggerTest() {
        // On Windows the separator is a backslash, and the debugger's escaping writes a backslash
        // as two backslashes. The expected separator is therefore doubled here, as in the
        // removeBreakpoint expectation.
        sep = File.separator;
        if (sep.equals("\\"))
            sep = new String("\\\\");
    }

    @Override
    protected void setUp() throws IOException {
        fakeRunner = new FakeSquishRunner();
        // The executor runs each submitted Runnable at once on the calling thread, and its own
        // run() does nothing, so queued work finishes before addRunnable returns.
        dbg = new TestDebugger(fakeRunner, new RunnableExecutor() {
            @Override
            public void addRunnable(Runnable r) {
                r.run();
            }

            @Override
            public void run() {
            }
        }) {
            // kill() here just destroys the fake process, which ends waitFor()'s polling loop;
            // testKill relies on this.
            @Override
            public void kill() {
                getProcess().destroy();
            }
        };
    }

    public void testTerminate() throws IOException {
        dbg.terminate();
        // terminate() is expected to send the single command "exit" ended by a newline.
        assertEquals("exit\n", fakeRunner.getOutputStream().toString());
    }

    public void testStepInto() throws IOException {
        // stepInto maps to the "step" command and stepOver to "next".
        dbg.stepInto();
        assertEquals("step\n", fakeRunner.getOutputStream().toString());
    }

    public void testStepOver() throws IOException {
        dbg.stepOver();
        assertEquals("next\n", fakeRunner.getOutputStream().toString());
    }

    public void testStop() throws IOException {
        dbg.stop();
        // stop() is expected to write nothing at all to the runner.
        assertEquals("", fakeRunner.getOutputStream().toString());
    }

    public void testResume() throws IOException {
        // PLAIN resume mode maps to the bare "continue" command.
        dbg.resume(ITestDebugger.ResumeTestExecutionMode.PLAIN);
        assertEquals("continue\n", fakeRunner.getOutputStream().toString());
    }

    public void testAddBreakpoint() throws IOException {
        dbg.addBreakpoint("/home/jdoe/test.py", 13);
        // The line number follows a colon, and the last path separator appears in its platform
        // form.
        assertEquals("break /home/jdoe" + sep + "test.py:13\n", fakeRunner.getOutputStream().toString());
    }

    public void testAddBreakpointMean() throws IOException {
        dbg.addBreakpoint("/foobar\\x1\"   \t\nblah/test.py", 13);
        // Traces the escaping: a backslash becomes two backslashes and a quote gets a backslash
        // before it. Each of the three spaces becomes \x20, and the tab and newline become the
        // two-character sequences \t and \n.
        assertEquals("break /foobar\\\\x1\\\"\\x20\\x20\\x20\\t\\nblah" + sep + "test.py:13\n", fakeRunner.getOutputStream().toString());
    }

    public void testRemoveBreakpoint() throws IOException {
        dbg.removeBreakpoint("C:\\Some\\Pfad with spaces\\A file with spaces.js", 33134);
        // A Windows path has each backslash doubled and each space written as \x20; the line
        // number 33134 is appended after a colon.
        assertEquals("delete C:\\\\Some\\\\Pfad\\x20with\\x20spaces\\\\A\\x20file\\x20with\\x20spaces.js:33134\n",
                     fakeRunner.getOutputStream().toString());
    }

    public void testSetObjectNotFoundDebuggingTrue() throws IOException {
        dbg.setObjectNotFoundDebugging(true);
        assertEquals("enableObjectNotFoundDebugging\n", fakeRunner.getOutputStream().toString());
    }

    public void testSetObjectNotFoundDebuggingFalse() throws IOException {
        dbg.setObjectNotFoundDebugging(false);
        // Passing true sends the bare command, while false appends the argument " false".
        assertEquals("enableObjectNotFoundDebugging false\n", fakeRunner.getOutputStream().toString());
    }

    public void testIsStepping() {
        // A fresh debugger that has received no runner output is neither stepping nor suspended.
        assertFalse(dbg.isStepping());
    }

    public void testIsSuspended() {
        assertFalse(dbg.isSuspended());
    }

    public void testGettingVariables() throws IOException {
        Variable[] vars = new Variable[] {
            new Variable("Number", "age", "26"),
            new Variable("String", "email", "sam.sample@mail.example"),
            new Variable("String", "name", "Sam")
        };
        // Top-level variables arrive as "symb:" followed by braces holding comma-separated
        // Type#name=value entries, in the order they are expected back.
        performVariableRetrievalTest("symb:{Number#age=26,String#email=sam.sample@mail.example,String#name=Sam}", vars, null);
    }

    public void testGettingComplexVariablesEmpty() throws IOException {
        Variable[] vars = new Variable[0];
        // The ".+foo" prefix marks a reply for the children of the object named foo, and empty
        // braces must produce zero variables.
        performVariableRetrievalTest("symb.+foo:{}", vars, new Variable("", "foo"));
    }


    public void testGettingComplexVariablesChildren() throws IOException {
        Variable[] vars = new Variable[] {
            new Variable("QWidget", "app"),
            new Variable("QWidget", "otherwin")
        };
        // Entries written as Type#+name are expected as two-argument Variables, whose isComplex()
        // result the comparison checks.
        performVariableRetrievalTest("symb.+bar:{QWidget#+app,QWidget#+otherwin}", vars, new Variable("", "bar"));
    }

    public void testGettingComplexVariables() throws IOException {
        Variable[] vars = new Variable[] {
            new Variable("QApplication", "app")
        };
        // A top-level reply can also carry a complex entry marked with "#+".
        performVariableRetrievalTest("symb:{QApplication#+app}", vars, null);
    }

    public void testBreakpointNotification() throws IOException {
        dbg.addEventListener(new TestDebuggerEventAdapter() {
            @Override
            public void breakpointHit(String file, int line) {
                // The listener asserts only if it is called. This test does not wait for the
                // notification before returning.
                String expFile = "S:/MSVC6/x86/3.3.6/squish34/examples/qt3/suite_addressbook_js/tst_add_address/test.js";
                assertEquals(expFile, file);
                assertEquals(141, line);
            }
        });
        // The breakpoint notification format is "SDBG:@line", then the line, the column and the
        // file path separated by ", ".
        String response = "SDBG:@line 141, column 0, " +
                "S:/MSVC6/x86/3.3.6/squish34/examples/qt3/suite_addressbook_js/tst_add_address/test.js" + "\n";

        fakeRunner.getStdoutResponseStream().write(response.getBytes("UTF-8"));
        fakeRunner.getStdoutResponseStream().flush();
    }

    public void testParsingEmptySimpleVariables() throws Exception {
        Variable[] vars = new Variable[] {
            new Variable("char", "app", null)
        };
        // An entry with no "=value" part, "char#app", is expected to produce a Variable whose
        // value is null.
        performVariableRetrievalTest("symb.+bar:{char#app}", vars, new Variable("", "bar"));
    }

    /*
     * A line 1 notification should only trigger breakpointHit if a
     * breakpoint was set on line 1.
     */
    public void testBreakpointNotificationBugCompatibility() throws IOException, InterruptedException {
        // Records, under its own monitor, whether breakpointHit ran, and wakes the waiting test
        // thread.
        final class BreakpointChecker extends TestDebuggerEventAdapter {
            public boolean breakpointHitCalled = false;
            @Override
            public void breakpointHit(String file, int line) {
                synchronized (this) {
                    breakpointHitCalled = true;
                    notifyAll();
                }
            }
        }
        BreakpointChecker listener = new BreakpointChecker();
        dbg.addEventListener(listener);

        String response = "SDBG:@line 1, column 0, " +
                "S:/MSVC6/x86/3.3.6/squish34/examples/qt3/suite_addressbook_js/tst_add_address/test.js:\n";
        fakeRunner.getStdoutResponseStream().write(response.getBytes("UTF-8"));
        fakeRunner.getStdoutResponseStream().flush();
        // Gives the reader time to process the first line, so that the assertFalse below sees the
        // result of that line rather than a race.
        Thread.sleep(100);

        assertFalse("ITestDebuggerEventListener::breakpointHit shouldn't be triggered on line 1 unless addBreakpoint was called", listener.breakpointHitCalled);
        dbg.addBreakpoint("S:/MSVC6/x86/3.3.6/squish34/examples/qt3/suite_addressbook_js/tst_add_address/test.js", 1);

        fakeRunner.getStdoutResponseStream().write(response.getBytes("UTF-8"));
        fakeRunner.getStdoutResponseStream().flush();

        // Waits up to one second; if notifyAll already happened, the wait simply times out and the
        // flag is checked anyway.
        synchronized (listener) {
            listener.wait(1000);
        }

        assertTrue("ITestDebuggerEventListener::breakpointHit should be triggered on line 1 if addBreakpoint was called", listener.breakpointHitCalled);
    }

    public void testBreakOnLookupErrorNotification() throws IOException, InterruptedException {
        final class BpChecker extends TestDebuggerEventAdapter {
            public boolean breakOnLookupErrorCalled = false;
            @Override
            public synchronized void breakedOnObjectLookupError(
                String fileName, int line, String objectID, String err) {
                String expFile = "S:/MSVC6/x86/3.3.6/squish34/examples/qt3/suite_addressbook_js/tst_add_address/test.js";
                assertEquals(expFile, fileName);
                assertEquals(141, line);
                // The object ID keeps its leading colon as sent.
                assertEquals(":incorrectObject", objectID);
                // The escaped \t and \n in the message field must be turned into a real tab and
                // newline.
                assertEquals("err\tor\nMsg", err);
                breakOnLookupErrorCalled = true;
                notifyAll();
            }
        }

        BpChecker bpChecker = new BpChecker();
        dbg.addEventListener(bpChecker);
        // Fields after "@objLookupError" are separated by tabs: line, column, file, object ID and
        // message, in that order.
        String response = "SDBG:@objLookupError 141\t0\tS:/MSVC6/x86/3.3.6/squish34/examples/qt3/suite_addressbook_js/tst_add_address/test.js\t:incorrectObject\terr\\tor\\nMsg\n";

        fakeRunner.getStdoutResponseStream().write(response.getBytes("UTF-8"));
        fakeRunner.getStdoutResponseStream().flush();

        synchronized (bpChecker) {
            bpChecker.wait(1000);
        }

        assertTrue("ITestDebuggerEventListener::breakOnLookupError should have been triggered, but wasn't", bpChecker.breakOnLookupErrorCalled);

    }

    public void testGettingAutId() throws IOException, InterruptedException {
        int autId = 42;
        // The AUT ID line has the form "AUTID: " followed by the decimal number and a newline.
        String response = "AUTID: " + autId + "\n";

        final class AutIdReceiver extends TestRunnerListenerAdapter {
            public int autId = -1;
            @Override
            public void currentAutIdChanged(int id) {
                synchronized (this) {
                    autId = id;
                    notifyAll();
                }
            }
        }
        AutIdReceiver listener = new AutIdReceiver();
        dbg.addTestRunnerListener(listener);


        fakeRunner.getStdoutResponseStream().write(response.getBytes("UTF-8"));
        fakeRunner.getStdoutResponseStream().flush();

        // The field is checked before waiting so that an event delivered before the wait is not
        // missed.
        if (listener.autId == -1)
            synchronized (listener) {
                listener.wait(1000);
            }

        assertEquals(autId, listener.autId);
    }

    public void testGettingNonIntAutId() throws IOException, InterruptedException {
        String response = "AUTID: fortytwo\n";
        fakeRunner.getStdoutResponseStream().write(response.getBytes("UTF-8"));
        fakeRunner.getStdoutResponseStream().flush();
        // Polls getAutId() at most ten times, 100 ms apart; a non-numeric ID is expected to leave
        // it at -1.
        for (int i=0; i<10; ++i) {
            if (dbg.getAutId() == -1)
                break;
            Thread.sleep(100);
        }

        assertEquals(-1, dbg.getAutId());
    }

    /**
     * Each entry pairs a raw runner line with the AutInformation it should produce. The test reads
     * only the ID, name, host and port.
     */
    private List<Map<String,Object>> testGettingApplicationRegistered_data() {
        List<Map<String,Object>> dataset = new ArrayList<Map<String,Object>>();

        Map<String,Object> entry = new HashMap<String,Object>();
        entry.put("response", "application registered /home/foo/bar/foobar 42\n");
        // Without a "server:" part, host and port come from the manual server the test configures,
        // "currentserverhost" on port 4242.
        entry.put("expectedAut", new ITestRunnerListener.AutInformation(42, "foobar", "currentserverhost", 4242));
        dataset.add(entry);

        entry = new HashMap<String,Object>();
        entry.put("response", "application registered server: 10.24.0.26 12345 aut: /home/foo/bar/foobar 42\n");
        entry.put("expectedAut", new ITestRunnerListener.AutInformation(42, "foobar", "10.24.0.26", 12345));
        dataset.add(entry);

        entry = new HashMap<String,Object>();
        // An unencoded space inside the path is expected to yield the name "bar", not "foo bar".
        entry.put("response", "application registered /home/foo/bar/foo bar 42\n");
        entry.put("expectedAut", new ITestRunnerListener.AutInformation(42, "bar", "currentserverhost", 4242));
        dataset.add(entry);

        entry = new HashMap<String,Object>();
        // With the "server: host port aut:" form, host and port come from the line itself, and %20
        // in the path decodes to a space in the name.
        entry.put("response", "application registered server: 10.24.0.26 12345 aut: /home/foo/bar/foo%20bar 42\n");
        entry.put("expectedAut", new ITestRunnerListener.AutInformation(42, "foo bar", "10.24.0.26", 12345));
        dataset.add(entry);

        return dataset;
    }

    public void testGettingApplicationRegistered() throws IOException, InterruptedException, SquishServerException {
        // Shared lock for the handoff between the listener and the loop below. The local class
        // captures it, so it must stay effectively final.
        Object mutex = new Object();
        final class EventChecker extends TestRunnerListenerAdapter {
            public ITestRunnerListener.AutInformation lastAutInfo = null;
            @Override
            public void applicationRegistered(ITestRunnerListener.AutInformation info) {
                synchronized (mutex) {
                    this.lastAutInfo = info;
                    mutex.notify();
                }
            }
        }

        EventChecker listener = new EventChecker();
        dbg.addTestRunnerListener(listener);

        // Sets the host and port expected for lines that name no server; this goes through a
        // shared singleton, so the setting outlives this test.
        SquishServer.getInstance().setManualServer("currentserverhost", 4242);

        for(Map<String,Object> m : testGettingApplicationRegistered_data()) {
            String response = (String)m.get("response");
            ITestRunnerListener.AutInformation info = (ITestRunnerListener.AutInformation) m.get("expectedAut");

            fakeRunner.getStdoutResponseStream().write(response.getBytes("UTF-8"));
            fakeRunner.getStdoutResponseStream().flush();

            synchronized (mutex) {
                // Re-waits in 1-second slices until an event arrives. There is no overall timeout,
                // so a missing event keeps the test waiting.
                while (listener.lastAutInfo == null)
                    mutex.wait(1000);
            }

            assertEquals(info.autId, listener.lastAutInfo.autId);
            assertEquals(info.autName, listener.lastAutInfo.autName);
            assertEquals(info.serverPort, listener.lastAutInfo.serverPort);
            assertEquals(info.serverHost, listener.lastAutInfo.serverHost);
            // Reset so that the next iteration blocks until its own event arrives instead of
            // reading the previous result.
            listener.lastAutInfo = null;
        }
    }

    public void testGettingApplicationExited() throws IOException, InterruptedException {
        final class EventChecker extends TestRunnerListenerAdapter {
            public int lastAutId = -1;
            @Override
            public void applicationExited(int autId) {
                synchronized (this) {
                    lastAutId = autId;
                    notifyAll();
                }
            }
        }
        EventChecker listener = new EventChecker();
        dbg.addTestRunnerListener(listener);

        int autId = 42;
        // The runner line carries the exited AUT's ID after "application exited: ".
        String response = "application exited: 42\n";

        fakeRunner.getStdoutResponseStream().write(response.getBytes("UTF-8"));
        fakeRunner.getStdoutResponseStream().flush();

        synchronized (listener) {
            listener.wait(1000);
        }

        assertEquals(42, listener.lastAutId);
    }

    /**
     * Checks one variable reply end to end. It asserts the request command, feeds the given reply,
     * waits for the matching receivedVariables callback, then compares the results. A null
     * parentObject selects the top-level form; otherwise the child form is used.
     */
    private void performVariableRetrievalTest(String runnerResponse, Variable[] expectedVars, Variable parentObject) throws IOException {
        String errorMsg = "On '" + runnerResponse + "': ";

        TestDebuggerEventAdapter listener = null;

        final List<Variable> variables = new ArrayList<Variable>();
        final CountDownLatch sync = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand the parent name back to this
        // method.
        final String[] parentObjName = new String[1];
        if (parentObject == null) {
            // Top-level replies are expected to reach the one-argument receivedVariables overload.
            listener = new TestDebuggerEventAdapter() {
                @Override
                public void receivedVariables(Variable[] vars) {
                    variables.addAll(Arrays.asList(vars));
                    sync.countDown();
                }
            };
        }
        else {
            // Child replies are expected to reach the overload that also receives the parent's
            // name.
            listener = new TestDebuggerEventAdapter() {
                @Override
                public void receivedVariables(String parent,
                        Variable[] vars) {
                    parentObjName[0] = parent;
                    variables.addAll(Arrays.asList(vars));
                    sync.countDown();
                }
            };
        }

        dbg.addEventListener(listener);
        if (parentObject == null) {
            dbg.getVariableBindings();
            // Checked before the reply is written, because the buffer holds only commands sent
            // during this test.
            assertEquals("print variables\n", fakeRunner.getOutputStream().toString());
        }
        else {
            dbg.getVariableBindings(parentObject);
            // The child request appends "+" and the parent's internal name to "print variables".
            assertEquals("print variables +" + parentObject.getInternalName() + "\n", fakeRunner.getOutputStream().toString());
        }

        String response = "SDBG:" + runnerResponse + "\n";
        fakeRunner.getStdoutResponseStream().write(response.getBytes("UTF-8"));
        fakeRunner.getStdoutResponseStream().flush();

        long starttime = System.currentTimeMillis();
        boolean receivedresponse = false;
        final long timeout=5000;
        // Polls the latch in 20 ms slices for up to 5 seconds, continuing after an interrupt
        // instead of failing.
        while(System.currentTimeMillis()-starttime<timeout) {
            try {
                if (!sync.await(20, TimeUnit.MILLISECONDS)) {
                    continue;
                }
                receivedresponse=true;
                break;
            } catch (InterruptedException e) {
                continue;
            }
        }
        assertTrue("No variable response received", receivedresponse);

        if (parentObject != null) {
            // The reported parent is compared with getName(), such as "bar", and not with the
            // internal name sent in the command.
            assertEquals(errorMsg + "parent object mismatch", parentObject.getName(), parentObjName[0]);
        }
        performVariableComparison(errorMsg, expectedVars, variables.toArray(new Variable[variables.size()]));
    }

    private void performVariableComparison(String errorMsg, Variable[] expectedVars, Variable[] actualVars) {
        // Order-sensitive comparison: the lengths must match, then each position is compared for
        // type, name, value and complexity.
        assertEquals(expectedVars.length, actualVars.length);
        for (int i = 0; i < expectedVars.length; ++i) {
            assertEquals(errorMsg + "type mismatch", expectedVars[i].getType(), actualVars[i].getType());
            assertEquals(errorMsg + "name mismatch", expectedVars[i].getName(), actualVars[i].getName());
            assertEquals(errorMsg + "value mismatch on variable '" + expectedVars[i].getName() + "'", expectedVars[i].getValue(), actualVars[i].getValue());
            assertEquals(errorMsg + "complexity mismatch on variable '" + expectedVars[i].getName() + "'", expectedVars[i].isComplex(), actualVars[i].isComplex());
        }
    }

    public void testEvaluate() throws IOException {
        dbg.evaluate("functioncall()");
        // Parentheses in the expression are percent-encoded, so "functioncall()" is sent as
        // "functioncall%28%29".
        assertEquals("eval functioncall%28%29\n", fakeRunner.getOutputStream().toString());
    }

    public void testEvaluatedExpression() throws IOException, InterruptedException {
        class EvaledExpressionChecker extends TestDebuggerEventAdapter {
            public int evaledExpressionsCount;
            @Override
            public void receivedEvaledExpression(String ans) {
                synchronized (this) {
                    assertEquals("None", ans);

                    ++evaledExpressionsCount;

                    notifyAll();
                }
            }
        }

        EvaledExpressionChecker listener = new EvaledExpressionChecker();
        dbg.addEventListener(listener);
        // An evaluation result is the text after "SDBG:eval", here "None".
        String response = "SDBG:evalNone\n";

        fakeRunner.getStdoutResponseStream().write(response.getBytes("UTF-8"));
        fakeRunner.getStdoutResponseStream().flush();

        synchronized (listener) {
            listener.wait(1000);
        }

        assertEquals("receivedEvaledExpression should be triggered exactly once", 1, listener.evaledExpressionsCount);
    }

    public void testGetBacktrace() throws IOException {
        dbg.getBacktrace();

        assertEquals("backtrace\n", fakeRunner.getOutputStream().toString());
    }

    public void testReceivedFrameInfo() throws IOException, InterruptedException {
        String[] files = {
            "/examples/qt3/suite_addressbook_js/tst_add_address/test.js",
            "/examples/qt3/suite_addressbook_js/shared/scripts/common.js"
        };
        int[] lines = {
            12,
            42
        };

        class BacktraceChecker extends TestDebuggerEventAdapter {
            private String[] refFiles = new String[2];
            private int[] refLines = new int[2];
            /**
             * Counts calls so that the waiting thread is woken only after the second frame.
             */
            private int called = 0;
            public int receivedFramesCount;

            public BacktraceChecker(String[] files, int[] lines) {
                refFiles = files;
                refLines = lines;
            }

            @Override
            public void receivedFrameInfo(String fileName, int line) {
                synchronized (this) {
                    // Frames are matched by arrival position, so they must be reported in the
                    // order they were written.
                    assertEquals(refFiles[receivedFramesCount], fileName);
                    assertEquals(refLines[receivedFramesCount], line);

                    ++receivedFramesCount;
                    if (++called == 2)
                        notifyAll();
                }
            }
        }

        BacktraceChecker listener = new BacktraceChecker(files, lines);
        dbg.addEventListener(listener);
        StringBuilder response = new StringBuilder();
        for (int i = 0; i < files.length; ++i) {
            // Each frame line has the form "SDBG:", the path, ": ", the line number and a newline;
            // both lines go out in one write.
            response.append("SDBG:" + files[i] + ": " + lines[i] + "\n");
        }

        fakeRunner.getStdoutResponseStream().write(response.toString().getBytes("UTF-8"));
        fakeRunner.getStdoutResponseStream().flush();

        synchronized (listener) {
            // Waits only 100 ms, then asserts that both frames were reported.
            listener.wait(100);
        }

        assertEquals("receivedEvaledExpression should be triggered exactly once", 2, listener.receivedFramesCount);
    }

    public void testKill() throws InterruptedException {

        class ProcessKillChecker implements ITestRunnerExitListener {
            public boolean processKillReceived = false;
            @Override
            public void runnerExited(int status) {
                synchronized (this) {
                    processKillReceived = true;
                    notifyAll();
                }
            }
        }

        ProcessKillChecker listener = new ProcessKillChecker();
        // Exit listeners are registered separately from the debugger event listeners used above.
        dbg.addTestRunnerExitListener(listener);

        // The overridden kill() destroys the fake, which ends the waitFor() loop. The test expects
        // runnerExited within 200 ms afterwards.
        dbg.kill();
        synchronized (listener) {
            listener.wait(200);
        }

        assertTrue("runnerExited should have been trigger on kill()", listener.processKillReceived);
    }

}
