package com.cyvafen.squish.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.model.suitesettings.ToolkitWrappers;
import com.cyvafen.squish.runner.ToolsCapabilities.Capability;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.server.SquishServerException;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.Pair;
import com.cyvafen.squish.util.ProcessToolRunner;
import com.cyvafen.squish.util.SystemProcess;
import com.cyvafen.squish.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Creates the process for running the squishrunner and runner-specific tools.
 */
public class RunnerProcessFactory {

	/**
	 * Creates a squishrunner process that starts (or attaches to) an
	 * application under test.
	 * 
	 * @param application
	 *            path to the application under test, or the name of the
	 *            attachable application
	 * @param applicationArgs
	 *            argument strings (can be null) passed to the application during
	 *            start, they are not split, so keys should be listed with their
	 *            value as one entry, if they refer to each other
	 * @param isAttachable
	 *            True connects the squishrunner to an attachable application
	 *            instead of starting it
	 * 
	 * @return the started squishrunner process
	 * 
	 * @throws IOException
	 *             if there were any start up problems
	 */
	public static SystemProcess getAppStarterRunner(TestSuiteInformation suiteinfo,
			String application, List<String> applicationArgs,
			Integer logLevel, boolean isAttachable, RunnerConfig runnerConfig) throws IOException {
		SquishServer srv = SquishServer.getInstance();
		try {
			srv.initializeSquishServer();
		} catch (SquishServerException e) {
			throw new IOException(e.getMessage());
		}
		// Order matters: the mode switch and suite directory go first, then options, and the AUT
		// or attach target last so that applicationArgs directly follow the application.
		List<String> cmd = new ArrayList<String>();
		// builds up command and arguments for squishrunner
		cmd.add("--startapp");
		cmd.add("--suitedir");
		cmd.add(suiteinfo.getTestSuiteDirectory());
		String cwd = suiteinfo.getTestSuiteSettings().getWorkingDirectory(true);
		// An empty working directory adds no --cwd at all; the two placeholder values are mapped
		// to the runner's @app and @server tokens.
		if (!"".equals(cwd)){
			cmd.add("--cwd");
			if (cwd.equals("<AUT_path>"))
				cmd.add("@app");
			else if (cwd.equals("<CWD_of_Server>"))
				cmd.add("@server");
			else
				cmd.add(cwd);
		}
		// --device is only passed when the runner reports support for it, the suite's AUT uses the
		// Android wrapper, and a device is configured.
		if (ToolsFactory.getToolsCapabilities().hasCapability(
				Capability.RunnerSupportsDeviceOption)) {
			if (suiteinfo.getTestSuiteSettings().getApplicationUnderTest().getToolkitWrappers().contains(ToolkitWrappers.Android))
			{
		        if (runnerConfig.hasAndroidDevice()) {
		            cmd.add("--device");
		            cmd.add(runnerConfig.getAndroidDevice());
		        }
			}
		}
		// Attaching needs tools API version 5 or later (StartAppSupportsAttach); failing early
		// gives a clear error instead of an unknown-option failure in squishrunner.
		if (isAttachable) {
			if (!ToolsFactory.getToolsCapabilities().hasCapability(
					Capability.StartAppSupportsAttach)) {
				throw new IOException(
						"Squishrunner does not support --attach option, but connecting to an attachable application was request: "
								+ application);
			}
			cmd.add("--attach");
			cmd.add(application);
		} else {
			cmd.add("--aut");
			cmd.add(application);
			if (applicationArgs != null) {
				// Each entry becomes exactly one argv element, so an entry containing spaces is
				// passed as a single argument.
				cmd.addAll(applicationArgs);
			}
		} 
		return createSquishRunnerProcess(cmd, logLevel);
	}

	
	/**
	 * Creates a squishrunner process that opens the given URL.
	 * 
	 * @param url
	 *            the url that will be opened
	 * @param logLevel
	 *            the desired log level
	 * @return the started squishrunner process
	 * @throws IOException
	 *             if there were any start up problems
	 */
	public static SystemProcess getWebAppStarterRunner(TestSuiteInformation suiteinfo,
            String url,Integer logLevel) throws IOException {
	    // The server must be initialized before the command line is built, because the shared
	    // builder reads its host and port.
	    SquishServer srv = SquishServer.getInstance();
        try {
            srv.initializeSquishServer();
        } catch (SquishServerException e) {
            throw new IOException(e.getMessage());
        }
        List<String> cmd = new ArrayList<String>();
        // builds up command and arguments for squishrunner
        cmd.add("--startapp");
        cmd.add("--suitedir");
        cmd.add(suiteinfo.getTestSuiteDirectory());
        cmd.add("--url");
        cmd.add(url);
		return createSquishRunnerProcess(cmd, logLevel);
	}

	/**
	 * Create a runner to inspect an already running AUT
	 * 
	 * @return a Process with an started squishrunner in inspection mode
	 */
	public static SystemProcess createInspectRunner(int autId, TestSuiteInformation suiteinfo, Integer logLevel)
			throws IOException, RunnerManagerException {
		SquishServer srv = SquishServer.getInstance();
		try {
			srv.initializeSquishServer();
		} catch (SquishServerException e) {
			throw new IOException(e.getMessage());
		}
		// Uses the initialized server's address and delegates to the overload that takes an
		// explicit host and port.
		Pair<String, Integer> hostAndPort = srv.getHostAndPort();
		return createInspectRunner(autId, suiteinfo, logLevel, hostAndPort.first, hostAndPort.second);
	}
	
	/**
	 * Create a runner to inspect an already running AUT
	 * 
	 * @return a Process with an started squishrunner in inspection mode
	 */
	public static SystemProcess createInspectRunner(int autId, TestSuiteInformation suiteinfo, Integer logLevel, String serverHost, int serverPort)
			throws IOException, RunnerManagerException {
		// Host and port are added here explicitly, so the process is created with server=false to
		// avoid passing them twice.
		List<String> cmd = new LinkedList<String>();
		cmd.add("--host");
		cmd.add(serverHost);
		cmd.add("--port");
		cmd.add(new Integer(serverPort).toString());
		cmd.add("--inspect");
		cmd.add("--suitedir");
		cmd.add(suiteinfo.getTestSuiteDirectory());
		// Only ids of 0 or more are accepted; -1 and below mean no AUT was selected and raise
		// RunnerManagerException.
		if (autId > -1) {
			cmd.add("--autid");
			cmd.add(autId + "");
		} else {
			throw new RunnerManagerException(Messages.getString("RunnerProcessFactory.missingAppIdError"));
		}
		return createSquishRunnerProcess(cmd, false, false, logLevel);
	}

	/**
	 * Create a Record mode runner
	 * 
	 * @return a Process with an started squishrunner in record mode
	 */
	public static SystemProcess getRecordRunner(IRecordParameters recordParams, TestSuiteInformation suiteinfo, String outFileName,
			Iterable<Integer> autIds, Integer logLevel, boolean startRecordFlag) throws IOException {
		SquishServer srv = SquishServer.getInstance();
		try {
			srv.initializeSquishServer();
		} catch (SquishServerException e) {
			throw new IOException(e.getMessage());
		}
		List<String> cmd = new LinkedList<String>();
		cmd.add("--record");
		cmd.add("--suitedir");
		cmd.add(suiteinfo.getTestSuiteDirectory());
		cmd.add("--outfile");
		cmd.add(outFileName);
		cmd.add("--lang");
		cmd.add(recordParams.getLang());
		if (recordParams.getScriptSync().equals("waitfor"))
			cmd.add("--useWaitFor");
		if (recordParams.disableEventCompression())
			cmd.add("--disableEventCompression");
		if (startRecordFlag)
			cmd.add("--recordStart");
	
		// One --autid pair per id; an empty iterable records with no --autid options.
		for (int autId : autIds) {
			cmd.add("--autid");
			cmd.add(autId + "");
		}
		return createSquishRunnerProcess(cmd, logLevel);
	}

	/**
	 * Create Debugger mode process.
	 * 
	 * Passes parameters to an instance of a runner process and aligns reports in
	 * expected XML format.
	 * 
	 * @param runParams
	 *            the parameters that will be applied to the runner process during
	 *            creation
	 * @param reportFile
	 *            this file is used for receiving the XML test results
	 * @param logLevel
	 *            the desired log level for the squishrunner call
	 * @return returns a process with a started squishrunner arranged to fit the
	 *         needs of the debugger mode
	 * @throws IOException
	 *             if there were any start up problems
	 */
	public static SystemProcess getDebuggerRunner(ITestRunParameters runParams,
			File reportFile,Integer logLevel) throws IOException {
	    SquishServer srv = SquishServer.getInstance();
        try {
            srv.initializeSquishServer();
        } catch (SquishServerException e) {
            throw new IOException(e.getMessage());
        }
        List<String> cmdlist = new LinkedList<String>();
		cmdlist.add("--testcase");
		// The test case path is made absolute and the suite path canonical, so squishrunner
		// resolves both independently of its working directory, which is the Squish bin directory.
		File testCase = new File(runParams.getTestCaseIdentifier());
		File testSuite = new File(runParams.getTestSuiteInformation().getTestSuiteDirectory());
		cmdlist.add(testCase.getAbsolutePath());
		cmdlist.add("--suitedir");
		cmdlist.add(testSuite.getCanonicalPath());
		cmdlist.add("--ide");
		cmdlist.add("--debug");

		// A negative snooze factor means unset, so the runner's default is kept.
		if (runParams.getSnoozeFactor() >= 0){
			cmdlist.add("--snoozeFactor");
			cmdlist.add(new Float(runParams.getSnoozeFactor()).toString());
		}
		if (ToolsFactory.getToolsCapabilities().hasCapability(
				Capability.RunnerSupportsInteractiveOption))
			cmdlist.add("--interactive");
		String resultDir = runParams.getResultDirectory();
		if (resultDir != null && resultDir.length() > 0) {
			if (ToolsFactory.getToolsCapabilities().hasCapability(
					Capability.ResultDirOption)) {
				cmdlist.add("--resultdir");
				cmdlist.add(runParams.getResultDirectory());
			} else {
				File resultdir = new File(resultDir);
				if (!resultdir.exists() && !resultdir.mkdirs())
					throw new IOException(String.format(
							"Could not create result directory: %s",
							resultDir));
				File suitedir = new File(resultdir, testSuite.getName());
				if (!suitedir.exists() && !suitedir.mkdirs())
					throw new IOException(
							String.format(
									"Could not create Test Suite directory %s in result directory: %s",
									testSuite.getName(), resultDir));
				File casedir = new File(suitedir, testCase.getName());
				if (!casedir.exists() && !casedir.mkdirs())
					throw new IOException(
							String.format(
							"Could not create Test Case directory %s in directory: %s",
							testCase.getName(), suitedir.getAbsolutePath()));
			}
		}
		// Picks the newest XML report format the runner supports: xml3 with BDD support, xml2.2
		// with table verification points, otherwise xml2.1.
		cmdlist.add("--reportgen");
		if (ToolsFactory.getToolsCapabilities().hasCapability(
				Capability.BDDSupport))
			cmdlist.add("xml3," + reportFile.getAbsolutePath());
		else if (ToolsFactory.getToolsCapabilities().hasCapability(
				Capability.TableVPs))
			cmdlist.add("xml2.2," + reportFile.getAbsolutePath());
		else
			cmdlist.add("xml2.1," + reportFile.getAbsolutePath());
		Map<String, String>  env = new HashMap<String, String>();
		// Global script directories are passed through the environment, not the command line.
		if (!Utils.isEmpty(runParams.getGlobalScriptDirectories())) {
			env.put("SQUISH_SCRIPT_DIR", runParams.getGlobalScriptDirectories());
		}
        if (ToolsFactory.getToolsCapabilities().hasCapability(
                Capability.RunnerSupportsDeviceOption)) {
            if (runParams.getRunnerConfig().hasAndroidDevice()) {
                cmdlist.add("--device");
                cmdlist.add(runParams.getRunnerConfig().getAndroidDevice());
            }
        }
        return createSquishRunnerProcess(cmdlist,logLevel,env);
	}

	/**
	 * A tool process that runs squishrunner with a single option, without server host/port and
	 * with log level 0.
	 */
	private static ProcessToolRunner createSquishRunnerToolProcess(String singleArg,String squishDir) {
        List<String> cmd = new LinkedList<String>();
        cmd.add(singleArg);
        return createSquishRunnerToolProcess(cmd,false,0,squishDir);
    }
	
	private static ProcessToolRunner createSquishRunnerToolProcess(String singleArg) {
	    return createSquishRunnerToolProcess(singleArg,ToolsFactory.getSquishDirectory());
	}

	/**
	 * Creates a tool process that queries the capabilities of the squishrunner.
	 * 
	 * @return the tool process running "squishrunner --capabilities"
	 * @throws IOException
	 */
	public static ProcessToolRunner getCapabilitiesRunner(String squishDir) throws IOException {
	    return createSquishRunnerToolProcess("--capabilities",squishDir);
	}

	public static ProcessToolRunner getToolsVersionRunner(String squishDir) throws IOException {
	    return createSquishRunnerToolProcess("--toolsVersion",squishDir);
	}

	/**
	 * Creates a tool process that queries the supported script languages.
	 * 
	 * @return the tool process running "squishrunner --scriptLanguages"
	 * @throws IOException
	 */
	public static ProcessToolRunner getScriptLanguageSupportRunner() throws IOException {
	    return createSquishRunnerToolProcess("--scriptLanguages");
	}
	
	/**
	 * Creates a tool process that queries the squishrunner version.
	 * 
	 * @return the tool process running "squishrunner --version"
	 * @throws IOException
	 */
	public static ProcessToolRunner getVersionRunner() throws IOException {
	    return createSquishRunnerToolProcess("--version");
	}
	
	
	/**
	 * Uses log level 0 and the configured Squish directory; with server=true the current server
	 * host and port are prepended.
	 */
	public static ProcessToolRunner createSquishRunnerToolProcess(List<String> cmd, boolean server) 
	{
	    return createSquishRunnerToolProcess(cmd, server, 0, ToolsFactory.getSquishDirectory());
	}

	/**
	 * Creates a tool process that runs the squishrunner sanity check.
	 * 
	 * @return the tool process running "squishrunner --sanityCheck"
	 * @throws IOException
	 */
	public static ProcessToolRunner getSanityCheckRunner(String squishDir) throws IOException {
	    return createSquishRunnerToolProcess("--sanityCheck",squishDir);
	}

	/**
	 * The key is passed as a plain command-line argument.
	 */
	public static ProcessToolRunner getWriteLicenseKeyRunner(String key,String squishDir) throws IOException {
	    List<String> cmd = new ArrayList<String>();
		cmd.add("--writeLicenseKey");
		cmd.add("--licenseKey");
		cmd.add(key);
		return createSquishRunnerToolProcess(cmd,false,0,squishDir);
	}
	
	public static SystemProcess createSquishRunnerProcess(List<String> cmd,
			Integer logLevel, Map<String, String>  env) throws IOException {
		return createSquishRunnerProcess(cmd, false, logLevel, env);
	}
	

	public static SystemProcess createSquishRunnerProcess(List<String> cmd,
			Integer logLevel) throws IOException {
		return createSquishRunnerProcess(cmd, false, logLevel, new HashMap<String, String>());
	}

	public static SystemProcess createSquishRunnerProcess(List<String> cmd,
			boolean mergeStderrWithStdout, Integer logLevel, Map<String, String> env)
			throws IOException {
	    return createSquishRunnerProcess(cmd, mergeStderrWithStdout, true, logLevel, env);
	}
	
	
	public static SystemProcess createSquishRunnerProcess(List<String> cmd,
			boolean mergeStderrWithStdout, Integer logLevel)
			throws IOException {
		return createSquishRunnerProcess(cmd, mergeStderrWithStdout, true, logLevel, new HashMap<String, String>());
	}

	public static SystemProcess createSquishRunnerProcess(List<String> cmd,
			boolean mergeStderrWithStdout, boolean server, Integer logLevel)
			throws IOException {
		return createSquishRunnerProcess(cmd, mergeStderrWithStdout, server, logLevel, new HashMap<String, String>());
	}
	
	/**
	 * Only prepares the tool runner; the process starts when the caller executes it.
	 */
	public static ProcessToolRunner createSquishRunnerToolProcess(List<String> cmd, boolean server, Integer logLevel, String squishDir) {
		ProcessToolRunner pt = new ProcessToolRunner();
		pt.setArguments(createSquishRunnerCommandline(cmd, server, logLevel, squishDir));
		return pt;
	}

	/**
	 * Every other createSquishRunnerProcess overload ends here. The process runs in
	 * <squishDir>/bin, and env entries are added to the inherited environment rather than
	 * replacing it.
	 */
	public static SystemProcess createSquishRunnerProcess(List<String> cmd,
			boolean mergeStderrWithStdout, boolean server, Integer logLevel, Map<String, String> env)
			throws IOException {
		List<String> runnerCmd = createSquishRunnerCommandline(cmd, server, logLevel,ToolsFactory.getSquishDirectory());
		ProcessBuilder pb = new ProcessBuilder(runnerCmd);
		pb.redirectErrorStream(mergeStderrWithStdout);
		if (env != null && !env.isEmpty())
			pb.environment().putAll(env);
		pb.directory(new File(ToolsFactory.getSquishDirectory(), "bin"));
		Logging.log().info(
				"squishrunner: About to start process: " + runnerCmd);
		return Utils.createProcess(pb, true);
	}

	/**
	 * Resulting order: binary, optional --host/--port, optional --debugLog, then cmd. Options that
	 * must come before the mode switch are therefore added here.
	 */
	private static List<String> createSquishRunnerCommandline(List<String> cmd, boolean server, Integer logLevel, String squishDir) {
		SquishServer srv = SquishServer.getInstance();
		List<String> runnerCmd = new LinkedList<String>();
		runnerCmd.add(getSquishRunnerBinary(squishDir));
        if (server) {
            Pair<String, Integer> hostAndPort = srv.getHostAndPort();
            runnerCmd.add("--host");
            runnerCmd.add(hostAndPort.first);
            runnerCmd.add("--port");
            runnerCmd.add(hostAndPort.second.toString());
        }
		String debugLog = SquishServer.getDebugLogArgument(logLevel);
		// An empty debug log argument means no --debugLog is passed.
		if (debugLog.length() > 0) {
			runnerCmd.add("--debugLog");
			runnerCmd.add(debugLog);
		}
		runnerCmd.addAll(cmd);
		return runnerCmd;
	}

	private static String getSquishRunnerBinary(String squishDir) {
		return Utils.getSquishBinaryPath(squishDir, "squishrunner");
	}


}
