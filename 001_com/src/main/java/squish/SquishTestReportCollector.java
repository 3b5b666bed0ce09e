/*
 * Converts the test runner's XML result file into Bamboo's passed and failed test results. collect
 * runs the parser synchronously with one handler that receives events in document order. A suite
 * start records the suite name, and a test case start opens a TestResults under that name. Failing
 * results and error messages mark the open case failed and append a text, and the case's end event
 * files it in one of two lists, which then become the TestCollectionResult.
 */
package squish;

import com.atlassian.bamboo.build.test.TestCollectionResult;
import com.atlassian.bamboo.build.test.TestReportCollector;
import com.atlassian.bamboo.results.tests.TestResults;
import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.report.ReportEventHandlerAdapter;
import com.cyvafen.squish.runner.XmlParserThread;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Reads a squishrunner XML result file into Bamboo test results: one per test case, named after
 * its suite and case, and failed with the texts of its failing results and error messages.
 */
public class SquishTestReportCollector implements TestReportCollector {

    @Override
    public TestCollectionResult collect(File file) throws Exception {
        // A new handler per call, so the two lists and the open-case state start empty for each
        // file.
        TestCaseResults results = new TestCaseResults();
        // Parsed on this thread: the runner has finished writing the file.
        new XmlParserThread(new FileInputStream(file), Collections.<IReportEventHandler>singletonList(results)).run();
        // The lists are read only after run() returns, so they hold each case that reached its end
        // event; a case with no end event lands in neither list.
        return new TestCollectionResult(results.passed, results.failed);
    }

    /**
     * Holds at most one open case at a time and overrides only suite and case boundaries, messages
     * and the five result kinds.
     */
    private static class TestCaseResults extends ReportEventHandlerAdapter {
        private final List<TestResults> passed = new ArrayList<TestResults>();
        private final List<TestResults> failed = new ArrayList<TestResults>();
        /**
         * Last suite name seen; it is not cleared when a suite ends, so a case takes whatever
         * suite name came before it, or null if none did.
         */
        private String suiteName;
        /**
         * The case currently open, or null between cases; fail() and testEnded() both check it, so
         * events outside a case change nothing.
         */
        private TestResults testCase;

        @Override
        public void testStarted(ITestType type, ILocation location, String name, String summary, String description,
                Date startTime, Integer retryNumber, Integer maxRetries) {
            if (type.getType() == ITestType.StandardType.TestSuite) {
                suiteName = name;
            } else if (type.getType() == ITestType.StandardType.TestCase) {
                // A second case start before the first one ends replaces the open case, and the
                // replaced case is never filed.
                testCase = new TestResults(suiteName, name);
            }
        }

        @Override
        public void testEnded(ITestType type, ILocation location, String name, Date endTime) {
            // The null check ignores an end with no open case, such as a repeated end event for a
            // case already filed.
            if (type.getType() == ITestType.StandardType.TestCase && testCase != null) {
                (testCase.isFailed() ? failed : passed).add(testCase);
                // Clearing the case keeps later messages from being added to a case that has
                // already been filed.
                testCase = null;
            }
        }

        /** Error and Fatal messages fail the test case, like failing results. */
        @Override
        public void message(MessageType type, ILocation location, String text, String detail, Date time,
                ILocation testFrame, List<ILocation> stackTrace) {
            // Message types other than Error and Fatal leave the case as it is.
            if (type == MessageType.Error || type == MessageType.Fatal) {
                fail(text, detail);
            }
        }

        @Override
        public void screenshotResult(ResultType type, ILocation location, String text, String detail,
                ILocation failedImage, Date time, ILocation testFrame) {
            result(type, text, detail);
        }

        @Override
        public void tableResult(ResultType type, ILocation location, String text, String detail,
                ITableDiffModel tableDiffModel, Date time, ILocation testFrame) {
            result(type, text, detail);
        }

        @Override
        public void objectPropertyResult(ResultType type, ILocation location, String text, String detail,
                String expectedValue, String actualValue, Date time, ILocation testFrame) {
            result(type, text, detail);
        }

        @Override
        public void scriptedResult(ResultType type, ILocation location, String text, String detail, Date time,
                ILocation testFrame) {
            result(type, text, detail);
        }

        @Override
        public void titanResult(ResultType type, ILocation location, String text, String detail,
                ILocation testFrame, Date time, ILocation sourceLocation) {
            result(type, text, detail);
        }

        /** An unexpected pass (XPass) fails as Fail, Error and Fatal do; Pass and XFail don't. */
        private void result(ResultType type, String text, String detail) {
            // Only these four types fail the case: an XPass with text "counter" and detail "was 3"
            // adds "counter: was 3", while a Pass or an XFail adds nothing.
            if (type == ResultType.Fail || type == ResultType.XPass || type == ResultType.Error
                    || type == ResultType.Fatal) {
                fail(text, detail);
            }
        }

        private void fail(String text, String detail) {
            // Results that arrive before the first case or between cases have no case to mark and
            // are dropped.
            if (testCase != null) {
                testCase.setFailed(true);
                // The detail is added after a colon only when it is present: text "Fail" with a
                // null or empty detail gives "Fail", and with detail "x" gives "Fail: x".
                testCase.addError(detail == null || detail.isEmpty() ? text : text + ": " + detail);
            }
        }
    }
}
