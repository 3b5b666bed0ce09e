/*
 * Checks that reading XML report resources through Xml2ReportParser, with Xml2EventsToXml3
 * attached as its handler, yields an exact sequence of report events. Each test builds the
 * expected list of TestHandler.Event values and passes it with a resource name to parseAndCompare.
 * That helper wires a namespace-aware SAX reader to the parser, the parser to the converter, and
 * the converter to a single recording TestHandler. It then compares the recorded events against
 * the expected list in order. Every event in a test shares one parsed timestamp.
 */
package com.cyvafen.squish.runner.testresult;

import static com.cyvafen.squish.report.Xml3ReportHandlerTest.join;

import com.cyvafen.squish.internal.report.FileLocation;
import com.cyvafen.squish.internal.report.ObjectNameLocation;
import com.cyvafen.squish.internal.report.ObjectPropertyLocation;
import com.cyvafen.squish.internal.report.TestType;
import com.cyvafen.squish.internal.report.UriLocation;
import com.cyvafen.squish.internal.runner.testresult.tablediff.RowInsertion;
import com.cyvafen.squish.internal.runner.testresult.tablediff.TableDiffModel;
import com.cyvafen.squish.internal.table.TableCell;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.report.IReportEventHandler.ITestType;
import com.cyvafen.squish.report.IReportEventHandler.MessageType;
import com.cyvafen.squish.report.IReportEventHandler.ResultType;
import com.cyvafen.squish.report.Xml3ReportHandlerTest.TestHandler;
import com.cyvafen.squish.report.Xml3ReportHandlerTest.TestHandler.Event;
import com.cyvafen.squish.runner.Xml2EventsToXml3;
import com.cyvafen.squish.runner.Xml2ReportParser;
import com.cyvafen.squish.util.DateUtil;

import java.io.File;
import java.net.URI;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import junit.framework.Assert;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Xml2EventsToXml3Test
{
    @Test
    public void testSingleTestCaseFile() throws Exception
    {
        // Every expected start, result and end event carries this single instant, so the
        // conversion must produce the same ZonedDateTime for each of them, offset included.
        ZonedDateTime time = DateUtil.parseFromIsoString("2014-07-14T13:50:13+02:00");
        // Locations are built with new File(path).toURI(), so the converter has to turn the
        // report's plain path into a file URI of exactly this form and still pass the raw path
        // string alongside it.
        String path = ("/tmp/ide-uitestszMjMaw/suite_dummy/tst_case1/test.js");
        List<TestHandler.Event> expectedEvents = Arrays.asList(
                new Event(Event.Type.ReportStart, 22),
                new Event(Event.Type.TestStart, new TestType(ITestType.StandardType.TestCase), null, null,
                        "tst_case1", "", "", time, null, null),
                new Event(Event.Type.VerificationStart, new FileLocation(new File(path).toURI(),
                        1), path),
                new Event(Event.Type.ScriptedResult, ResultType.Pass,
                        new FileLocation(new File(path).toURI(),
                        1), path,
                        "Comparison", "'Address Book' and 'Address Book' are equal", time, null, null),
                new Event(Event.Type.VerificationEnd, new FileLocation(new File(path).toURI(),
                        1), path, null),
                new Event(Event.Type.TestEnd, new TestType(ITestType.StandardType.TestCase), null, null,
                        "tst_case1", time),
                new Event(Event.Type.ReportEnd)
        );

        // The name is resolved by getResourceAsStream relative to this class's package.
        parseAndCompare("simplexml22result_singletestcase.xml", expectedEvents);
    }

    @Test
    public void testMissingFileLineInMessage() throws Exception {
        ZonedDateTime time = DateUtil.parseFromIsoString("2014-11-25T10:33:08+01:00");
        // The path contains spaces; File.toURI percent-encodes them, so the UriLocation below
        // holds the encoded form while the separate string argument keeps the raw path.
        String screenshotPath = "/home/tester/.squish/Test Results/2014-11-25T10-33-08+0100/suite_tabhost/tst_case1/failedImages/failed_1.png";
        // A message with no file or line in the report is expected as a FileLocation of an empty
        // URI with line -1 and an empty path string. Unlike scripted results, a Message event is
        // not enclosed by VerificationStart and VerificationEnd.
        List<TestHandler.Event> expectedEvents = Arrays.asList(
                new Event(Event.Type.ReportStart, 22),
                new Event(Event.Type.TestStart, new TestType(ITestType.StandardType.TestCase), null, null,
                        "tst_case1", "", "", time, null, null),
                new Event(Event.Type.Message, MessageType.Error,
                        new FileLocation(URI.create(""), -1),
                        "",
                        "Script Error (Screenshot in \""
                                + screenshotPath
                                + "\")",
                        "Script threw exception: expected", time,
                        new UriLocation(new File(screenshotPath).toURI()),
                        screenshotPath, null),
                new Event(Event.Type.TestEnd, new TestType(ITestType.StandardType.TestCase), null, null,
                        "tst_case1", time),
                new Event(Event.Type.ReportEnd)
        );

        parseAndCompare("missing_file_line_message.xml", expectedEvents);
    }

    @Test
    public void testSampleFile() throws Exception
    {
        // Expected table difference for the VP2 result: one RowInsertion at row 0 holding one cell
        // whose "text" entry is set. The TableResult event compares this model, so the converter's
        // TableDiffModel must match it.
        TableCell cell = new TableCell();
        cell.put("text", "A New Hope (1977)");
        RowInsertion insertion = new RowInsertion(0);
        insertion.addCell(cell);
        TableDiffModel model = new TableDiffModel();
        model.add(insertion);

        ZonedDateTime time = DateUtil.parseFromIsoString("2014-07-14T13:50:13+02:00");

        // The test-case URI is computed once and reused for every FileLocation, whose line numbers
        // (5 to 9) follow the script lines named in the report.
        String tcPath = "/suites/suite_web/tst_case9/test.js";
        URI tcUri = new File(tcPath).toURI();
        List<TestHandler.Event> expectedEvents = Arrays.asList(
                new Event(Event.Type.ReportStart, 22),
                new Event(Event.Type.TestStart, new TestType(ITestType.StandardType.TestSuite), null, null,
                        "suite_web", "", "", time, null, null),
                new Event(Event.Type.TestStart, new TestType(ITestType.StandardType.TestCase), null, null,
                        "tst_case9", "", "", time, null, null),
                new Event(Event.Type.Message, MessageType.Log,
                        new FileLocation(tcUri, 5),
                        tcPath, "Hello World", "", time,
                        null, null, null),
                new Event(Event.Type.Message, MessageType.Log,
                        new FileLocation(tcUri, 5),
                        tcPath, "", "", time, null, null, null),
                new Event(Event.Type.VerificationStart, new FileLocation(tcUri, 6), tcPath),
                new Event(Event.Type.ScriptedResult, ResultType.Fail,
                        new FileLocation(tcUri, 6), tcPath,
                        "Comparison (Screenshot in \"/results/suite_web/tst_case9/failedImages/failed_1.png\")",
                        "'a' and 'b' are not equal\nIs it real", time,
                        new UriLocation(new File("/results/suite_web/tst_case9/failedImages/failed_1.png").toURI()),
                        "/results/suite_web/tst_case9/failedImages/failed_1.png"),
                new Event(Event.Type.VerificationEnd, new FileLocation(tcUri, 6), tcPath, null),
                new Event(Event.Type.VerificationStart, new FileLocation(tcUri, 7), tcPath),
                new Event(Event.Type.ObjectResult, ResultType.Fail,
                        new ObjectPropertyLocation(URI.create("VP1"),
                                ":DOCUMENT", "innerText"),
                        "VP1",
                        "VP1: Object property comparison of ':DOCUMENT.innerText' failed (Screenshot in \"/results/suite_web/tst_case9/failedImages/failed_2.png\")",
                        "'undefined' and 'foo' are not equal", "foo", "undefined", time,
                        new UriLocation(new File("/results/suite_web/tst_case9/failedImages/failed_2.png").toURI()),
                        "/results/suite_web/tst_case9/failedImages/failed_2.png"
                ),
                new Event(Event.Type.ObjectResult, ResultType.Pass,
                        new ObjectPropertyLocation(URI.create("VP1"),
                                ":DOCUMENT", "tagName"),
                        "VP1",
                        "VP1: Object property comparison of ':DOCUMENT.tagName' passed",
                        "'undefined' and 'undefined' are equal", "undefined", "undefined", time, null, null
                ),
                new Event(Event.Type.VerificationEnd, new FileLocation(tcUri, 7), tcPath, null),
                new Event(Event.Type.VerificationStart, new FileLocation(tcUri, 8), tcPath),
                new Event(Event.Type.TableResult, ResultType.Fail,
                        new ObjectNameLocation(URI.create("VP2"),
                                ":DOCUMENT.HTML1.BODY1.TABLE1"),
                        "VP2",
                        "Table Comparison of ':DOCUMENT.HTML1.BODY1.TABLE1' failed (Screenshot in \"/results/suite_web/tst_case9/failedImages/failed_3.png\")",
                        "Table contents do not match expectation.\nVP2",
                        model, time,
                        new UriLocation(new File("/results/suite_web/tst_case9/failedImages/failed_3.png").toURI()),
                        "/results/suite_web/tst_case9/failedImages/failed_3.png"
                ),
                new Event(Event.Type.VerificationEnd, new FileLocation(tcUri, 8), tcPath, null),
                new Event(Event.Type.VerificationStart, new FileLocation(tcUri, 9), tcPath),
                new Event(Event.Type.ScreenShotResult, ResultType.Fail,
                        new ObjectNameLocation(URI.create("VP3"),
                                ":Revenge of the Sith (2005)_TD"),
                        "VP3",
                        "VP3: Screenshot comparison of ':Revenge of the Sith (2005)_TD' failed",
                        "Screenshots do not match. Differing screenshot saved as '/results/suite_web/tst_case9/VP3/failedImages/failed_1.png'\nVP3",
                        new UriLocation(new File("/results/suite_web/tst_case9/VP3/failedImages/failed_1.png").toURI()),
                        "/results/suite_web/tst_case9/VP3/failedImages/failed_1.png", time, null, null),
                new Event(Event.Type.VerificationEnd, new FileLocation(tcUri, 9), tcPath, null),
                new Event(Event.Type.TestEnd, new TestType(ITestType.StandardType.TestCase), null, null,
                        "tst_case9", time),
                new Event(Event.Type.TestEnd, new TestType(ITestType.StandardType.TestSuite), null, null,
                        "suite_web", time),
                new Event(Event.Type.ReportEnd)
        );

        parseAndCompare("xml22sample.xml", expectedEvents);
    }

    /**
     * Runs one resource through the full chain and asserts that the events TestHandler recorded
     * equal the expected list.
     */
    private void parseAndCompare(String filename, List<Event> expectedEvents) throws Exception
    {
        TestHandler th = new TestHandler();
        Xml2ReportParser reportParser = new Xml2ReportParser();
        // The converter forwards to a list holding only th, so every converted event ends up in
        // th.getEvents().
        Xml2EventsToXml3 conversionHandler = new Xml2EventsToXml3(Arrays.<IReportEventHandler>asList(th));
        // Registration must happen before parsing; events raised during parse reach the converter
        // only through this handler.
        reportParser.addResponseHandler(conversionHandler);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // In namespace-aware mode SAX reports namespace URIs and local names to the content
        // handler, which is the form the report parser receives here.
        spf.setNamespaceAware(true);
        SAXParser saxParser = spf.newSAXParser();
        XMLReader xmlReader = saxParser.getXMLReader();
        xmlReader.setContentHandler(reportParser);
        // A resource that cannot be found yields a null stream, so the test errors during parse
        // instead of reaching the comparison.
        xmlReader.parse(new InputSource(getClass().getResourceAsStream(filename)));

        // Both lists are printed to stderr between distinct markers before the assertion, so they
        // can be diffed by eye when the comparison fails.
        System.err.println("E>>>>\n" + join(expectedEvents, "\n") + "\n<<<<E");
        System.err.println("A%%%%\n" + join(th.getEvents(), "\n") + "\n%%%%A");
        // List equality requires the same size and pairwise Event.equals in the same order, so an
        // extra, missing or reordered event fails the test.
        Assert.assertEquals(expectedEvents, th.getEvents());
    }
}
