package com.cyvafen.squish.execute;

import com.cyvafen.squish.report.IReportEventHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

public interface ITestExecutor {

    /**
     * Sets the squish installation directory - might not be needed depending on how
     * squish is installed.
     * @param directory
     * @throws java.io.FileNotFoundException
     */
    void setSquishDirectory(String directory) throws FileNotFoundException;

    /**
     * Sets the suite directory.
     * @param suite
     * @throws java.io.FileNotFoundException
     */
    void setSuiteDirectory(String suite) throws FileNotFoundException;
    
    /**
     * Specify the snooze factor.
     * @param factor
     */
    void setSnoozeFactor(float factor);

    /**
     * Set the report file location - might not be needed depending on the report generator in use.
     * @param reportFile
     */
    void setReportFile(String reportFile);

    /**
     * Set the hostname of the squishserver.
     * @param host
     */
    void setServerHost(String host);

    /**
     * Set the port on which the squishserver is listening.
     * @param port
     */
    void setServerPort(int port);
    
    /**
     * Set additional environment variables for test execution.  This map should
     * contain entries for each variable that needs to be added or changed.  Note
     * that variables will not be removed, only added or changed.
     * @param env map of environment variables to add or change.
     */
    void setEnv(Map<String,String> env);

    /**
     * Execute the test case specified.
     * @param testcase
     * @return Exit code of executed test
     * @throws UnsupportedVersionException
     * @throws ExecutionException
     * @throws TestCaseNotFoundException
     * @throws TestCaseStartException
     * @throws TestSuiteLoadException
     * @throws InterruptedException
     */
    int executeTestCase(String testcase) throws UnsupportedVersionException, ExecutionException, TestCaseNotFoundException, TestCaseStartException, TestSuiteLoadException, InterruptedException;

    /**
     * Execute the test cases specified (by name).
     * @param testcases name of testcases to be executed.
     * @return Exit code of executed test
     * @throws UnsupportedVersionException
     * @throws ExecutionException
     * @throws TestCaseNotFoundException
     * @throws TestCaseStartException
     * @throws TestSuiteLoadException
     * @throws InterruptedException
     */
    int executeTestCases(Vector<String> testcases) throws UnsupportedVersionException, ExecutionException, TestCaseNotFoundException, TestCaseStartException, TestSuiteLoadException, InterruptedException;
    /**
     * Execute the entire test suite specified.
     * @return Exit code of executed test
     * @throws UnsupportedVersionException
     * @throws ExecutionException
     * @throws TestCaseNotFoundException
     * @throws TestCaseStartException
     * @throws TestSuiteLoadException
     * @throws InterruptedException
     */
    int executeTestSuite() throws UnsupportedVersionException, ExecutionException, TestCaseNotFoundException, TestCaseStartException, TestSuiteLoadException, InterruptedException;
    /**
     * Execute the test suite specified, but limit the execution only to the
     * test cases (by name)
     * @param testcases name of the test cases to be executed.
     * @return Exit code of executed test
     * @throws UnsupportedVersionException
     * @throws ExecutionException
     * @throws TestCaseNotFoundException
     * @throws TestCaseStartException
     * @throws TestSuiteLoadException
     * @throws InterruptedException
     */
    int executeTestSuite(Vector<String> testcases) throws UnsupportedVersionException, ExecutionException, TestCaseNotFoundException, TestCaseStartException, TestSuiteLoadException, InterruptedException;

    /**
     * Add another report listener
     * @param reportEventHandler
     */
    void addReportListener(IReportEventHandler reportEventHandler);

    /**
     * Add an output listener.  This listener will get test case progress output
     * (printed out text during test execution).
     * @param testExecutionOutputListener
     */
    void addOutputListener(ITestExecutionOutputListener testExecutionOutputListener);

    /**
     * Removes previously added report listener
     * @param reportEventHandler
     */
    void removeReportListener(IReportEventHandler reportEventHandler);

    /**
     * Removes output listener (previously added using
     * {@link #addOutputListener(com.cyvafen.squish.execute.ITestExecutionOutputListener)}.)
     * @param testExecutionOutputListener
     */
    void removeOutputListener(ITestExecutionOutputListener testExecutionOutputListener);

    /**
     * Set the browser to be used for tests (desktop only).  If set, this browser will
     * be setup to launch the AUT instead of the script.
     * @param browser
     */
    void setBrowser(String browser);

    /**
     * Set the arguments to pass to browser if configured (see
     * {@link #setBrowser(java.lang.String)}.
     * @param browserArgs
     */
    void setBrowserArguments(String browserArgs);
    
    /**
     * Specify the application under test.
     * @param aut
     */
    void setAut(String aut);

    /**
     * Specify the adb id of the device for test execution (android only).
     * @param aut
     */
    void setAndroidDevice(String aut);

    /**
     * Specify additional launcher arguments. This string will be used in
     * launching the management server (desktop/bnative only).
     * @param launcherArgs
     */
    void setLauncherArgs(String launcherArgs);

    /**
     * Abort currently running test execution.
     */
    void abortTest();

    /**
     * Specify how long the squishserver should stay alive after test execution,
     * even if there are no pending connections.
     * @param seconds Time in seconds the server should wait until automatic shutdown
     */
    void setServerShutdownDelay(int seconds);

    /**
     * Add a report generator.
     * @param format The report generator type
     * @param reportFile The desired location of the report.
     */
    void addReportGen(ReportGen format, File reportFile) throws ReportGenAlreadyUsedException;


    /**
     * Each constant maps to the ID string used in configuration; fromRunnerId is the reverse
     * lookup.
     */
    public enum ReportGen {
        XML2("xml2"),
        XML21("xml2.1"),
        XML22("xml2.2"),
        XML3("xml3"),
        XMLJUNIT("xmljunit"),
        XLS("xls"),
        HTML("html");

        private String runnerId;
        private ReportGen(String id) {
            runnerId = id;
        }
        public String getRunnerId() {
            return runnerId;
        }
        /**
         * Linear scan over all constants using exact, case-sensitive comparison. Null and unknown
         * IDs both throw IllegalArgumentException, e.g. "XML3" fails while "xml3" returns XML3.
         */
        public static ReportGen fromRunnerId(String runnerId) {
            if (runnerId == null)
                throw new IllegalArgumentException("runnerId must not be null");
            for (ReportGen rg : values())
                if (rg.getRunnerId().equals(runnerId))
                    return rg;
            throw new IllegalArgumentException("invalid report generator ID '" + runnerId + "'");
        }
    };

    /**
     * Set the results directory.
     * @param resultDirectory
     */
    void setResultDir(File resultDirectory);

    /**
     * The report generators the selected tools can produce and that may be passed to
     * {@link #addReportGen(ReportGen, File)}.
     */
    EnumSet<ReportGen> getSupportedReportGenerators();

    /**
     * Run only the test cases and scenarios matching this tag filter (may be called more than once).
     * @param tagFilter
     */
    void addTagFilter(String tagFilter);

    /**
     * Stop the run at the first failure.
     */
    void enableAbortOnFailure();

    /**
     * Run the test cases in a random order made from this sequence number.
     * @param sequenceNumber
     */
    void setRetrySequence(long sequenceNumber);
}
