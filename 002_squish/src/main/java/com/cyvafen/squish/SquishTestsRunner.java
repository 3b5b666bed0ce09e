/*
 * Runs the configured Squish test suites for one Jenkins build step and keeps the worst build
 * result seen. The constructor builds the SquishConfiguration and logs the setup, then run()
 * checks it and makes a working directory. It runs each suite on the node through the remoting
 * channel and copies the result files into a folder under the build's root dir. Those results are
 * then either uploaded to the test center or summarized into summary.xml with a SquishBuildAction.
 * Callers are expected to construct the runner, call run(), then read getResult(); the result
 * field only ever moves to a worse value.
 */
package com.cyvafen.squish;

import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.teamserver.TeamServerResultImporterUtil;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.Util;
import hudson.model.Computer;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.remoting.VirtualChannel;
import hudson.slaves.SlaveComputer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jenkins.model.Jenkins;

public class SquishTestsRunner {

    private Run<?, ?> build;
    private FilePath workspace;
    private Launcher launcher;
    private TaskListener listener;
    private SquishConfiguration squishConfiguration;
    private File squishResultsPath;
    private PrintStream hudsonLog;
    private Result result;
    private boolean addSquishBuildAction;

    public SquishTestsRunner(Run<?,?> build, FilePath workspace, Launcher launcher, TaskListener listener,  JobConfiguration jobConfiguration) throws IOException, InterruptedException
    {
        // Uses the build's environment for the given listener as the context environment.
        this(build, workspace, launcher, listener, jobConfiguration, build.getEnvironment(listener));
    }

    public SquishTestsRunner(Run<?,?> build, FilePath workspace, Launcher launcher, TaskListener listener,  JobConfiguration jobConfiguration, EnvVars contextEnvironment) throws IOException, InterruptedException
    {
        // The logger is fetched first so that logVersion() and the error path below can print;
        // log() silently does nothing while hudsonLog is null.
        hudsonLog = listener.getLogger();
        logVersion();

        this.build = build;
        this.workspace = workspace;
        this.launcher = launcher;
        this.listener = listener;
        // Start from SUCCESS; setResult() can only lower it.
        result = Result.SUCCESS;
        try 
        {
            squishConfiguration = new SquishConfiguration(jobConfiguration, workspace, listener, contextEnvironment);
            // The results folder sits in the build's root dir and is named after the step's
            // execution timestamp, so separate executions of the step get separate folders.
            squishResultsPath = new File(build.getRootDir(), "squishResults_" + squishConfiguration.getStepExecutionTimeStamp());

        } catch (Exception e ) {
        	// An interruption anywhere in the cause chain is rethrown as a plain
        	// InterruptedException so an aborted build is not reported as a configuration FAILURE.
        	if (chainsInterruptedException(e)) {
            	throw new InterruptedException();
            }
        	log(e);
            // On a configuration error, squishConfiguration stays null: the execution info is not
            // logged and run() returns at once.
            setResult(Result.FAILURE);
            return;
        }

        logExecutionInfo();
    }

    /**
     * Checks run in a fixed order and the first missing or malformed value throws, so only one
     * problem is reported at a time; run() turns that exception into FAILURE before any working
     * directory is created.
     */
    private void validateTeamServerConfiguration() throws SquishException {
    	final RunGlobalPluginConfiguration runGlobalPluginConfiguration = squishConfiguration.getGlobalPluginConfiguration();
    	final String serverAddress = runGlobalPluginConfiguration.getTestCenterHostPort();;
    	// Util.fixNull maps a null id to an empty string, so in practice the emptiness test below
    	// decides.
    	final String credentialId = Util.fixNull(runGlobalPluginConfiguration.getTestCenterCredentialsId());
    	
    	if (serverAddress == null || serverAddress.length() == 0) {
    		throw new SquishException(Messages.TeamServer_mandatoryAddress());
    	}
    	
    	if (credentialId == null || credentialId.length() == 0) {
    		throw new SquishException(Messages.TeamServer_mandatoryCredentials());
    	}
    	
    	try {
    		// Only the syntax of the address is checked here; no connection is attempted.
    		URI.create(serverAddress);
    	} catch (IllegalArgumentException ex) {
    		throw new SquishException(Messages.TeamServer_incorrectAddressFormat(serverAddress));
    	}
    	
    	if (squishConfiguration.getTeamServerProductName() == null || squishConfiguration.getTeamServerProductName().length() == 0) {
    		throw new SquishException(Messages.TeamServer_mandatoryProductName());
    	}
    	
    	if (squishConfiguration.getTeamServerLabels() == null || squishConfiguration.getTeamServerLabels().length() == 0) {
    		throw new SquishException(Messages.TeamServer_mandatoryLabels());
    	}
    	
    	if (squishConfiguration.getTeamServerBatch() == null || squishConfiguration.getTeamServerBatch().length() == 0) {
    		throw new SquishException(Messages.TeamServer_mandatoryBatchName());
    	}
    }
    
    /**
     * Keeps the worse of the two results: with UNSTABLE stored, FAILURE replaces it, while SUCCESS
     * or UNSTABLE leave it unchanged.
     */
    private void setResult(Result result) {
        if(result.isWorseThan(this.result))
            this.result = result;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Needs a non-null squishConfiguration, which is why the constructor only calls it after
     * configuration succeeds.
     */
    private void logExecutionInfo() throws IOException, InterruptedException {
        log("---------------------------------------------");
        logJenkinsAgent();
        log("---------------------------------------------");
        logSquishRunnerBuildInfo();
        log("---------------------------------------------");
        logAbortBuildOnError();
        logResultFolder();
        log("---------------------------------------------");
        logSquishConfiguration();
        log("---------------------------------------------");
        logGlobalPluginConfiguration();
        log("---------------------------------------------");
        logSquishEnvironmentVariables();
        log("---------------------------------------------");
        logTestSuites();
        log("---------------------------------------------");
    }

    public void run() throws IOException, InterruptedException {
        // The constructor has already set FAILURE for a configuration error.
        if (squishConfiguration == null) {
            return;
        }
        // The node is needed later for the Windows service check and for the node name written
        // into the summary.
        Computer computer = workspace.toComputer();
        if (squishConfiguration.getTestSuites().isEmpty()) {
            log("Error: no Squish test suite(s) specified");
            setResult(Result.FAILURE);
            return;
        }
        
        // Team server settings are validated before the working directory is set up, so an invalid
        // setup leaves nothing behind on the node.
        if (squishConfiguration.isSendToTeamServer()) {
        	try {
				validateTeamServerConfiguration();
			} catch (SquishException e) {
				log(e);
				setResult(Result.FAILURE);
				return;
			}
        }

        FilePath workingDir = setupWorkingDir();
        // Set before the loop so that the finally block of the first runSuite() call attaches the
        // SquishBuildAction exactly once for this step.
        this.addSquishBuildAction = true;
        for(final String suite : squishConfiguration.getTestSuites()) {
            // A false return means abort-on-error was triggered; the loop stops at once and the
            // working directory is not deleted.
            if (!runSuite(squishConfiguration, suite, workingDir, computer)) {
                log("Test suite " + suite + " contains errors or fatals, aborting build.");
                return;
            }
        }
        this.addSquishBuildAction = false;

        // A user-supplied result folder is kept; only the temporary squish_<id> directory is
        // removed.
        if (!useCustomWorkingDir()) {
            deleteFile(workingDir);
        }
    }

    /**
     * Returns false only when abort-on-error is enabled and the suite ends with ERROR. Other
     * exceptions are logged and set FAILURE but still return true, so the next suite runs.
     * Interruptions, including an ABORTED suite status, propagate as InterruptedException.
     */
    private boolean runSuite(SquishConfiguration squishConfiguration, String suite, FilePath workingDir, Computer computer) throws InterruptedException
    {
        boolean continueBuild = true;
        HudsonExecutor.Result suiteResult = null;
        try {
            SuiteConfiguration suiteConfiguration = new SuiteConfiguration(suite, squishConfiguration);

            // the service check only applies on Windows with a locally started squishserver
            boolean CHECK_FOR_WINDOWS_SERVICE = !launcher.isUnix() && !isSquishRemoteServerUsed(squishConfiguration);
            if( CHECK_FOR_WINDOWS_SERVICE && isRunningAsWindowsService(computer)) {
                throw new SquishException(
                    "SETUP ERROR: The Jenkins node was started as Windows Service which does not support to run GUI tests." );
            }

            File junitPath = setupJUnitPath(workspace);
            File workingPath = new File(workingDir.getRemote());
            log("SquishBuilder: workingPath="+workingPath);
            final VirtualChannel channel = launcher.getChannel();
            // The HudsonExecutor is executed through the launcher's channel, that is, on the node
            // that owns the workspace, and its Result is sent back here.
            suiteResult = channel.call(
               new HudsonExecutor(
                    squishConfiguration,
                    suiteConfiguration,
                    listener,
                    workingPath,
                    junitPath,
                    CHECK_FOR_WINDOWS_SERVICE) );

            // The build result is updated from the suite status before any copying, so a later
            // copy or upload error cannot hide a failed suite.
            setBuildResult(suiteResult.getStatus());

            File summaryFile = new File(squishResultsPath, "summary.xml");
            // Includes the web report directory, which the later clean-up list omits; in a
            // temporary working dir it is removed together with the whole directory at the end of
            // run().
            Vector<FilePath> resultFiles = getAllResultFiles(workingDir, suiteResult);
            saveResultFiles(resultFiles, squishResultsPath);
            
            // Both paths point at the copies saved in squishResultsPath, not at the node's working
            // directory.
            File xmlResult = new File(squishResultsPath, suiteResult.getResultXmlFileName());
            File webReportDir = new File(squishResultsPath, suiteResult.getWebReportDirName());

            if (squishConfiguration.isSendToTeamServer()) {
            	// In team server mode the copied results are zipped and uploaded with their
            	// attachments, and the local summary and build action are skipped.
            	final File resultsPackage = TeamServerResultImporterUtil.createResultsZipPackage(suiteResult, squishResultsPath);
            	final List<File> attachments = TeamServerResultImporterUtil.createAttachmentsList(suiteResult, squishResultsPath, squishConfiguration.getEnv());
            	TeamServerResultImporterUtil.runUpload(build, listener, squishConfiguration, xmlResult, resultsPackage, attachments);
            }
            
            // Per-suite clean-up of the temporary directory keeps the next suite from picking up
            // this suite's result files.
            if (!useCustomWorkingDir()) {
                Vector<FilePath> resultFilesNoWebReport = getResultFiles(workingDir, suiteResult);
                deleteFiles(resultFilesNoWebReport);
            }
            if (!squishConfiguration.isSendToTeamServer()) {
            	processXmlResult(xmlResult, webReportDir,
                        suiteResult.getRunnerLogFileName(), suiteResult.getServerLogFileName(), suiteResult.getImagesDirectoryName(),
                        summaryFile, computer.getDisplayName(), (String)squishConfiguration.getEnv().get("STAGE_NAME"));
            }

            // Thrown inside the try on purpose: the catch sees an InterruptedException with no
            // cause, so chainsInterruptedException() returns true and it is rethrown.
            if(suiteResult.getStatus() == HudsonExecutor.Result.Status.ABORTED ) {
                throw new InterruptedException();
            }
            else if (squishConfiguration.getAbortBuildOnError() && suiteResult.getStatus() == HudsonExecutor.Result.Status.ERROR) {
                // Overrides whatever setBuildResult() chose only if the new value is worse; for
                // example a stored FAILURE stays FAILURE even when UNSTABLE is requested here.
                if(squishConfiguration.getUnstableBuildOnError())
                    setResult(Result.UNSTABLE);
                else
                    setResult(Result.FAILURE);
                continueBuild = false;
            }
        } catch (Exception e ) {
        	if (chainsInterruptedException(e)) {
            	throw new InterruptedException();
            }
        	log(e);
            setResult(Result.FAILURE);
        } finally {
            // The action is attached after the first suite even if that suite threw, and the flag
            // is cleared in an inner finally so a failing addAction() is never retried for later
            // suites.
            if (!squishConfiguration.isSendToTeamServer()) {
            	if (addSquishBuildAction) {
            		try {
            			build.addAction(new SquishBuildAction(build, squishResultsPath, squishConfiguration.getGlobalPluginConfiguration(), squishConfiguration.getSummaryTitle()));
            		} finally {
            			addSquishBuildAction = false;
            		}
            	}
            }
            // The Squish server is uninitialized after every suite, whether it passed, failed or
            // threw.
            SquishServer.getInstance().uninitializeSquishServer();
        }

        return continueBuild;
    }
    
    /**
     * Follows getCause() down to the deepest cause and tests only that one. For example, an
     * IOException caused by an InterruptedException gives true, while an InterruptedException
     * wrapping an IOException gives false.
     */
    public boolean chainsInterruptedException(Throwable t) {
    	if (t.getCause() != null) {
    		return chainsInterruptedException(t.getCause());
    	}
    	
    	return t instanceof InterruptedException;
    }

    /**
     * Existence is checked again after mkdirs() so a directory that could not be created fails
     * here with a clear IOException instead of later during copying.
     */
    public FilePath createWorkingDir(FilePath dir) throws IOException, InterruptedException
    {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!dir.exists()) {
            throw new IOException("failed to create working directory: " + dir.getRemote());
        }
        return dir;
    }

    /**
     * Builds the name without creating it: "SSS" is the millisecond of the second (000 to 999), so
     * build id 42 at millisecond 137 gives squish_42_137. An existing directory with that name is
     * an error rather than being reused.
     */
    public FilePath getTempWorkingDir(FilePath path, String id) throws IOException, InterruptedException
    {
        SimpleDateFormat sdf = new SimpleDateFormat("SSS");
        id = id + "_" + sdf.format(new Date());

        FilePath dir = path.child("squish_" + id);
        if (dir.exists()) {
            throw new IOException("working directory already exists: " + dir.getRemote());
        }

        return dir;
    }

    private void log(String msg)
    {
        if (hudsonLog != null) {
            hudsonLog.println(msg);
            hudsonLog.flush();
        }
    }
    /**
     * Prints a banner with the message, then the exception and its stack, then recurses into the
     * cause, so every exception in the chain is printed in full.
     */
    private void log(Throwable e)
    {
        if(hudsonLog != null) {
            log("");
            log("--------------------------------------------------------------------------------");
            String msg = "";
            if (!isEmpty(e.getMessage())) { 
                msg = e.getMessage();
            }
            log("Exception: " + msg);                   
            log("--------------------------------------------------------------------------------");
            log("");
            log(e.toString());
            for(StackTraceElement el : e.getStackTrace()) {
                log(el.toString());
            }
            if( e.getCause() != null ) {
                log(e.getCause());
            }
        }
    }

    /**
     * A null or empty result folder means a temporary directory in the workspace is used instead.
     */
    private boolean useCustomWorkingDir() {
        return !(squishConfiguration.getResultFolder() == null ||
                squishConfiguration.getResultFolder().length() == 0);
    }

    private FilePath setupWorkingDir() throws IOException, InterruptedException {
        FilePath workingDir = null;
        if (!useCustomWorkingDir()) {
            workingDir = createWorkingDir(getTempWorkingDir(workspace,build.getId()));
        } else {
            String folder = squishConfiguration.getResultFolder();
            // The FilePath is bound to the launcher's channel, so the folder path is resolved and
            // created on the build node.
            workingDir = createWorkingDir(
                    new FilePath(launcher.getChannel(), folder));
        }
        return workingDir;
    }

    private boolean useDefaultSquishPath(String jobConfigKey) {
        return isEmpty(jobConfigKey) || jobConfigKey.equalsIgnoreCase("Default");
    }

    /**
     * Uses a fixed squish_junit folder in the workspace, created only if absent and otherwise
     * reused as it is. It is returned as a File holding the node-side path string for
     * HudsonExecutor.
     */
    private File setupJUnitPath(FilePath path) throws IOException, InterruptedException{
        FilePath dir = path.child("squish_junit");
        if (!dir.exists()) {
            dir.mkdirs();
            if (!dir.exists()) {
                throw new IOException("failed to create JUnit directory: " + dir.getRemote());
            }
        }
        return new File(dir.getRemote());
    }

    /**
     * Empty names and files that do not exist are skipped, so the returned list holds only
     * existing paths.
     */
    private Vector<FilePath> addResultFile(Vector<FilePath> resultFiles, FilePath workingDir, String fileName) throws IOException, InterruptedException {
        if (fileName.length() == 0) return resultFiles;
        FilePath filePath = new FilePath(workingDir, fileName);
        if (!filePath.exists()) return resultFiles;
        resultFiles.add(filePath);
        return resultFiles;
    }

    /**
     * An absent or missing working directory yields an empty list, so the copy and delete steps
     * then do nothing.
     */
    private Vector<FilePath> getResultFiles(FilePath workingDir, HudsonExecutor.Result result) throws IOException, InterruptedException {
        Vector<FilePath> files = new Vector<FilePath>();
        if (workingDir != null && workingDir.exists()) {
            files = addResultFile(files, workingDir, result.getResultXmlFileName());
            files = addResultFile(files, workingDir, result.getRunnerLogFileName());
            files = addResultFile(files, workingDir, result.getServerLogFileName());
            files = addResultFile(files, workingDir, result.getImagesDirectoryName());
            return files;
        }
        return files;
    }

    private Vector<FilePath> getAllResultFiles(FilePath workingDir, HudsonExecutor.Result result) throws IOException, InterruptedException {
        Vector<FilePath> files = getResultFiles(workingDir, result);
        if (workingDir != null && workingDir.exists()) {
            files = addResultFile(files, workingDir, result.getWebReportDirName());
            return files;
        }
        return files;
    }

    /**
     * mkdir() rather than mkdirs() requires the parent directory (the build root dir) to exist
     * already.
     */
    private void saveResultFiles(Vector<FilePath> files, File destDir) throws IOException, InterruptedException {
        if (!destDir.exists()) {
            if (!destDir.mkdir()) {
                throw new IOException("failed to create directory: " + destDir.getAbsolutePath());
            }
        }
        // The destination is a FilePath on the JVM running this code, so each file is copied from
        // the build node into the build's results folder.
        FilePath dest = new FilePath(destDir);
        log("SquishBuilder: Save result files at " + destDir);
        for(FilePath file :files) {            
            if (file.isDirectory()) {
                log("   SquishBuilder: Copying directory: " + file.getName() );
                file.copyRecursiveTo(dest.child(file.getName()));
            } else {
                log("   SquishBuilder: Copying file: " + file.getName() );
                file.copyTo(dest.child(file.getName()));
            }
        }
    }

    /**
     * Delete errors are logged and swallowed, so clean-up never changes the build result; only
     * interruption propagates.
     */
    private void deleteFile(FilePath file) throws InterruptedException {
        if(file == null) {
            log("    SquishBuilder: Nothing to delete");          
            return;
        }
        try {
            log("   SquishBuilder: Deleting: " + file.getName());
            if (file.isDirectory()) {
                file.deleteRecursive();
            } else {
                file.delete();
            }
        } catch( IOException e) {
            log("failed to delete file/directory: " + file.getRemote());
        }
    }

    private void deleteFiles(Vector<FilePath> files) throws InterruptedException {
        for (FilePath file : files) {
            deleteFile(file);
        }
    }

    /**
     * Fails with SquishException if the XML result is missing. The web report name is passed as
     * null when that directory was not copied, and the parsed result is added to the summary file
     * together with the node and stage names.
     */
    public static void processXmlResult(File xmlFilePath, File webReportDir,
            String runnerFileName, String serverFileName, String imagesDirectoryName,
            File summaryFilePath, String node, String stage) throws IOException, SquishException {

        if (!xmlFilePath.exists()) {
            throw new SquishException("xml result file does not exist: " + xmlFilePath.getAbsolutePath());
        }

        String webReportDirName = null;
        if(webReportDir != null && webReportDir.exists()) webReportDirName = webReportDir.getName();

        SquishResultFromXml srfx = new SquishResultFromXml(xmlFilePath);
        SquishResult result = srfx.getSquishResult();
        SquishSummary summary = new SquishSummary(summaryFilePath);

        summary.addSummary(result,
                xmlFilePath.getName(),
                webReportDirName,
                runnerFileName,
                serverFileName,
                imagesDirectoryName,
                node,
                stage
        );
    }

    private void logTestSuites() {
        log("Running following Squish test suites");
        for(String testSuiteName : squishConfiguration.getTestSuites()) {
            log("  " + testSuiteName);
        }
    }

    private void logVersion() {
        String pluginVersion =  new Version().getEntryById("version");
        log("---------------------------------------------");       
        log("Squish plug-in version is: " + pluginVersion);
    }

    /**
     * Prints leftPad spaces, then the text left-justified in rightPad columns; pad("retry", 2, 27)
     * gives two spaces then "retry" followed by 22 spaces.
     */
    private String pad(String text, int leftPad, int rightPad) {
        return String.format("%" + leftPad + "s%-" + rightPad + "s", "", text);
    }

    private void logCfgOption(String cfgName, String value) {
        log( pad(cfgName, 2, 27) + " = " + value);
    }

    private void logCfgOption(String cfgName, Boolean value) {
            logCfgOption(cfgName, value.toString());
    }

    /**
     * Prints the option name with an empty value, then each entry on its own line indented by four
     * spaces.
     */
    private void logCfgOption(String cfgName, List<String> value) {
        logCfgOption(cfgName, "");
        for(Object e: value) {
            log(pad(e.toString(), 4, 1));
        }
    }

    private void logSquishConfiguration() {
        log("Squish configuration");
        
        logCfgOption("squishPath",squishConfiguration.getSquishPath());
        logCfgOption("serverHost", squishConfiguration.getServerHost());
        logCfgOption("serverPort", Integer.toString(squishConfiguration.getServerPort()));
        logCfgOption("snoozeFactor", Float.toString(squishConfiguration.getSnoozeFactor()));
        logCfgOption("browser", squishConfiguration.getBrowser());
        logCfgOption("browserArgs", squishConfiguration.getBrowserArgs());
        logCfgOption("device", squishConfiguration.getAndroidDevice ());
        logCfgOption("launcherArgs", squishConfiguration.getLauncherArgs());
        logCfgOption("resultDir", String.valueOf(squishConfiguration.getResultDir()));
        logCfgOption("webReportDirName", squishConfiguration.getWebReportDirName());
        logCfgOption("retry", squishConfiguration.getRetry());
        logCfgOption("timeout", Integer.toString(squishConfiguration.getTimeout()));
        logCfgOption("abortOnFail", String.valueOf(squishConfiguration.getAbortOnFail()));
        logCfgOption("random", Long.toString(squishConfiguration.getRandomSequence()));
        logCfgOption("Unstable on errors", String.valueOf(squishConfiguration.getUnstableBuildOnError()));
        logCfgOption("tags", squishConfiguration.getTagFilters());
        logCfgOption("scriptArgs", squishConfiguration.getScriptArgs());
    }

    private void logGlobalPluginConfiguration() {
        log("Plugin Global Configuration:");
        logCfgOption("Build result setting", squishConfiguration.getGlobalPluginConfiguration().getBuildResultType().toString());
        logCfgOption("Remove failed images", squishConfiguration.getGlobalPluginConfiguration().isGlobalRemoveFailedImages());
        logCfgOption("Log script messages", squishConfiguration.getGlobalPluginConfiguration().isGlobalLogScriptMessages());
        logCfgOption("Preserve message formatting", squishConfiguration.getGlobalPluginConfiguration().isGlobalPreserveMessageFormatting());
    }

    private void logSquishEnvironmentVariables() {
        log("Squish environment variables");
        Vector<String> envs = new Vector<String>();
        // SQUISH
        envs.add("SQUISH_LICENSEKEY_DIR");
        envs.add("SQUISH_USER_SETTINGS_DIR");
        envs.add("SQUISH_SCRIPT_DIR");
        // OS based
        envs.add("HOMEDRIVE");
        envs.add("HOMEPATH");
        envs.add("HOME");
        envs.add("USERPROFILE");
        envs.add("USERNAME");
        envs.add("APPDATA");
        // Values come from the configuration's environment map; an unset variable is printed as
        // "null".
        for(String env : envs) {
            logCfgOption(env, (String)squishConfiguration.getEnv().get(env));
        }
    }

    private void logJenkinsAgent() {
        // The display name of the workspace's node is used, and an empty or null name is logged as
        // "master".
        String agent = workspace.toComputer().getDisplayName();
        if(agent == null  || agent.length() == 0) {
            agent = "master";
        }
        log("Squish tests executed on \"" + agent + "\" agent");
    }

    private void logSquishRunnerBuildInfo() throws IOException, InterruptedException {
        log("Squish tests executed with squishrunner:");
        // buildinfo.txt is looked up in the Squish directory on the workspace's node and printed
        // in full when present.
        FilePath squishFilePath= new FilePath(workspace.getChannel(), squishConfiguration.getSquishPath());
        FilePath buildinfo = new FilePath(squishFilePath, "buildinfo.txt");
        log(String.valueOf(buildinfo));
        if (buildinfo.exists()) {
            log(buildinfo.readToString());
        } else {
            log("There is no such buildinfo.txt file");
        }
    }

    private void logResultFolder() {
        String resultFolder = squishConfiguration.getResultFolder();
        if( isEmpty(resultFolder)) {
            log("Squish result folder not set");
        } else {
            log("Squish result folder at " + resultFolder);
        }
    }

    private void logAbortBuildOnError() {
        log("Squish "
            + (squishConfiguration.getAbortBuildOnError() ? "will" : "won't")
            +" abort build on test errors or fatals");
    }

    /**
     * Returns true only on the controller when the hudson.lifecycle system property names the
     * Windows service lifecycle. On an agent it only warns if WINSW_SERVICE_ID is set and still
     * returns false.
     */
    private boolean isRunningAsWindowsService( Computer computer)
        throws IOException, InterruptedException
    {
        Map<Object, Object> props = computer.getSystemProperties();

        if( computer instanceof Jenkins.MasterComputer) {
            String LIFECYCLE_PROP = "hudson.lifecycle";
            return (props.containsKey(LIFECYCLE_PROP) && props.get(LIFECYCLE_PROP).equals("hudson.lifecycle.WindowsServiceLifecycle"));
        }
        else if( computer instanceof SlaveComputer){
            if( squishConfiguration.getEnv().containsKey("WINSW_SERVICE_ID")) {
                log(String.join(" ",
                        "WARNING: WINSW_SERVICE_ID environment variable detected.",
                        "Jenkins Node might be running as a service.",
                        "Squish tests will fail if the Jenkins node is started as Windows Service and the plugin starts squishserver"));
            }
        }


        return false;
    }

    private boolean isSquishRemoteServerUsed(SquishConfiguration config) {
        // Any non-empty server host counts as a remote squishserver, which disables the Windows
        // service check.
        return config.getServerHost().length() != 0;
    }
    
    /**
     * ABORTED changes nothing. ERROR gives UNSTABLE when unstable-on-error is set. Otherwise,
     * unless the global setting is UNSTABLE_ON_FAILED_VPS, markAsFailed() decides on FAILURE.
     * Under UNSTABLE_ON_FAILED_VPS, null or ERROR gives FAILURE and a failed verification
     * (FAILURE) gives UNSTABLE.
     */
    private void setBuildResult(HudsonExecutor.Result.Status status)
    {
        if (status == HudsonExecutor.Result.Status.ABORTED)
            return;
        if (squishConfiguration.getUnstableBuildOnError() && status == HudsonExecutor.Result.Status.ERROR) {
            setResult(Result.UNSTABLE);
            return;

        }
        if (!setUnstableOnFailedVP()) {
            if (markAsFailed(status)) {
                setResult(Result.FAILURE);
            }
            return;
        }
        if (status == null || status == HudsonExecutor.Result.Status.ERROR) {
            setResult(Result.FAILURE);
        } else if (status == HudsonExecutor.Result.Status.FAILURE) {
            setResult(Result.UNSTABLE);
        }
    }

    /**
     * Null or ERROR always counts as failed; FAILURE counts only when the global setting is
     * FAILED_ON_FAILED_VPS, so under any other setting a failed verification leaves the result
     * unchanged.
     */
    private boolean markAsFailed(HudsonExecutor.Result.Status status)
    {
        if (status == null || status == HudsonExecutor.Result.Status.ERROR) {
            return true;
        } else if (status == HudsonExecutor.Result.Status.FAILURE && markOnFailedVP()) {
            return true;
        }
        return false;
    }

    private boolean markOnFailedVP()
    {
        return squishConfiguration.getGlobalPluginConfiguration().getBuildResultType() == GlobalConfiguration.DescriptorImpl.BuildResultType.FAILED_ON_FAILED_VPS;
    }

    private boolean setUnstableOnFailedVP()
    {
        return squishConfiguration.getGlobalPluginConfiguration().getBuildResultType() == GlobalConfiguration.DescriptorImpl.BuildResultType.UNSTABLE_ON_FAILED_VPS;
    }
    
    private boolean isEnvVar(String s) {
        if (isEmpty(s)) {
            return false;
        }
        s = s.trim();
        return (s.startsWith("${") && s.endsWith("}"));
    }
    private boolean isEmpty(String s) {
        return(s == null || s.length() == 0);
    }

}
