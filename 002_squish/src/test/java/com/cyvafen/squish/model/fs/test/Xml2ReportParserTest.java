/*
 * Checks that the report parser, used as a SAX handler, turns report markup into the right
 * sequence of callbacks on a response handler. Each test builds a markup string and the list of
 * calls it expects. parseAndCompare then parses that markup with a fresh recording TestHandler and
 * compares the recorded calls with the expected ones, position by position. TestHandler stores
 * each callback as a FunctionCall holding the callback name and its arguments, and FunctionCall
 * equality compares nested arrays element by element, so message arrays and dates match by value.
 * makeDate builds each expected instant from calendar fields and a zone, and setUp gives every
 * test method a new parser.
 */
package com.cyvafen.squish.model.fs.test;

import com.cyvafen.squish.internal.runner.testresult.tablediff.RowDeletion;
import com.cyvafen.squish.internal.runner.testresult.tablediff.RowInsertion;
import com.cyvafen.squish.internal.runner.testresult.tablediff.RowModification;
import com.cyvafen.squish.internal.runner.testresult.tablediff.TableDiffModel;
import com.cyvafen.squish.internal.verificationpoint.Cell;
import com.cyvafen.squish.runner.ComplexTestResultMessage;
import com.cyvafen.squish.runner.ITestRunnerResponseHandler;
import com.cyvafen.squish.runner.ITestRunnerResponseHandler.TestResultType;
import com.cyvafen.squish.runner.TestResultMessage;
import com.cyvafen.squish.runner.Xml2ReportParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.xml.sax.SAXException;

/**
 * JUnit 3 style: every public method whose name starts with test runs as a test, and setUp runs
 * before each one, so no test sees parser state left by another.
 */
public class Xml2ReportParserTest extends TestCase {

    /**
     * Parser under test, recreated by setUp before each test method; parseAndCompare registers the
     * recording handler on it and then hands it to the SAX parser as the receiver of element
     * events.
     */
    private Xml2ReportParser xmlParser;

    /**
     * One recorded or expected callback: the callback name plus the arguments it received, with an
     * equality deep enough that a call built by hand in a test matches the call the parser
     * actually made.
     */
    final class FunctionCall {
        String name;

        /**
         * Arguments in the order the callback declares them; primitive int arguments such as line
         * numbers arrive boxed as Integer through varargs, so an expected 22 or -1 compares with
         * equals against the recorded value.
         */
        Object[] args;

        /**
         * The varargs array is kept as given, so a call written with only a name gets an empty
         * argument array, not null.
         */
        FunctionCall(String name, Object... args) {
            this.name = name;
            this.args = args;
        }

        /**
         * Compares two argument arrays position by position. Plain array equals is identity only,
         * so a recorded TestResultMessage[] would never equal an expected one without this method.
         * Here an element that is an array on both sides is compared by recursion, and every other
         * element uses its own equals; for example a Date compares its instant and a boxed int
         * compares its value.
         */
        private boolean arraysAreEqual(Object[] a1, Object[] a2) {

            // Exactly one side null: unequal.
            if ((a1 == null && a2 != null) || (a1 != null && a2 == null))
                return false;

            // After the check above, a null here means both sides are null, which counts as equal.
            if (a1 == null && a2 == null)
                return true;

            // Both arrays are non-null from here on, and differing lengths fail at once, e.g. a
            // result with two messages against one with three.
            if (a1.length != a2.length)
                return false;

            // Walks both arrays in step; order matters, so the same messages in a different order
            // do not match.
            for (int i = 0; i < a1.length; i++) {
                Object o1 = a1[i];
                Object o2 = a2[i];
                // Same null rule per element: a null message type, file name or verification type
                // matches only null.
                if ((o1 == null && o2 != null) || (o1 != null && o2 == null))
                    return false;

                if (o1 != null && o2 != null) {
                    // Recursion runs only when both elements are arrays; the cast to Object[]
                    // covers arrays of object types such as the TestResultMessage[] passed to
                    // handleResult and handleMessage.
                    if (o1.getClass().isArray() && o2.getClass().isArray()) {
                        if (!arraysAreEqual((Object[]) o1, (Object[]) o2)) {
                            return false;
                        }
                    } else if (!o1.equals(o2)) {
                        return false;
                    }
                }
            }
            // Every position matched, or both arrays were empty.
            return true;
        }

        /**
         * Hash counterpart of arraysAreEqual. It uses the same 31-based fold as the standard
         * Arrays.hashCode, but a nested array contributes its own recursive hash instead of an
         * identity hash. Two argument lists that arraysAreEqual accepts therefore hash alike, as
         * long as the element classes keep hashCode consistent with equals.
         */
        private int arraysHashCodeForNested(Object[] a) {
            if (a == null) {
                // A null array hashes to 0, while an empty array keeps the starting value 1, so
                // the two stay distinguishable.
                return 0;
            }

            int result = 1;

            for (Object element : a) {
                if (element != null && element.getClass().isArray()) {
                    // A nested array folds in by content: for a single element that is an empty
                    // array, the result is 31*1+1 = 32, whatever array instance it is.
                    result = 31 * result + arraysHashCodeForNested((Object[]) element);
                } else {
                    // Null elements add 0; otherwise the element's own hash is added. For example,
                    // one element with hash 5 gives 31*1+5 = 36.
                    result = 31 * result + (element == null ? 0 : element.hashCode());
                }
            }
            return result;
        }

        /**
         * Folds in the same three parts that equals checks: the enclosing test instance, the
         * arguments and the name.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + arraysHashCodeForNested(args);
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        /**
         * Two calls are equal when they belong to the same test instance, their arguments pass
         * arraysAreEqual, and their names match; a null name equals only another null name.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Requires the exact same class, so an instance of a subclass never equals a
            // FunctionCall.
            if (getClass() != obj.getClass())
                return false;
            FunctionCall other = (FunctionCall) obj;
            // Expected and recorded calls are both created inside the same test instance, so this
            // check passes for them; calls made under different test instances never compare
            // equal.
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (!arraysAreEqual(args, other.args))
                return false;
            // Name comparison that tolerates null on either side.
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }

        /**
         * Text that assertEquals prints when a comparison fails, e.g. handleTestEnd [ tst_a <date
         * text> ]. Null arguments print as <null>, and a null argument array prints the name
         * alone.
         */
        @Override
        public String toString() {
            StringBuffer s = new StringBuffer(name);
            // Only the brackets and arguments depend on args; the name is always printed first.
            if (args != null) {
                s.append(" [ ");
                for (Object o : args) {
                    if (o == null) {
                        s.append("<null> ");
                    } else
                        s.append(o.toString()).append(" ");
                }
                s.append("]");
            }
            return s.toString();
        }

        /**
         * Gives equals and hashCode the enclosing test instance; the class is an inner class, not
         * static, so each FunctionCall is tied to one.
         */
        private Xml2ReportParserTest getOuterType() {
            return Xml2ReportParserTest.this;
        }
    }

    /**
     * Recording response handler. Every callback except report start and report end appends one
     * FunctionCall to calls in arrival order, which is why no expected list in these tests
     * contains those two callbacks.
     */
    class TestHandler implements ITestRunnerResponseHandler {

        /**
         * Calls in the order the parser made them; parseAndCompare reads this list once, after
         * parsing has finished.
         */
        private List<FunctionCall> calls = new LinkedList<FunctionCall>();

        /**
         * The argument order here must match the order the tests use when they build their
         * expected FunctionCalls, or equal calls would not compare equal.
         */
        private void registerCall(String name, Object... args) {
            calls.add(new FunctionCall(name, args));
        }

        /**
         * Not recorded, so a report with no test element yields zero calls, as
         * testParseMinimalReport expects.
         */
        @Override
        public void handleReportStart(int majorVersion, int minorVersion) {
        }

        @Override
        public void handleMessage(String tcname, String type, TestResultMessage[] content, Date time,
                String fileName, int lineNo) {
            // lineNo is boxed to Integer here; the message tests expect a null file name and -1
            // when the message element has no file or line attribute.
            registerCall("handleMessage", tcname, type, content, time, fileName, lineNo);
        }

        @Override
        public void handleReportEnd() {
        }

        @Override
        public void handleResult(String tcname, TestResultType type, Date time, TestResultMessage[] messages) {
            // messages becomes a nested array argument, which arraysAreEqual compares element by
            // element.
            registerCall("handleResult", tcname, type, time, messages);
        }

        @Override
        public void handleTestEnd(String tcname, Date time) {
            // In every test below, the time of this call matches the time on the test's epilog
            // element.
            registerCall("handleTestEnd", tcname, time);
        }

        @Override
        public void handleTestStart(String name, Date time) {
            // Recorded with the test name and its prolog time; testUnknownResultTypeIsSkipped has
            // no prolog and expects no start call.
            registerCall("handleTestStart", name, time);
        }

        @Override
        public void handleVerificationEnd(String tcname) {
            // Only the enclosing test's name is passed, not the verification name, so two
            // verifications in one test end with identical calls.
            registerCall("handleVerificationEnd", tcname);
        }

        @Override
        public void handleVerificationStart(String tcname, String name, String fileName, int lineNo, String type) {
            // The tests expect type to be null when the verification element has no type
            // attribute, and to carry the attribute text otherwise, e.g. screenshot, properties or
            // table.
            registerCall("handleVerificationStart", tcname, name, fileName, lineNo, type);
        }
    }

    public Xml2ReportParserTest() throws ParserConfigurationException, SAXException {
    }

    /**
     * A report holding only the root element expects zero calls: report start and end are not
     * recorded, and parseAndCompare checks that both counts are 0.
     */
    public void testParseMinimalReport() throws Exception {
        parseAndCompare("<SquishReport version=\"2.0\"/>");
    }

    /**
     * A single test element with only a prolog and an epilog gives one start call timed by the
     * prolog and one end call timed by the epilog.
     */
    public void testParseSimpleReport() throws Exception {
        final String markup = "<SquishReport version=\"2.0\">" +
                "<test name=\"suite_somesuite\">" +
                "<prolog time=\"2008-02-22T16:50:51+01:00\"/>" +
                "<epilog time=\"2008-02-22T16:51:58+01:00\"/>" +
                "</test>" +
                "</SquishReport>";
        // The names and times in these calls must match the markup exactly; makeDate turns
        // 16:50:51 at +01:00 into the same instant the parser reads.
        parseAndCompare(markup,
                new FunctionCall("handleTestStart", "suite_somesuite", makeDate(2008, 2, 22, 16, 50, 51, "+01:00")),
                new FunctionCall("handleTestEnd", "suite_somesuite", makeDate(2008, 2, 22, 16, 51, 58, "+01:00")));
    }

    /**
     * The result type is mapped case-insensitively: "pass" and "PASS" give Pass, and "fail" gives
     * Failure. A description without a type attribute gets a null message type. Entity references
     * in the text are decoded, so &lt;&gt; arrives as <>. The whitespace between description
     * elements in the markup does not create extra messages.
     */
    public void testParseNormalReport() throws Exception {
        final String markup = "<SquishReport version=\"2.0\">" +
                "<test name=\"suite with space in name\">" +
                "<prolog time=\"2008-02-22T16:50:51+01:00\"/>" +
                "<verification name=\"VP1\" file=\"test.js\" line=\"22\">" +
                "<result type=\"pass\" time=\"2008-02-22T16:51:10+01:00\">" +
                "  <description>Some pass description</description>" +
                "  <description type=\"detailed\">Detailed pass&lt;&gt; msg</description>" +
                "</result>" +
                "<result type=\"fail\" time=\"2008-02-22T16:51:10+01:00\">" +
                "  <description>Some fail description</description>" +
                "  <description type=\"extra msg\">Extra fail msg</description>" +
                "</result>" +
                "</verification>" +
                "<epilog time=\"2008-02-22T16:51:58+01:00\"/>" +
                "</test>" +
                "</SquishReport>";
        // The verification's file and line attributes become the file name and the int 22, and its
        // missing type attribute becomes null. Both results report the enclosing test's name, in
        // markup order.
        parseAndCompare(markup,
                new FunctionCall("handleTestStart", "suite with space in name",
                        makeDate(2008, 2, 22, 16, 50, 51, "+01:00")),
                new FunctionCall("handleVerificationStart", "suite with space in name", "VP1", "test.js", 22, null),
                new FunctionCall("handleResult", "suite with space in name", TestResultType.Pass,
                        makeDate(2008, 2, 22, 16, 51, 10, "+01:00"),
                        new TestResultMessage[] { new TestResultMessage(null, "Some pass description"),
                                new TestResultMessage("detailed", "Detailed pass<> msg") }),
                new FunctionCall("handleResult", "suite with space in name", TestResultType.Failure,
                        makeDate(2008, 2, 22, 16, 51, 10, "+01:00"),
                        new TestResultMessage[] { new TestResultMessage(null, "Some fail description"),
                                new TestResultMessage("extra msg", "Extra fail msg") }),
                new FunctionCall("handleVerificationEnd", "suite with space in name"),
                new FunctionCall("handleTestEnd", "suite with space in name",
                        makeDate(2008, 2, 22, 16, 51, 58, "+01:00")));
    }

    /**
     * A result of unknown type is skipped; the valid result after it and the enclosing
     * verification and test still end normally.
     */
    public void testUnknownResultTypeIsSkipped() throws Exception {
        // This markup has no prolog, so no handleTestStart is expected. A result without
        // description children is expected with an empty message array, which arraysAreEqual
        // matches on length zero.
        final String markup = "<SquishReport version=\"2.1\">" +
                "<test name=\"tst_a\">" +
                "<verification name=\"VP1\" file=\"test.js\" line=\"22\">" +
                "<result type=\"warning\" time=\"2008-02-22T16:51:10Z\"/>" +
                "<result type=\"pass\" time=\"2008-02-22T16:51:11Z\"/>" +
                "</verification>" +
                "<epilog time=\"2008-02-22T16:51:58Z\"/>" +
                "</test>" +
                "</SquishReport>";
        // The result with type warning has no call in this list at all; only the pass result at
        // 16:51:11 remains between verification start and end.
        parseAndCompare(markup,
                new FunctionCall("handleVerificationStart", "tst_a", "VP1", "test.js", 22, null),
                new FunctionCall("handleResult", "tst_a", TestResultType.Pass,
                        makeDate(2008, 2, 22, 16, 51, 11, "Z"), new TestResultMessage[0]),
                new FunctionCall("handleVerificationEnd", "tst_a"),
                new FunctionCall("handleTestEnd", "tst_a", makeDate(2008, 2, 22, 16, 51, 58, "Z")));
    }

    /**
     * The "Z" suffix must parse as UTC, the same instant as +00:00.
     */
    public void testUTCTimeZone() throws Exception {
        final String markup = "<SquishReport version=\"2.0\">" +
                "<test name=\"suite with space in name\">" +
                "<prolog time=\"2008-02-22T16:50:51Z\"/>" +
                "<verification name=\"VP1\" file=\"test.js\" line=\"22\">" +
                "<result type=\"pass\" time=\"2008-02-22T16:51:10Z\">" +
                "  <description>Some pass description</description>" +
                "  <description type=\"detailed\">Detailed pass&lt;&gt; msg</description>" +
                "</result>" +
                "<result type=\"fail\" time=\"2008-02-22T16:51:10Z\">" +
                "  <description>Some fail description</description>" +
                "  <description type=\"extra msg\">Extra fail msg</description>" +
                "</result>" +
                "</verification>" +
                "<epilog time=\"2008-02-22T16:51:58Z\"/>" +
                "</test>" +
                "</SquishReport>";
        // Each expected instant is built with zone Z, which ZoneId.of reads as UTC, so 16:50:51Z
        // is the instant 16:50:51 UTC.
        parseAndCompare(markup,
                new FunctionCall("handleTestStart", "suite with space in name", makeDate(2008, 2, 22, 16, 50, 51, "Z")),
                new FunctionCall("handleVerificationStart", "suite with space in name", "VP1", "test.js", 22, null),
                new FunctionCall("handleResult", "suite with space in name", TestResultType.Pass,
                        makeDate(2008, 2, 22, 16, 51, 10, "Z"),
                        new TestResultMessage[] { new TestResultMessage(null, "Some pass description"),
                                new TestResultMessage("detailed", "Detailed pass<> msg") }),
                new FunctionCall("handleResult", "suite with space in name", TestResultType.Failure,
                        makeDate(2008, 2, 22, 16, 51, 10, "Z"),
                        new TestResultMessage[] { new TestResultMessage(null, "Some fail description"),
                                new TestResultMessage("extra msg", "Extra fail msg") }),
                new FunctionCall("handleVerificationEnd", "suite with space in name"),
                new FunctionCall("handleTestEnd", "suite with space in name", makeDate(2008, 2, 22, 16, 51, 58, "Z")));
    }

    /**
     * Negative offsets: 16:50:51-02:00 is the instant 18:50:51 UTC. The expected Dates built with
     * -02:00 match only if the sign is applied the right way, since treating it as +02:00 would be
     * four hours off.
     */
    public void testNegativeTimeZone() throws Exception {
        final String markup = "<SquishReport version=\"2.0\">" +
                "<test name=\"suite with space in name\">" +
                "<prolog time=\"2008-02-22T16:50:51-02:00\"/>" +
                "<verification name=\"VP1\" file=\"test.js\" line=\"22\">" +
                "<result type=\"pass\" time=\"2008-02-22T16:51:10-02:00\">" +
                "  <description>Some pass description</description>" +
                "  <description type=\"detailed\">Detailed pass&lt;&gt; msg</description>" +
                "</result>" +
                "<result type=\"fail\" time=\"2008-02-22T16:51:10-02:00\">" +
                "  <description>Some fail description</description>" +
                "  <description type=\"extra msg\">Extra fail msg</description>" +
                "</result>" +
                "</verification>" +
                "<epilog time=\"2008-02-22T16:51:58-02:00\"/>" +
                "</test>" +
                "</SquishReport>";
        parseAndCompare(markup,
                new FunctionCall("handleTestStart", "suite with space in name",
                        makeDate(2008, 2, 22, 16, 50, 51, "-02:00")),
                new FunctionCall("handleVerificationStart", "suite with space in name", "VP1", "test.js", 22, null),
                new FunctionCall("handleResult", "suite with space in name", TestResultType.Pass,
                        makeDate(2008, 2, 22, 16, 51, 10, "-02:00"),
                        new TestResultMessage[] { new TestResultMessage(null, "Some pass description"),
                                new TestResultMessage("detailed", "Detailed pass<> msg") }),
                new FunctionCall("handleResult", "suite with space in name", TestResultType.Failure,
                        makeDate(2008, 2, 22, 16, 51, 10, "-02:00"),
                        new TestResultMessage[] { new TestResultMessage(null, "Some fail description"),
                                new TestResultMessage("extra msg", "Extra fail msg") }),
                new FunctionCall("handleVerificationEnd", "suite with space in name"),
                new FunctionCall("handleTestEnd", "suite with space in name",
                        makeDate(2008, 2, 22, 16, 51, 58, "-02:00")));
    }

    /**
     * In version 2.0 a message's text sits directly inside the message element, and the expected
     * call wraps it as one TestResultMessage with a null type. With no file or line attribute, the
     * expected file name is null and the line is -1.
     */
    public void testMessagesWithVersion20() throws Exception {
        final String markup = "<SquishReport version=\"2.0\">" +
                "<test name=\"suitename\">" +
                "<prolog time=\"2008-02-22T16:50:51Z\"/>" +
                "<message type=\"LOG\" time=\"2008-02-22T16:51:10Z\">simple log message</message>" +
                "<message type=\"WARNING\" time=\"2008-02-22T16:51:32Z\">simple warning</message>" +
                "<epilog time=\"2008-02-22T16:51:58Z\"/></test>" +
                "</SquishReport>";
        // The message type text is passed through unchanged as a string, LOG and WARNING in upper
        // case, whereas result types map to TestResultType values.
        parseAndCompare(markup,
                new FunctionCall("handleTestStart", "suitename", makeDate(2008, 2, 22, 16, 50, 51, "Z")),
                new FunctionCall("handleMessage", "suitename", "LOG",
                        new TestResultMessage[] { new TestResultMessage(null, "simple log message") },
                        makeDate(2008, 2, 22, 16, 51, 10, "Z"), null, -1),
                new FunctionCall("handleMessage", "suitename", "WARNING",
                        new TestResultMessage[] { new TestResultMessage(null, "simple warning") },
                        makeDate(2008, 2, 22, 16, 51, 32, "Z"), null, -1),
                new FunctionCall("handleTestEnd", "suitename", makeDate(2008, 2, 22, 16, 51, 58, "Z")));
    }

    /**
     * In version 2.1 a message's text comes from description children instead, one
     * TestResultMessage each in markup order; the untyped first description gets a null type, and
     * DETAILED keeps its case.
     */
    public void testMessagesWithVersion21() throws Exception {
        final String markup = "<SquishReport version=\"2.1\">" +
                "<test name=\"suitename\">" +
                "<prolog time=\"2008-02-22T16:50:51Z\"/>" +
                "<message type=\"LOG\" time=\"2008-02-22T16:51:10Z\">" +
                "<description>simple log message</description>" +
                "<description type=\"DETAILED\">detailed log message</description>" +
                "</message>" +
                "<epilog time=\"2008-02-22T16:51:58Z\"/>" +
                "</test>" +
                "</SquishReport>";
        parseAndCompare(markup,
                new FunctionCall("handleTestStart", "suitename", makeDate(2008, 2, 22, 16, 50, 51, "Z")),
                new FunctionCall("handleMessage", "suitename", "LOG",
                        new TestResultMessage[] { new TestResultMessage(null, "simple log message"),
                                new TestResultMessage("DETAILED", "detailed log message") },
                        makeDate(2008, 2, 22, 16, 51, 10, "Z"), null, -1),
                new FunctionCall("handleTestEnd", "suitename", makeDate(2008, 2, 22, 16, 51, 58, "Z")));
    }

    /**
     * File and line attributes on a message become the /tmp/test.py and 42 arguments; here they
     * come before type in the markup, so attribute order does not affect the expected call.
     */
    public void testOptionalFileLineInfoInMessages() throws Exception {
        final String markup = "<SquishReport version=\"2.1\">" +
                "<test name=\"suitename\">" +
                "<prolog time=\"2008-02-22T16:50:51Z\"/>" +
                "<message file=\"/tmp/test.py\" line=\"42\" type=\"LOG\" time=\"2008-02-22T16:51:10Z\">" +
                "<description>simple log message</description>" +
                "<description type=\"DETAILED\">detailed log message</description>" +
                "</message>" +
                "<epilog time=\"2008-02-22T16:51:59Z\"/>" +
                "</test>" +
                "</SquishReport>";
        parseAndCompare(markup,
                new FunctionCall("handleTestStart", "suitename", makeDate(2008, 2, 22, 16, 50, 51, "Z")),
                new FunctionCall("handleMessage", "suitename", "LOG",
                        new TestResultMessage[] { new TestResultMessage(null, "simple log message"),
                                new TestResultMessage("DETAILED", "detailed log message") },
                        makeDate(2008, 2, 22, 16, 51, 10, "Z"), "/tmp/test.py", 42),
                new FunctionCall("handleTestEnd", "suitename", makeDate(2008, 2, 22, 16, 51, 59, "Z")));
    }

    /**
     * Upper-case PASS and FAIL are expected to map just like lower-case pass and fail. The single
     * spaces between result and description elements produce no extra messages.
     */
    public void testVerificationPointsVersion20() throws Exception {
        final String markup = "<SquishReport version=\"2.0\">" +
                "<test name=\"suitename\">" +
                "<prolog time=\"2008-02-22T16:50:51Z\"/>" +
                "<verification name=\"VP1\" file=\"test.js\" line=\"22\">" +
                " <result type=\"PASS\" time=\"2008-02-22T16:51:10Z\">" +
                "  <description>simple log message</description>" +
                "  <description type=\"DETAILED\">detailed log message</description>" +
                " </result>" +
                " <result type=\"FAIL\" time=\"2008-02-22T16:51:10Z\">" +
                "  <description>simple log message</description>" +
                "  <description type=\"DETAILED\">detailed log message</description>" +
                " </result>" +
                "</verification>" +
                "<epilog time=\"2008-02-22T16:51:59Z\"/>" +
                "</test>" +
                "</SquishReport>";
        parseAndCompare(markup,
                new FunctionCall("handleTestStart", "suitename", makeDate(2008, 2, 22, 16, 50, 51, "Z")),
                new FunctionCall("handleVerificationStart", "suitename", "VP1", "test.js", 22, null),
                new FunctionCall("handleResult", "suitename", TestResultType.Pass,
                        makeDate(2008, 2, 22, 16, 51, 10, "Z"),
                        new TestResultMessage[] { new TestResultMessage(null, "simple log message"),
                                new TestResultMessage("DETAILED", "detailed log message") }),
                new FunctionCall("handleResult", "suitename", TestResultType.Failure,
                        makeDate(2008, 2, 22, 16, 51, 10, "Z"),
                        new TestResultMessage[] { new TestResultMessage(null, "simple log message"),
                                new TestResultMessage("DETAILED", "detailed log message") }),
                new FunctionCall("handleVerificationEnd", "suitename"),
                new FunctionCall("handleTestEnd", "suitename", makeDate(2008, 2, 22, 16, 51, 59, "Z")));
    }

    /**
     * The verification's type attribute screenshot is passed to handleVerificationStart. Each
     * typed description, including object and failedImage, becomes its own message with that type,
     * kept in markup order, so the failing result carries four messages.
     */
    public void testScreenshotVerificationPointsVersion21() throws Exception {
        final String markup = "<SquishReport version=\"2.1\">" +
                "<test name=\"suitename\">" +
                "<prolog time=\"2008-02-22T16:50:51Z\"/>" +
                "<verification name=\"VP1\" file=\"test.js\" line=\"22\" type=\"screenshot\">" +
                " <result type=\"PASS\" time=\"2008-02-22T16:51:10Z\">" +
                "  <description>simple log message</description>" +
                "  <description type=\"DETAILED\">detailed log message</description>" +
                "  <description type=\"object\">:foo_QLabel</description>" +
                " </result>" +
                " <result type=\"FAIL\" time=\"2008-02-22T16:51:10Z\">" +
                "  <description>simple log message</description>" +
                "  <description type=\"DETAILED\">detailed log message</description>" +
                "  <description type=\"object\">:foo_QButton</description>" +
                "  <description type=\"failedImage\">" +
                "/tmp/suite_addressbook_js/failedImages/failedImg4.png</description>" +
                " </result>" +
                "</verification>" +
                "<epilog time=\"2008-02-22T16:51:59Z\"/>" +
                "</test>" +
                "</SquishReport>";
        // The failedImage path is expected verbatim as message text; nothing in the expectation
        // treats it as a file.
        parseAndCompare(markup,
                new FunctionCall("handleTestStart", "suitename", makeDate(2008, 2, 22, 16, 50, 51, "Z")),
                new FunctionCall("handleVerificationStart", "suitename", "VP1", "test.js", 22, "screenshot"),
                new FunctionCall("handleResult", "suitename", TestResultType.Pass,
                        makeDate(2008, 2, 22, 16, 51, 10, "Z"),
                        new TestResultMessage[] { new TestResultMessage(null, "simple log message"),
                                new TestResultMessage("DETAILED", "detailed log message"),
                                new TestResultMessage("object", ":foo_QLabel") }),
                new FunctionCall("handleResult", "suitename", TestResultType.Failure,
                        makeDate(2008, 2, 22, 16, 51, 10, "Z"),
                        new TestResultMessage[] { new TestResultMessage(null, "simple log message"),
                                new TestResultMessage("DETAILED", "detailed log message"),
                                new TestResultMessage("object", ":foo_QButton"),
                                new TestResultMessage("failedImage",
                                        "/tmp/suite_addressbook_js/failedImages/failedImg4.png") }),
                new FunctionCall("handleVerificationEnd", "suitename"),
                new FunctionCall("handleTestEnd", "suitename", makeDate(2008, 2, 22, 16, 51, 59, "Z")));
    }

    /**
     * Same shape for type properties. The failing result keeps its property and failedValue
     * descriptions as typed messages, and 24 stays the string "24", not a number.
     */
    public void testPropertiesVerificationPointsVersion21() throws Exception {
        final String markup = "<SquishReport version=\"2.1\">" +
                "<test name=\"suitename\">" +
                "<prolog time=\"2008-02-22T16:50:51Z\"/>" +
                "<verification name=\"VP1\" file=\"test.js\" line=\"22\" type=\"properties\">" +
                " <result type=\"PASS\" time=\"2008-02-22T16:51:10Z\">" +
                "  <description>simple log message</description>" +
                "  <description type=\"DETAILED\">detailed log message</description>" +
                "  <description type=\"object\">:foo_QButton</description>" +
                " </result>" +
                " <result type=\"FAIL\" time=\"2008-02-22T16:51:10Z\">" +
                "  <description>simple log message</description>" +
                "  <description type=\"DETAILED\">detailed log message</description>" +
                "  <description type=\"object\">:result_QLabel</description>" +
                "  <description type=\"property\">text</description>" +
                "  <description type=\"failedValue\">24</description>" +
                " </result>" +
                "</verification>" +
                "<epilog time=\"2008-02-22T16:51:59Z\"/>" +
                "</test>" +
                "</SquishReport>";
        parseAndCompare(markup,
                new FunctionCall("handleTestStart", "suitename", makeDate(2008, 2, 22, 16, 50, 51, "Z")),
                new FunctionCall("handleVerificationStart", "suitename", "VP1", "test.js", 22, "properties"),
                new FunctionCall("handleResult", "suitename", TestResultType.Pass,
                        makeDate(2008, 2, 22, 16, 51, 10, "Z"),
                        new TestResultMessage[] { new TestResultMessage(null, "simple log message"),
                                new TestResultMessage("DETAILED", "detailed log message"),
                                new TestResultMessage("object", ":foo_QButton") }),
                new FunctionCall("handleResult", "suitename", TestResultType.Failure,
                        makeDate(2008, 2, 22, 16, 51, 10, "Z"),
                        new TestResultMessage[] { new TestResultMessage(null, "simple log message"),
                                new TestResultMessage("DETAILED", "detailed log message"),
                                new TestResultMessage("object", ":result_QLabel"),
                                new TestResultMessage("property", "text"),
                                new TestResultMessage("failedValue", "24") }),
                new FunctionCall("handleVerificationEnd", "suitename"),
                new FunctionCall("handleTestEnd", "suitename", makeDate(2008, 2, 22, 16, 51, 59, "Z")));
    }

    /**
     * Nested test elements give nested start and end calls: each inner test starts after its
     * parent and ends before it. Every prolog and epilog time here is the same, so only the names
     * and the order tell the calls apart.
     */
    public void testNestedTestElements() throws Exception {

        final String markup =
                "<SquishReport version='2.1'>"
                        + "<test name='suite_foo'>"
                        + "<prolog time='2012-02-29T15:46:56+01:00'/>"
                        + "<test name='tst_a'>"
                        + "<prolog time='2012-02-29T15:46:56+01:00'/>"
                        + "<epilog time='2012-02-29T15:46:56+01:00'/>"
                        + "</test>"
                        + "<epilog time='2012-02-29T15:46:56+01:00'/>"
                        + "</test>"
                        + "</SquishReport>";

        // This is the first of two parses in this method; both use the parser from setUp, each
        // with its own recording handler, and only the current handler's calls are checked.
        parseAndCompare(markup,
                new FunctionCall("handleTestStart", "suite_foo", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestStart", "tst_a", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestEnd", "tst_a", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestEnd", "suite_foo", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")));

        // Three levels deep: the expected order is outermost start first and innermost end first,
        // like properly nested brackets.
        final String markup2 =
                "<SquishReport version='2.1'>"
                        + "<test name='suite_foo'>"
                        + "<prolog time='2012-02-29T15:46:56+01:00'/>"
                        + "<test name='tst_a'>"
                        + "<prolog time='2012-02-29T15:46:56+01:00'/>"
                        + "<test name='tst_foo'>"
                        + "<prolog time='2012-02-29T15:46:56+01:00'/>"
                        + "<epilog time='2012-02-29T15:46:56+01:00'/>"
                        + "</test>"
                        + "<epilog time='2012-02-29T15:46:56+01:00'/>"
                        + "</test>"
                        + "<epilog time='2012-02-29T15:46:56+01:00'/>"
                        + "</test>"
                        + "</SquishReport>";

        parseAndCompare(markup2,
                new FunctionCall("handleTestStart", "suite_foo", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestStart", "tst_a", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestStart", "tst_foo", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestEnd", "tst_foo", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestEnd", "tst_a", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestEnd", "suite_foo", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")));

    }

    public void testTableVpFailWithLogScreenshot() throws Exception {
        final String xmlresult = "<SquishReport version='2.2'><test name='suite_table'><prolog time='2012-02-29T15:46:56+01:00'/>"
                + "<test name='tst_a'><prolog time='2012-02-29T15:46:56+01:00'/>"
                + "<verification line='18' type='table' file='C:/Users/jdoe/work/tmp/suite_table/tst_a/test.py' name='VP1'>"
                + "<result type='FAIL' time='2012-02-29T15:46:58+01:00'>"
                + "<description>Table Comparison of ':Address Book - Unnamed.File_QTableWidget' failed</description>"
                + "<description type='DETAILED'>Table contents do not match expectation.</description>"
                + "<description type='object'>:Address Book - Unnamed.File_QTableWidget</description>"
                + "<description type='file'>C:/Users/jdoe/work/tmp/suite_table/tst_a/failedImages/failed_3.png</description>"
                + "<description type='tablediff'>"
                + "<deletion><row line='0'><cell><property name='text'><![CDATA[foo]]></property></cell></row></deletion>"
                + "</description></result></verification><epilog time='2012-02-29T15:47:00+01:00'/></test><epilog time='2012-02-29T15:47:00+01:00'/>"
                + "</test></SquishReport>";

        // Expected model built by hand in the same shape the markup describes: one model, one row,
        // one cell.
        TableDiffModel expectedModel = new TableDiffModel();
        // The constructor argument is the row's line attribute, 0 here.
        RowDeletion expectedRow = new RowDeletion(0);
        Cell expectedCell = new Cell();
        // A cell is keyed by the property element's name attribute, text, and holds that
        // property's content.
        expectedCell.put("text", "foo");
        expectedRow.addCell(expectedCell);
        expectedModel.add(expectedRow);

        // Verification and result calls carry tst_a, the innermost open test, not suite_table. The
        // result has five messages, the table diff last, matching the order of the description
        // elements.
        parseAndCompare(xmlresult,
                new FunctionCall("handleTestStart", "suite_table", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestStart", "tst_a", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleVerificationStart", "tst_a", "VP1",
                        "C:/Users/jdoe/work/tmp/suite_table/tst_a/test.py", 18, "table"),
                new FunctionCall("handleResult", "tst_a", TestResultType.Failure,
                        makeDate(2012, 2, 29, 15, 46, 58, "+01:00"),
                        new TestResultMessage[] {
                                new TestResultMessage(null,
                                        "Table Comparison of ':Address Book - Unnamed.File_QTableWidget' failed"),
                                new TestResultMessage("DETAILED", "Table contents do not match expectation."),
                                new TestResultMessage("object", ":Address Book - Unnamed.File_QTableWidget"),
                                new TestResultMessage("file",
                                        "C:/Users/jdoe/work/tmp/suite_table/tst_a/failedImages/failed_3.png"),
                                new ComplexTestResultMessage("tablediff", "", expectedModel) }),
                new FunctionCall("handleVerificationEnd", "tst_a"),
                new FunctionCall("handleTestEnd", "tst_a", makeDate(2012, 2, 29, 15, 47, 0, "+01:00")),
                new FunctionCall("handleTestEnd", "suite_table", makeDate(2012, 2, 29, 15, 47, 0, "+01:00")));
    }

    public void testTableVpModification() throws Exception {
        final String xmlresult = "<SquishReport version='2.2'>"
                + "<test name='suite_table'>"
                + "<prolog time='2012-02-29T15:46:56+01:00'/>"
                + "<test name='tst_a'>"
                + "<prolog time='2012-02-29T15:46:56+01:00'/>"
                + "<verification line='18' type='table' file='C:/Users/jdoe/work/tmp/suite_table/tst_a/test.py' name='VP1'>"
                + "<result type='FAIL' time='2012-02-29T15:46:58+01:00'>"
                + "<description>Table Comparison of ':Address Book - Unnamed.File_QTableWidget' failed</description>"
                + "<description type='DETAILED'>Table contents do not match expectation.</description>"
                + "<description type='object'>:Address Book - Unnamed.File_QTableWidget</description>"
                + "<description type='file'>C:/Users/jdoe/work/tmp/suite_table/tst_a/failedImages/failed_3.png</description>"
                + "<description type='tablediff'>"
                + "<deletion><row line='2'><cell><property name='text'><![CDATA[foo]]></property></cell></row></deletion>"
                + "<insertion><row line='2'><cell><property name='text'><![CDATA[boo]]></property></cell></row></insertion>"
                + "</description></result></verification><epilog time='2012-02-29T15:47:00+01:00'/></test><epilog time='2012-02-29T15:47:00+01:00'/>"
                + "</test></SquishReport>";

        // The deleted and inserted rows are built first because RowModification takes both as
        // parts.
        TableDiffModel expectedModel = new TableDiffModel();
        RowDeletion deletedRow = new RowDeletion(2);
        Cell expectedCell = new Cell();
        expectedCell.put("text", "foo");
        deletedRow.addCell(expectedCell);
        RowInsertion insertedRow = new RowInsertion(2);
        expectedCell = new Cell();
        expectedCell.put("text", "boo");
        insertedRow.addCell(expectedCell);
        // Argument order is the line, then the inserted row, then the deleted row; the model holds
        // only this single entry, not the two rows it wraps.
        RowModification expectedRow = new RowModification(2, insertedRow, deletedRow);
        expectedModel.add(expectedRow);

        parseAndCompare(xmlresult,
                new FunctionCall("handleTestStart", "suite_table", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestStart", "tst_a", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleVerificationStart", "tst_a", "VP1",
                        "C:/Users/jdoe/work/tmp/suite_table/tst_a/test.py", 18, "table"),
                new FunctionCall("handleResult", "tst_a", TestResultType.Failure,
                        makeDate(2012, 2, 29, 15, 46, 58, "+01:00"),
                        new TestResultMessage[] {
                                new TestResultMessage(null,
                                        "Table Comparison of ':Address Book - Unnamed.File_QTableWidget' failed"),
                                new TestResultMessage("DETAILED", "Table contents do not match expectation."),
                                new TestResultMessage("object", ":Address Book - Unnamed.File_QTableWidget"),
                                new TestResultMessage("file",
                                        "C:/Users/jdoe/work/tmp/suite_table/tst_a/failedImages/failed_3.png"),
                                new ComplexTestResultMessage("tablediff", "", expectedModel) }),
                new FunctionCall("handleVerificationEnd", "tst_a"),
                new FunctionCall("handleTestEnd", "tst_a", makeDate(2012, 2, 29, 15, 47, 0, "+01:00")),
                new FunctionCall("handleTestEnd", "suite_table", makeDate(2012, 2, 29, 15, 47, 0, "+01:00")));

    }

    public void testTableVpModificationAndInsertion() throws Exception {
        final String xmlresult = "<SquishReport version='2.2'>"
                + "<test name='suite_table'>"
                + "<prolog time='2012-02-29T15:46:56+01:00'/>"
                + "<test name='tst_a'>"
                + "<prolog time='2012-02-29T15:46:56+01:00'/>"
                + "<verification line='18' type='table' file='C:/Users/jdoe/work/tmp/suite_table/tst_a/test.py' name='VP1'>"
                + "<result type='FAIL' time='2012-02-29T15:46:58+01:00'>"
                + "<description>Table Comparison of ':Address Book - Unnamed.File_QTableWidget' failed</description>"
                + "<description type='DETAILED'>Table contents do not match expectation.</description>"
                + "<description type='object'>:Address Book - Unnamed.File_QTableWidget</description>"
                + "<description type='file'>C:/Users/jdoe/work/tmp/suite_table/tst_a/failedImages/failed_3.png</description>"
                + "<description type='tablediff'>"
                + "<deletion><row line='2'><cell><property name='text'><![CDATA[foo]]></property></cell></row></deletion>"
                + "<insertion><row line='2'><cell><property name='text'><![CDATA[boo]]></property></cell></row></insertion>"
                + "<insertion><row line='3'><cell><property name='text'><![CDATA[baz]]></property></cell></row></insertion>"
                + "</description></result></verification><epilog time='2012-02-29T15:47:00+01:00'/></test>"
                + "<epilog time='2012-02-29T15:47:00+01:00'/></test></SquishReport>";

        TableDiffModel expectedModel = new TableDiffModel();
        RowDeletion deletedRow = new RowDeletion(2);
        Cell expectedCell = new Cell();
        expectedCell.put("text", "foo");
        deletedRow.addCell(expectedCell);
        RowInsertion insertedRow = new RowInsertion(2);
        expectedCell = new Cell();
        expectedCell.put("text", "boo");
        insertedRow.addCell(expectedCell);
        RowModification expectedRow = new RowModification(2, insertedRow, deletedRow);
        expectedModel.add(expectedRow);
        // Reassigns the variable for a second row; the earlier insertedRow object is already held
        // by expectedRow, so this does not change the modification.
        insertedRow = new RowInsertion(3);
        expectedCell = new Cell();
        expectedCell.put("text", "baz");
        insertedRow.addCell(expectedCell);
        expectedModel.add(insertedRow);

        parseAndCompare(xmlresult,
                new FunctionCall("handleTestStart", "suite_table", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestStart", "tst_a", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleVerificationStart", "tst_a", "VP1",
                        "C:/Users/jdoe/work/tmp/suite_table/tst_a/test.py", 18, "table"),
                new FunctionCall("handleResult", "tst_a", TestResultType.Failure,
                        makeDate(2012, 2, 29, 15, 46, 58, "+01:00"),
                        new TestResultMessage[] {
                                new TestResultMessage(null,
                                        "Table Comparison of ':Address Book - Unnamed.File_QTableWidget' failed"),
                                new TestResultMessage("DETAILED", "Table contents do not match expectation."),
                                new TestResultMessage("object", ":Address Book - Unnamed.File_QTableWidget"),
                                new TestResultMessage("file",
                                        "C:/Users/jdoe/work/tmp/suite_table/tst_a/failedImages/failed_3.png"),
                                new ComplexTestResultMessage("tablediff", "", expectedModel) }),
                new FunctionCall("handleVerificationEnd", "tst_a"),
                new FunctionCall("handleTestEnd", "tst_a", makeDate(2012, 2, 29, 15, 47, 0, "+01:00")),
                new FunctionCall("handleTestEnd", "suite_table", makeDate(2012, 2, 29, 15, 47, 0, "+01:00")));

    }

    /**
     * Two insertions at the same line with no deletion are expected to stay two separate
     * RowInsertion entries in markup order, boo before foo, rather than being merged.
     */
    public void testTableVpTwoInsertionsForSameRow() throws Exception {
        final String xmlresult = "<SquishReport version='2.2'><test name='suite_table'><prolog time='2012-02-29T15:46:56+01:00'/>"
                + "<test name='tst_a'><prolog time='2012-02-29T15:46:56+01:00'/>"
                + "<verification line='18' type='table' file='C:/Users/jdoe/work/tmp/suite_table/tst_a/test.py' name='VP1'>"
                + "<result type='FAIL' time='2012-02-29T15:46:58+01:00'>"
                + "<description>Table Comparison of ':Address Book - Unnamed.File_QTableWidget' failed</description>"
                + "<description type='DETAILED'>Table contents do not match expectation.</description>"
                + "<description type='object'>:Address Book - Unnamed.File_QTableWidget</description>"
                + "<description type='file'>C:/Users/jdoe/work/tmp/suite_table/tst_a/failedImages/failed_3.png</description>"
                + "<description type='tablediff'>"
                + "<insertion><row line='2'><cell><property name='text'><![CDATA[boo]]></property></cell></row></insertion>"
                + "<insertion><row line='2'><cell><property name='text'><![CDATA[foo]]></property></cell></row></insertion>"
                + "</description></result></verification><epilog time='2012-02-29T15:47:00+01:00'/></test>"
                + "<epilog time='2012-02-29T15:47:00+01:00'/></test></SquishReport>";

        TableDiffModel expectedModel = new TableDiffModel();
        RowInsertion insertedRow = new RowInsertion(2);
        Cell expectedCell = new Cell();
        expectedCell.put("text", "boo");
        insertedRow.addCell(expectedCell);
        expectedModel.add(insertedRow);
        // New row and cell objects for the second insertion, since the first ones are already
        // inside the model.
        insertedRow = new RowInsertion(2);
        expectedCell = new Cell();
        expectedCell.put("text", "foo");
        insertedRow.addCell(expectedCell);
        expectedModel.add(insertedRow);

        parseAndCompare(xmlresult,
                new FunctionCall("handleTestStart", "suite_table", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestStart", "tst_a", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleVerificationStart", "tst_a", "VP1",
                        "C:/Users/jdoe/work/tmp/suite_table/tst_a/test.py", 18, "table"),
                new FunctionCall("handleResult", "tst_a", TestResultType.Failure,
                        makeDate(2012, 2, 29, 15, 46, 58, "+01:00"),
                        new TestResultMessage[] {
                                new TestResultMessage(null,
                                        "Table Comparison of ':Address Book - Unnamed.File_QTableWidget' failed"),
                                new TestResultMessage("DETAILED", "Table contents do not match expectation."),
                                new TestResultMessage("object", ":Address Book - Unnamed.File_QTableWidget"),
                                new TestResultMessage("file",
                                        "C:/Users/jdoe/work/tmp/suite_table/tst_a/failedImages/failed_3.png"),
                                new ComplexTestResultMessage("tablediff", "", expectedModel) }),
                new FunctionCall("handleVerificationEnd", "tst_a"),
                new FunctionCall("handleTestEnd", "tst_a", makeDate(2012, 2, 29, 15, 47, 0, "+01:00")),
                new FunctionCall("handleTestEnd", "suite_table", makeDate(2012, 2, 29, 15, 47, 0, "+01:00")));

    }

    /**
     * An insertion before a deletion at the same line is expected to give the same RowModification
     * as in testTableVpModification, so the merge must not depend on which element comes first.
     */
    public void testTableVpModificationDifferentOrder() throws Exception {
        final String xmlresult = "<SquishReport version='2.2'>"
                + "<test name='suite_table'>"
                + "<prolog time='2012-02-29T15:46:56+01:00'/>"
                + "<test name='tst_a'>"
                + "<prolog time='2012-02-29T15:46:56+01:00'/>"
                + "<verification line='18' type='table' file='C:/Users/jdoe/work/tmp/suite_table/tst_a/test.py' name='VP1'>"
                + "<result type='FAIL' time='2012-02-29T15:46:58+01:00'>"
                + "<description>Table Comparison of ':Address Book - Unnamed.File_QTableWidget' failed</description>"
                + "<description type='DETAILED'>Table contents do not match expectation.</description>"
                + "<description type='object'>:Address Book - Unnamed.File_QTableWidget</description>"
                + "<description type='file'>C:/Users/jdoe/work/tmp/suite_table/tst_a/failedImages/failed_3.png</description>"
                + "<description type='tablediff'>"
                + "<insertion><row line='2'><cell><property name='text'><![CDATA[boo]]></property></cell></row></insertion>"
                + "<deletion><row line='2'><cell><property name='text'><![CDATA[foo]]></property></cell></row></deletion>"
                + "</description>"
                + "</result></verification><epilog time='2012-02-29T15:47:00+01:00'/></test>"
                + "<epilog time='2012-02-29T15:47:00+01:00'/></test></SquishReport>";

        TableDiffModel expectedModel = new TableDiffModel();
        RowDeletion deletedRow = new RowDeletion(2);
        Cell expectedCell = new Cell();
        expectedCell.put("text", "foo");
        deletedRow.addCell(expectedCell);
        RowInsertion insertedRow = new RowInsertion(2);
        expectedCell = new Cell();
        expectedCell.put("text", "boo");
        insertedRow.addCell(expectedCell);
        RowModification expectedRow = new RowModification(2, insertedRow, deletedRow);
        expectedModel.add(expectedRow);

        parseAndCompare(xmlresult,
                new FunctionCall("handleTestStart", "suite_table", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleTestStart", "tst_a", makeDate(2012, 2, 29, 15, 46, 56, "+01:00")),
                new FunctionCall("handleVerificationStart", "tst_a", "VP1",
                        "C:/Users/jdoe/work/tmp/suite_table/tst_a/test.py", 18, "table"),
                new FunctionCall("handleResult", "tst_a", TestResultType.Failure,
                        makeDate(2012, 2, 29, 15, 46, 58, "+01:00"),
                        new TestResultMessage[] {
                                new TestResultMessage(null,
                                        "Table Comparison of ':Address Book - Unnamed.File_QTableWidget' failed"),
                                new TestResultMessage("DETAILED", "Table contents do not match expectation."),
                                new TestResultMessage("object", ":Address Book - Unnamed.File_QTableWidget"),
                                new TestResultMessage("file",
                                        "C:/Users/jdoe/work/tmp/suite_table/tst_a/failedImages/failed_3.png"),
                                new ComplexTestResultMessage("tablediff", "", expectedModel) }),
                new FunctionCall("handleVerificationEnd", "tst_a"),
                new FunctionCall("handleTestEnd", "tst_a", makeDate(2012, 2, 29, 15, 47, 0, "+01:00")),
                new FunctionCall("handleTestEnd", "suite_table", makeDate(2012, 2, 29, 15, 47, 0, "+01:00")));

    }

    /**
     * JUnit calls this before each test method, so every method starts with its own parser.
     */
    @Override
    protected void setUp() {
        // No SAX parser is attached here; parseAndCompare creates one for each parse.
        xmlParser = new Xml2ReportParser();
    }

    /**
     * Runs one parse and checks the recorded calls. The count is compared first, so a missing or
     * extra call fails with both lengths shown. Each position is then compared with its index in
     * the failure text, so a call in the wrong order fails even when every expected call occurs.
     */
    private void parseAndCompare(String markup, FunctionCall... calls)
            throws IOException, SAXException, ParserConfigurationException {
        // A new recording handler per call keeps an earlier parse in the same test method out of
        // this comparison.
        TestHandler handler = new TestHandler();

        // A new factory and SAX parser each time; the report markup declares no namespaces.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser saxParser = spf.newSAXParser();

        // The handler must be registered before parse starts, because every callback happens
        // during the parse call.
        xmlParser.addResponseHandler(handler);

        // The markup is encoded as UTF-8 bytes, which an XML parser reads as UTF-8 by default when
        // there is no declaration, so characters outside ASCII would survive; xmlParser receives
        // the element events.
        saxParser.parse(new ByteArrayInputStream(markup.getBytes(StandardCharsets.UTF_8)), xmlParser);

        // Read only after parse has returned, when every callback has been recorded.
        Object[] fnCalls = handler.calls.toArray();

        // Expected value first, actual value second, which is the order assertEquals uses in its
        // failure text.
        Assert.assertEquals(calls.length, fnCalls.length);
        for (int i = 0; i < fnCalls.length; i++) {
            // Uses FunctionCall.equals, so arguments, name and enclosing test instance all have to
            // match.
            Assert.assertEquals("Function call " + i + " differs.", calls[i], fnCalls[i]);
        }
    }

    /**
     * Builds the expected Date for a wall-clock time in a given zone. Months count from 1, so m=2
     * is February, and timezone accepts Z or an offset such as +01:00. For example, 16:50:51 with
     * +01:00 gives the instant 15:50:51 UTC. Nanoseconds are 0, matching report times that carry
     * whole seconds.
     */
    private static Date makeDate(int y, int m, int d, int h, int min, int s, String timezone) {
        // toInstant fixes the moment from the given zone alone, so the expected Date does not
        // depend on the default zone of the machine running the tests.
        return Date.from(ZonedDateTime.of(y, m, d, h, min, s, 0, ZoneId.of(timezone)).toInstant());
    }
}
