/*
 * Follows a live test run by receiving runner output, report events and server events, writing
 * them to three optional log streams and tallying the report events into a SquishResult. Runner
 * and server text go trimmed to their own streams. Test case start and end lines always go to the
 * squish log, while verification results and script messages go there only when logScriptMessages
 * is set. Counting happens whatever the logging settings, but no TestCaseResult records are
 * created, so the result holds only totals, the suite name and its start time.
 */
package com.cyvafen.squish;

import com.cyvafen.squish.execute.ITestExecutionOutputListener;
import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;
import com.cyvafen.squish.server.ISquishServerListener;

import java.io.IOException;
import java.io.PrintStream;
import java.time.ZonedDateTime;
import java.util.List;

public class SquishResultListener implements
        ITestExecutionOutputListener, IReportEventHandler, ISquishServerListener {

    /**
     * Any of the three streams may be null, in which case that kind of output is dropped without
     * error.
     */
    private final PrintStream runnerLog;
    private final PrintStream serverLog;
    private final PrintStream squishLog;
    private final boolean logScriptMessages;

    private final SquishResult result;

    public SquishResultListener(PrintStream runnerLog,
                                PrintStream serverLog,
                                PrintStream squishLog,
                                boolean logScriptMessages) throws IOException {
        this.runnerLog = runnerLog;
        this.serverLog = serverLog;
        this.squishLog = squishLog;
        this.logScriptMessages = logScriptMessages;
        result = new SquishResult();
    }

    @Override
    public void receivedRunnerOutput(String msg) {
        // Empty or null runner lines are skipped so they do not produce blank log lines.
        if (msg == null || msg.length() == 0) {return;}
        logRunner(msg);
    }

    @Override
    public void videoCaptureStartResult(ZonedDateTime timestamp, ILocation attachedVideo, ILocation myScript, String reason) {
        
    }

    @Override
    public void videoCaptureEndResult(ZonedDateTime timestamp, ILocation attachedVideo, ILocation myScript, String actionName) {
        
    }

    @Override
    public void reportStarted(int versionChange) {
    }

    @Override
    public void reportEnded() {
    }

    @Override
    public void testSkipped(ITestType namedScope, ILocation where, String testID, String message, String reason, ZonedDateTime timestamp) {
        
    }

    @Override
    public void testStarted(ITestType namedScope, ILocation where, String testID, String message, String reason, ZonedDateTime timestamp, Integer retryCount, Integer maxRetries) {
        // Test case starts only raise the counter here; no per-test-case record is kept, so
        // getTestCaseResults stays empty.
        if (namedScope.getType() == ITestType.StandardType.TestCase) {
            log(timestamp.toString() + " test case " + testID + " started");
            result.incTestCases();
        } else if (namedScope.getType() == ITestType.StandardType.TestSuite) {
            result.setSuiteName(testID);
            result.setStartTimestamp(timestamp);
        }
    }

    @Override
    public void testEnded(ITestType namedScope, ILocation where, String message, ZonedDateTime timestamp) {
        if (namedScope.getType() == ITestType.StandardType.TestCase) {
            log(timestamp.toString() + " test case ended");
        }
    }

    @Override
    public void message(MessageType msgType, ILocation where, String message, String details, ZonedDateTime timestamp, ILocation screenshotAttachment, List<ILocation> moreDetails) {

        // Logging runs before counting, and with logScriptMessages off only the counters change.
        logScriptMessagesAndResults(timestamp, msgType.toString(), message, details);
        
        // Only fatal, error and warning messages affect the counters; other message types are just
        // logged.
        switch (msgType) {
            case Fatal: result.incFatals(); break;
            case Error: result.incErrors(); break;
            case Warning: result.incWarnings(); break;
            default: break;
        }
    }
    
    @Override
    public void verificationStarted(ILocation where) {
    }

    @Override
    public void verificationEnded(ILocation where, List<ILocation> stackTrace) {
    }
    
    @Override
    public void screenshotResult(ResultType result, ILocation where, String resultMsg, String detail, ILocation expectedPicture, ZonedDateTime timestamp, ILocation desktopScreenshot) {

        // Every verification result kind goes through the same counting and logging, and each
        // ignores its own extra parameters.
        countResultType(result);
        logScriptMessagesAndResults(timestamp, result.toString(), resultMsg, detail);
    }

    @Override
    public void tableResult(ResultType result, ILocation where, String resultMsg, String detail, ITableDiffModel tableDiff, ZonedDateTime timestamp, ILocation desktopScreenshot) {
        countResultType(result);
        logScriptMessagesAndResults(timestamp, result.toString(), resultMsg, detail);
    }

    @Override
    public void objectPropertyResult(ResultType result, ILocation where, String resultMsg, String detail, String expectedValue, String actualValue, ZonedDateTime timestamp, ILocation desktopScreenshot) {
        countResultType(result);
        logScriptMessagesAndResults(timestamp, result.toString(), resultMsg, detail);
    }

    @Override
    public void scriptedResult(ResultType result, ILocation where, String resultMsg, String detail, ZonedDateTime timestamp, ILocation desktopScreenshot) {
        countResultType(result);
        logScriptMessagesAndResults(timestamp, result.toString(), resultMsg, detail);
    }

    @Override
    public void titanResult(ResultType result, ILocation where, String resultMsg, String detail, ILocation failedObjectDump, ZonedDateTime timestamp, ILocation desktopScreenshot) {
        countResultType(result);
        logScriptMessagesAndResults(timestamp, result.toString(), resultMsg, detail);
    }
    
    @Override
    public void attachmentResult(ZonedDateTime timestamp, AttachmentType type, ILocation attachedFile, ILocation pathAsSeenByAUT, String attachedName) {
        
    }

    @Override
    public void msgReceived(String msg) {
        // Same filtering as runner output, applied to text from the server.
        if (msg == null || msg.length() == 0) {return;}
        logServer(msg);
    }

    @Override
    public void serverProcessExited(int exitCode) {
        // A server exit is only logged; it changes neither the counters nor the stored exit code.
        logServer("serverProcessExited: " + exitCode);
    }

    @Override
    public void settingsReset() {
        logServer("settingsReset");
    }

    @Override
    public void serverUninitialized() {
        logServer("squishserver uninitialized");
    }
    
    /**
     * Returns the same object the callbacks update, so its values reflect only the events received
     * so far.
     */
    public SquishResult getSquishResult() {
        return this.result;
    }

    private void countResultType(ResultType result) {
        switch (result) {
            case Pass: this.result.incPasses(); break;
            case Fail: this.result.incFailures(); break;
            case XPass: this.result.incXPasses(); break;
            case XFail: this.result.incXFailures(); break;
            case Error: this.result.incErrors(); break;
            case Fatal: this.result.incFatals(); break;
            default: break;
        }
    }
    
    private void logScriptMessagesAndResults(ZonedDateTime ts, String type, String msg, String details) {
        if (this.logScriptMessages) {
            // Timestamp, type and text share one line; a non-null detail follows on its own
            // indented line.
            log(ts.toString() + " " + type + " " + msg);
            if (details != null)
                log("  Detail: " + details);
        }
    }

    private void log(String msg) {
        if (this.squishLog != null) {
            this.squishLog.println(msg);
            // Flushing after every line makes each entry visible in the log as soon as it is
            // written.
            this.squishLog.flush();
        }
    }

    private void logRunner(String msg) {
        if (this.runnerLog != null) {
            // Runner and server lines are trimmed before printing, while squish log lines are
            // printed as built.
            this.runnerLog.println(msg.trim());
            this.runnerLog.flush();
        }
        
    }

    private void logServer(String msg) {
        if (this.serverLog != null) {
            this.serverLog.println(msg.trim());
            this.serverLog.flush();
        }
    }
}
