package com.cyvafen.squish.util;

import com.cyvafen.squish.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Helper to run squish tools like squishrunner
 * 
 * A ToolRunner will create a {@link SystemProcess} and read stderr as well as stdout
 */
public class ProcessToolRunner implements IToolRunner {
	
	/** used for {@link #start(int)} to start the tool without specific flags and stderr/stdout separated */
	public static final int NOSTARTFLAG = 0;
	/** used for {@link #start(int)} to kill the tool on shutdown */
	public static final int KILLONSHUTDOWN = (1<<0);
	/** used for {@link #start(int)} to start the tool with merged stderr and stdout */
	public static final int MERGESTDERRANDSTDOUT = (1<<1);

	private List<String> args = null;
	private Map<String, String> envVars = null;
	private String stdin = null;
	private SystemProcess proc = null; 
	private Thread outthread, errthread;
	private OutputReader reader; // for stdout
	private OutputReader errors; // for stderr
	
	/**
	 * Exception to indicate the requested application could not be run
	 */
	public static class NonExecutableApplicationException extends Exception {
		private static final long serialVersionUID = 1L;
		private String app;
		/** Getter for the application name which is not runnable
		 * @return Name of the non runnable application */
		public String getApplication() {
			return app;
		}
		/** Constructor
		 * @param app The name of the non runnable application */
		public NonExecutableApplicationException(String app) {
			super(String.format(Messages.getString("ProcessToolRunner.errorExecutingSquishTool"), app)); //$NON-NLS-1$
			this.app = app;
		}
	}
	
	/** Sets text for stdin field
	 * @param stdin Text for stdin */
	public void setStdin(String stdin) {
		this.stdin = stdin;
	}

	/**
	 * helper class to read Output from a stream
	 */
	class OutputReader implements Runnable {
		private Reader outReader = null;
		private final StringBuilder buffer = new StringBuilder();
		/**
		 * Create OutputReader for InputStream
		 * @param stream The stream for which the OutputReader will be constructed
		 */
		OutputReader(InputStream stream) {
			outReader = new InputStreamReader(stream, Charset.forName("UTF-8")); //$NON-NLS-1$
		}
		/** Return the read-out processed output.
		 * @return Processed output 
		 */ 
		public String getOutput() {
			return buffer.toString();
		}
		/** reads available chars from the stream and appends them to the buffer */
        public void run() {
			try {
				char[] cbuf = new char[2048];
				int charsRead;
				// Runs until the child closes the stream, so the thread lives as long as the
				// process output does.
				while ((charsRead = outReader.read(cbuf)) != -1) {
					buffer.append(new String(cbuf,0,charsRead));
				}
			} catch ( IOException e ) {
				Logging.logException("TestDebugger.EventDispatcher.run: Caught exception", e); //$NON-NLS-1$
			}
		}
	}
	
	/** 
	 * 
	 * @return Exit code of the system tool
	 */
	public int getExitCode() {
		// Throws IllegalThreadStateException while the process runs, and NullPointerException
		// before start.
		return proc.exitValue();
	}
	
	/**
	 * Check is the tool is running.
	 * @return Is true if there is a running instance of a running proc object
	 */
	public boolean isRunning() {
		return proc != null && proc.isRunning();
	}
	
	/**
	 * Start the squish tool (default: with killOnShutdown)
	 * @throws IOException In case of invalid arguments
	 * @throws NonExecutableApplicationException 
	 */
	public void start() throws IOException, NonExecutableApplicationException {
		start(KILLONSHUTDOWN);
	}
	
	/**
	 * Start the squish tool with killOnShutdown flag or not.
	 * The boolean flag is internally converted into an integer flag
	 * 
	 * @throws IOException In case of invalid arguments
	 * @param killOnShutdown Defines if the tool is killed on shutdown or not
	 * @throws NonExecutableApplicationException 
	 */
	public void start(boolean killOnShutdown) throws IOException, NonExecutableApplicationException {
		int flags = NOSTARTFLAG;
		if(killOnShutdown) flags |= KILLONSHUTDOWN;
		start(flags);
	}
	
	/**
	 * Execute the tool
	 * @param flags zero or more of ProcessToolRunner.KILLONSHUTDOWN and ProcessToolRunner.MERGESTDERRANDSTDOUT 
	 * @throws IOException 
	 * @throws NonExecutableApplicationException 
	 */
	public void start(int flags) throws IOException, NonExecutableApplicationException {
		// A null argument list fails here with a NullPointerException rather than an IOException,
		// so setArguments must be called first.
		if (args.size() == 0)
			throw new IOException("No arguments given"); //$NON-NLS-1$
		
		String app = args.get(0);
		if (app.length() == 0)
			throw new NonExecutableApplicationException(app);
		
		// check if we are allowed to start a process
		try {
			SecurityManager security = System.getSecurityManager();
			if (security!=null)
				security.checkExec(app);
		} catch (SecurityException se) {
			throw new NonExecutableApplicationException(app);
		}
		
		ProcessBuilder pb = new ProcessBuilder(args);
		// add the given variables on top of the current environment
		if (envVars != null && !envVars.isEmpty())
			pb.environment().putAll(envVars);
		// run the tool from its own directory when given an absolute path
		File exe = new File(args.get(0));
		// A relative or bare command name keeps the caller's working directory.
		if (exe.isAbsolute()) 
			pb.directory(exe.getParentFile());
		// With merged streams, stderr text lands in getStdout and getStderr stays empty.
		pb.redirectErrorStream((flags & ProcessToolRunner.MERGESTDERRANDSTDOUT)==ProcessToolRunner.MERGESTDERRANDSTDOUT);
		
		Logging.log().info("PTR: [" + this + "] executing Tool with arguments: " + args.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		proc = Utils.createProcess(pb, (flags & ProcessToolRunner.KILLONSHUTDOWN)==ProcessToolRunner.KILLONSHUTDOWN);
		// Both streams are drained on their own threads, because a child that fills an unread pipe
		// blocks and would never exit.
		reader = new OutputReader(proc.getInputStream());
		errors = new OutputReader(proc.getErrorStream());

		outthread = new Thread(reader);
		outthread.start();
		errthread = new Thread(errors);
		errthread.start();
		// write stdin if set
		if (stdin != null) {
			Logging.log().info("PTR: [" + this + "] writing " + stdin.getBytes("UTF-8").length + " bytes to process"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			proc.getOutputStream().write(stdin.getBytes("UTF-8")); //$NON-NLS-1$
			// Stdin is sent once; a later start without a new setStdin writes nothing.
			stdin = null;
		}
		// ensure our child process detects that it won't get input anymore
		proc.getOutputStream().close(); 
	}
	
	/**
	 * Execute the tool with killOnShutdown and wait for it to exit
	 * @throws IOException 
	 * @throws NonExecutableApplicationException
	 * @throws InterruptedException 
	 */
	public int execute() throws IOException, InterruptedException, NonExecutableApplicationException {
		return execute(true);
	}

	/**
	 * Run program and wait maximum of 'milliseconds' milliseconds (0: wait forever)
	 * 
	 * @param millis Maximum amount of milliseconds to wait for the program (0 waits indefinitely)
	 * @param flags zero or more of ProcessToolRunner.KILLONSHUTDOWN and ProcessToolRunner.MERGESTDERRANDSTDOUT
	 * @return the exit value of the underlying process object
	 * @throws IOException In case of invalid arguments
	 * @throws NonExecutableApplicationException
	 * @throws InterruptedException - if waitFor() does fail
	 * @throws TimeoutException - if the process did not terminate
	 */
	public int execute(int millis, int flags) throws IOException, InterruptedException, NonExecutableApplicationException, TimeoutException {
		start(flags);
		// A TimeoutException leaves the process running and the reader threads active; the caller
		// has to destroy it.
		proc.waitFor(millis);
		Logging.log().info("PTR: [" + this + "] Tool process finished with errorcode " +proc.exitValue()); //$NON-NLS-1$ //$NON-NLS-2$
		// Joining the readers after the process ends makes sure both buffers hold all output
		// before they are read.
		outthread.join();
		errthread.join();
		String errorstring = getStderr();
		if(errorstring.length()>0) {
			Logging.log().warning("PTR: [" + this + "] Tool process finished with errorcode " +proc.exitValue()); //$NON-NLS-1$ //$NON-NLS-2$
			Logging.log().warning("PTR: [" + this + "] content from stderr: " +  errorstring); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return proc.exitValue();
	}
	
	/**
	 * Run program with killOnShutdown and wait 'millis' milliseconds (0: wait forever)
	 *
	 * @param millis Maximum amount of milliseconds to wait for the program (0 waits indefinitely)
	 * @return the exit value of the underlying process object
	 * @throws IOException In case of invalid arguments
	 * @throws NonExecutableApplicationException
	 * @throws InterruptedException - if waitFor() does fail
	 * @throws TimeoutException - if the process did not terminate
	 */
	public int execute(int millis) throws IOException, InterruptedException, NonExecutableApplicationException, TimeoutException {
		return execute(millis, KILLONSHUTDOWN);
	}
	
	
	/** Calls {@link SystemProcess#destroy()} on the underlying process if it is running
	 * @see SystemProcess#destroy
	 */
	public void destroy() {
		if(proc != null && proc.isRunning())
			proc.destroy();
	}

	/**
	 * Runs the program and then waits for it to exit
	 * @param killOnShutdown Defines if the tool is killed on shutdown or not
	 * @return the exit value of the underlying process object
	 * @throws IOException In case of invalid arguments
	 * @throws InterruptedException When waiting for the program was interrupted
	 * @throws NonExecutableApplicationException
	 */
	public int execute(boolean killOnShutdown) throws InterruptedException, IOException, NonExecutableApplicationException  {
		try {
			return execute(0, (killOnShutdown ? ProcessToolRunner.KILLONSHUTDOWN : ProcessToolRunner.NOSTARTFLAG));
		} catch (TimeoutException e) {
			// A timeout cannot happen with millis 0, but the checked exception is still mapped to
			// keep this signature.
			throw new InterruptedException(e.getMessage());
		}
	}
	
	/** Sets the arguments for the command
	 * @param args The arguments to set */
	public void setArguments(List<String> args) {
		this.args = args;
	}

	/** Set the environment variables. 
	 * @param _envVars The environment variables to set
	 * @see ProcessBuilder#environment()
	 */
	public void setEnvVars(Map<String, String> _envVars) {
		this.envVars = _envVars;
	}
	
	/** 
	 * @return Return the OutputReader's buffer
	 * @see OutputReader 
	 */
	public String getStdout() {
		// Reading before the reader thread has been joined may return partial output; null before
		// start.
		return reader.getOutput();
	}

	/**
	 * @return Return the OutputReader's buffer
	 * @see OutputReader
	 */
	public String getStderr() {
		return errors.getOutput();
	}

}
