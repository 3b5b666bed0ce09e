/*
 * Runs a test suite, or a chosen set of its test cases, as one external runner process and passes
 * on what it produces. Each public execute method configures the server, resolves the suite
 * directory, builds the runner's command line from the options stored by the setters, and shuts
 * the server down in a finally block. While the process runs, one thread parses the XML report
 * file it writes and feeds the registered report handlers. Another thread reads its standard
 * output line by line for the output listeners. Options must be set before an execute call,
 * because they are read only when the command line is built, and abortTest may be called from
 * another thread to destroy the running process.
 */
package com.cyvafen.squish.internal.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.execute.ITestExecutionOutputListener;
import com.cyvafen.squish.execute.ITestExecutor;
import com.cyvafen.squish.execute.ReportGenAlreadyUsedException;
import com.cyvafen.squish.execute.TestCaseNotFoundException;
import com.cyvafen.squish.execute.TestCaseStartException;
import com.cyvafen.squish.execute.TestSuiteLoadException;
import com.cyvafen.squish.execute.UnsupportedMultipleReportGenException;
import com.cyvafen.squish.execute.UnsupportedResultDirException;
import com.cyvafen.squish.execute.UnsupportedRunnerArgumentException;
import com.cyvafen.squish.execute.UnsupportedVersionException;
import com.cyvafen.squish.internal.util.StreamReaderThread;
import com.cyvafen.squish.model.fs.utils.FileSystemBasedUtils;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.Messages;
import com.cyvafen.squish.runner.RunnerProcessFactory;
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.runner.XmlParserThread;
import com.cyvafen.squish.server.SquishServer;
import com.cyvafen.squish.server.SquishServerException;
import com.cyvafen.squish.tools.ToolsFactory;
import com.cyvafen.squish.util.IToolRunner;
import com.cyvafen.squish.util.ProcessBasedGrowingFileInputStream;
import com.cyvafen.squish.util.ProcessToolRunner;
import com.cyvafen.squish.util.SystemProcess;
import com.cyvafen.squish.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestExecutor implements ITestExecutor {
    @Override
    public void addReportListener(IReportEventHandler handler) {
        // Duplicates are ignored here, so the same handler is never registered twice; output
        // listeners added through addOutputListener are not deduplicated.
        if (!reportHandlers.contains(handler)) {
            reportHandlers.add(handler);
        }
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
    public int executeTestCase(String testcase) throws UnsupportedVersionException, ExecutionException, TestCaseNotFoundException, TestCaseStartException, TestSuiteLoadException, InterruptedException {
        // Wraps the single name in a one-element vector so it takes the same lookup and run path
        // as executeTestCases and returns the runner's exit code.
        Vector<String> testCases = new Vector<String>();
        testCases.add(testcase);
        return executeTestCases(testCases);
    }

    @Override
    public int executeTestCases(Vector<String> testcases) throws UnsupportedVersionException, ExecutionException, TestCaseNotFoundException, TestCaseStartException, InterruptedException, TestSuiteLoadException {
        int retValue = 0;
        // Every name is checked before the runner starts: the first one that does not resolve to a
        // test case directory under the suite aborts the call with TestCaseNotFoundException, and
        // the finally block still shuts the server down.
        try {
            setupServer();
            File tsdir = loadSuiteDir();
            Vector<File> tcsList = new Vector<File>();
            // Create a list of all test cases which need to be run
            for (String tcname : testcases) {
                // Names are normalized before lookup, so the exception reports the normalized
                // name, not the one passed in.
                tcname = FileSystemBasedUtils.generateTestCaseName(tcname);
                File tcdir = new File(tsdir, tcname);
                if (tcdir != null && tcdir.exists()
                    && FileSystemBasedUtils.isTestCaseDirectory(tcdir)) {
                    tcsList.add(tcdir);
                } else {
                    throw new TestCaseNotFoundException(tcname, suiteDir);
                }
            }
            // Execute the list of test cases with one call to RunnerTool
            Vector<String> noSkippedTestCases = new Vector<String>();
            // An empty input vector leaves tcsList empty, and runTests treats two empty lists as
            // the whole suite, so passing no test cases runs all of them.
            retValue = runTests(tsdir, tcsList, noSkippedTestCases);
        } finally {
            // Shutdown the server even if there is an exception.
            shutdownServer();
        }
        return retValue;
    }
    
    // Runs all tests in the given suite.
    private int runTests(File suitedir)
        throws TestCaseStartException, InterruptedException {
        // Execute all test cases from suite: It's an empty list of
        // test cases which should be run.
        Vector<File> noWhitelistedTestCases = new Vector<File>();
        // Execute all test cases from suite: It's an empty list  
        // of test cases which shouldn't be run.
        Vector<String> noSkippedTestCases = new Vector<String>();            
        // With both lists empty, getRunnerArguments adds neither --testcase nor --skip-testcase,
        // so the runner gets only the suite path.
        return runTests(suitedir, noWhitelistedTestCases, noSkippedTestCases);
    }

    // Runs the given test cases, or all test cases of the suite except the skipped ones.
    private int runTests(File suitedir, Vector<File> testcasedirs, Vector<String> skippedTestCases) throws TestCaseStartException, InterruptedException {
        final XmlParserThread parserThread;
        Thread streamThread;
        File reportFile;
        
        // The text only labels a TestCaseStartException; for suite directory suite_a with cases
        // tst_1 and tst_2 it becomes "suite_a (tst_1 tst_2 )".
        String exceptionMsg = suitedir.getName();
        // The test case list takes precedence over the skip list, the same order
        // getRunnerArguments uses.
        if (!testcasedirs.isEmpty()) {
            // Run all test cases with given list of test cases.
            exceptionMsg += " (";
            for (File tcdir : testcasedirs) {
                exceptionMsg += tcdir.getName();
                exceptionMsg += " ";
            }
            exceptionMsg += ")";
        }
        else if (!skippedTestCases.isEmpty()) {
            // Run all test cases without given list of test cases.
            exceptionMsg += " (";
            for (String testCaseName : skippedTestCases) {
                exceptionMsg += testCaseName;
                exceptionMsg += " ";
            }
            exceptionMsg += ")";
        }

        try {
            // The file is created up front, either at the configured path or as a temporary file,
            // and its path goes both to the runner as the xml2.x report target and to the parser
            // stream below.
            reportFile = createReportFile();
            // The arguments are built at this point, so a missing tool capability surfaces as one
            // of the Unsupported exceptions and is rethrown below as a TestCaseStartException
            // carrying exceptionMsg.
            runnerProcess = RunnerProcessFactory.createSquishRunnerProcess(
                getRunnerArguments(suitedir, testcasedirs, skippedTestCases,
                    reportFile), true, Integer.valueOf(0), env);

            // The parser reads the report file through a stream that is also given the runner
            // process, and it delivers what it parses to the registered report handlers.
            XmlParserThread rawParserThread =
                                    new XmlParserThread(
                                        new ProcessBasedGrowingFileInputStream(
                                            runnerProcess, reportFile
                                        ),
                                        reportHandlers
                                    );
            parserThread = rawParserThread;
            // Started before waitFor, so the report is parsed while the run goes on and not only
            // after the runner exits.
            parserThread.start();

            // Grab stdout output
            StreamReaderThread disp = new StreamReaderThread(runnerProcess.getInputStream()) {
                // Called by the reader thread for each line of output; the bytes are decoded with
                // the platform default charset.
                public void lineReceived(byte[] buf, int len) {
                    String line = new String(buf, 0, len);
                    // Dispatch runs over a copy of the listener list, so a listener that adds or
                    // removes listeners during its callback does not change this loop, and an
                    // exception from one listener is logged without stopping the others.
                    List<ITestExecutionOutputListener> l = new LinkedList<ITestExecutionOutputListener>();
                    l.addAll(listeners);
                    for (ITestExecutionOutputListener li : l) {
                        try {
                            li.receivedRunnerOutput(line);
                        } catch (Throwable t) {
                            Logging.logException(t);
                        }
                    }
                }
            };
            Thread streamThread_t = new Thread(disp);
            streamThread_t.start();
            streamThread = streamThread_t;

            // Blocks until the runner exits, or until abortTest destroys it from another thread;
            // the exit code becomes the return value.
            int retvalue = runnerProcess.waitFor();
            // destroy closes the runner's output stream, so its last lines are read first.
            streamThread.join(20000);

            // Clearing the field after destroy makes a later abortTest skip its destroy call.
            runnerProcess.destroy();
            runnerProcess = null;

            // Delete the temporary report file if no report file was configured.
            if ((this.reportFile == null) || Utils.isEmpty(this.reportFile)) {
                reportFile.delete();
            }

            // Each join waits at most 20 seconds, so a stuck reader or parser thread delays the
            // return by at most that long.
            parserThread.join(20000);
            return retvalue;
        }
        catch (IOException e) {
            // IOException can come from creating the report file or from getCanonicalPath while
            // the arguments are built.
            throw new TestCaseStartException(exceptionMsg, e);
        }
        catch (ExecutionException e) {
            throw new TestCaseStartException(exceptionMsg, e);
        }
        catch (UnsupportedVersionException e) {
            throw new TestCaseStartException(exceptionMsg, e);
        }
        catch (UnsupportedResultDirException e) {
            throw new TestCaseStartException(exceptionMsg, e);
        }
        catch (UnsupportedMultipleReportGenException e) {
            throw new TestCaseStartException(exceptionMsg, e);
        }
        catch (UnsupportedRunnerArgumentException e) {
            throw new TestCaseStartException(exceptionMsg, e);
        }
    }

    /**
     * Builds the runner's command line in a fixed order: suite, then either one --testcase per
     * directory or one --skip-testcase per name, then extra report generators, the xml2.x report
     * and the optional flags. With suite /s, the single case /s/tst_a, default options and 3.4
     * tools, the list is --debugLog pawl --testsuite /s --testcase /s/tst_a --reportgen
     * xml2,<report path> --snoozeFactor 0.0. A failed capability check throws before any runner
     * process exists.
     */
    private List<String> getRunnerArguments(File suitedir, Vector<File> testcasedirs, Vector<String> skippedTestCases, File reportFile) throws IOException, ExecutionException, UnsupportedVersionException, UnsupportedResultDirException, UnsupportedMultipleReportGenException, UnsupportedRunnerArgumentException {
        List<String> cmd = new LinkedList<String>();
        cmd.add("--debugLog");
        cmd.add("pawl");
        cmd.add("--testsuite");
        // Canonical paths keep the arguments independent of the runner's working directory.
        cmd.add(suitedir.getCanonicalPath());
        if (! testcasedirs.isEmpty()) {
            // Run the list of given test cases
            // Iterate over all given test cases, which should be run.
            for (File tcdir : testcasedirs) {
                if (tcdir != null) {
                    // Add the current test cases to the list of all command 
                    // line options of the squishrunner call.
                    cmd.add("--testcase");
                    cmd.add(tcdir.getCanonicalPath());
                }
            }
        }
        else if (! skippedTestCases.isEmpty()) {
            // Run the given test suite without the skipped test cases.
            // Iterate over all skipped test case names and add them to
            // the list of command line options.
            for (String testCaseName : skippedTestCases) {
                if (testCaseName != null) {
                    cmd.add("--skip-testcase");
                    cmd.add(testCaseName);
                }
            }
        }
        if (!reportGens.isEmpty()) {
            // Extra generators need the MultiReportGenerators capability; each one becomes
            // "--reportgen id,absolute path", and addReportGen allows only one output file per
            // generator.
            if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.MultiReportGenerators)) {
                throw new UnsupportedMultipleReportGenException("multiple report generators not supported");
            }
            for (Map.Entry<ReportGen, File> entry : reportGens.entrySet()) {
                cmd.add("--reportgen");
                cmd.add(entry.getKey().getRunnerId() + "," + entry.getValue().getAbsolutePath());
            }
        }
        // The xml2.x report is always requested because the parser in runTests reads it;
        // using34Tools may start the version tool on its first call, and the variant is xml2 for
        // 3.4, xml2.2 when TableVPs is available and xml2.1 otherwise.
        cmd.add("--reportgen");
        if (using34Tools()) {
            cmd.add("xml2," + reportFile.getAbsolutePath());
        }
        else if (ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.TableVPs))
            cmd.add("xml2.2," + reportFile.getAbsolutePath());
        else
            cmd.add("xml2.1," + reportFile.getAbsolutePath());

        if (resultDir != null) {
            if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.ResultDirOption))
                throw new UnsupportedResultDirException("--resultdir option not supported");
            cmd.add("--resultdir");
            cmd.add(resultDir.getAbsolutePath());
        }

        if (snooze > -1) {
            cmd.add("--snoozeFactor");
            cmd.add(new Float(snooze).toString());
        }

        // Browser arguments are only passed along with a non-empty browser; set on their own they
        // are dropped.
        if (browser != null && browser.length() > 0) {
            cmd.add("--webbrowser");
            cmd.add(browser);
            if (browserArgs != null && browserArgs.length() > 0) {
                cmd.add("--webbrowserargs");
                cmd.add(browserArgs);
            }
        }

        // This and the other capability-gated options below abort the whole run with an exception
        // when the tools lack the capability, instead of leaving the option out.
        if (abortOnFail) {
            if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.RunnerSupportsRetryAbortTimeoutArguments))
                throw new UnsupportedRunnerArgumentException("--abortOnFail argument for squishrunner is not supported by the specified version of Squish");
            cmd.add("--abortOnFail");
        }

        // Each filter becomes its own --tags pair, in the order addTagFilter received them, with
        // duplicates passed as given.
        if (!tagFilters.isEmpty()) {
            if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.BDDSupport))
                throw new UnsupportedRunnerArgumentException("tags are not supported");
            for (String tagFilter : tagFilters) {
                cmd.add("--tags");
                cmd.add(tagFilter);
            }
        }

        // -1, the initial value, means no random order; 0 and above are passed on.
        if (sequenceNumber > -1) {
            if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.RunnerSupportsRandomArgument))
                throw new UnsupportedRunnerArgumentException("--random argument for squishrunner is not supported by the specified version of Squish");
            cmd.add("--random");
            cmd.add(String.valueOf(sequenceNumber));
        }

        // The AUT, device and launcher arguments are added only when non-empty and need no
        // capability check.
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

        return cmd;
    }

    /**
     * A configured path is created if missing and reused as it is, because createNewFile leaves an
     * existing file's content untouched. Otherwise a temporary squish-report file with the default
     * .tmp suffix is created and also marked for deletion when the JVM exits.
     */
    private File createReportFile() throws IOException {
        File reportFile = null;
        if (this.reportFile != null && !Utils.isEmpty(this.reportFile)) {
            reportFile = new File(this.reportFile);
            reportFile.createNewFile();
        } else {
            reportFile = File.createTempFile("squish-report", null);
            reportFile.deleteOnExit();
        }

        return reportFile;
    }

    private File loadSuiteDir() throws TestSuiteLoadException {
        File tsdir = null;

        try {
            // Canonicalizing resolves relative paths and symbolic links, so test case lookups and
            // runner arguments share one absolute form.
            tsdir = new File(suiteDir).getCanonicalFile();
        } catch (IOException ioe) {
            throw new TestSuiteLoadException(suiteDir, ioe);
        }

        if (!FileSystemBasedUtils.isTestSuiteDirectory(tsdir)) {
            throw new TestSuiteLoadException(suiteDir, "Directory is not a test suite");
        }

        return tsdir;
    }

    private void setupServer() {
        try {
            // A host with any port other than -1 selects a manual server, and serverPort defaults
            // to 0, so setting only a host is enough; otherwise automatic server mode is chosen.
            if (serverHost != null && serverHost.length() > 0 && serverPort != -1) {
                SquishServer.getInstance().setManualServer(serverHost, serverPort);
            } else {
                SquishServer.getInstance().setAutomaticServer();
            }
            SquishServer.getInstance().setStartServerMonitor(false);
        } catch (IOException ioe) {
            // Configuration failures are rethrown unchecked with a localized message, outside the
            // checked exceptions the execute methods declare; the caller's finally block still
            // runs shutdownServer.
            throw new RuntimeException(Messages.getString("TestExecutor.errorSettingUpServerConfig"), ioe); //$NON-NLS-1$
        } catch (SquishServerException ioe) {
            throw new RuntimeException(Messages.getString("TestExecutor.errorSettingUpServerConfig"), ioe); //$NON-NLS-1$
        }
    }

    /**
     * Cached result of the version probe; null means not yet known, and it stays null when the
     * probe throws, so the next call probes again.
     */
    private Boolean using34 = null;

    private boolean using34Tools() throws UnsupportedVersionException, ExecutionException {
        if (using34 == null)
        {
            try {
                IToolRunner runner = RunnerProcessFactory.getVersionRunner();
                runner.execute();
                String ver = runner.getStdout();

                // The first single-digit major.minor.patch triple in the version output is used;
                // output containing 3.4.1 gives major 3 and minor 4.
                Pattern pat = Pattern.compile(".*?([0-9])\\.([0-9])\\.[0-9].*");
                Matcher m = pat.matcher(ver);
                if (! m.find()) {
                    throw new RuntimeException("Couldn't fetch version number from runner");
                }
                int major = (new Integer(m.group(1))).intValue();
                int minor = (new Integer(m.group(2))).intValue();

                // A major of 3 or lower is accepted only with minor 4, which sets the flag to
                // true; 3.3.0 throws UnsupportedVersionException, and any major above 3 sets it to
                // false.
                if (major <= 3) {
                    if (minor != 4) {
                        throw new UnsupportedVersionException(major, minor);
                    } else {
                        // Must be 3.4
                        using34 = new Boolean(true);
                    }
                } else {
                    // Assume anything above is > 3.4
                    using34 = new Boolean(false);
                }
            } catch (IOException ioe) {
                // Any failure to run the version tool becomes an ExecutionException, and the cache
                // stays unset.
                throw new ExecutionException("Could not execute squishrunner to fetch version.", ioe);
            } catch (ProcessToolRunner.NonExecutableApplicationException e) {
                throw new ExecutionException("Could not execute squishrunner to fetch version.", e);
            } catch (InterruptedException e) {
                throw new ExecutionException("Could not execute squishrunner to fetch version.", e);
            }
        }
        return using34.booleanValue();
    }

    @Override
    public int executeTestSuite() throws UnsupportedVersionException,
        ExecutionException, TestCaseStartException, TestSuiteLoadException,
        InterruptedException {
        int retvalue = 0;
        try {
            setupServer();
            File ts = loadSuiteDir();
            // Runs every test case of the suite; the setup and shutdown are the same as in the
            // other execute methods.
            retvalue = runTests(ts);
        }
        finally {
             shutdownServer();
        }
        return retvalue;
    }

    @Override
    public int executeTestSuite(Vector<String> skippedTestCases) throws UnsupportedVersionException, ExecutionException, TestCaseStartException, TestSuiteLoadException, InterruptedException {
        int retvalue = 0;
        try {
            setupServer();
            File ts = loadSuiteDir();
            // Execute all test cases from suite: It's an empty list of
            // test cases which should be run.
            Vector<File> noWhitelistedTestCases = new Vector<File>();
            // The empty whitelist lets the skip list take effect; if skippedTestCases is empty as
            // well, the whole suite runs.
            retvalue = runTests(ts, noWhitelistedTestCases, skippedTestCases);
        } finally {
            // Shutdown the server even if there is an exception.
            shutdownServer();
        }
        return retvalue;
    }

    private void shutdownServer() {
        // Wait the configured delay before uninitializing an automatically started server
        if (SquishServer.getInstance().isAutomaticAndRunning()) {
            if (serverShutdownDelaySecs > 0) {
                long delayMilliSecs = serverShutdownDelaySecs * 1000L;
                long elapsed = 0;
                boolean interrupted = false;
                // The delay is summed from measured time over 500 ms sleeps, so the default 3
                // seconds takes about six sleeps; an interrupt does not cut it short but is
                // recorded and restored on the thread afterwards.
                while (elapsed < delayMilliSecs) {
                    long startTime = System.currentTimeMillis();
                    try {
                        Thread.sleep(500l);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    } finally {
                        elapsed += System.currentTimeMillis() - startTime;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Reached on every path, whether the delay ran, was skipped or was interrupted.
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
    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    @Override
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    @Override
    public void setSnoozeFactor(float snoozeFactor) {
        snooze = snoozeFactor;
    }

    @Override
    public void setEnv(Map<String, String> env) {
        this.env = env;
    }

    @Override
    public void setSquishDirectory(String dir) throws FileNotFoundException {
        // Both the directory and its runner binary must exist before the directory is handed to
        // ToolsFactory; for /opt/t on Linux the checked file is /opt/t/bin/squishrunner.
        if (!new File(dir).exists()) {
            throw new FileNotFoundException(dir);
        } 
        
        String runnerName;
        switch (Utils.getOS()) {
            case Windows:
                runnerName = "squishrunner.exe";
                break;
            default:
                runnerName = "squishrunner";
        }

        if (!new File(new File(dir, "bin"), runnerName).exists()) {
            throw new FileNotFoundException(dir + File.separator + "bin" + File.separator + runnerName);
        }

        ToolsFactory.setSquishDirectory(dir);
    }

    @Override
    public void setSuiteDirectory(String suite) throws FileNotFoundException {
        // Only existence is checked here; whether the path is a test suite is checked by
        // loadSuiteDir when a run starts.
        if (!new File(suite).exists()) {
            throw new FileNotFoundException(suite);
        }

        suiteDir = suite;
    }

    @Override
    public void setBrowser(String browser) {
        this.browser = browser;
    }

    @Override
    public void setBrowserArguments(String browserargs) {
        this.browserArgs = browserargs;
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
        // runnerProcess is set when runTests creates the process and cleared after it destroys it;
        // destroying it here makes the waitFor in runTests return, after which the execute
        // method's finally block calls shutdownServer once more.
        if (runnerProcess != null) {
            runnerProcess.destroy();
        }
        shutdownServer();
    }

    @Override
    public void setServerShutdownDelay(int seconds) {
        serverShutdownDelaySecs = seconds;
    }

    @Override
    public void addReportGen(ReportGen reportGen, File outputFile) throws ReportGenAlreadyUsedException {
        // A generator can be added only once; a second call with the same one throws instead of
        // replacing its output file.
        if (reportGens.containsKey(reportGen)) {
            throw new ReportGenAlreadyUsedException("report generator already added: " + reportGen.name());
        }
        reportGens.put(reportGen, outputFile);
    }

    @Override
    public void setResultDir(File resultDir) {
        this.resultDir = resultDir;
    }

    @Override
    public EnumSet<ReportGen> getSupportedReportGenerators() {
        // Start from all generators and remove those the selected tools cannot produce; the xml2.x
        // reports are removed because the executor always writes one itself.
        EnumSet<ReportGen> supportedGenerators = EnumSet.allOf(ReportGen.class);
        // XML3 and HTML are offered only when the tools have BDDSupport.
        if (!ToolsFactory.getToolsCapabilities().hasCapability(ToolsCapabilities.Capability.BDDSupport)) {
            supportedGenerators.remove(ReportGen.XML3);
            supportedGenerators.remove(ReportGen.HTML);
        }
        supportedGenerators.remove(ReportGen.XML22);
        supportedGenerators.remove(ReportGen.XML21);
        return supportedGenerators;
    }

    @Override
    public void addTagFilter(String tagFilter) {
        tagFilters.add(tagFilter);
    }

    @Override
    public void enableAbortOnFailure() {
        this.abortOnFail = true;
    }

    @Override
    public void setRetrySequence(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    private List<ITestExecutionOutputListener> listeners = new LinkedList<ITestExecutionOutputListener>();
    private List<IReportEventHandler> reportHandlers = new ArrayList<IReportEventHandler>();
    private String suiteDir;
    /**
     * Configured report path; null or empty makes runTests write to a temporary file and delete it
     * afterwards.
     */
    private String reportFile;
    private String serverHost;
    private String browser;
    private String browserArgs;
    private String aut;
    private String androidDevice;
    private String launcherArgs;
    private File resultDir;
    /**
     * Defaults to 0; setupServer treats only -1 as an unset port.
     */
    private int serverPort;
    private int serverShutdownDelaySecs = 3;  // delay in seconds before uninitializing an automatically started Squish server
    /**
     * Defaults to 0.0, which is still passed as --snoozeFactor 0.0; only values of -1 or less
     * leave the option out, and 1.5f is passed as 1.5.
     */
    private float snooze;
    /**
     * Passed to the runner process factory; it stays null unless setEnv is called.
     */
    private Map<String, String> env;
    private Map<ReportGen, File> reportGens = new HashMap<ReportGen, File>();
    private List<String> tagFilters = new ArrayList<String>();
    private boolean abortOnFail = false;
    private long sequenceNumber = -1;

    /**
     * Shared by runTests and abortTest, which may run on different threads.
     */
    private SystemProcess runnerProcess = null;
}
