/*
 * Drives a test runner process in debugger mode: commands go out as text through the inherited
 * sendCommand, and reply lines come back into handleLine, which parses those prefixed with "SDBG:"
 * and queues a TestDebuggerEventDispatcher on the runnable executor for each reply worth
 * reporting. Each dispatcher then calls the matching method on every registered
 * ITestDebuggerEventListener. The step, stop and resume calls set the suspended and stepping flags
 * and the next stop reason. handleLine reads that reason when an "@line" stop reply arrives, to
 * choose between breakpointHit, suspended and stepFinished. The first "@line" reply is swallowed
 * and reported to nobody.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.runner.ITestDebugger;
import com.cyvafen.squish.runner.ITestDebuggerEventListener;
import com.cyvafen.squish.runner.ITestRunParameters;
import com.cyvafen.squish.runner.ITestRunnerExitListener;
import com.cyvafen.squish.runner.RunnerProcessFactory;
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.runner.Variable;
import com.cyvafen.squish.runner.XmlParserThread;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.EventDispatcher;
import com.cyvafen.squish.util.ILogBuffer;
import com.cyvafen.squish.util.SystemProcess;
import com.cyvafen.squish.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Debugger front end for one runner process; holds the suspend and step state that both the
 * outgoing commands and the parsed replies update.
 */
public class TestDebugger extends AbstractTestRunner implements ITestDebugger {

    /**
     * True while the debugged script is known to be stopped; set by stop, variable, missing-step
     * and lookup-error replies, and cleared by step and resume calls.
     */
    private boolean suspended = false;
    /**
     * True from a step command until the next stop reply of any kind arrives.
     */
    private boolean stepping = false;
    private boolean isFirstBreakpoint = true;
    private String reportFile = null;
    /**
     * Must be set before kill is called, because kill notifies it first.
     */
    private XmlParserThread parserThread = null;

    public XmlParserThread getParserThread() {
        return parserThread;
    }

    public void setParserThread(XmlParserThread parserThread) {
        this.parserThread = parserThread;
    }

    /**
     * Listeners are only added or removed from runnables on the executor, the same executor the
     * event dispatchers run on.
     */
    private final EventDispatcher<ITestDebuggerEventListener> debugEventListeners = 
        new EventDispatcher<ITestDebuggerEventListener>();
    /**
     * One queued event: handleLine fills EVENT and whichever payload fields that event uses, then
     * hands the object to the executor; unused fields keep their defaults (null or 0).
     */
    private class TestDebuggerEventDispatcher implements Runnable {
        // for event mapping
        public String EVENT;
        public String FILE_NAME;
        
        public int LINE_NUMBER;
        public String ANSWER;
        public Variable[] VARIABLES;
        public String PARENT_VARIABLE;
        public String OBJECT_NAME; // for object-lookup errors
        public String MESSAGE; // for object-lookup errors (may be empty)
        public String STEPTEXT;
        
        /**
         * Looks up the listener method by the EVENT string. Each listener call is wrapped on its
         * own, so a Throwable from one listener is logged and the rest still get the event. An
         * EVENT with no branch only prints a message to standard error.
         */
        @Override
        public void run() {
            if (EVENT.equals("breakpointHit")) {
                for (ITestDebuggerEventListener l : debugEventListeners.getItems())  {
                    try {
                        l.breakpointHit(FILE_NAME, LINE_NUMBER);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("breakedOnObjectLookupError")) {
                for (ITestDebuggerEventListener l : debugEventListeners.getItems())  {
                    try {
                        l.breakedOnObjectLookupError(FILE_NAME, LINE_NUMBER, OBJECT_NAME, MESSAGE);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("missingStep")) {
                for (ITestDebuggerEventListener l : debugEventListeners.getItems())  {
                    try {
                        l.missingStep(LINE_NUMBER, STEPTEXT);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("receivedEvaledExpression")) {
                for (ITestDebuggerEventListener l : debugEventListeners.getItems())  {
                    try {
                        l.receivedEvaledExpression(ANSWER);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("receivedLaunchApplicationResult")) {
                for (ITestDebuggerEventListener l : debugEventListeners.getItems())  {
                    try {
                        l.receivedLaunchApplicationResult(ANSWER);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("receivedFrameInfo")) {
                for (ITestDebuggerEventListener l : debugEventListeners.getItems())  {
                    try {
                        l.receivedFrameInfo(FILE_NAME, LINE_NUMBER);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("receivedVariables")) {
                for (ITestDebuggerEventListener l : debugEventListeners.getItems())  {
                    try {
                        l.receivedVariables(VARIABLES);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("receivedVariablesWithParent")) {
                for (ITestDebuggerEventListener l : debugEventListeners.getItems())  {
                    try {
                        l.receivedVariables(PARENT_VARIABLE, VARIABLES);            
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("stepFinished")) {
                for (ITestDebuggerEventListener listener : debugEventListeners.getItems()) {
                    try {
                        listener.stepFinished(FILE_NAME, LINE_NUMBER);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("steppingInto")) {
                for (ITestDebuggerEventListener listener : debugEventListeners.getItems()) {
                    try {
                        listener.steppingInto();
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("steppingOver")) {
                for (ITestDebuggerEventListener listener : debugEventListeners.getItems()) {
                    try {
                        listener.steppingOver();
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            } else if (EVENT.equals("suspended")) {
                for (ITestDebuggerEventListener listener : debugEventListeners.getItems()) {
                    try {
                        listener.suspended(FILE_NAME, LINE_NUMBER);
                    } catch (Throwable t) {
                        Logging.logException(t);
                    }
                }
            }
            else System.err.println("<unknown event>");
        }
    }

    /**
     * Why the debugger is expected to stop next; decides which event a stop reply is reported as.
     */
    enum StopReason {
        Breakpoint,
        StepInto,
        StepOver,
        ForcedSuspend,
        StepReturn
    }

    /**
     * Starts as Breakpoint; step and forced-suspend stops put it back to Breakpoint once reported,
     * so unrequested stops count as breakpoints.
     */
    private StopReason nextStopReason = StopReason.Breakpoint;
    /**
     * Accessors synchronize on this instance, because the value is written by command calls and
     * read during reply parsing.
     */
    synchronized void setNextStopReason(StopReason r) {
        this.nextStopReason = r;
    }

    synchronized StopReason getNextStopReason() {
        return this.nextStopReason;
    }

    /**
     * Parses one output line of len bytes. Returns false for lines without the "SDBG:" prefix or
     * with an unknown reply, and true once a debugger reply has been consumed.
     */
    @Override
    protected boolean handleLine(byte[] buf, int len) {
        // Checks the five prefix bytes directly, before any decoding.
        if (! (buf[0] == 'S' && buf[1] == 'D' && buf[2] == 'B' && buf[3] == 'G' && buf[4] == ':') )
            return false;

        // Decodes only the bytes after the five-byte prefix as UTF-8.
        String s = Utils.createStringFromUtf8(buf, 5, len-5);
        // Acknowledgements of break and delete commands are consumed without raising any event.
        if (s.startsWith("break error") ||
                s.startsWith("break ok") ||
                s.startsWith("delete error") ||
                s.startsWith("delete ok")) {
            
                return true;
        } 
        else if (s.startsWith("symb")) {
            // parse variable-bindings and report them as event
            String variable = s.substring(0, s.indexOf("{"));
            // A dotted name means the reply lists the children of one variable. The code skips the
            // dot and the one character after it, and drops the one character before the brace.
            // For "symb v.+obj {...}", that gives the parent name "obj".
            if (variable.indexOf(".") != -1) { // partial variable
                variable = variable.substring(variable.indexOf(".") + 2,
                                              s.indexOf("{") - 1);
            } else {
                variable = null; // top-level variable
            }
            // The rest, from the first brace on, is the braced binding list that
            // parseVariableBindings takes apart.
            String bindingStr = s.substring(s.indexOf('{'));
            Variable[] variables = parseVariableBindings(bindingStr);
            if (variable != null) {
                TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
                dispatcher.EVENT = "receivedVariablesWithParent";
                dispatcher.PARENT_VARIABLE = variable;
                dispatcher.VARIABLES = variables;
                runnableExecutor.addRunnable(dispatcher);
            } else {
                TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
                dispatcher.EVENT = "receivedVariables";
                dispatcher.VARIABLES = variables;            
                runnableExecutor.addRunnable(dispatcher);
            }
            // Variable listings are only produced while stopped, so the flag is set here as well.
            setSuspended(true);
        } else if (s.startsWith("@line") && !isFirstBreakpoint) {
            // cut Line number
            int p = s.indexOf(" ");
            int q = s.indexOf(',',p);
            int lineNo = Integer.valueOf(s.substring(p+1, q));
            // cut File/class-name
            p = s.indexOf(", ", q+1);
            // The path starts two characters past the next ", " after that comma and excludes the
            // reply's last character.
            q = s.length()-1;
            String path = s.substring(p+2, q);
            
            // A plain Breakpoint reason is not reset, since it is already the default.
            if (getNextStopReason() == StopReason.Breakpoint) {
                this.stepping = false;
                TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
                dispatcher.EVENT = "breakpointHit";
                dispatcher.FILE_NAME = path;
                dispatcher.LINE_NUMBER= lineNo;
                runnableExecutor.addRunnable(dispatcher);
                setSuspended(true);
            } else if (getNextStopReason() == StopReason.ForcedSuspend) {
                this.stepping = false;
                TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
                dispatcher.EVENT = "suspended";
                dispatcher.FILE_NAME = path;
                dispatcher.LINE_NUMBER= lineNo;
                runnableExecutor.addRunnable(dispatcher);
                setSuspended(true);
                // Resetting here makes the next unrequested stop count as a breakpoint again.
                setNextStopReason(StopReason.Breakpoint);
            } else if (getNextStopReason() == StopReason.StepInto
                    || getNextStopReason() == StopReason.StepOver 
                    || getNextStopReason() == StopReason.StepReturn) {
                // stepInto, stepOver and stepReturn all end in a single stepFinished event
                // carrying the new position.
                this.stepping = false;
                TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
                dispatcher.EVENT = "stepFinished";
                dispatcher.FILE_NAME = path;
                dispatcher.LINE_NUMBER= lineNo;
                runnableExecutor.addRunnable(dispatcher);
                setSuspended(true);
                setNextStopReason(StopReason.Breakpoint);
            } else {
                // in case a unhandled stop event arrives, just suspend the debugger
                this.stepping = false;
                TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
                dispatcher.EVENT = "suspended";
                dispatcher.FILE_NAME = path;
                dispatcher.LINE_NUMBER= lineNo;
                runnableExecutor.addRunnable(dispatcher);
                setSuspended(true);
                setNextStopReason(StopReason.Breakpoint);
            }
        } else if (s.startsWith("@line") && isFirstBreakpoint) {
            // ignore the first break-point
            isFirstBreakpoint = false;
        } else if (s.startsWith("@missingStep")) {
            // The payload is "<number> <step text>", so "@missingStep 7 Given a user" gives number
            // "7" and text "Given a user"; the text may contain further spaces.
            String payload = s.substring(s.indexOf(" ")+1);
            String number = payload.substring(0,payload.indexOf(" "));
            String stepText = payload.substring(payload.indexOf(" ")+1);
            TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
            dispatcher.EVENT = "missingStep";
            // A number that does not parse leaves LINE_NUMBER at 0.
            try { dispatcher.LINE_NUMBER = Integer.parseInt(number); }
            catch (NumberFormatException e) {} // use default of 0
            this.stepping = false;
            setSuspended(true);
            dispatcher.STEPTEXT = stepText;
            runnableExecutor.addRunnable(dispatcher);
        } else if (s.startsWith("@objLookupError")) {
            String payload = s.substring(s.indexOf(" ")+1);

            // Fields are tab-separated: line, a field not used here, path, object name and an
            // optional message. The limit of 5 keeps any tabs inside the message.
            String[] args = payload.split("\t",5);
            String msg = "";

            // Fewer than four fields throws out of handleLine instead of returning false.
            if (args.length < 4) {
            	System.err.println("args.length: " + args.length);
                throw new RuntimeException();
            }

            // The object name and message are passed through InspectRunner.unescape before they
            // reach listeners.
            int lineNo = Integer.valueOf(args[0]);
            String path = args[2];
            String objName = InspectRunner.unescape(args[3]);
            if (args.length > 4) // optional error message
                msg = InspectRunner.unescape(args[4]);
            this.stepping = false;
            setSuspended(true);
            TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
            dispatcher.EVENT = "breakedOnObjectLookupError";
            dispatcher.FILE_NAME = path;
            dispatcher.LINE_NUMBER = lineNo;
            dispatcher.OBJECT_NAME = objName;
            dispatcher.MESSAGE = msg;
            
            runnableExecutor.addRunnable(dispatcher);
        } else if (s.startsWith("eval")) {
            String urldecoded ;
            try {
                // The rest after "eval" (4 characters) is URL-decoded, to match the URL encoding
                // evaluate applies. The Java platform always supports UTF-8, so in practice the
                // catch only guards the checked exception.
                urldecoded = URLDecoder.decode(s.substring(4), "UTF-8");
            } catch ( UnsupportedEncodingException e) {
                urldecoded = e.getMessage();
            }
            TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
            dispatcher.EVENT = "receivedEvaledExpression";
            dispatcher.ANSWER = urldecoded;
            runnableExecutor.addRunnable(dispatcher);
        } else if (s.startsWith("launchApplication")) {
            // 17 is the length of "launchApplication", so the result is everything after the
            // keyword, including any separating space.
            String result = s.substring(17);
            TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
            dispatcher.EVENT = "receivedLaunchApplicationResult";
            dispatcher.ANSWER = result;
            runnableExecutor.addRunnable(dispatcher);
        } else if (s.matches(".*: [0-9]+")) {
            String file = s.substring(0, s.lastIndexOf(":"));
            Integer line = Integer.valueOf(s.substring(s.lastIndexOf(":") + 2));
            TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
            dispatcher.EVENT = "receivedFrameInfo";
            dispatcher.FILE_NAME = file;
            dispatcher.LINE_NUMBER = line;
            runnableExecutor.addRunnable(dispatcher);
        } else {
            // not a recognized debugger reply
        	return false;
        }

        // Every recognised branch above ends here, including the ignored first "@line".
        return true;
    }
    
    /**
     * Turns "{tok,tok,...}" into one Variable per comma-separated token; "{}" gives an empty
     * array.
     */
    private Variable[] parseVariableBindings(String s) {
        // Assumes the first and last characters are the braces and drops them without checking.
        s = s.substring(1, s.length()-1); // remove { }
        if (s.length() == 0) {
            return new Variable[0];
        }
        StringBuilder builder = new StringBuilder();
        // comma-separated tokens of the form "type#name=value", "type#name" or "type#+name"
        List<String> tokens = new LinkedList<String>();
        // Splits on commas while undoing backslash escapes. "\n" becomes a newline and any other
        // escaped character is kept literally, so "\," stays inside the token.
        for (int i=0; i<s.length(); ++i) {
            char ch = s.charAt(i);
            switch (ch) {
                // The index moves past the escaped character, so the loop's own increment then
                // continues after it.
                case '\\':
                    i++;
                    if (s.charAt(i) == 'n')
                        builder.append('\n');
                    else
                        builder.append(s.charAt(i));
                break;
                
                // An unescaped comma ends the current token.
                case ',': 
                    tokens.add(builder.toString());
                    builder = new StringBuilder();
                break;
                
                default:
                    builder.append(ch);
            }
        }
        // The last token has no trailing comma, so it is added after the loop.
        tokens.add(builder.toString());
        int i = 0;
        Variable[] vars = new Variable[tokens.size()];
        // Three token shapes: "type#name=value" gives a valued variable, "type#+name" a complex
        // one with children (created without a value), and "type#name" one with a null value. For
        // example "int#a=1,Obj#+o" gives int a = 1 and a complex Obj o.
        for (String token : tokens) {
            int hash = token.indexOf('#');
            String type = token.substring(0, hash);
            int equals = token.indexOf('=', hash+1);
            if (equals == -1) {
                boolean isComplex;
                int begin;
                // A '+' right after '#' marks the complex form and is not part of the name.
                if (token.charAt(hash+1) == '+') {
                    begin = hash+2;
                    isComplex = true;
                } else {
                    begin = hash+1;
                    isComplex = false;
                }
                if (token.length() < begin) {
                    begin = token.length();
                }
                String name = token.substring(begin);
                if (isComplex) {
                    vars[i++] = new Variable(type, name);
                } else {
                    // w/o value
                    vars[i++] = new Variable(type, name, null);
                }
            } else {
                // The name ends at the first '=' after '#', so any later '=' stays in the value.
                String name = token.substring(hash+1, equals);
                String value = token.substring(equals + 1);
                vars[i++] = new Variable(type, name, value);
            }
        }
        return vars;
    }

    /**
     * Creates a debugger with no process attached; launch attaches one.
     */
    public TestDebugger(RunnableExecutor re) {
        super(re);
    }

    /**
     * Builds the debugger runner process from the run parameters and attaches it, with output
     * logged to processLog.
     */
    public void launch(ITestRunParameters runParams, File reportFile, int serverLogLevel, ILogBuffer processLog, List<String> scriptArgs) throws IOException {
        SystemProcess p = RunnerProcessFactory.getDebuggerRunner(runParams, reportFile, serverLogLevel, scriptArgs);
        attachToProcess(p,processLog);
    }

    /**
     * Attaches an already started process, with no log buffer.
     */
    public TestDebugger (SystemProcess p, RunnableExecutor re) {
        this(re);
        attachToProcess(p,null);
    }

    /**
     * Registration is queued on the executor instead of applied directly, so it happens in order
     * with queued event dispatches.
     */
    @Override
    public void addEventListener(final ITestDebuggerEventListener listener) {
        runnableExecutor.addRunnable(new Runnable() {
            @Override
            public void run() {
                debugEventListeners.addListener(listener);
            }
        });
    }

    @Override
    public void removeEventListener(final ITestDebuggerEventListener listener) {
        runnableExecutor.addRunnable(new Runnable() {
            @Override
            public void run() {
                debugEventListeners.removeListener(listener);
            }
        });
    }

    /**
     * The reply ("break ok" or "break error") is consumed in handleLine without notifying
     * listeners.
     */
    @Override
    public void addBreakpoint(String path, int line) throws IOException {
        sendCommand("break " + escapePath(path) + ":" + line);
    }

    @Override
    public void removeBreakpoint(String path, int line) throws IOException {
        sendCommand("delete " + escapePath(path) + ":" + line);
    }

    /**
     * Enables or disables object not found debugging support.
     * @param flag true to enable, false to disable object not
     * found debugging support.
     */
    @Override
    public void setObjectNotFoundDebugging(boolean flag) throws IOException {
        // Enabling sends the bare command; disabling adds the argument false.
        if (flag)
            sendCommand("enableObjectNotFoundDebugging");
        else
            sendCommand("enableObjectNotFoundDebugging false");
    }

    @Override
    public void setBreakOnMissingStep() throws IOException {
        sendCommand("breakOnMissingStep true");
    }

    @Override
    public void stepInto() throws IOException {
        this.stepping = true;
        setSuspended(false);
        TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
        dispatcher.EVENT = "steppingInto";
        runnableExecutor.addRunnable(dispatcher);
        setNextStopReason(StopReason.StepInto);
        sendCommand("step");
    }

    @Override
    public void stepOver() throws IOException {
        this.stepping = true;
        setSuspended(false);
        TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
        dispatcher.EVENT = "steppingOver";
        runnableExecutor.addRunnable(dispatcher);
        setNextStopReason(StopReason.StepOver);
        sendCommand("next");
    }

    /**
     * Returns silently, leaving every flag unchanged, when the tools lack SupportsDebuggerReturn.
     */
    @Override
    public void stepReturn() throws IOException {
        if (!ToolsFactory.getToolsCapabilities().hasCapability( ToolsCapabilities.Capability.SupportsDebuggerReturn ) ) {
            return;
        }
        this.stepping = true;
        setSuspended(false);
        TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
        // Step-return is announced to listeners as steppingOver, as there is no separate event for
        // it.
        dispatcher.EVENT = "steppingOver";
        runnableExecutor.addRunnable(dispatcher);
        setNextStopReason(StopReason.StepReturn);
        sendCommand("return");
    }

    @Override
    public boolean isStepping() {
        return this.stepping;
    }

    @Override
    public void stop() {
        setNextStopReason(StopReason.ForcedSuspend);
        java.util.List<String> args = new ArrayList<String>();
        args.add("break");
        // The break request goes through Utils.runProcessComm with the process id, not through the
        // command channel that the other commands use.
        Utils.runProcessComm(getProcess().getPid().toString(), args);
    }

    /**
     * Same as resume(PLAIN).
     */
    public void resume() throws IOException {
        resume(ResumeTestExecutionMode.PLAIN);
    }

    /**
     * Clears suspended first, whichever mode is given. Leaves stepping and the next stop reason
     * unchanged.
     */
    public void resume(com.cyvafen.squish.runner.ITestDebugger.ResumeTestExecutionMode mode) throws IOException {
        setSuspended(false);
        // PLAIN, ONF_RETRY and ONF_HANDLE_ALL_AS_ERROR all send a bare "continue"; only
        // ONF_HANDLE_CURRENT_AS_ERROR adds skipCurrentError. Any other mode sends nothing.
        if (mode == ResumeTestExecutionMode.PLAIN)
            sendCommand("continue");
        else if (mode == ResumeTestExecutionMode.ONF_RETRY)
            sendCommand("continue");
        else if (mode == ResumeTestExecutionMode.ONF_HANDLE_CURRENT_AS_ERROR)
            sendCommand("continue skipCurrentError");
        else if (mode == ResumeTestExecutionMode.ONF_HANDLE_ALL_AS_ERROR)
            sendCommand("continue");
    }

    private void setSuspended(boolean b) {
        this.suspended = b;
    }

    @Override
    public boolean isSuspended() {
        return this.suspended;
    }

    /**
     * The answer comes back later as a "symb" reply, reported as receivedVariables.
     */
    @Override
    public void getVariableBindings() throws IOException {
        sendCommand("print variables");
    }

    @Override
    public void getBacktrace() throws IOException {
        sendCommand("backtrace");
    }

    /**
     * The "+" prefix requests the children of the given variable; the reply carries the parent
     * name, so it is reported as receivedVariablesWithParent.
     */
    @Override
    public void getVariableBindings(Variable object) throws IOException {
        sendCommand("print variables +" + object.getInternalName());
    }

    /** 
     * Sends <var>script</var> URL-encoded to the debugger for evaluation.
     */
    @Override
    public void evaluate(String script) throws IOException {
        sendCommand("eval " + Utils.urlencode(script));
    }

    /**
     * Only the application string is URL-encoded; type is sent as it is. The result arrives as a
     * "launchApplication" reply.
     */
    @Override
    public void launchApplication(String aut, String type) throws IOException {
        sendCommand("launchApplication " + type + " " + Utils.urlencode(aut));
    }

    @Override
    public void addTestRunnerExitListener(ITestRunnerExitListener l) {
        super.addTestRunnerExitListener(l);
    }
 
    @Override
    protected void removeTestRunnerExitListener(ITestRunnerExitListener l) {
        super.removeTestRunnerExitListener(l);
    }

    /**
     * The parser thread is told first so it knows the process is about to be killed before the
     * base class kills it.
     */
    @Override
    public void kill() {
        assert parserThread != null;
        parserThread.processAboutToBeKilled(); // before real process is killed
        super.kill();
    }

    /**
     * @param reportFile the reportFile to set
     */
    public void setReportFile(String reportFile) {
        // Only stored and returned here; nothing in this class reads it.
        this.reportFile = reportFile;
    }

    /**
     * @return the reportFile
     */
    public String getReportFile() {
        return reportFile;
    }

}
