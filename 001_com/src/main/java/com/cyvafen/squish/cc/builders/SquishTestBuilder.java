/*
 * Configures and runs Squish tests as a CruiseControl build step. The setters check and parse the
 * string attributes, and the create methods collect the nested reports and testcases elements.
 * validate then works out the list of test case names and a timestamped report file path. build
 * passes the builder itself, as the test configuration, to a CruiseControlTestExecutor along with
 * a logger that prints messages. It returns the Element that executeTests produces. The derived
 * names and report path keep their empty defaults until validate has run.
 */
package com.cyvafen.squish.cc.builders;

import com.cyvafen.squish.execute.ITestExecutor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import net.sourceforge.cruisecontrol.Builder;
import net.sourceforge.cruisecontrol.CruiseControlException;
import net.sourceforge.cruisecontrol.Progress;
import net.sourceforge.cruisecontrol.util.ValidationHelper;

import org.jdom.Element;

/**
 * The getters below return the fields set by the setters or filled in by validate; an empty string
 * or -1 means the option was not given.
 */
public class SquishTestBuilder extends Builder implements ITestConfiguration {
    private String path = "";
    private String suite = "";
    private String testcase = "";
    private String host = "";
    private String webbrowser = "";
    private String webbrowserargs = "";
    private String resultdir = "";
    private String reportdir = "";
    /**
     * -1 means no snoozefactor attribute was set; any parsed value replaces it, even a parsed
     * "-1".
     */
    private float snoozefactor = -1;
    private int port = -1;
    private boolean failOnVerificationFail = false;

    /**
     * Each setter rejects an empty value with a CruiseControlException; a null argument would
     * instead fail with a NullPointerException at length().
     */
    public void setPath(String path) throws CruiseControlException {
        if (path.length() == 0) {
            throw new CruiseControlException("empty path attribute not supported");
        }
        this.path = path;
    }

    public void setSuite(String suite) throws CruiseControlException {
        if (suite.length() == 0) {
            throw new CruiseControlException("empty suite attribute not supported");
        }
        this.suite = suite;
    }

    public void setTestcase(String testcase) throws CruiseControlException {
        if (testcase.length() == 0) {
            throw new CruiseControlException("empty testcase attribute not supported");
        }
        this.testcase = testcase;
    }

    public void setHost(String host) throws CruiseControlException {
        if (host.length() == 0) {
            throw new CruiseControlException("empty host attribute not supported");
        }
        this.host = host;
    }

    public void setPort(String port) throws CruiseControlException {
        if (port.length() == 0) {
            throw new CruiseControlException("empty port attribute not supported");
        }
        try {
            // "8080" becomes 8080, while "80a" or " 80" (parseInt does not trim) is rethrown as a
            // CruiseControlException quoting the raw text.
            this.port = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new CruiseControlException("expected number for port, not '"+port+"'");
        }
    }

    public void setWebbrowser(String webbrowser) throws CruiseControlException {
        if (webbrowser.length() == 0) {
            throw new CruiseControlException("empty webbrowser attribute not supported");
        }
        this.webbrowser = webbrowser;
    }

    public void setWebbrowserargs(String webbrowserargs) throws CruiseControlException {
        if (webbrowserargs.length() == 0) {
            throw new CruiseControlException("empty webbrowserargs attribute not supported");
        }
        this.webbrowserargs = webbrowserargs;
    }

    public void setResultDir(String resultdir) throws CruiseControlException {
        if (resultdir.length() == 0) {
            throw new CruiseControlException("empty resultdir attribute not supported");
        }
        this.resultdir = resultdir;
    }

    public void setReportdir(String reportdir) throws CruiseControlException{
        if (reportdir.length() == 0) {
            throw new CruiseControlException("empty reportdir attribute not supported");
        }
        this.reportdir = reportdir;
    }

    public void setSnoozefactor(String snoozefactor) throws CruiseControlException {
        if (snoozefactor.length() == 0) {
            throw new CruiseControlException("empty snoozefactor attribute not supported");
        }
        try {
            // parseFloat accepts whole numbers too, so "2" is stored as 2.0f; text such as "fast"
            // is rethrown as a CruiseControlException.
            this.snoozefactor = Float.parseFloat(snoozefactor);
        } catch (NumberFormatException e) {
            throw new CruiseControlException("expected number or floating-point number, not '"+snoozefactor+"'");
        }
    }

    public void setFailOnVerificationFail(String failOnVerificationFail) throws CruiseControlException {
        if (failOnVerificationFail.length() == 0) {
            throw new CruiseControlException("empty failOnVerificationFail attribute not supported");
        }
        // The match ignores case, so "YES" and "False" pass while "1" or "on" are rejected.
        if (!failOnVerificationFail.equalsIgnoreCase("true") && !failOnVerificationFail.equalsIgnoreCase("yes") &&
            !failOnVerificationFail.equalsIgnoreCase("false") && !failOnVerificationFail.equalsIgnoreCase("no")) {
            throw new CruiseControlException("expected 'true'/'yes' or 'false'/'no' for failOnVerificationFail attribute, not '"+failOnVerificationFail+"'");
        }
        // After the check above, only "true" or "yes" in any case set the flag; "false" and "no"
        // clear it.
        this.failOnVerificationFail = failOnVerificationFail.equalsIgnoreCase("true") || failOnVerificationFail.equalsIgnoreCase("yes");
    }

    /**
     * Stays null until a reports element is created; getReports turns null into an empty list.
     */
    private Reports reports = null;

    /**
     * Only one reports element is allowed; a second call throws instead of replacing the first, so
     * earlier report entries are kept.
     */
    public Reports createReports() throws CruiseControlException {
        if (reports == null) {
            reports = new Reports();
            return reports;
        } else {
            throw new CruiseControlException("multiple reports elements not supported");
        }
    }

    public class Reports {
        /**
         * Keeps reports in the order they were created.
         */
        private Vector<Report> reports = new Vector<Report>();

        public Vector<Report> getReports() {
            return reports;
        }

        /**
         * The report is added to the list before its attributes are set, so the values set later
         * still appear through getReports.
         */
        public Report createReport() {
            Report report = new Report();
            reports.add(report);
            return report;
        }

        public class Report {
            private String file = "";
            /**
             * Stays null until setFormat succeeds.
             */
            private ITestExecutor.ReportGen format = null;

            public void setFile(String file) throws CruiseControlException {
                if (file.length() == 0) {
                    throw new CruiseControlException("empty file attribute for report elements not supported");
                }
                this.file = file;
            }

            public String getFile() {
                return this.file;
            }

            public void setFormat(String format) throws CruiseControlException {
                if (format.length() == 0) {
                    throw new CruiseControlException("empty format attribute for report element not supported");
                }
                // fromRunnerId matches IDs exactly and is case-sensitive: "xml3" maps to XML3,
                // while "XML3" or "pdf" throw IllegalArgumentException, not
                // CruiseControlException.
                this.format = ITestExecutor.ReportGen.fromRunnerId(format);
            }

            public ITestExecutor.ReportGen getFormat() {
                return format;
            }
        }
    }

    /**
     * Stays null until a testcases element is created; setupTestCaseNames treats null the same as
     * an empty element.
     */
    private TestCases testCases = null;

    /**
     * Only one testcases element is allowed; a second call throws.
     */
    public TestCases createTestCases() throws CruiseControlException {
        if (testCases == null) {
            testCases = new TestCases();
            return testCases;
        } else {
            throw new CruiseControlException("multiple testcases elements not supported");
        }
    }

    public class TestCases {
        private Vector<TestCase> testCases = new Vector<TestCase>();

        public Vector<TestCase> getTestCases() {
            return testCases;
        }

        public TestCase createTestCase() {
            TestCase testCase = new TestCase();
            testCases.add(testCase);
            return testCase;
        }

        public class TestCase {
            /**
             * Stays null if setName is never called, and that null is then copied into
             * testCaseNames.
             */
            private String name;

            public void setName(String name) throws CruiseControlException {
                if (name.length() == 0) {
                    throw new CruiseControlException("empty name attribute for testcase elements not supported");
                }
                this.name = name;
            }

            public String getName() {
                return this.name;
            }
        }
    }

    public String getSquishPath() {
        return path;
    }

    public String getTestSuitePath() {
        return suite;
    }

    /**
     * Stays empty until validate has called setupTestCaseNames.
     */
    public Vector<String> getTestCaseNames() {
        return testCaseNames;
    }

    public Vector<Reports.Report> getReports() {
        // A fresh empty Vector is returned when no reports element exists, so callers never get
        // null.
        if (reports == null)
            return new Vector<Reports.Report>();
        return reports.getReports();
    }

    public String getHost() {
        return host;
    }
    public int getPort() {
        return port;
    }
    public float getSnoozeFactor() {
        return snoozefactor;
    }

    public String getWebbrowser() {
        return webbrowser;
    }

    public String getWebbrowserargs() {
        return webbrowserargs;
    }

    public String getResultDir() {
        return resultdir;
    }

    /**
     * Stays empty until validate runs, and stays empty after it if no reportdir was set.
     */
    public String getReportFilePath() {
        return reportFilePath;
    }

    public boolean getFailOnVerificationFail() {
        return failOnVerificationFail;
    }

    private Vector<String> testCaseNames = new Vector<String>();
    private String reportFilePath = "";

    /**
     * The testcase attribute and nested testcase elements cannot be used together. With
     * testcase="tst_a" the list becomes [tst_a]. With two nested elements named tst_a and tst_b it
     * becomes [tst_a, tst_b]. With neither, it stays empty.
     */
    private void setupTestCaseNames() throws CruiseControlException {
        boolean singleTestCase = testcase.length() > 0;

        // A testcases element with no testcase children does not count as a conflict, so it may
        // sit next to the testcase attribute.
        if (singleTestCase && testCases != null && !testCases.getTestCases().isEmpty())
        {
            throw new CruiseControlException("Invalid test case configuration. A test case must be either specified using the \"testcase\" attribute of the squishtest element or by using the testcase element inside the testcases element. Note that the \"testcase\" attribute supports specifying *one* test case only.");
        }

        if (singleTestCase) {
            testCaseNames.add(testcase);
        } else if (testCases != null && !testCases.getTestCases().isEmpty()) {
            for (TestCases.TestCase testCase : testCases.getTestCases())
                testCaseNames.add(testCase.getName());
        }
    }

    private static String createTimestamp() {
        // The pattern holds only the time of day down to milliseconds, e.g. "14_05_09.123", with
        // no date.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH_mm_ss.SSS");
        return sdf.format(new Date());
    }

    private void setupReportFilePath() throws CruiseControlException {
        // Without a reportdir, reportFilePath keeps its empty default.
        if (reportdir.length() == 0)
            return;
        // reportdir "out" at 14:05:09.123 gives out/squish_result_14_05_09.123.xml.
        final File file = new File(reportdir, "squish_result_" + createTimestamp() + ".xml");
        // The build fails instead of overwriting an existing file with the same name.
        if (file.exists()) {
            throw new CruiseControlException("Squish report file already exists '" + file.getAbsolutePath() + "'");
        }
        // Stores an absolute path, so it no longer depends on the working directory.
        reportFilePath = file.getAbsolutePath();
    }

    @Override
    public void validate() throws CruiseControlException {
        // The base checks run first. path and suite must then be non-empty, because their setters
        // never run when the attributes are left out. Only after that are the test case names and
        // report path derived.
        super.validate();
        ValidationHelper.assertNotEmpty(path, "path", getClass());
        ValidationHelper.assertNotEmpty(suite, "suite", getClass());
        setupTestCaseNames();
        setupReportFilePath();
    }

    private void log(String msg) {
        // Null or empty messages print nothing.
        if (msg != null && msg.length() != 0) {
            System.out.println(msg);
        }
    }

    public Element build(Map<String, String> buildProperties, Progress progressIn) throws CruiseControlException {
        // Printed once per build, before any test runs.
        log("Squish CruiseControl Plugin version 4.0");

        // This builder is passed as the configuration, so the executor sees the values checked and
        // derived in validate.
        return new CruiseControlTestExecutor(this, new ICruiseControlLogger()
        {
            @Override
            public void logMsg(String msg, ICruiseControlLogger.Priority priority) {
                // Only ERR and INFO messages reach standard output; any other priority prints
                // nothing.
                switch (priority) {
                case ERR:
                case INFO:
                    SquishTestBuilder.this.log(msg);
                    break;
                }
            }
        }).executeTests();
    }

    public Element buildWithTarget(Map<String, String> buildProperties, String buildTarget, Progress progressIn) throws CruiseControlException {
        // The build target is ignored; this does the same as build.
        return build(buildProperties, progressIn);
    }

}
