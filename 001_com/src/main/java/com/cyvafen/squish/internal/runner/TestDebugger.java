/*
 * Runs a test under a debugger: it turns the runner's "SDBG:" output lines into listener callbacks
 * and sends debugger commands back. handleLine parses each payload (variable bindings, stop
 * locations, object-lookup errors, eval answers and frame info) and updates the suspended and
 * stepping flags. It then queues a TestDebuggerEventDispatcher on the runnable executor, so
 * listeners are called there and not on the thread that called handleLine. Control methods
 * (stepInto, stepOver, stop) record the expected next stop reason before acting, and handleLine
 * reads that reason to choose which event a later "@line" message produces.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.RunnableExecutor;
import com.cyvafen.squish.runner.IRunnerManager;
import com.cyvafen.squish.runner.ITestDebugger;
import com.cyvafen.squish.runner.ITestDebuggerEventListener;
import com.cyvafen.squish.runner.ITestRunnerExitListener;
import com.cyvafen.squish.runner.Variable;
import com.cyvafen.squish.runner.XmlParserThread;
import com.cyvafen.squish.util.EventDispatcher;
import com.cyvafen.squish.util.SystemProcess;
import com.cyvafen.squish.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TestDebugger extends AbstractTestRunner implements ITestDebugger {
  /**
   * Set true whenever a stop, variable reply or lookup error is parsed, and false by stepping and
   * resuming.
   */
  private boolean suspended = false;
  private boolean stepping = false;
  private boolean isFirstBreakpoint = true;

  private String reportFile = null;

  /**
   * Only held and exposed here; nothing in this class reads it.
   */
  private XmlParserThread parserThread = null;

  public XmlParserThread getParserThread() {
    return parserThread;
  }

  public void setParserThread(XmlParserThread parserThread) {
    this.parserThread = parserThread;
  }

  /**
   * Touched only from runnables queued on runnableExecutor (add, remove and the dispatcher's
   * iteration), so listener changes and event delivery happen in queue order.
   */
  private final EventDispatcher<ITestDebuggerEventListener> debugEventListeners
    = new EventDispatcher<ITestDebuggerEventListener>();

  /**
   * One-shot runnable: the creator sets EVENT plus the fields that event uses, then queues it, and
   * the fields that event does not use stay null or zero. Each listener call is wrapped in its own
   * try/catch on Throwable, so one failing listener is logged and the rest are still notified.
   */
  private class TestDebuggerEventDispatcher implements Runnable
  {
    public String EVENT;
    public int LINE_NUMBER;
    public String ANSWER;
    public String FILE_NAME;
    public Variable[] VARIABLES;
    public String PARENT_VARIABLE;
    public String OBJECT_NAME;
    public String MESSAGE;  

    public TestDebuggerEventDispatcher() {}

    public void run() {
      // EVENT must be set before queueing; it is compared by string, so an unmatched name falls
      // through to the stderr message at the end.
      if( EVENT.equals("breakpointHit") )   {
      for (ITestDebuggerEventListener l : debugEventListeners.getItems()) {
        try {
          l.breakpointHit(FILE_NAME, LINE_NUMBER);
        } catch (Throwable t) {
          Logging.logException(t);
        }
      }  
      } else 
      if( EVENT.equals("breakedOnObjectLookupError") )	 {
      for (ITestDebuggerEventListener l : debugEventListeners.getItems()) {
        try {
          l.breakedOnObjectLookupError(FILE_NAME, LINE_NUMBER, OBJECT_NAME, MESSAGE);
        } catch (Throwable t) {
          Logging.logException(t);
        }
      }    
      } else
      if( EVENT.equals("receivedEvaledExpression") )	 {
      for (ITestDebuggerEventListener l : debugEventListeners.getItems()) {
        try {
          l.receivedEvaledExpression(ANSWER);
        } catch (Throwable t) {
          Logging.logException(t);
        }
      }    
      } else
      if( EVENT.equals("receivedFrameInfo") )	 {
      for (ITestDebuggerEventListener l : debugEventListeners.getItems()) {
        try {
          l.receivedFrameInfo(FILE_NAME, LINE_NUMBER);
        } catch (Throwable t) {
          Logging.logException(t);
        }
      }    
      } else
      if( EVENT.equals("receivedVariables") )	 {
      for (ITestDebuggerEventListener l : debugEventListeners.getItems()) {
        try {
          l.receivedVariables(VARIABLES);
        } catch (Throwable t) {
          Logging.logException(t);
        }
      }    
      } else
      if( EVENT.equals("receivedVariablesWithParent") )	 {
      // Uses the two-argument overload so listeners learn which parent variable the bindings
      // belong to.
      for (ITestDebuggerEventListener l : debugEventListeners.getItems()) {
        try {
          l.receivedVariables(PARENT_VARIABLE, VARIABLES);
        } catch (Throwable t) {
          Logging.logException(t);
        }
      }    
      } else
      if( EVENT.equals("resumed") )	 {
      for (ITestDebuggerEventListener listener: debugEventListeners.getItems()) {
        try {
          listener.resumed();
        } catch (Throwable t) {
          Logging.logException(t);
        }
      }      
      } else
      if( EVENT.equals("stepFinished") )	 {
      for (ITestDebuggerEventListener listener: debugEventListeners.getItems()) {
        try {
          listener.stepFinished(FILE_NAME, LINE_NUMBER);
        } catch (Throwable t) {
          Logging.logException(t);
        }
      }      
      } else
      if( EVENT.equals("steppingInto") )	 {
      for (ITestDebuggerEventListener listener: debugEventListeners.getItems()) {
        try {
          listener.steppingInto();
        } catch (Throwable t) {
          Logging.logException(t);
        }
      }      
      } else
      if( EVENT.equals("steppingOver") )	 {
      for (ITestDebuggerEventListener listener: debugEventListeners.getItems()) {
        try {
          listener.steppingOver();
        } catch (Throwable t) {
          Logging.logException(t);
        }
      }      
      } else
      if( EVENT.equals("suspended") )	 {
      for (ITestDebuggerEventListener listener: debugEventListeners.getItems()) {
        try {
          listener.suspended(FILE_NAME, LINE_NUMBER);
        } catch (Throwable t) {
          Logging.logException(t);
        }
      }      
      } else
        System.err.println("<unknown event>");
    }
  }
  
  enum StopReason { Breakpoint, StepInto, StepOver, ForcedSuspend }
  /**
   * Breakpoint is the resting value; every other reason is reset to it once the stop it
   * anticipated has been reported.
   */
  private StopReason nextStopReason = StopReason.Breakpoint;

  synchronized void setNextStopReason(StopReason r) {
    nextStopReason = r;
  }

  synchronized StopReason getNextStopReason() {
    return nextStopReason;
  }

  /**
   * Returns true only when the line was an "SDBG:" line this method recognised; the five prefix
   * bytes are compared directly before anything is decoded.
   */
  protected boolean handleLine(byte[] buf, int len) {
    if ((buf[0] == 'S') &&
        (buf[1] == 'D') &&
        (buf[2] == 'B') &&
        (buf[3] == 'G') &&
        (buf[4] == ':')) {
      // Payload is the UTF-8 text after the five-byte prefix; the prefix tests below run in order,
      // so the first matching rule wins.
      String s = Utils.createStringFromUtf8(buf, 5, len - 5);
      /* ignore break and delete confirmation */
      if (s.startsWith("break error")) {
        return true;
      }
      if (s.startsWith("break ok")) {
        return true;
      }
      if (s.startsWith("delete error")) {
        return true;
      }
      if (s.startsWith("delete ok")) {
        return true;
      }

      // A dot before the '{' marks child bindings; for "symb x.+obj {…}" the parent becomes "obj"
      // (two characters after the dot, up to the character before the brace). Without a dot the
      // parent is null and the bindings are top-level.
      if (s.startsWith("symb")) {
        String variable = s.substring(0, s.indexOf("{"));
        if (variable.indexOf(".") != -1) {
          variable = variable.substring(variable.indexOf(".")+2, s.indexOf("{")-1);
        } else {
          variable = null;
        }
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
        
        setSuspended(true);
        return true;
      }
      if (s.startsWith("@line") && (!isFirstBreakpoint)) {
        int p = s.indexOf(" ");
        int q = s.indexOf(',', p);
        int lineNo = Integer.valueOf(s.substring(p + 1, q));
        p = s.indexOf(", ", q + 1);
        q = s.length() - 1;
        String path = s.substring(p + 2, q);

        // The stop reason chosen by the last control call decides the event: a breakpoint keeps
        // the reason, while a forced suspend or a step reports its own event and resets the reason
        // to Breakpoint.
        if( getNextStopReason() == StopReason.Breakpoint ) {
          stepping = false;
          TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
          dispatcher.EVENT = "breakpointHit"; 
          dispatcher.FILE_NAME = path;
          dispatcher.LINE_NUMBER = lineNo;
          runnableExecutor.addRunnable(dispatcher);
          setSuspended(true); 
        } else if( getNextStopReason() == StopReason.ForcedSuspend ) {
          stepping = false;
          TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
          dispatcher.EVENT = "suspended"; 
          dispatcher.FILE_NAME = path;
          dispatcher.LINE_NUMBER = lineNo;
          runnableExecutor.addRunnable(dispatcher);
          setSuspended(true);
          setNextStopReason(StopReason.Breakpoint);
        } else if( (getNextStopReason() == StopReason.StepInto) || 
                   (getNextStopReason() == StopReason.StepOver)  ) {
          stepping = false;
          TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
          dispatcher.EVENT = "stepFinished"; 
          dispatcher.FILE_NAME = path;
          dispatcher.LINE_NUMBER = lineNo;
          runnableExecutor.addRunnable(dispatcher);
          setSuspended(true);
          setNextStopReason(StopReason.Breakpoint);
        } else {
          stepping = false;
          TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
          dispatcher.EVENT = "suspended";
          dispatcher.FILE_NAME = path;
          dispatcher.LINE_NUMBER = lineNo;
          runnableExecutor.addRunnable(dispatcher);
          setSuspended(true);
          setNextStopReason(StopReason.Breakpoint);
        }
        
        
        return true;
      }
      // Only reached on the first "@line"; that stop raises no event and leaves suspended
      // unchanged.
      if (s.startsWith("@line") && (isFirstBreakpoint)) {
        isFirstBreakpoint = false;
        return true;
      }
      if (s.startsWith("@objLookupError")) {
        // Splitting into at most five fields keeps tabs inside the message in the last field;
        // field 1 is ignored, and fewer than four fields throws.
        String payload = s.substring(s.indexOf(" ") + 1);
        String[] args = payload.split("\t", 5);
        String msg = "";
        if (args.length < 4) {
          System.err.println("args.length: " + args.length);
          throw new RuntimeException();
        }
        int lineNo = Integer.valueOf(args[0]);
        String path = args[2];
        String objName = Spy.unescape(args[3]);
        if (args.length > 4) {
          msg = Spy.unescape(args[4]);
        }
        stepping = false;
        setSuspended(true);
        TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
        dispatcher.EVENT = "breakedOnObjectLookupError"; 
        dispatcher.FILE_NAME = path;
        dispatcher.LINE_NUMBER = lineNo;
        dispatcher.OBJECT_NAME = objName;
        dispatcher.MESSAGE = msg;
        runnableExecutor.addRunnable(dispatcher);
        return true;
      }
      // The reply mirrors evaluate(), which URL-encodes the script; substring(4) keeps everything
      // after "eval", including any leading space. UTF-8 is a required charset, so the catch
      // branch is not expected to run.
      if (s.startsWith("eval")) {
        String urldecoded;
        try {
          urldecoded = URLDecoder.decode(s.substring(4), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
          urldecoded = e.getMessage();
        }
        TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
        dispatcher.EVENT = "receivedEvaledExpression"; 
        dispatcher.ANSWER = urldecoded;
        runnableExecutor.addRunnable(dispatcher);         
        return true;
      }
      // Tested last so that the prefixed forms above win. For "/s/test.js: 42" the file is
      // "/s/test.js" and the line is 42; splitting at the last colon keeps earlier colons inside
      // the path. This reply does not change the suspended flag.
      if (s.matches(".*: [0-9]+")) {
        String file = s.substring(0, s.lastIndexOf(":"));
        Integer line = Integer.valueOf(s.substring(s.lastIndexOf(":")+2));
        TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
        dispatcher.EVENT = "receivedFrameInfo"; 
        dispatcher.FILE_NAME = file;  
        dispatcher.LINE_NUMBER = line;
        runnableExecutor.addRunnable(dispatcher); 
        return true;
      }
      return false;
    }
    return false;
  }

  /* parses "{type#name=value,type#+name,...}"; backslash escapes the next character */
  private Variable[] parseVariableBindings(String s) {
    // Expects the string to start with '{' and end with '}'; both are stripped, and "{}" yields an
    // empty array.
    s = s.substring(1, s.length() - 1);

    if (s.length() == 0) {
      return new Variable[0];
    }

    StringBuilder builder = new StringBuilder();

    List<String> tokens = new LinkedList<String>();

    // The first pass splits on unescaped commas only: "\n" becomes a newline and any other escaped
    // character is kept literally, so "\," keeps a comma inside a token.
    for (int i = 0; i < s.length(); ++i) {
      char ch = s.charAt(i);
      switch (ch) {
        case '\\':
          ++i;
          if (s.charAt(i) == 'n') {
            builder.append('\n');
            break;
          }
          builder.append(s.charAt(i));
          break;
        case ',':
          tokens.add(builder.toString());
          builder = new StringBuilder();
          break;
        default:
          builder.append(ch);
      }
    }
    // The text after the last comma forms the final token, so n separators give n+1 variables.
    tokens.add(builder.toString());

    Variable[] vars = new Variable[tokens.size()];

    int i = 0;
    // Type is the text before the first '#'. Without a later '=', the token is name-only and a
    // leading '+' is dropped ("obj#+child" gives type "obj", name "child"). Otherwise "int#x=5"
    // gives type "int", name "x", value "5", and any further '=' stay in the value.
    for (String token : tokens) {
      int hash = token.indexOf('#');
      String type = token.substring(0, hash);
      int equals = token.indexOf('=', hash + 1);
      if (equals == -1) {
        int begin;
        if (token.charAt(hash + 1) == '+') {
          begin = hash + 2;
        } else {
          begin = hash + 1;
        }
        if (token.length() < begin) {
          begin = token.length();
        }
        String name = token.substring(begin);
        Variable element = new Variable(type, name);
        vars[i++] = element;
      } else {
        String name = token.substring(hash + 1, equals);
        String value = token.substring(equals + 1);
        Variable element = new Variable(type, name, value);
        vars[i++] = element;
      }
    }
    return vars;
  }

  public TestDebugger(IRunnerManager mgr, RunnableExecutor re) {
    super(mgr, re);
  }

  public TestDebugger(IRunnerManager mgr, SystemProcess p, RunnableExecutor re) {
    this(mgr, re);
    // Attaches only after the plain constructor has set up the runner and executor.
    attachToProcess(p);
  }

  public void addEventListener(final ITestDebuggerEventListener listener) {
    // Queued rather than applied at once, so a new listener does not receive events queued before
    // it.
    runnableExecutor.addRunnable(new Runnable() {
        public void run() {
          debugEventListeners.addListener(listener);
        }
    });
  }

  public void removeEventListener(final ITestDebuggerEventListener listener) {
    runnableExecutor.addRunnable(new Runnable() {
        public void run() {
          debugEventListeners.removeListener(listener);
        }
    });
  }

  public void addBreakpoint(String path, int line) throws IOException {
    // The "break ok" and "break error" confirmations are swallowed by handleLine, so no success or
    // failure is reported back.
    sendCommand("break " + escapePath(path) + ":" + line);
  }

  public void removeBreakpoint(String path, int line) throws IOException {
    sendCommand("delete " + escapePath(path) + ":" + line);
  }

  public void setObjectNotFoundDebugging(boolean flag) throws IOException {
    if (flag) {
      sendCommand("enableObjectNotFoundDebugging");
    } else {
      sendCommand("enableObjectNotFoundDebugging false");
    }
  }

  public void stepInto() throws IOException {
    // Flags and the steppingInto event come first, and the reason is set before "step" is sent, so
    // the resulting "@line" is reported as stepFinished. If sendCommand throws, these changes
    // remain.
    stepping = true;
    setSuspended(false);
    TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
    dispatcher.EVENT = "steppingInto"; 
    runnableExecutor.addRunnable(dispatcher);   
    setNextStopReason(StopReason.StepInto);
    sendCommand("step");
  }

  public void stepOver() throws IOException {
    stepping = true;
    setSuspended(false);
    TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
    dispatcher.EVENT = "steppingOver"; 
    runnableExecutor.addRunnable(dispatcher);  
    setNextStopReason(StopReason.StepOver);
    sendCommand("next");
  }

  public void stepReturn() {
    /* TODO: Implement */
  }

  public boolean isStepping() {
    return stepping;
  }

  public void stop() {
    // Sets ForcedSuspend first so that the next "@line" is reported as suspended. The break
    // request goes to the runner's process id through Utils.runProcessComm instead of sendCommand.
    setNextStopReason(StopReason.ForcedSuspend);
    List<String> args = new ArrayList<String>();
	args.add("break");
	Utils.runProcessComm(this.getProcess().getPid().toString(), args);
  }

  public void resume() throws IOException {
    resume(ITestDebugger.ResumeTestExecutionMode.PLAIN);
  }

  /**
   * Only ONF_HANDLE_CURRENT_AS_ERROR differs on the wire ("continue skipCurrentError"); the other
   * modes send plain "continue". The resumed event is queued only after the command was sent
   * without an exception, but suspended is cleared before sending.
   */
  public void resume(ITestDebugger.ResumeTestExecutionMode mode) throws IOException {
    setSuspended(false);
    if (mode == ITestDebugger.ResumeTestExecutionMode.PLAIN) {
      sendCommand("continue");
    } else if (mode == ITestDebugger.ResumeTestExecutionMode.ONF_RETRY) {
      sendCommand("continue");
    } else if (mode == ITestDebugger.ResumeTestExecutionMode.ONF_HANDLE_CURRENT_AS_ERROR) {
      sendCommand("continue skipCurrentError");
    } else if (mode == ITestDebugger.ResumeTestExecutionMode.ONF_HANDLE_ALL_AS_ERROR) {
      sendCommand("continue");
    }
    TestDebuggerEventDispatcher dispatcher = new TestDebuggerEventDispatcher();
    dispatcher.EVENT = "resumed"; 
    runnableExecutor.addRunnable(dispatcher);   
  }

  private void setSuspended(boolean b) {
    this.suspended = b;
  }

  public boolean isSuspended() {
    return suspended;
  }

  public void getVariableBindings() throws IOException {
    // Returns nothing; any reply arrives later through handleLine.
    sendCommand("print variables");
  }

  public void getBacktrace() throws IOException {
    sendCommand("backtrace");
  }

  public void getVariableBindings(Variable object) throws IOException {
    // The internal name is sent with a '+' prefix to request the children of that variable.
    sendCommand("print variables +" + object.getInternalName());
  }

  public void evaluate(String script) throws IOException {
    // URL-encoding keeps the whole script on one command; the "eval" reply is URL-decoded in
    // handleLine.
    sendCommand("eval " + Utils.urlencode(script));
  }

  @Override
  public void addTestRunnerExitListener(final ITestRunnerExitListener l) {
    super.addTestRunnerExitListener(l);
  }

  @Override
  protected void removeTestRunnerExitListener(ITestRunnerExitListener l) {
    super.removeTestRunnerExitListener(l);
  }

  public void setReportFile(String reportFile) {
    // Only stored and returned here; this class does not read it.
    this.reportFile = reportFile;
  }

  public String getReportFile() {
    return reportFile;
  }

}
