/*
 * Configures a squishrunner process through setters and then runs a whole test suite, a chosen
 * list of its test cases, or the suite minus skipped cases. Each execute method sets up the shared
 * SquishServer singleton (manual host and port, or automatic), resolves and checks the suite
 * directory, starts the runner and shuts the server down in a finally block. While the runner
 * runs, one thread parses the xml2.2 report file as it grows and feeds the report handlers, and
 * another reads the runner's output line by line and passes each line to the output listeners.
 * Settings accumulate in fields and are only checked against the tool capabilities when the
 * command line is built.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.execute.ITestExecutionOutputListener;
import com.cyvafen.squish.execute.ITestExecutor;
import com.cyvafen.squish.execute.ReportGenAlreadyUsedException;
import com.cyvafen.squish.execute.TestCaseNotFoundException;
import com.cyvafen.squish.execute.TestCaseStartException;
import com.cyvafen.squish.execute.TestSuiteLoadException;
import com.cyvafen.squish.execute.UnsupportedRunnerArgumentException;
import com.cyvafen.squish.execute.UnsupportedVersionException;
import com.cyvafen.squish.internal.util.StreamReaderThread;
import com.cyvafen.squish.model.fs.utils.BasicFileSystemBasedUtils;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.RunnerProcessFactory;
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.runner.XmlParserThread;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.server.SquishServerException;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.OSInfo;
import com.cyvafen.squish.util.ProcessBasedGrowingFileInputStream;
import com.cyvafen.squish.util.StringUtils;
import com.cyvafen.squish.util.SystemProcess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

/**
 * Nothing is reset between runs, so every setting, tag filter and report generator added to an
 * instance stays in force for each later execute call on it.
 */
public class TestExecutor implements ITestExecutor {

    /**
     * Unlike reportHandlers, this list accepts the same listener more than once. The output thread
     * copies it for each line before notifying.
     */
    private List<ITestExecutionOutputListener> listeners = new LinkedList<ITestExecutionOutputListener>();
    /**
     * The list object itself is handed to each XmlParserThread. The contains check in
     * addReportListener keeps entries unique.
     */
    private List<IReportEventHandler> reportHandlers = new ArrayList<IReportEventHandler>();
    /**
     * Each entry becomes its own --tags pair on the runner command line.
     */
    private List<String> tagFilters = new ArrayList<String>();

    private String suiteDir;
    private String reportFile;
    private String serverHost;
    private String browser;
    private String browserArgs;
    private String aut;
    private String androidDevice;
    private String launcherArgs;
    private File resultDir;
    /**
     * setupServer reads -1 as "no port". Manual mode is used whenever a host is set and the port
     * is anything else, including the default 0.
     */
    private int serverPort;

    /**
     * Seconds to wait before an automatic server is stopped. Zero or a negative value skips the
     * wait.
     */
    private int serverShutdownDelaySecs = 3;

    /**
     * Any value above -1 is passed on, so the default 0.0 adds "--snoozeFactor 0.0" unless a value
     * of -1 or lower is set.
     */
    private float snooze;
    /**
     * Only a value above zero adds --timeout, and that needs
     * RunnerSupportsRetryAbortTimeoutArguments.
     */
    private int timeout;

    /**
     * Stays null unless setEnv is called; it is handed unchanged to RunnerProcessFactory.
     */
    private Map<String, String> env;

    /**
     * One output file per generator; addReportGen rejects a second entry for the same key. As a
     * HashMap it gives no fixed order to the --reportgen pairs.
     */
    private Map<ReportGen, File> reportGens = new HashMap<ITestExecutor.ReportGen, File>();
    /**
     * The full value that follows --reportgen. A non-null value also marks the Team Server
     * generator as already added.
     */
    private String teamserverArgs;
    /**
     * Holds a process only while runTests is waiting on it. It is set back to null afterwards, so
     * abortTest does nothing between runs.
     */
    private SystemProcess runnerProcess = null;
    private int testCaseRetryCount = 0;
    private boolean abortOnFail = false;
    /**
     * Zero means the option is left off the command line.
     */
    private int exitCodeOnFail = 0;
    /**
     * -1 means no --random argument; any value from 0 up is passed on.
     */
    private long sequenceNumber = -1;
    private List<String> scriptArgs = new ArrayList<String>();

    @Override
    public void addReportListener(IReportEventHandler handler) {
        // Keeps a handler from being registered, and so notified, twice.
        if (!reportHandlers.contains(handler))
            reportHandlers.add(handler);
    }

    @Override
    public void removeReportListener(IReportEventHandler handler) {
        reportHandlers.remove(handler);
    }

    @Override
    public void addOutputListener(ITestExecutionOutputListener itel) {
        listeners.add(itel);
    }

    @Override
    public int executeTestCase(String testcase) throws UnsupportedVersionException, ExecutionException,
            TestCaseNotFoundException, TestCaseStartException, TestSuiteLoadException, InterruptedException {
        Vector<String> testCases = new Vector<String>();
        testCases.add(testcase);
        return executeTestCases(testCases);
    }

    @Override
    public int executeTestCases(Vector<String> testcases) throws UnsupportedVersionException, ExecutionException,
            TestCaseNotFoundException, TestCaseStartException, InterruptedException, TestSuiteLoadException {

        // Called outside the try: if server setup throws, the finally block and its shutdown are
        // not reached.
        setupServer();

        try {
            File tsdir = loadSuiteDir();
            Vector<File> tcsList = new Vector<File>();

            // Every name is resolved against the canonical suite directory. The first name that is
            // missing or not a test case directory aborts the call before any runner starts, and
            // the finally block still shuts the server down.
            for (String tcname : testcases) {
                File tcdir = new File(tsdir, tcname);
                if (tcdir == null || !tcdir.exists() || BasicFileSystemBasedUtils.isTestCaseDirectory(tcdir) == false) {
                    throw new TestCaseNotFoundException(tcname, suiteDir);
                }
                tcsList.add(tcdir);
            }

            // An empty skip list means only the named test cases decide what runs.
            Vector<String> noSkippedTestCases = new Vector<String>();
            return runTests(tsdir, tcsList, noSkippedTestCases);
        } finally {
            shutdownServer();
        }
    }

    /**
     * With both lists empty, the runner gets no --testcase or --skip-testcase options and runs the
     * whole suite.
     */
    private int runTests(File suitedir) throws TestCaseStartException, InterruptedException {
        Vector<File> noWhitelistedTestCases = new Vector<File>();
        Vector<String> noSkippedTestCases = new Vector<String>();
        return runTests(suitedir, noWhitelistedTestCases, noSkippedTestCases);
    }

    private int runTests(File suitedir, Vector<File> testcasedirs, Vector<String> skippedTestCases)
            throws TestCaseStartException, InterruptedException {

        // Builds the prefix used in every TestCaseStartException. For example, suite "suite_a"
        // with cases tst_x and tst_y gives "suite_a (tst_x tst_y )". Skipping tst_z instead gives
        // "suite_a skipping: (  tst_z ".
        String exceptionMsgPrefix = suitedir.getName();
        if (!testcasedirs.isEmpty()) {
            exceptionMsgPrefix += " (";
            for (File tcdir : testcasedirs) {
                exceptionMsgPrefix += tcdir.getName();
                exceptionMsgPrefix += " ";
            }
            exceptionMsgPrefix += ")";
        } else if (!skippedTestCases.isEmpty()) {
            exceptionMsgPrefix += " skipping: (  ";
            for (String testCaseName : skippedTestCases) {
                exceptionMsgPrefix += testCaseName;
                exceptionMsgPrefix += " ";
            }
        }

        // Checked before the report file or process is created, so a failed check leaves nothing
        // to clean up.
        if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.BDDSupport)) {
            throw new TestCaseStartException(exceptionMsgPrefix
                    + ": Selected Squish Tools are too old, 6.0.0 or newer required");
        }

        try {
            // The file must exist before the process starts because the parser thread opens it
            // right away.
            File reportFile = createReportFile();

            // The argument list is built first, so an option the tools cannot handle throws
            // UnsupportedRunnerArgumentException before any process is launched.
            runnerProcess = RunnerProcessFactory
                    .createSquishRunnerProcess(getRunnerArguments(suitedir, testcasedirs, skippedTestCases,
                            reportFile), SquishServer.getInstance().getAddress(), true, 0, env);

            // The stream is tied to the runner process, which lets the parser read report entries
            // while the runner is still writing them.
            XmlParserThread parserThread = new XmlParserThread(new ProcessBasedGrowingFileInputStream(runnerProcess,
                    reportFile), reportHandlers);
            parserThread.start();

            // Each output line is decoded with the platform default charset. The listener list is
            // copied first, and anything a listener throws is logged, so one failing listener does
            // not stop the others.
            StreamReaderThread disp = new StreamReaderThread(runnerProcess.getInputStream()) {
                @Override
                public void lineReceived(byte[] buf, int len) {
                    String line = new String(buf, 0, len);

                    List<ITestExecutionOutputListener> l = new LinkedList<ITestExecutionOutputListener>();

                    l.addAll(TestExecutor.this.listeners);

                    for (ITestExecutionOutputListener li : l) {
                        try {
                            li.receivedRunnerOutput(line);
                        } catch (Throwable t) {
                            Logging.logException(t);
                        }
                    }
                }
            };
            Thread streamThread = new Thread(disp);
            streamThread.start();

            // Blocks until the runner exits. Its exit code becomes the method's result.
            int retvalue = runnerProcess.waitFor();
            // Cleared right after exit so that a later abortTest does not act on a finished
            // process.
            runnerProcess.destroy();
            runnerProcess = null;

            // A temporary report is deleted here, while a report file named through setReportFile
            // is kept.
            if (this.reportFile == null || StringUtils.isEmpty(this.reportFile)) {
                reportFile.delete();
            }

            // Each join waits at most 20 seconds. If a thread has not finished by then, the exit
            // code is returned anyway.
            parserThread.join(20000L);
            streamThread.join(20000L);
            return retvalue;
        } catch (IOException e) {
            throw new TestCaseStartException(exceptionMsgPrefix + ":" + e.getMessage(), e);
        } catch (ExecutionException e) {
            throw new TestCaseStartException(exceptionMsgPrefix + ":" + e.getMessage(), e);
        } catch (UnsupportedVersionException e) {
            throw new TestCaseStartException(exceptionMsgPrefix + ":" + e.getMessage(), e);
        } catch (UnsupportedRunnerArgumentException e) {
            throw new TestCaseStartException(exceptionMsgPrefix + ":" + e.getMessage(), e);
        }
    }

    /**
     * Builds the squishrunner command line in a fixed order. Each option that needs a tool
     * capability is checked here and throws UnsupportedRunnerArgumentException when the capability
     * is missing.
     */
    private List<String> getRunnerArguments(File suitedir, Vector<File> testcasedirs, Vector<String> skippedTestCases,
            File reportFile) throws IOException, ExecutionException, UnsupportedVersionException,
            UnsupportedRunnerArgumentException {
        List<String> cmd = new LinkedList<String>();

        // A fixed debug-log option passed with its literal value.
        cmd.add("--debugLog");
        cmd.add("pawl");
        cmd.add("--testsuite");
        cmd.add(suitedir.getCanonicalPath());

        // A non-empty whitelist wins: the skip list is ignored when test cases are named, and null
        // entries in either list are dropped.
        if (!testcasedirs.isEmpty()) {
            for (File tcdir : testcasedirs) {
                if (tcdir != null) {
                    cmd.add("--testcase");
                    cmd.add(tcdir.getCanonicalPath());
                }
            }
        } else if (!skippedTestCases.isEmpty()) {
            for (String testCaseName : skippedTestCases) {
                if (testCaseName != null) {
                    cmd.add("--skip-testcase");
                    cmd.add(testCaseName);
                }
            }
        }

        if (!reportGens.isEmpty()) {
            for (Map.Entry<ReportGen, File> entry : reportGens.entrySet()) {
                cmd.add("--reportgen");
                cmd.add(entry.getKey().getRunnerId() + "," + entry.getValue().getAbsolutePath());
            }
        }

        // An empty string is treated like no Team Server generator.
        if (teamserverArgs != null && teamserverArgs.length() > 0) {
            if (ToolsFactory.getToolsCapabilities().hasCapability(
                    ToolsCapabilities.Capability.RunnerSupportsTeamServerReportGen)) {
                cmd.add("--reportgen");
                cmd.add(teamserverArgs);
            } else {
                throw new UnsupportedRunnerArgumentException(
                        "--reportgen teamserver,... argument for squishrunner is not supported by the specified version of Squish");
            }
        }

        // Always added, because the parser thread reads this format from the report file. For that
        // reason getSupportedReportGenerators never offers XML22.
        cmd.add("--reportgen");
        cmd.add("xml2.2," + reportFile.getAbsolutePath());

        if (resultDir != null) {
            cmd.add("--resultdir");
            cmd.add(resultDir.getAbsolutePath());
        }

        // Example: the default 0.0 passes this check and becomes "0.0", while setSnoozeFactor(-1)
        // leaves the option out.
        if (snooze > -1.0f) {
            cmd.add("--snoozeFactor");
            cmd.add(new Float(snooze).toString());
        }

        if (timeout > 0) {
            if (ToolsFactory.getToolsCapabilities().hasCapability(
                    ToolsCapabilities.Capability.RunnerSupportsRetryAbortTimeoutArguments)) {
                cmd.add("--timeout");
                cmd.add(String.valueOf(timeout));
            } else {
                throw new UnsupportedRunnerArgumentException(
                        "--timeout argument for squishrunner is not supported by the specified version of Squish");
            }
        }

        // Browser arguments are only sent when a browser is set too.
        if (browser != null && browser.length() > 0) {
            cmd.add("--webbrowser");
            cmd.add(browser);

            if (browserArgs != null && browserArgs.length() > 0) {
                cmd.add("--webbrowserargs");
                cmd.add(browserArgs);
            }
        }

        if (testCaseRetryCount > 0) {
            if (ToolsFactory.getToolsCapabilities().hasCapability(
                    ToolsCapabilities.Capability.RunnerSupportsRetryAbortTimeoutArguments)) {
                cmd.add("--retry");
                cmd.add(String.valueOf(testCaseRetryCount));
            } else {
                throw new UnsupportedRunnerArgumentException(
                        "--retry argument for squishrunner is not supported by the specified version of Squish");
            }
        }
        if (abortOnFail) {
            if (ToolsFactory.getToolsCapabilities().hasCapability(
                    ToolsCapabilities.Capability.RunnerSupportsRetryAbortTimeoutArguments)) {
                cmd.add("--abortOnFail");
            } else {
                throw new UnsupportedRunnerArgumentException(
                        "--abortOnFail argument for squishrunner is not supported by the specified version of Squish");
            }
        }

        // BDDSupport is already required by runTests, so the else branch is reached only if the
        // capabilities change between the two checks.
        if (!tagFilters.isEmpty()) {
            if (ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.BDDSupport)) {
                for (String tagFilter : tagFilters) {
                    cmd.add("--tags");
                    cmd.add(tagFilter);
                }
            } else {
                throw new UnsupportedRunnerArgumentException("tags are not supported");
            }
        }
        // Passed without any capability check.
        if (exitCodeOnFail != 0) {
            cmd.add("--exitCodeOnFail");
            cmd.add(String.valueOf(exitCodeOnFail));
        }

        if (sequenceNumber > -1) {
            if (ToolsFactory.getToolsCapabilities().hasCapability(
                    ToolsCapabilities.Capability.RunnerSupportsRandomArgument)) {
                cmd.add("--random");
                cmd.add(String.valueOf(sequenceNumber));
            } else {
                throw new UnsupportedRunnerArgumentException(
                        "--random  argument for squishrunner is not supported by the specified version of Squish");
            }
        }

        if (aut != null && aut.length() > 0) {
            cmd.add("--aut");
            cmd.add(aut);
        }

        if (androidDevice != null && androidDevice.length() > 0) {
            cmd.add("--device");
            cmd.add(androidDevice);
        }

        if (launcherArgs != null && launcherArgs.length() > 0) {
            cmd.add("--launcherargs");
            cmd.add(launcherArgs);
        }
        // Added last, so the script arguments are the final tokens on the command line, directly
        // after --scriptargs.
        if (!scriptArgs.isEmpty()) {
            if (ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.BDDSupport)) {
                cmd.add("--scriptargs");
                for (String arg : scriptArgs) {
                    cmd.add(arg);
                }
            } else {
                throw new UnsupportedRunnerArgumentException("scriptargs option not supported");
            }
        }
        return cmd;
    }

    /**
     * A named report file is created if missing and left as it is if it already exists. Otherwise
     * a temp file is used, marked deleteOnExit as a fallback to the explicit delete in runTests.
     */
    private File createReportFile() throws IOException {
        File reportFile = null;
        if (this.reportFile != null && !StringUtils.isEmpty(this.reportFile)) {
            reportFile = new File(this.reportFile);
            reportFile.createNewFile();
        } else {
            reportFile = File.createTempFile("squish-report", null);
            reportFile.deleteOnExit();
        }
        return reportFile;
    }

    /**
     * setSuiteDirectory must have been called first: a null suiteDir makes the File constructor
     * throw NullPointerException. The canonical form is used so test case paths resolve from a
     * fixed base.
     */
    private File loadSuiteDir() throws TestSuiteLoadException {
        File tsdir = null;
        try {
            tsdir = new File(suiteDir).getCanonicalFile();
        } catch (IOException ioe) {
            throw new TestSuiteLoadException(suiteDir, ioe);
        }

        if (!BasicFileSystemBasedUtils.isTestSuiteDirectory(tsdir)) {
            throw new TestSuiteLoadException(suiteDir, "Directory is not a test suite");
        }
        return tsdir;
    }

    /**
     * IOException and SquishServerException are turned into unchecked exceptions, so the execute
     * methods do not declare them.
     */
    private void setupServer() {
        try {
            if (serverHost != null && serverHost.length() > 0 && serverPort != -1) {
                SquishServer.getInstance().setManualServer(serverHost, serverPort);
            } else {
                SquishServer.getInstance().setAutomaticServer();
            }
        } catch (IOException ioe) {
            throw new RuntimeException("Could not setup server config", ioe);
        } catch (SquishServerException ioe) {
            throw new RuntimeException("Could not setup server config", ioe);
        }
    }

    @Override
    public int executeTestSuite() throws UnsupportedVersionException, ExecutionException,
            TestCaseStartException, TestSuiteLoadException, InterruptedException {
        setupServer();
        try {
            File ts = loadSuiteDir();
            return runTests(ts);
        } finally {
            shutdownServer();
        }
    }

    @Override
    public int executeTestSuite(Vector<String> skippedTestCases) throws UnsupportedVersionException,
            ExecutionException, TestCaseStartException, TestSuiteLoadException, InterruptedException {
        setupServer();
        try {
            File ts = loadSuiteDir();

            Vector<File> noWhitelistedTestCases = new Vector<File>();
            return runTests(ts, noWhitelistedTestCases, skippedTestCases);
        } finally {
            shutdownServer();
        }
    }

    /**
     * Waits only for a running automatic server with a positive delay, and always calls
     * uninitializeSquishServer afterwards, whatever the server mode.
     */
    private void shutdownServer() {
        if (SquishServer.getInstance().isAutomaticAndRunning() && serverShutdownDelaySecs > 0) {
            long delayMilliSecs = serverShutdownDelaySecs * 1000L;
            long startTime;
            long elapsed = 0;
            boolean interrupted = false;
            // Adds up measured sleep time instead of counting loops. With the default 3 seconds
            // this is about six 500 ms sleeps. An interrupt does not end the wait early.
            while (elapsed < delayMilliSecs) {
                startTime = System.currentTimeMillis();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    interrupted = true;
                } finally {
                    elapsed += System.currentTimeMillis() - startTime;
                }
            }
            // Restores the interrupt flag cleared by the caught InterruptedException, so callers
            // can still see it.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        SquishServer.getInstance().uninitializeSquishServer();
    }

    @Override
    public void removeOutputListener(ITestExecutionOutputListener itel) {
        listeners.remove(itel);
    }

    @Override
    public void setReportFile(String reportFile) {
        this.reportFile = reportFile;
    }

    @Override
    public void setServerHost(String hostname) {
        this.serverHost = hostname;
    }

    @Override
    public void setServerPort(int port) {
        this.serverPort = port;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void setSnoozeFactor(float snoozeFactor) {
        this.snooze = snoozeFactor;
    }

    @Override
    public void setEnv(Map<String, String> env) {
        this.env = env;
    }

    @Override
    public void setSquishDirectory(String dir) throws FileNotFoundException {
        // Checks that the directory exists and then that bin contains the runner binary for this
        // OS, before passing the directory to ToolsFactory.
        if (!new File(dir).exists())
            throw new FileNotFoundException(dir);

        String runnerName;
        switch (OSInfo.getOS()) {
            case Windows:
                runnerName = "squishrunner.exe";
                break;
            default:
                runnerName = "squishrunner";
                break;
        }

        if (!(new File(new File(dir, "bin"), runnerName).exists()))
            throw new FileNotFoundException(dir + File.separator + "bin" + File.separator + runnerName);

        ToolsFactory.setSquishDirectory(dir, ToolsCapabilities.Capability.BDDSupport);
    }

    @Override
    public void setSuiteDirectory(String suite) throws FileNotFoundException {
        // Only checks that the path exists; whether it is a test suite is checked by loadSuiteDir
        // at run time.
        if (!new File(suite).exists())
            throw new FileNotFoundException(suite);

        suiteDir = suite;
    }

    @Override
    public void setBrowser(String browser) {
        this.browser = browser;
    }

    @Override
    public void setBrowserArguments(String browserargs) {
        browserArgs = browserargs;
    }

    @Override
    public void setAut(String aut) {
        this.aut = aut;
    }

    @Override
    public void setAndroidDevice(String androidDevice) {
        this.androidDevice = androidDevice;
    }

    @Override
    public void setLauncherArgs(String launcherArgs) {
        this.launcherArgs = launcherArgs;
    }

    @Override
    public void abortTest() {
        if (runnerProcess != null)
            runnerProcess.destroy();
        shutdownServer();
    }

    @Override
    public void setServerShutdownDelay(int seconds) {
        this.serverShutdownDelaySecs = seconds;
    }

    @Override
    public void addReportGen(ReportGen reportGen, File outputFile) throws ReportGenAlreadyUsedException {
        // Each generator may be added once per instance, and there is no way to remove one.
        if (reportGens.containsKey(reportGen))
            throw new ReportGenAlreadyUsedException("report generator already added: " + reportGen.name());

        reportGens.put(reportGen, outputFile);
    }

    @Override
    public void addTeamServerReportGenerator(URI address, String product, String credentials)
            throws ReportGenAlreadyUsedException {

        // Only one Team Server generator is allowed, since any non-null value blocks a second
        // call.
        if (teamserverArgs != null)
            throw new ReportGenAlreadyUsedException("Team Server report generator already added.");

        // The parts are joined with commas after "teamserver" and later passed as a single
        // --reportgen value.
        teamserverArgs = "teamserver," + address + "," + product + "," + credentials;
    }

    @Override
    public EnumSet<ReportGen> getSupportedReportGenerators() {
        EnumSet<ReportGen> supportedGenerators = EnumSet.allOf(ReportGen.class);
        if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.Xml34Support)) {
            supportedGenerators.remove(ReportGen.XML34);
        }
        if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.Xml33Support)) {
            supportedGenerators.remove(ReportGen.XML33);
            supportedGenerators.remove(ReportGen.JUNIT);
        }
        if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.DumpObjects)) {
            supportedGenerators.remove(ReportGen.XML31);
        }
        if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.BDDSupport)) {
            supportedGenerators.remove(ReportGen.JSON);
            supportedGenerators.remove(ReportGen.XML3);
            supportedGenerators.remove(ReportGen.HTML);
        }
        // this is always used in ITestExecutor impl.
        supportedGenerators.remove(ReportGen.XML22);

        if (!ToolsFactory.getToolsCapabilities().hasCapability(
                ToolsCapabilities.Capability.RunnerSupportsTeamServerReportGen)) {
            supportedGenerators.remove(ReportGen.TEAMSERVER);
        }
        supportedGenerators.remove(ReportGen.XML21);
        return supportedGenerators;
    }

    @Override
    public void setResultDir(File resultDir) {
        this.resultDir = resultDir;
    }

    @Override
    public void setTestCaseRetryCount(int count) {
        this.testCaseRetryCount = count;
    }

    @Override
    public void enableAbortOnFailure() {
        this.abortOnFail = true;
    }

    @Override
    public void addTagFilter(String tagFilter) {
        tagFilters.add(tagFilter);
    }

    /**
     * Stored as sequenceNumber and sent as the value of --random when it is 0 or more.
     */
    @Override
    public void setRetrySequence(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public void setScriptArguments(List<String> arguments) {
        // Stores the given list itself, so later changes to it by the caller show up in the next
        // run's arguments.
        this.scriptArgs = arguments;
    }

    @Override
    public void setExitCodeOnFail(int exitCode) {
        this.exitCodeOnFail = exitCode;
    }
}
