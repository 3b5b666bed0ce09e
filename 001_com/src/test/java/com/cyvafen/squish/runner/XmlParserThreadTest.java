/*
 * Runs XmlParserThread over Squish report XML in versions 2.2 and 3.0 and checks the ordered
 * events each handler receives. Each parse starts the thread and joins it, so events and the
 * summary are complete before any assertion. A Recorder turns every callback into one text line,
 * while a TestSummaryHandler tallies counts and times alongside it from the same stream. The
 * truncation tests parse a cut-off report, append the getFixupXml output, and parse again to show
 * the result is whole. The last test calls createReportHandler directly to check that an
 * unsupported version is refused.
 */
package com.cyvafen.squish.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvafen.squish.internal.report.ObjectNameLocation;
import com.cyvafen.squish.internal.report.ObjectPropertyLocation;
import com.cyvafen.squish.report.IFileLocation;
import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.report.ReportEventHandlerAdapter;
import com.cyvafen.squish.report.TestSummaryHandler;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class XmlParserThreadTest {

    /** Writes each event as one line: its name and the arguments that tell it apart. */
    static class Recorder extends ReportEventHandlerAdapter {
        /**
         * Lines in callback order, so a test can compare the whole sequence with one list
         * equality.
         */
        final List<String> events = new ArrayList<>();

        /**
         * Parts are joined by single spaces with no leading space, but an empty part still gets
         * its separator, so an empty detail leaves a trailing space, as in "scripted Pass
         * file:/t.py:4 ok ".
         */
        void add(Object... parts) {
            StringBuilder s = new StringBuilder();
            for (Object p : parts)
                s.append(s.length() > 0 ? " " : "").append(p);
            events.add(s.toString());
        }

        /**
         * A null location prints "-". Each matching subtype adds its suffix in turn, so a property
         * location with URI x-testcase:/VP1, object name ":btn" and property "enabled" prints
         * "x-testcase:/VP1#:btn.enabled".
         */
        static String at(ILocation l) {
            if (l == null)
                return "-";
            String s = String.valueOf(l.getUri());
            if (l instanceof IFileLocation)
                s += ":" + ((IFileLocation) l).getLineNumber();
            if (l instanceof ObjectNameLocation)
                s += "#" + ((ObjectNameLocation) l).getObjectName();
            if (l instanceof ObjectPropertyLocation)
                s += "." + ((ObjectPropertyLocation) l).getPropertyName();
            return s;
        }

        /**
         * The version arrives as an int, so a report declaring version='2.2' records
         * "reportStarted 22".
         */
        @Override public void reportStarted(int version) { add("reportStarted", version); }
        @Override public void reportEnded() { add("reportEnded"); }
        @Override public void testStarted(ITestType type, ILocation location, String name, String summary,
                String description, Date time, Integer retry, Integer maxRetries) { add("testStarted", type, name, at(location)); }
        @Override public void testEnded(ITestType type, ILocation location, String name, Date time) { add("testEnded", type, name); }
        @Override public void message(MessageType type, ILocation location, String text, String detail, Date time,
                ILocation screenshot, List<ILocation> stackTrace) { add("message", type, at(location), text, detail); }
        @Override public void verificationStarted(ILocation location) { add("verificationStarted", at(location)); }
        /**
         * Only the event itself is recorded; the stack trace is not compared.
         */
        @Override public void verificationEnded(ILocation location, List<ILocation> stackTrace) { add("verificationEnded"); }
        @Override public void scriptedResult(ResultType type, ILocation location, String text, String detail, Date time,
                ILocation screenshot) { add("scripted", type, at(location), text, detail); }
        @Override public void objectPropertyResult(ResultType type, ILocation location, String text, String detail,
                String expected, String actual, Date time, ILocation screenshot) { add("property", type, at(location), text, expected, actual); }
        @Override public void tableResult(ResultType type, ILocation location, String text, String detail,
                ITableDiffModel diff, Date time, ILocation screenshot) { add("table", type, at(location), text, diff); }
    }

    /**
     * Joining before returning makes every handler callback and the fix-up text final by the time
     * the caller reads them. Handlers are passed on in the given order.
     */
    private static XmlParserThread parse(InputStream in, IReportEventHandler... handlers) throws InterruptedException {
        XmlParserThread thread = new XmlParserThread(in, Arrays.asList(handlers));
        thread.start();
        thread.join();
        return thread;
    }

    /**
     * Instant.parse needs ISO-8601 in UTC, such as "2026-12-12T13:05:00Z".
     */
    private static Date at(String time) {
        return Date.from(Instant.parse(time));
    }

    @Test
    public void readsXml22ReportIntoEventsAndSummary() throws Exception {
        Recorder r = new Recorder();
        TestSummaryHandler summary = new TestSummaryHandler();
        // The resource is looked up next to this test class; both handlers receive events from the
        // same single parse.
        parse(getClass().getResourceAsStream("report22.xml"), r, summary);

        String py = "file:/s/tst_a/test.py:";
        // The suite and case have no location, so they print "-", and the warning's empty detail
        // leaves a trailing space after "low disk".
        assertEquals(Arrays.asList("reportStarted 22", "testStarted TestSuite demo -", "testStarted TestCase tst_a -",
                "message Warning " + py + "3 low disk ",
                "verificationStarted " + py + "4", "scripted Pass " + py + "4 Comparison '1' and '1' are equal",
                "verificationEnded",
                "verificationStarted " + py + "5", "scripted Fail " + py + "5 Verified False", "verificationEnded",
                "testEnded TestCase tst_a", "testEnded TestSuite demo", "reportEnded"), r.events);
        // Order is suites, cases, passes, fails, warnings, errors. The boxed lists compare element
        // by element, so one wrong count fails the whole assertion.
        assertEquals(Arrays.asList(1, 1, 1, 1, 1, 0), Arrays.asList(summary.numTestSuites, summary.numTestCases,
                summary.numPasses, summary.numFails, summary.numWarnings, summary.numErrors));
        assertEquals(at("2026-12-12T13:05:00Z"), summary.startTime);
        assertEquals(at("2026-12-12T13:05:04Z"), summary.endTime);
    }

    @Test
    public void readsXml30ReportIntoEvents() throws Exception {
        Recorder r = new Recorder();
        TestSummaryHandler summary = new TestSummaryHandler();
        parse(getClass().getResourceAsStream("report30.xml"), r, summary);

        String py = "file:/s/tst_b/test.py:";
        // The test-case location is a file location without a real line, so its line prints as -1
        // after the URI.
        assertEquals(Arrays.asList("reportStarted 30", "testStarted TestCase tst_b x-testsuite:/tst_b:-1",
                "message Error " + py + "2 boom trace",
                "verificationStarted " + py + "3", "property Fail x-testcase:/VP1#:btn.enabled VP1 true false",
                "verificationEnded", "verificationStarted " + py + "4",
                "table Pass x-testcase:/VP2#:table VP2 TableDiffModel [ccs=[RowInsertion [line=0, cells=[Cell {text=x}]], RowInsertion [line=1, cells=[Cell {text=y}]]]]",
                "verificationEnded", "testEnded TestCase tst_b", "reportEnded"), r.events);
        // Only the end time is checked here; it comes one second after the 2.2 report's end.
        assertEquals(at("2026-12-12T13:05:05Z"), summary.endTime);
    }

    @Test
    public void fixesUpTruncatedReport() throws Exception {
        // The head stops right after a result, leaving verification, test and SquishReport all
        // unclosed.
        String head = "<SquishReport version='2.2'><test name='tst_a'><prolog time='2026-12-12T13:05:00+00:00'/>"
                + "<verification file='/t.py' line='4'><result type='PASS' time='2026-12-12T13:05:01+00:00'>"
                + "<description>ok</description></result>";
        Recorder r = new Recorder();
        XmlParserThread thread = parse(new ByteArrayInputStream(head.getBytes(StandardCharsets.UTF_8)), r);

        // The closing events, from verificationEnded to reportEnded, are reported even though
        // their end tags never appear in the input.
        assertEquals(Arrays.asList("reportStarted 22", "testStarted TestCase tst_a -", "verificationStarted file:/t.py:4",
                "scripted Pass file:/t.py:4 ok ", "verificationEnded", "testEnded TestCase tst_a", "reportEnded"), r.events);
        // The report with the fix-up appended is whole again.
        Recorder again = new Recorder();
        // Parsing head plus fix-up leaves nothing open, so the second parse needs no fix-up of its
        // own.
        assertEquals("", parse(new ByteArrayInputStream((head + thread.getFixupXml()).getBytes(StandardCharsets.UTF_8)),
                again).getFixupXml());
        // The fix-up must close the report exactly as the first parse pretended it did, event for
        // event.
        assertEquals(r.events, again.events);
    }

    @Test
    public void fixesUpTruncatedXml30Report() throws Exception {
        // This time the cut falls inside an open scriptedVerificationResult, before its text is
        // even closed.
        String head = "<SquishReport version='3.0'><test type='testcase'><prolog time='2026-12-12T13:05:00+00:00'>"
                + "<name>tst_b</name></prolog><verification><location><uri>file:/t.py</uri><lineNo>4</lineNo></location>"
                + "<scriptedVerificationResult type='PASS' time='2026-12-12T13:05:01+00:00'><text>ok</text>";
        XmlParserThread thread = parse(new ByteArrayInputStream(head.getBytes(StandardCharsets.UTF_8)), new Recorder());

        Recorder again = new Recorder();
        TestSummaryHandler summary = new TestSummaryHandler();
        assertEquals("", parse(new ByteArrayInputStream((head + thread.getFixupXml()).getBytes(StandardCharsets.UTF_8)),
                again, summary).getFixupXml());
        // Only the last two events are compared, the ones that close the test case and the report.
        assertEquals(Arrays.asList("testEnded TestCase tst_b", "reportEnded"),
                again.events.subList(again.events.size() - 2, again.events.size()));
        // With no epilog in the input, the expected end time is the last result's timestamp,
        // 13:05:01.
        assertEquals(at("2026-12-12T13:05:01Z"), summary.endTime);
    }

    @Test
    public void fixesUpXml30ReportCutDirectlyInsideTestCase() throws Exception {
        // The verification is already closed, so the stream ends directly inside the nested test
        // case, with the suite still open around it.
        String head = "<SquishReport version='3.0'><test type='testsuite'><prolog time='2026-12-12T13:05:00+00:00'>"
                + "<name>demo</name></prolog><test type='testcase'><prolog time='2026-12-12T13:05:01+00:00'>"
                + "<name>tst_b</name></prolog><verification><location><uri>file:/t.py</uri><lineNo>4</lineNo></location>"
                + "<scriptedVerificationResult type='PASS' time='2026-12-12T13:05:02+00:00'><text>ok</text>"
                + "</scriptedVerificationResult></verification>";
        XmlParserThread thread = parse(new ByteArrayInputStream(head.getBytes(StandardCharsets.UTF_8)), new Recorder());

        Recorder again = new Recorder();
        parse(new ByteArrayInputStream((head + thread.getFixupXml()).getBytes(StandardCharsets.UTF_8)), again);
        // The fix-up must close the test case before the suite, and the suite before the report.
        assertEquals(Arrays.asList("verificationEnded", "testEnded TestCase tst_b", "testEnded TestSuite demo", "reportEnded"),
                again.events.subList(again.events.size() - 4, again.events.size()));
    }

    @Test
    public void refusesUnknownVersion() throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The parser is namespace aware here, as the reporting handlers are given it directly.
        spf.setNamespaceAware(true);
        try {
            XmlParserThread.createReportHandler(spf.newSAXParser(),
                    new ByteArrayInputStream("<SquishReport version='4.0'/>".getBytes(StandardCharsets.UTF_8)),
                    new ArrayList<IReportEventHandler>());
            // fail throws an AssertionError, which the catch below does not take, so an accepted
            // version fails the test.
            fail("version 4.0 accepted");
        } catch (ParserConfigurationException e) {
            // The message is expected to contain the version digits without the dot, the same form
            // as "reportStarted 22".
            assertTrue(e.getMessage(), e.getMessage().contains("40"));
        }
    }
}
