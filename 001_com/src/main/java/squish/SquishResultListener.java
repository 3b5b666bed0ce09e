/*
 * Receives Squish test execution, report and server events and forwards them. Runner and server
 * output go to optional PrintStreams, while suite and test case starts, ends and failing results
 * go to the Bamboo build log. A stack of contexts, seeded with Global, tracks nesting depth so
 * testStarted and testEnded can tell suites from test cases. Each testEnded must pair with an
 * earlier testStarted. Only Error and Fatal messages, and Error, Fail, Fatal and XPass results,
 * are logged.
 */
package squish;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.cyvafen.squish.execute.ITestExecutionOutputListener;
import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;
import com.cyvafen.squish.server.ISquishServerListener;

import java.io.PrintStream;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class SquishResultListener implements ITestExecutionOutputListener, IReportEventHandler, ISquishServerListener {

	BuildLogger buildLogger;
    private String testName;
    private String suiteName;
    /**
     * Null until setRunnerLog is called. Output received before that is dropped.
     */
    private PrintStream runnerLog = null;
    private PrintStream serverLog = null;

    public void receivedRunnerOutput (String msg) 
    {
        // Each line is trimmed and flushed at once so the log keeps pace with the run.
        if (runnerLog != null) {
            runnerLog.println(msg.trim());
            runnerLog.flush();
        }
    }

    /**
     * Depth levels: the first start below Global is the suite, the next is the test case, and
     * anything deeper is Nested.
     */
    private static enum Context {
        Global,
        TestSuite,
        TestCase,
        Nested
    }

    /**
     * The top of the stack is the current level. Global is pushed in the constructor, so peek has
     * an element while starts and ends stay paired.
     */
    private Stack<Context> contextStack = new Stack<Context>();

    public SquishResultListener(BuildLogger buildLogger)
	{
		this.buildLogger = buildLogger;
        this.contextStack.push(Context.Global);
	}

    public void setRunnerLog(PrintStream log)
    {
        this.runnerLog = log;
    }

    public void setServerLog(PrintStream serverlog)
    {
        this.serverLog = serverlog;
    }

    public void reportStarted(int formatVersion) {}

	public void reportEnded() {}

    /**
     * Starts nested deeper than a test case push Nested, so that each pop in testEnded matches a
     * push and the levels stay aligned.
     */
    public void testStarted(ITestType testType, ILocation location, String name, String description, String qualifier, Date time, Integer retryNumber, Integer maximumNumberOfRetries) 
    {
        // Example trace: a suite start pushes TestSuite, a case start pushes TestCase, and a
        // further start pushes Nested without logging.
        if (this.contextStack.peek() == Context.Global) {
			this.contextStack.push(Context.TestSuite);
			buildLogger.addBuildLogEntry("START: Test Suite: "+name);
			// Stored so the END entry can name the suite, since testEnded does not use its own
			// name argument.
			this.suiteName = name;
		}
        else if (this.contextStack.peek() == Context.TestSuite) {
			this.contextStack.push(Context.TestCase);
			buildLogger.addBuildLogEntry("START: Test Case: "+name);
			this.testName = name;	
        }
        else {
			this.contextStack.push(Context.Nested);
        }
	}

    public void testEnded(ITestType testType, ILocation location, String name, Date time)
	{
        // Logs only at suite or case level, using the stored names.
        if(this.contextStack.peek() == Context.TestSuite)
			buildLogger.addBuildLogEntry("END: Test Suite: "+this.suiteName);
        else if(this.contextStack.peek() == Context.TestCase)
			buildLogger.addBuildLogEntry("END: Test Case: "+this.testName);
		// Pops for every level, including Nested. If only Global is left, this pop empties the
		// stack and the next peek throws EmptyStackException.
		this.contextStack.pop();
	}

	public void testSkipped(ITestType testType, ILocation location, String name, String description, String comment, Date time)
	{
		
	}

	public void message(MessageType messageType, ILocation location, String text, String details, Date time, ILocation testFrame, List<ILocation> stackTrace) 
	{			
		// Other message types are not written to the build log.
		if(messageType == MessageType.Error || messageType == MessageType.Fatal)
		{
			buildLogger.addBuildLogEntry("   " + messageType.toString() +" message: "+text);			
			buildLogger.addBuildLogEntry("   " +details);
		}
	}

	public void verificationStarted(ILocation location) {}

	public void verificationEnded(ILocation location, List<ILocation> stackTrace) {}

	public void screenshotResult(ResultType result, ILocation location, String text, String details, ILocation testFrame, Date time, ILocation detailImage) 
	{
		// XPass is logged as if it were a failure, and all other result types are dropped.
		if(result == ResultType.Error || result == ResultType.Fail ||
			result == ResultType.Fatal || result == ResultType.XPass)
		{
			buildLogger.addBuildLogEntry("   ScreenshotVP" + result.toString() +" result: "+text);		
			buildLogger.addBuildLogEntry("   " +details);
		}
	}

	public void tableResult(ResultType result, ILocation location, String text, String details, ITableDiffModel tableDiffModel, Date time, ILocation testFrame) 
	{
		if(result == ResultType.Error || result == ResultType.Fail ||
				result == ResultType.Fatal || result == ResultType.XPass)
		{
			buildLogger.addBuildLogEntry("   TableVP " + result.toString() +" result: "+text);		
			buildLogger.addBuildLogEntry("   " +details);
		}
	}

	public void objectPropertyResult(ResultType result, ILocation location, String text, String details, String expected, String actual, Date time, ILocation testFrame)
	{		
		if(result == ResultType.Error || result == ResultType.Fail ||
			result == ResultType.Fatal || result == ResultType.XPass)
		{
			// Expected and actual values get their own lines before the details.
			buildLogger.addBuildLogEntry("   ObjectPropertyVP" +result.toString() +" result: "+text);
			buildLogger.addBuildLogEntry("   Expected Value=" +expected);		
			buildLogger.addBuildLogEntry("   Actual Value=" +actual);		
            buildLogger.addBuildLogEntry("   " +details);		
		}		
	}

	public void scriptedResult(ResultType result, ILocation location, String text, String details, Date time, ILocation testFrame) 
	{
		if(result == ResultType.Error || result == ResultType.Fail ||
				result == ResultType.Fatal || result == ResultType.XPass)
		{			
			buildLogger.addBuildLogEntry("   " +result.toString() +" result: "+text);		
			buildLogger.addBuildLogEntry("   " +details);
		}		
	}
	
	public void attachmentResult(Date time, AttachmentType attachmentType, ILocation location, ILocation testFrame, String path) {}

	public void titanResult(ResultType result, ILocation location, String text, String details, ILocation testFrame, Date time, ILocation sourceLocation) 		
	{
		if(result == ResultType.Error || result == ResultType.Fail ||
				result == ResultType.Fatal || result == ResultType.XPass)
		{
			buildLogger.addBuildLogEntry("   VisualVP" + result.toString() +" result: "+text);		
			buildLogger.addBuildLogEntry("   " +details);
		}
	}

    public void msgReceived(String msg) 
    {
        // Server messages are trimmed and flushed like runner output but go to the separate server
        // stream, and are dropped while it is null.
        if (serverLog != null) {
            serverLog.println(msg.trim());
            serverLog.flush();
        }
    }

    public void serverProcessExited(int code)
    {
        if (serverLog != null) {
            // The exit code is recorded only in the server log, not the build log.
            serverLog.println("serverProcessExited: exit code=" + code);
            serverLog.flush();
        }
    }

    public void settingsReset() 
    {
        if (serverLog != null) {
            serverLog.println("settingsReset");
            serverLog.flush();
        }
    }

    public void serverUninitialized() {}
}
