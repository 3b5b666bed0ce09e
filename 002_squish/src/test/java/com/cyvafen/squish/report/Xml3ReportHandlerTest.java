/*
 * Tests the XML report parser by feeding fixture XML files through a namespace-aware SAX reader
 * whose content handler is Xml3ReportHandler, and comparing what it emits against hand-built
 * expectations. The nested TestHandler implements IReportEventHandler by turning each callback
 * into an Event that holds a type tag and its arguments in call order. Each expected list must
 * therefore mirror both the order of the callbacks and the slot order the recorder uses.
 * parseAndCompare wires the parser, Xml3ReportHandler and one recorder together and asserts that
 * the two lists are equal. The incomplete-report and wrong-location tests build the same wiring by
 * hand, to inspect the thrown SAX error or the handler's fixup text instead. testEncodingOfPaths
 * checks the java.net.URI and File behaviour that the expected paths rely on.
 */
package com.cyvafen.squish.report;

import com.cyvafen.squish.internal.report.FileLocation;
import com.cyvafen.squish.internal.report.ObjectNameLocation;
import com.cyvafen.squish.internal.report.ObjectPropertyLocation;
import com.cyvafen.squish.internal.report.TestType;
import com.cyvafen.squish.internal.report.UriLocation;
import com.cyvafen.squish.internal.report.Xml3ReportHandler;
import com.cyvafen.squish.internal.runner.testresult.tablediff.RowInsertion;
import com.cyvafen.squish.internal.runner.testresult.tablediff.TableDiffModel;
import com.cyvafen.squish.internal.table.TableCell;
import com.cyvafen.squish.report.IReportEventHandler.AttachmentType;
import com.cyvafen.squish.report.IReportEventHandler.ITestType.StandardType;
import com.cyvafen.squish.report.IReportEventHandler.MessageType;
import com.cyvafen.squish.report.IReportEventHandler.ResultType;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;
import com.cyvafen.squish.util.DateUtil;

import java.io.File;
import java.net.URI;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import junit.framework.Assert;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Each parsing test builds one expected Event list by hand and then calls parseAndCompare with a
 * fixture file name that resolves next to this class. The expected events must appear in exactly
 * the order the parser emits them, because list equality is positional.
 */
public class Xml3ReportHandlerTest {

	/**
	 * Recording implementation of IReportEventHandler: every callback appends one Event to events
	 * and does nothing else, so the list is an ordered trace of what the report handler called.
	 * Arguments are stored in parameter order. For most location parameters the recorder also
	 * inserts the location's decoded URI path right after it, so tests can pin down how URIs in
	 * the XML are decoded.
	 */
	public static class TestHandler implements IReportEventHandler{

		/**
		 * Value object for one recorded callback. Two events are equal only when their type tags
		 * match and their argument lists are equal position by position, which is what the
		 * whole-list assertEquals in parseAndCompare relies on.
		 */
		public static class Event {
			/**
			 * One tag per recorded callback. SkippedTest is the tag written by testSkipped, and
			 * the two VideoCapture tags belong to the start and end callbacks respectively.
			 */
			public enum Type{
				ReportStart,
				ReportEnd,
				TestStart,
				TestEnd,
				VerificationStart,
				VerificationEnd,
				Message,
				ScreenShotResult,
				ScriptedResult,
				ObjectResult,
				TableResult,
				SkippedTest,
				AttachmentResult,
				TitanResult,
				VideoCaptureStartResult,
				VideoCaptureEndResult
			};
			Type type;
			/**
			 * Built by Arrays.asList over the caller's array, so it is a fixed-size view whose
			 * equals and hashCode compare elements in order, null elements included, against any
			 * other List.
			 */
			List<Object> args;

			/**
			 * Keeps the array as the backing store of the list view. Every call site in this class
			 * passes a fresh array literal, so no two events share storage.
			 */
			public Event(Type t, Object[] args){
				this.type = t;
				this.args = Arrays.asList(args);
			}

			/**
			 * Used through join in parseAndCompare to print the expected and actual traces. The
			 * args part relies on List's bracketed, comma-separated toString of its elements.
			 */
			@Override
			public String toString() {
				return "Event [type=" + type + ", args=" + args + "]";
			}

			/**
			 * Combines args and type with the usual 31 multiplier, so events that are equal under
			 * equals share a hash. Null fields contribute 0, which matches the null handling in
			 * equals.
			 */
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + ((args == null) ? 0 : args.hashCode());
				result = prime * result + ((type == null) ? 0 : type.hashCode());
				return result;
			}

			/**
			 * Compares exact classes rather than using instanceof, so a subclass instance never
			 * equals an Event. Args go through List.equals, which defers to each element's own
			 * equals; locations, TestType, ZonedDateTime and the table model therefore decide
			 * equality for their slots. type is an enum and is compared by identity.
			 */
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				Event other = (Event) obj;
				if (args == null) {
					if (other.args != null)
						return false;
				} else if (!args.equals(other.args))
					return false;
				if (type != other.type)
					return false;
				return true;
			}

		}

		/**
		 * Ordered trace that all callbacks append to. getEvents hands out this same list, not a
		 * copy, so anything appended later is visible to the caller.
		 */
		List<Event> events = new ArrayList<>();

		public List<Event> getEvents() {
			return this.events;
		}

		/**
		 * Records the integer the report handler passes as toolVersion. The tests expect 30, 32,
		 * 33 or 34 here, depending on the fixture.
		 */
		@Override
		public void reportStarted(int toolVersion) {
			events.add(new Event(Event.Type.ReportStart,
								new Object []{ toolVersion }));
		}

		/**
		 * Has no arguments, so every ReportEnd event equals every other one; only its position at
		 * the end of the trace is checked.
		 */
		@Override
		public void reportEnded() {
			events.add(new Event(Event.Type.ReportEnd, new Object []{ }));
		}

		/**
		 * Records nine arguments: type, location, the location's decoded path, identifier,
		 * summary, description, time, retryNumber and maximumNumberOfRetries. The two retry values
		 * are boxed Integers and stay null for fixtures without retry data, while testRetryData
		 * expects 0 to 3, each paired with 3.
		 */
		@Override
		public void testStarted(ITestType type, ILocation location, String identifier,
				String summary, String description, ZonedDateTime time, Integer retryNumber, Integer maximumNumberOfRetries) {
			events.add(new Event(Event.Type.TestStart,
					new Object []{ type, location, getPathFromLocation(location), identifier,
						summary, description, time, retryNumber, maximumNumberOfRetries}));
		}

		/**
		 * Records only type, location, derived path, identifier and time. Summary, description and
		 * retry data are not repeated at the end, so expected TestEnd events carry five arguments.
		 */
		@Override
		public void testEnded(ITestType type, ILocation location, String identifier,
				ZonedDateTime time) {
			events.add(new Event(Event.Type.TestEnd,
					new Object []{ type, location, getPathFromLocation(location), identifier, time}));

		}

		/**
		 * Same first seven arguments as testStarted, but without the retry fields. A skipped
		 * element produces this single event and no TestStart or TestEnd pair, as
		 * testSkippedTestAsTopLevel expects.
		 */
		@Override
		public void testSkipped(ITestType type, ILocation location, String identifier,
				String summary, String description, ZonedDateTime time) {
			events.add(new Event(Event.Type.SkippedTest,
					new Object []{ type, location, getPathFromLocation(location), identifier,
						summary, description, time}));
		}

		/**
		 * Records nine arguments with two derived paths, one for the message location and one for
		 * the desktop screenshot, each placed right after its location. stacktrace is stored as
		 * the list passed in, and tests expect null when the report gives none.
		 */
		@Override
		public void message(MessageType type, ILocation location, String text,
				String detail, ZonedDateTime time, ILocation desktopScreenshot,
				List<ILocation> stacktrace) {
			events.add(new Event(Event.Type.Message,
					new Object []{ type, location, getPathFromLocation(location), text,
						detail, time, desktopScreenshot, getPathFromLocation(desktopScreenshot),
						stacktrace}));

		}

		/**
		 * Stores the verification location and its path. The matching verificationEnded comes
		 * after the result callbacks, and the tests repeat the same location in both events.
		 */
		@Override
		public void verificationStarted(ILocation location) {
			events.add(new Event(Event.Type.VerificationStart,
					new Object []{ location, getPathFromLocation(location)}));
		}

		@Override
		public void verificationEnded(ILocation location, List<ILocation> stacktrace) {
			events.add(new Event(Event.Type.VerificationEnd,
					new Object []{ location, getPathFromLocation(location), stacktrace}));
		}

		/**
		 * Ten arguments: type, location and its path, text, detail, failed image location and its
		 * path, time, and desktop screenshot and its path. A passing comparison in
		 * testCompleteSingleTestCaseReport yields nulls in both failed-image slots, because
		 * getPathFromLocation maps a null location to null.
		 */
		@Override
		public void screenshotResult(ResultType type, ILocation location, String text,
				String detail, ILocation failedImageLocation, ZonedDateTime time,
				ILocation desktopScreenshot) {
			events.add(new Event(Event.Type.ScreenShotResult,
					new Object []{ type, location, getPathFromLocation(location), text,
						detail, failedImageLocation, getPathFromLocation(failedImageLocation),
						time, desktopScreenshot, getPathFromLocation(desktopScreenshot)}));

		}

		/**
		 * The diff model is stored without a derived path because it is not a location, and
		 * equality of this slot depends on how the model type compares itself. Only location and
		 * desktop screenshot get a path.
		 */
		@Override
		public void tableResult(ResultType type, ILocation location, String text,
				String detail, ITableDiffModel failedObjectLocation, ZonedDateTime time,
				ILocation desktopScreenshot) {
			events.add(new Event(Event.Type.TableResult,
					new Object []{ type, location, getPathFromLocation(location), text,
						detail, failedObjectLocation, time, desktopScreenshot,
						getPathFromLocation(desktopScreenshot)}));

		}

		/**
		 * Ten arguments. expected and actual are stored as the raw strings in parameter order,
		 * after detail and before time.
		 */
		@Override
		public void objectPropertyResult(ResultType type, ILocation location,
				String text, String detail, String expected, String actual,
				ZonedDateTime time, ILocation desktopScreenshot) {
			events.add(new Event(Event.Type.ObjectResult,
					new Object []{ type, location, getPathFromLocation(location), text,
						detail, expected, actual, time, desktopScreenshot,
						getPathFromLocation(desktopScreenshot)}));

		}

		/**
		 * Eight arguments. Scripted results have no comparison artefact, so only the location and
		 * the desktop screenshot get derived paths.
		 */
		@Override
		public void scriptedResult(ResultType type, ILocation location, String text,
				String detail, ZonedDateTime time, ILocation desktopScreenshot) {
			events.add(new Event(Event.Type.ScriptedResult,
					new Object []{ type, location, getPathFromLocation(location), text, detail,
						time, desktopScreenshot,
						getPathFromLocation(desktopScreenshot)}));

		}

		/**
		 * Unlike the other result callbacks, time comes first and no derived paths are recorded.
		 * Expected attachment events therefore compare the attached URI exactly as built, still
		 * percent-encoded wherever the fixture path is.
		 */
		@Override
		public void attachmentResult(ZonedDateTime time, AttachmentType type,
				ILocation attachedLocation, ILocation scriptLocation,
				String description) {
			events.add(new Event(Event.Type.AttachmentResult,
					new Object []{ time, type, attachedLocation, scriptLocation,
						description}));
		}

		/**
		 * Returns null for a null location, so optional locations can be recorded without a guard
		 * at each call site. Otherwise the result is URI.getPath, which is decoded and can itself
		 * be null for an opaque URI such as file:foo.vp.
		 */
		private static String getPathFromLocation(ILocation location) {
			if(location == null){
				return null;
			}
			// getPath decodes percent escapes and drops scheme and authority. For example,
			// x-testcase:/test.js yields /test.js, and a %20 inside a file URI comes back as a
			// space, which is why the expected paths are written unencoded.
			return location.getUri().getPath();
		}

		/**
		 * Mirrors screenshotResult: the failed snapshot location and the desktop screenshot each
		 * get a derived path, giving ten arguments in the same slot order.
		 */
		@Override
		public void titanResult(ResultType type, ILocation location, String text,
				String detail, ILocation failedSnapshotLocation, ZonedDateTime time,
				ILocation desktopScreenshot) {
			events.add(new Event(Event.Type.TitanResult,
					new Object []{ type, location, getPathFromLocation(location), text,
						detail, failedSnapshotLocation, getPathFromLocation(failedSnapshotLocation), time, desktopScreenshot,
						getPathFromLocation(desktopScreenshot)}));
		}

		/**
		 * Four arguments with time first and no derived paths, laid out like attachmentResult
		 * minus the attachment type.
		 */
		@Override
		public void videoCaptureStartResult(ZonedDateTime time, ILocation attachedLocation,
				ILocation scriptLocation, String description) {
			events.add(new Event(Event.Type.VideoCaptureStartResult,
					new Object []{ time, attachedLocation, scriptLocation, description }));
		}

		/**
		 * Same layout as the start event. testVideoCaptureXml35 expects both events to point at
		 * one recording and to differ only in script location and description.
		 */
		@Override
		public void videoCaptureEndResult(ZonedDateTime time, ILocation attachedLocation,
				ILocation scriptLocation, String description) {
			events.add(new Event(Event.Type.VideoCaptureEndResult,
					new Object []{ time, attachedLocation, scriptLocation, description }));
		}
	}

	/**
 	 * Test parsing a report containing form version 3.3 with stacktraces in verifications
 	 */
	@Test
	public void testStackTraceInVerifications() throws Exception {
		// Expected trace for one suite holding one test case with five failing verifications. Each
		// verification wraps exactly one result and closes with a two-entry stack trace.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String tsName = "suite_dummy_js";
		final String tsPath = "/" + tsName;
		FileLocation testsuiteLoc = new FileLocation(URI.create("file://" + tsPath));

		final String tcName = "tst_case4";
		final String tcPath = "/" + tcName;
		// x-testsuite:/tst_case4 is hierarchical because a slash follows the scheme, so getPath
		// yields /tst_case4. That is why tcPath is the name with a leading slash.
		FileLocation testcaseLoc = new FileLocation(URI.create("x-testsuite:/" + tcName));
		final String scriptPath = "/test.js";
		final URI scriptUri= URI.create("x-testcase:" + scriptPath);

		// One instant is reused for every expected event. ZonedDateTime.equals compares local
		// date-time, offset and zone, so the parser must produce the same zone representation, not
		// just the same moment.
		final ZonedDateTime time = DateUtil.parseFromIsoString("2017-09-05T14:45:02+02:00");

		TableCell cell1 = new TableCell();
		cell1.put("text", "a");

		TableCell cell2 = new TableCell();
		cell2.put("text", "b");

		TableCell cell3 = new TableCell();
		cell3.put("text", "c");

		TableCell cell4 = new TableCell();
		cell4.put("text", "d");

		// The expected table diff is a single inserted row, built with the index passed here and
		// four cells whose text values are a to d. The parsed model must match it under the
		// model's own equality.
		RowInsertion r = new RowInsertion(0);
		r.addCell(cell1);
		r.addCell(cell2);
		r.addCell(cell3);
		r.addCell(cell4);

		TableDiffModel model = new TableDiffModel();
		model.add(r);

		// ReportStart comes first, then the suite start and the test case start, outermost first.
		// Summary, description and both retry fields are null for this fixture.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{33}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestSuite), testsuiteLoc, tsPath, tsName,
										null, null, time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestCase),
											testcaseLoc, tcPath, tcName,
											null, null, time, null, null}));

		// ------ Verification 1
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{new FileLocation(scriptUri, 7), scriptPath}));
		// The result location is an object-name location, and its URI path becomes the third
		// argument. There is no desktop screenshot, so the last two slots are null.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TableResult,
				new Object []{ IReportEventHandler.ResultType.Fail,
														new ObjectNameLocation(URI.create("x-testcase:/verificationPoints/VP5"), ":File_QTableWidget"),
												"/verificationPoints/VP5", "Table Comparison of ':File_QTableWidget' failed",
												"Table contents do not match expectation.",
												model,
												time,
												null,
												null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{new FileLocation(scriptUri, 7), scriptPath,
												Arrays.asList(new FileLocation(scriptUri, 7), new FileLocation(scriptUri, 23))
									}));

		// ------ Verification 2
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart, new Object []{ new FileLocation(scriptUri, 8),
											scriptPath}));
		// For an object property result the location carries both object name and property, but
		// the derived path comes only from the URI, here /verificationPoints/VP6. The expected
		// value false comes before the actual value true, matching the recorder's slot order.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ObjectResult, 								new Object []{ IReportEventHandler.ResultType.Fail,
																new ObjectPropertyLocation(URI.create("x-testcase:/verificationPoints/VP6"), ":Address Book - Unnamed.Add_QToolButton", "enabled"),
																"/verificationPoints/VP6",
																"VP6: Object property comparison of ':Address Book - Unnamed.Add_QToolButton.enabled' failed",
																"'true' and 'false' are not equal",
																"false",
																"true",
																time,
																null,
																null}
									));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{new FileLocation(scriptUri, 8), scriptPath,
												Arrays.asList(new FileLocation(scriptUri, 8), new FileLocation(scriptUri, 23))
									}));

		// ------ Verification 3
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart, new Object []{ new FileLocation(scriptUri, 9),
				scriptPath}));
		// The scripted result reuses the verification's location, so slots two and three equal the
		// VerificationStart arguments.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScriptedResult,
				new Object []{ 					ResultType.Fail,
																	new FileLocation(scriptUri, 9),
																	scriptPath,
																	"Comparison",
																	"'true' and 'false' are not equal",
																	time,
																	null,
																	null}
				));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{new FileLocation(scriptUri, 9), scriptPath,
				Arrays.asList(new FileLocation(scriptUri, 9), new FileLocation(scriptUri, 23))
		}));

		// ------ Verification 4
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart, new Object []{ new FileLocation(scriptUri, 2),
				scriptPath}));
		// The failed image sits under an x-results URI, and its derived path keeps everything
		// after the scheme: /suite_dummy_js/tst_case4/VP3/failedImages/failed_1.png.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScreenShotResult,
				new Object[] {
						IReportEventHandler.ResultType.Fail,
						new ObjectNameLocation(URI.create("x-testcase:/verificationPoints/VP3"), ":Edit_QToolBar"),
						"/verificationPoints/VP3",
						"VP3: Screenshot comparison of ':Edit_QToolBar' failed",
						"Screenshots do not match. Differing screenshot saved as 'failedImages/failed_1.png'",
						new UriLocation(URI.create("x-results:/suite_dummy_js/tst_case4/VP3/failedImages/failed_1.png")),
						"/suite_dummy_js/tst_case4/VP3/failedImages/failed_1.png",
						time,
						null,
						null}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{new FileLocation(scriptUri, 2), scriptPath,
				Arrays.asList(new FileLocation(scriptUri, 2), new FileLocation(scriptUri, 24))
		}));

		// ------ Verification 5
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart, new Object []{ new FileLocation(scriptUri, 3),
				scriptPath}));
		// Same layout as the screenshot result, with the failed snapshot location and its derived
		// path in slots six and seven.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TitanResult,
				new Object[] {
						IReportEventHandler.ResultType.Fail,
						new ObjectNameLocation(URI.create("x-testcase:/verificationPoints/VP4"), ":Edit_QToolBar"),
						"/verificationPoints/VP4",
						"VP4: Visual comparison of object ':Edit_QToolBar' failed",
						"Content matching error(s) found.  Object snapshot saved as 'failedSnapshots/VP4_1.xml')",
						new UriLocation(URI.create("x-results:/suite_dummy_js/tst_case4/failedSnapshots/VP4_1.xml")),
						"/suite_dummy_js/tst_case4/failedSnapshots/VP4_1.xml",
						time,
						null,
						null}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
					new Object []{new FileLocation(scriptUri, 3), scriptPath,
					Arrays.asList(new FileLocation(scriptUri, 3), new FileLocation(scriptUri, 24))
		}));

		// Ends close in the reverse order of the starts: test case before suite, then ReportEnd.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, tcName, time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestSuite), testsuiteLoc, tsPath, tsName, time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		// The fixture name is resolved relative to this class's package on the classpath.
		parseAndCompare("xml33_with_stacktrace_in_verifications.xml",
				expectedEvents);
	}

	/**
 	 * Test parsing a report containing form version 3.4 with attachment elements
 	 */
	@Test
	public void testAttachFileXml34() throws Exception {
		// Expected trace for three attachments in one test case. Each is a single AttachmentResult
		// between the case's start and end, with no verification around it.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String tsName = "suite_dummy_js";
		final String tsPath = "/" + tsName;
		FileLocation testsuiteLoc = new FileLocation(URI.create("file://" + tsPath));

		final String tcName = "tst_case1";
		final String tcPath = "/" + tcName;
		FileLocation testcaseLoc = new FileLocation(URI.create("x-testsuite:/" + tcName));

		final URI scriptUri= URI.create("x-testcase:" + "/test.js");

		List<FileLocation> stackLocation = new ArrayList<FileLocation>();
		stackLocation.add(new FileLocation(scriptUri, 3));
		stackLocation.add(new FileLocation(scriptUri, 6));
		stackLocation.add(new FileLocation(scriptUri, 11));

		final ZonedDateTime time = DateUtil.parseFromIsoString("2017-08-21T17:29:02+02:00");

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{34}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestSuite), testsuiteLoc, tsPath, tsName,
																	null, null, time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestCase),
											testcaseLoc, tcPath, tcName,
											null, null, time, null, null}));

		// Slot order is time, attachment type, attached location, script location and description.
		// The attached URI is compared as a whole, since no path is derived for attachments.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.AttachmentResult,
				new Object []{time, AttachmentType.File, new UriLocation(URI.create("x-results:/suite_dummy_js/tst_case1/attachments/aut.log")),
																new FileLocation(scriptUri, 5), "Attached File"}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.AttachmentResult,
				new Object []{time, AttachmentType.File, new UriLocation(URI.create("x-results:/suite_dummy_js/tst_case1/attachments/suite.conf")),
				new FileLocation(scriptUri, 6), "Test Suite File"}));

		// Expected as a Screenshot attachment, so the handler must map this element's type
		// differently from the two File attachments above.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.AttachmentResult,
				new Object []{time, AttachmentType.Screenshot, new UriLocation(URI.create("x-results:/suite_dummy_js/tst_case1/attachments/desktop_screenshot.png")),
				new FileLocation(scriptUri, 7), "After AUT Start"}));


		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, tcName, time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestSuite), testsuiteLoc, tsPath, tsName, time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("xml34_with_attachment.xml",
				expectedEvents);

	}


	/**
 	 * Test parsing a report with video capture elements
 	 */
	@Test
    public void testVideoCaptureXml35() throws Exception {
        // Expected trace for one recording started and ended inside a test case. Both events share
        // the attached URI and differ in script line, 5 then 6, and in description.
        List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
        final String tsName = "suite_dummy_js";
        final String tsPath = "/" + tsName;
        FileLocation testsuiteLoc = new FileLocation(URI.create("file://" + tsPath));

        final String tcName = "tst_case1";
        final String tcPath = "/" + tcName;
        FileLocation testcaseLoc = new FileLocation(URI.create("x-testsuite:/" + tcName));

        final URI scriptUri= URI.create("x-testcase:" + "/test.js");

        List<FileLocation> stackLocation = new ArrayList<FileLocation>();
        stackLocation.add(new FileLocation(scriptUri, 3));
        stackLocation.add(new FileLocation(scriptUri, 6));
        stackLocation.add(new FileLocation(scriptUri, 11));

        final ZonedDateTime time = DateUtil.parseFromIsoString("2017-08-21T17:29:02+02:00");

        expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
                new Object []{34}));
        expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
                                new Object []{new TestType(StandardType.TestSuite), testsuiteLoc, tsPath, tsName,
                                                                    null, null, time, null, null}));
        expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
                new Object []{new TestType(StandardType.TestCase),
                                            testcaseLoc, tcPath, tcName,
                                            null, null, time, null, null}));

        expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VideoCaptureStartResult,
                new Object []{time, new UriLocation(URI.create("x-results:/suite_dummy_js/tst_case1/attachments/recording.mp4")),
                                                new FileLocation(scriptUri, 5), "Video capture started"}));

        expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VideoCaptureEndResult,
                new Object []{time, new UriLocation(URI.create("x-results:/suite_dummy_js/tst_case1/attachments/recording.mp4")),
                                                new FileLocation(scriptUri, 6), "Video capture terminated by test end"}));


        expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
                new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, tcName, time}));

        expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
                new Object []{new TestType(StandardType.TestSuite), testsuiteLoc, tsPath, tsName, time}));
        expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
                new Object []{}));

        parseAndCompare("xml35_with_video_capture.xml",
                expectedEvents);

    }

	/**
 	 * Test parsing a report containing form version 3.3 with stacktrace
 	 */
	@Test
	public void testStackTraceInMessages() throws Exception {
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String tsName = "suite_dummy_js";
		final String tsPath = "/" + tsName;
		FileLocation testsuiteLoc = new FileLocation(URI.create("file://" + tsPath));

		final String tcName = "tst_case1";
		final String tcPath = "/" + tcName;
		FileLocation testcaseLoc = new FileLocation(URI.create("x-testsuite:/" + tcName));

		final String scriptPath = "/test.js";
		final URI scriptUri= URI.create("x-testcase:" + scriptPath);

		List<FileLocation> stackLocation = new ArrayList<FileLocation>();
		stackLocation.add(new FileLocation(scriptUri, 3));
		stackLocation.add(new FileLocation(scriptUri, 6));
		stackLocation.add(new FileLocation(scriptUri, 11));

		final ZonedDateTime time = DateUtil.parseFromIsoString("2017-08-21T17:29:02+02:00");

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{33}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestSuite), testsuiteLoc, tsPath, tsName,
																	null, null, time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestCase),
											testcaseLoc, tcPath, tcName,
											null, null, time, null, null}));
		// Message slots are type, location, path, text, detail, time, desktop screenshot, its path
		// and stack trace. There is no screenshot here, so two nulls come before the list.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.Message,
				new Object []{	MessageType.Error,
											new FileLocation(scriptUri,  3),
											scriptPath,
											"Script Error",
											"Test123",
											time,
											null,
											null,
											stackLocation}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, tcName, time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType( StandardType.TestSuite), testsuiteLoc, tsPath, tsName, time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("xml33_with_stacktrace_in_message.xml",
				expectedEvents);
	}

	@Test
	public void testSkippedTestAsTopLevel() throws Exception {
		// A skipped suite at the top level yields only a SkippedTest event, with no start or end,
		// before the next suite runs normally.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String skippedTsName = "suite_bdt_acceptance_js";
		final String tsName = "suite_bdt_acceptance_py";
		final ZonedDateTime time = DateUtil.parseFromIsoString("2008-02-22T16:50:51+01:00");
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{30}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.SkippedTest,
								new Object []{new TestType(StandardType.TestSuite),
														new FileLocation(URI.create("file:///" + skippedTsName)),
														"/" + skippedTsName,
														skippedTsName,
														null,
														null,
														time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestSuite), new FileLocation(URI.create("file:///" + tsName)),
											"/" + tsName, tsName, null, null, time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestSuite), new FileLocation(URI.create("file:///" + tsName)),
											"/" + tsName, tsName, time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("skippedtest_toplevel.xml",
				expectedEvents);
	}

	@Test
	public void testSkippedTestNested() throws Exception {
		// Nested case: suite, test case, feature and scenario all start and end, while the skipped
		// step inside the scenario produces only SkippedTest.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String tsName = "suite_bdt_acceptance_py";
		final String tcName = "tst_error_in_hook";
		final String featureFile = "/test.feature";
		final ZonedDateTime time = DateUtil.parseFromIsoString("2008-02-22T16:50:51+01:00");
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{30}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestSuite), new FileLocation(URI.create("file:///" + tsName)),
											"/" + tsName, tsName, null, null, time, null, null}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestCase), new FileLocation(URI.create("file:///" + tcName)),
											"/" + tcName, tcName, null, null, time, null, null}));

		// Feature, scenario and step locations share the feature file URI and differ only in line,
		// 1, 6 and 7, so all three derive the same path.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.Feature),
										new FileLocation(URI.create("file://" + featureFile), 1),
										featureFile, "Feature 1", null, null, time, null, null}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.Scenario),
										new FileLocation(URI.create("file://" + featureFile), 6),
										featureFile, "Scenario 1.1", null, null, time, null, null}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.SkippedTest,
				new Object []{new TestType(StandardType.Step),
										new FileLocation(URI.create("file://" + featureFile), 7),
										featureFile, "Given Step 1.1.1",
										null,
										null,
										time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.Scenario), new FileLocation(URI.create("file://" + featureFile), 6),
										featureFile,
										"Scenario 1.1",
										time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.Feature), new FileLocation(URI.create("file://" + featureFile), 1),
										featureFile,
										"Feature 1",
										time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), new FileLocation(URI.create("file:///" + tcName)),
											"/" + tcName, tcName, time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestSuite), new FileLocation(URI.create("file:///" + tsName)),
											"/" + tsName, tsName, time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("skippedtest_nested.xml",
				expectedEvents);
	}

	/**
 	 * Test that custom test types are parsed correctly
 	 */
	@Test
	public void testReportWithCustomTestType() throws Exception {
		// Section elements map to StandardType.Section and nest. Dialog opens and logs a message,
		// then Username opens, logs and closes, and then Dialog closes.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();

		final String tcPath = "/D:/Squish Suites/suite_win_py/tst_resultSections";
		// The %20 in the URI decodes to a space in the derived path, which is why tcPath is
		// written with a space. The URI itself must stay encoded, because URI.create rejects raw
		// spaces, as testEncodingOfPaths shows.
		FileLocation testcaseLoc = new FileLocation(URI.create("file:///D:/Squish%20Suites/suite_win_py/tst_resultSections"));

		final String scriptPath = "/D:/Squish Suites/suite_win_py/tst_resultSections/test.py";
		final URI scriptUri= URI.create("file:///D:/Squish%20Suites/suite_win_py/tst_resultSections/test.py");

		final ZonedDateTime time = DateUtil.parseFromIsoString("2014-09-17T12:06:38+02:00");

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{30}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath,
										"tst_resultSections", null, null, time, null, null}));
		// Summary is null and description carries the section text, so the fifth slot is null and
		// the sixth holds the text.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.Section), new FileLocation(scriptUri, 3),
											scriptPath, "Dialog", null , "Verify initial login dialog", time, null, null}));

		// Log message with no detail, no screenshot and no stack trace, so its detail slot and
		// last three slots are null.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.Message,
				new Object []{MessageType.Log,
										new FileLocation(scriptUri, 4),
										scriptPath,
										"After",
										null,
										time,
										null,
										null, null}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.Section), new FileLocation(scriptUri, 5),
											scriptPath, "Username", null, null, time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.Message,
				new Object []{MessageType.Log,
										new FileLocation(scriptUri, 6),
										scriptPath,
										"After",
										null,
										time,
										null,
										null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.Section), new FileLocation(scriptUri, 5),
											scriptPath, "Username", time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.Section), new FileLocation(scriptUri, 3),
										scriptPath, "Dialog", time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath,
										"tst_resultSections", time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("custom_test_type.xml", expectedEvents);
	}

	@Test
	public void testSimpleReport() throws Exception {
		// Smallest trace: report start, one test case start and end, and report end, with null
		// summary, description and retry fields.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String fPath = "/home/squish/suite_addressbook/tst_add";
		FileLocation f = new FileLocation(URI.create("file://" + fPath));
		final ZonedDateTime time = DateUtil.parseFromIsoString("2008-02-22T16:50:51+01:00");
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{30}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestCase), f, fPath, "tst_add",
										null, null, time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), f, fPath, "tst_add", time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("simplexml3report.xml", expectedEvents);
	}

	@Test
	public void testSimpleReportWithSummaryAndDescription() throws Exception {
		// Same shape as testSimpleReport, but summary and description are present and fill slots
		// five and six.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String fPath = "/home/squish/suite_addressbook/tst_add";
		FileLocation f = new FileLocation(URI.create("file://" + fPath));
		final ZonedDateTime time = DateUtil.parseFromIsoString("2008-02-22T16:50:51+01:00");
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{30}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestCase), f, fPath, "tst_add",
										"This is the summary of tst_add", "This is the description of tst_add",
										time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), f, fPath, "tst_add", time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("simplexml3report_with_summary_and_description.xml", expectedEvents);
	}

	@Test
	public void testCompleteSingleTestCaseReport() throws Exception {
		// Trace covering each result kind in one test case: a log message, a scripted pass and a
		// scripted fail, a property comparison, two screenshot comparisons in one verification,
		// and a table comparison.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String suitePath = "/home/squish/suites/suite_math";
		FileLocation suiteLoc = new FileLocation(URI.create("file://" + suitePath));
		final String tcPath = "/home/squish/suites/suite_math/tst_add";
		FileLocation testLoc = new FileLocation(URI.create("file://" + tcPath));
		final String scriptPath = "/home/squish/squish/suites/suite_calculator/tst_add/step_definitions/add.js";
		final URI scriptUri= URI.create("file://" + scriptPath);
		final ZonedDateTime time = DateUtil.parseFromIsoString("2014-04-30T12:14:08+02:00");
		final String shotDir = "/tmp/results/";
		final URI screenshotBaseUri = URI.create("file://" + shotDir);

		TableCell cell = new TableCell();
		cell.put("text", "Test");
		// Expected table diff: one inserted row, built with index 1, holding a single cell whose
		// text is Test.
		RowInsertion r = new RowInsertion(1);
		r.addCell(cell);

		TableDiffModel model = new TableDiffModel();
		model.add(r);

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{30}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestSuite), suiteLoc, suitePath,
										"suite_math", null, "A test suite for some simple math things", time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestCase), testLoc, tcPath,
										"tst_add", null, "A test case to verify adding numbers",
										time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.Message,
				new Object []{MessageType.Log, new FileLocation(scriptUri, 4), scriptPath,
														"Visiting http://calculator.com",
														"Start of test", time,
														new UriLocation(screenshotBaseUri.resolve("screenshot1.png")),
														shotDir + "screenshot1.png",
														null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{new FileLocation(scriptUri, 6), scriptPath}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScriptedResult,
				new Object []{ResultType.Pass,
										new FileLocation(scriptUri, 6),
										scriptPath,
										"Verify",
										"True",
										time,
										null,
										null}));
		// Fixtures without stack traces end verifications with a null stacktrace slot, not an
		// empty list, and List.equals treats those two cases as different.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{new FileLocation(scriptUri, 6), scriptPath,
												null
				}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{new FileLocation(scriptUri, 7), scriptPath}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ObjectResult,
				new Object []{IReportEventHandler.ResultType.Fail,
										new ObjectPropertyLocation(URI.create("file:///home/squish/squish/suites/suite_calculator/tst_add/verificationPoints/propVP"), ":DOCUMENT.HTML1.BODY1", "innerText"),
										"/home/squish/squish/suites/suite_calculator/tst_add/verificationPoints/propVP",
										"'Portal' and 'Home' are not equal",
										"Verify correct page content",
										"Portal",
										"Home",
										time,
										new UriLocation(screenshotBaseUri.resolve("screenshot2.png")),
										shotDir + "screenshot2.png"}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{new FileLocation(scriptUri, 7), scriptPath,
												null
				}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{new FileLocation(scriptUri, 12), scriptPath}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScriptedResult,
				new Object []{ResultType.Fail,
										new FileLocation(scriptUri, 12),
										scriptPath,
										"Verify",
										"False",
										time,
										null,
										null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{new FileLocation(scriptUri, 12), scriptPath,
												null
				}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{new FileLocation(scriptUri, 14), scriptPath}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScreenShotResult,
				new Object[] {IReportEventHandler.ResultType.Fail,
										new ObjectNameLocation(URI.create("file:///home/squish/squish/suites/suite_calculator/tst_add/verificationPoints/imgVP"), ":Qt Example - Application_QMenuBar"),
										"/home/squish/squish/suites/suite_calculator/tst_add/verificationPoints/imgVP",
										"Image comparison failed",
										"Check window contents",
										new UriLocation(URI.create("file:///tmp/results/failedImg1.png")),
										"/tmp/results/failedImg1.png",
										time,
										new UriLocation(screenshotBaseUri.resolve("screenshot3.png")),
										shotDir + "screenshot3.png"}));

		// One verification can hold several results. The second, passing comparison has no failed
		// image and no desktop screenshot, so all four location and path slots are null.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScreenShotResult,
				new Object[] {IReportEventHandler.ResultType.Pass,
										new ObjectNameLocation(URI.create("file:///home/squish/squish/suites/suite_calculator/tst_add/verificationPoints/imgVP"), ":Qt Example - Application.editor_QTextEdit"),
										"/home/squish/squish/suites/suite_calculator/tst_add/verificationPoints/imgVP",
										"Image comparison succeeded",
										"Check window contents",
										null,
										null,
										time,
										null,
										null}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{new FileLocation(scriptUri, 14), scriptPath,
												null
				}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{new FileLocation(scriptUri, 15), scriptPath}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TableResult,
				new Object []{IReportEventHandler.ResultType.Fail,
										new ObjectNameLocation(URI.create("file:///home/squish/squish/suites/suite_calculator/tst_add/verificationPoints/tableVP"), ":Address Book - Unnamed.qt_left_dock_Table"),
										"/home/squish/squish/suites/suite_calculator/tst_add/verificationPoints/tableVP",
										"Table comparison failed",
										"Check addressbook contents",
										model,
										time,
										new UriLocation(screenshotBaseUri.resolve("screenshot4.png")),
										shotDir + "screenshot4.png"
				}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{new FileLocation(scriptUri, 15), scriptPath,
												null
				}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testLoc, tcPath, "tst_add", time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestSuite), suiteLoc, suitePath, "suite_math", time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("completesingletestcase.xml", expectedEvents);
	}

	/**
 	 * Test parsing a feature file, scenario and steps
 	 */
	@Test
	public void testBDDReport() throws Exception {
		// BDD trace: feature, scenario and steps appear as TestStart and TestEnd pairs nested
		// inside the test case. Messages and verifications from step definitions sit between a
		// step's start and its end.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String suitePath = "/home/squish/suites/suite_math";
		FileLocation suiteLoc = new FileLocation(URI.create("file://" + suitePath));
		final String tcPath = "/home/squish/suites/suite_math/tst_add";
		FileLocation testLoc = new FileLocation(URI.create("file://" + tcPath));

		final String scriptPath = "/home/squish/squish/suites/suite_calculator/tst_add/step_definitions/add.js";
		final URI scriptUri= URI.create("file://" + scriptPath);

		final String featurePath = "/home/squish/suites/suite_math/tst_add/test.feature";
		final URI featureUri= URI.create("file://" + featurePath);

		final ZonedDateTime time = DateUtil.parseFromIsoString("2014-04-30T12:14:08+02:00");

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{30}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestSuite), suiteLoc, suitePath,
										"suite_math", null, "A test suite for some simple math things", time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestCase), testLoc, tcPath,
											"tst_add",
											null,
											"A test case to verify adding numbers", time, null, null}));
		// Feature and scenario locations use the three-argument FileLocation. The description's
		// embedded newlines are expected to come out of parsing unchanged.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.Feature), new FileLocation(featureUri, 1, 1),
											featurePath,
											"Feature: Addition",
											null,
											"In order to avoid silly mistakes\nAs a math idiot\nI want to be told the sum of two numbers", time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.Scenario), new FileLocation(featureUri, 6, 3),
											featurePath,
											"Scenario: Add two numbers",
											null,
											null, time, null, null}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.Step),
										new FileLocation(featureUri, 7, 5),
										featurePath, "Given I visit the calculator page", null, null, time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.Message,
				new Object []{MessageType.Log, new FileLocation(scriptUri, 4), scriptPath,
														"Visiting http://calculator.com",
														"Start of test", time,
														new UriLocation(URI.create("file:///tmp/results/screenshot1.png")),
														"/tmp/results/screenshot1.png",
														null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{new FileLocation(scriptUri, 6), scriptPath}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScriptedResult,
				new Object []{ResultType.Pass,
										new FileLocation(scriptUri, 6),
										scriptPath,
										"Verify",
										"True",
										time,
										null,
										null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{new FileLocation(scriptUri, 6), scriptPath,
												null
				}));


		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.Step),
										new FileLocation(featureUri, 7, 5),
										featurePath, "Given I visit the calculator page", time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.Step),
										new FileLocation(featureUri, 8, 5),
										featurePath, "And I fill in '50' for 'first'", null, null, time, null, null}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.Step),
										new FileLocation(featureUri, 8, 5),
										featurePath, "And I fill in '50' for 'first'", time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.Step),
										new FileLocation(featureUri, 9, 5),
										featurePath, "And I fill in '70' for 'second'", null, null, time, null, null}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.Step),
										new FileLocation(featureUri, 9, 5),
										featurePath, "And I fill in '70' for 'second'", time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.Step),
										new FileLocation(featureUri, 10, 5),
										featurePath, "When I press 'Add'", null, null, time, null, null}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.Step),
										new FileLocation(featureUri, 10, 5),
										featurePath, "When I press 'Add'", time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.Step),
										new FileLocation(featureUri, 11, 5),
										featurePath, "Then I should see 'Answer: 120'", null, null, time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{new FileLocation(featureUri, 11), featurePath}));
		// A step with no matching definition is reported as a failing scripted result located in
		// the feature file.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScriptedResult,
				new Object []{ResultType.Fail,
										new FileLocation(featureUri, 11),
										featurePath,
										"No Matching Step Definition",
										"Given I have two numbers",
										time,
										null,
										null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{new FileLocation(featureUri, 11), featurePath,
												null
				}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.Step),
										new FileLocation(featureUri, 11, 5),
										featurePath, "Then I should see 'Answer: 120'", time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.Scenario), new FileLocation(featureUri, 6, 3),
											featurePath,
											"Scenario: Add two numbers",
											time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.Feature), new FileLocation(featureUri, 1, 1),
											featurePath,
											"Feature: Addition",
											time}));


		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testLoc, tcPath, "tst_add", time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestSuite), suiteLoc, suitePath, "suite_math", time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("bddsample.xml", expectedEvents);
	}

	@Test
	public void testMultipleTestCasesReport() throws Exception {
		// Two test cases run in sequence under one suite. The second starts only after the first
		// has ended, and both messages point at the same screenshot.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String suitePath = "/home/squish/suites/suite_math";
		FileLocation suiteLoc = new FileLocation(URI.create("file://" + suitePath));

		final String tc1Path = "/home/squish/suites/suite_math/tst_add";
		FileLocation testLoc1 = new FileLocation(URI.create("file://" + tc1Path));
		final String script1Path = "/home/squish/squish/suites/suite_calculator/tst_add/step_definitions/add.js";
		final URI scriptUri1= URI.create("file://" + script1Path);

		final String tc2Path = "/home/squish/suites/suite_math/tst_sub";
		FileLocation testLoc2 = new FileLocation(URI.create("file://" + tc2Path));
		final String script2Path = "/home/squish/squish/suites/suite_calculator/tst_sub/step_definitions/sub.js";
		final URI scriptUri2= URI.create("file://" + script2Path);

		final String screenshotPath = "/tmp/results/screenshot1.png";
		// One location object serves both expected messages, because the fixture names the same
		// screenshot in each test case.
		final ILocation screenshotLocation = new UriLocation(URI.create("file://" + screenshotPath));

		final ZonedDateTime time = DateUtil.parseFromIsoString("2014-04-30T12:14:08+02:00");

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{30}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestSuite), suiteLoc, suitePath,
										"suite_math", null, "A test suite for some simple math things", time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestCase), testLoc1, tc1Path,
										"tst_add", null, "A test case to verify adding numbers",
										time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.Message,
				new Object []{MessageType.Log, new FileLocation(scriptUri1, 4), script1Path,
														"Visiting http://calculator.com",
														"Start of test", time,
														screenshotLocation,
														screenshotPath,
														null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{new FileLocation(scriptUri1, 6), script1Path}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScriptedResult,
				new Object []{ResultType.Pass,
										new FileLocation(scriptUri1, 6),
										script1Path, "Verify", "True", time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{new FileLocation(scriptUri1, 6), script1Path,
												null
				}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testLoc1, tc1Path, "tst_add", time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestCase), testLoc2, tc2Path,
										"tst_sub", null, "A test case to verify subtracting numbers",
										time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.Message,
				new Object []{MessageType.Log, new FileLocation(scriptUri2, 4), script2Path,
														"Visiting http://calculator.com",
														"Start of test", time,
														screenshotLocation,
														screenshotPath,
														null}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testLoc2, tc2Path, "tst_sub", time}));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestSuite), suiteLoc, suitePath, "suite_math", time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("multipletestcases.xml", expectedEvents);
	}

	@Test
	public void testIncompleteReport() throws Exception {
		// The parser is built by hand instead of through parseAndCompare, because the fixture is
		// truncated and parsing is expected to throw.
		final SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		final SAXParser saxParser = spf.newSAXParser();
		final XMLReader xmlReader = saxParser.getXMLReader();
		final TestHandler test = new TestHandler();
		// No event handlers are passed, so only the handler's own fixup text is observed.
		Xml3ReportHandler handler = new Xml3ReportHandler(new ArrayList<IReportEventHandler>());
		xmlReader.setContentHandler(handler);
		// The report handler is also registered as the SAX error handler, so it is notified of the
		// parse error raised by the truncated input.
		xmlReader.setErrorHandler(handler);
		try {
			xmlReader.parse(new InputSource(getClass().getResourceAsStream("incomplete.xml")));
			// Reached only if parse returns normally. AssertionError is not a SAXParseException,
			// so the catch below does not swallow it.
			throw new AssertionError("Expected Parse error due to incomplete xml");
		} catch (SAXParseException e) {
			// the handler provides the closing elements needed to complete the truncated report
			Assert.assertEquals(
					"</prolog>\n" +
					"<epilog time=\"2008-02-22T16:50:51+01:00\" />\n" +
					"</test>\n" +
					"<epilog time=\"2008-02-22T16:50:51+01:00\" />\n" +
					"</test>\n" +
					"</SquishReport>\n",
					handler.getFixupXml());
		}
	}

	@Test
	public void testIncompleteWithSectionReport() throws Exception {
		// Same setup as testIncompleteReport, on the section fixture. Here the expected fixup
		// closes one test element and then the report root.
		final SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		final SAXParser saxParser = spf.newSAXParser();
		final XMLReader xmlReader = saxParser.getXMLReader();
		final TestHandler test = new TestHandler();
		Xml3ReportHandler handler = new Xml3ReportHandler(new ArrayList<IReportEventHandler>());
		xmlReader.setContentHandler(handler);
		xmlReader.setErrorHandler(handler);
		try {
			xmlReader.parse(new InputSource(getClass().getResourceAsStream("incomplete_with_section.xml")));
			throw new AssertionError("Expected Parse error due to incomplete xml");
		} catch (SAXParseException e) {
			Assert.assertEquals(
					"<epilog time=\"2018-08-10T11:24:08+02:00\" />\n" +
					"</test>\n" +
					"</SquishReport>\n",
					handler.getFixupXml());
		}
	}

	@Test
	public void testNoMainFuncReport() throws Exception {
		// The fixture's fatal message is expected as a single Message event inside the test case,
		// with no screenshot and no stack trace.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		FileLocation f = new FileLocation(URI.create(""));
		final ZonedDateTime time = DateUtil.parseFromIsoString("2014-07-10T13:50:37+02:00");
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{30}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestCase), f, "", "tst_case1",
										null, "Start 'tst_case1'", time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.Message,
				new Object []{MessageType.Fatal, new FileLocation(URI.create("")), "",
														"Missing function",
														"Couldn't find 'main' function in file: '/tmp/suite_bdd_py/tst_case1/test.py'",
														time,
														null,
														null,
														null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), f, "", "tst_case1", time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("fatal_message_no_type.xml", expectedEvents);
	}

    /**
     * Test that inconsistent location elements in battery results
     * are reported with a useful error message.
     */
	@Test
	public void testWrongResultLocation() throws Exception {
	    // Hand-built wiring as in the incomplete tests. The fixture puts an object location
	    // element inside a scripted result, and the handler is expected to reject it.
	    final SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        final SAXParser saxParser = spf.newSAXParser();
        final XMLReader xmlReader = saxParser.getXMLReader();

        final TestHandler test = new TestHandler();
        final Xml3ReportHandler handler = new Xml3ReportHandler(new ArrayList<IReportEventHandler>());
        xmlReader.setContentHandler(handler);
        xmlReader.setErrorHandler(handler);

        try {
            xmlReader.parse(new InputSource(getClass().getResourceAsStream("wrong_location_in_result.xml")));
            throw new AssertionError("Expected Parse error due to incomplete xml");
	    } catch (SAXException e) {
            // The catch takes SAXException broadly and checks the exact message, which names both
            // the element found and the element expected.
            Assert.assertEquals(
                "Unexpected location element name for scripted verification result 'objectLocation', expected 'scriptedLocation'",
                e.getMessage());
            return;
        }
	}

    /**
	 * Test that location URIs can contain special characters.
	 */
	@Test
	public void testUrisWithSpecialCharacters() throws Exception {
		// Checks that escaped characters in result URIs decode correctly in the derived paths.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String tcPath = "/tmp/suite_111/tst_case1";
		FileLocation testcaseLoc = new FileLocation(URI.create("file://" + tcPath));
		final ZonedDateTime time = DateUtil.parseFromIsoString("2014-09-10T11:32:53+02:00");
		final String scriptPath = "/tmp/suite_111/tst_case1/test.py";
		final URI scriptUri = URI.create("file://" + scriptPath);
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{30}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath,
										"tst_case1", null, "Start 'tst_case1'", time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{new FileLocation(scriptUri, 17), scriptPath}));
		// The verification point URI VP1 is relative, so its path is just VP1. In the failed image
		// URI, %20 decodes to a space and %2B to a plus sign, giving the unencoded path in the
		// following slot.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScreenShotResult,
				new Object [] {ResultType.Fail,
					new ObjectNameLocation(URI.create("VP1"), ":_QWidget"),
					"VP1",
					"VP1: Screenshot comparison of ':_QWidget' failed",
					"Screenshots do not match. Differing screenshot saved as '/home/testuser/.squish/Test Results/2014-09-10T11-32-53+0200/suite_111/tst_case1/VP1/failedImages/failed_1.png'",
					new UriLocation(URI.create("file:///home/testuser/.squish/Test%20Results/2014-09-10T11-32-53%2B0200/suite_111/tst_case1/VP1/failedImages/failed_1.png")),
					"/home/testuser/.squish/Test Results/2014-09-10T11-32-53+0200/suite_111/tst_case1/VP1/failedImages/failed_1.png",
					time,
					null,
					null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object [] { new FileLocation(scriptUri, 17), scriptPath, null }));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object [] { new TestType(StandardType.TestCase), testcaseLoc, tcPath, "tst_case1", time }));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("uris_with_special_characters.xml", expectedEvents);
	}

	/**
	 * Test that coverage attachments are parsed correctly.
	 */
	@Test
	public void testAttachmentResults() throws Exception {
		// Two coverage attachments with no script location and no description, so both trailing
		// slots are null.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String tcPath = "/tmp/addressbook/suite_js/tst_adding";
		FileLocation testcaseLoc = new FileLocation(URI.create("file://" + tcPath));
		final ZonedDateTime time = DateUtil.parseFromIsoString("2015-05-26T12:48:57+02:00");
		// The %20 stays literally in this string and therefore in the URI. Attachment events carry
		// no derived path, so the encoded URI is compared as it is.
		String executionFilePath1 = "/home/squish/.squish/Test%20Results/2015-05-26T12-48-57+0200/coverage_210440055.xml";
		UriLocation executionFileLoc1 = new UriLocation(URI.create("file://" + executionFilePath1));
		String executionFilePath2 = "/home/squish/.squish/Test%20Results/2015-05-26T12-48-57+0200/coverage_123456.xml";
		UriLocation executionFileLoc2 = new UriLocation(URI.create("file://" + executionFilePath2));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{30}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath,
										"tst_adding", null, null, time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.AttachmentResult,
				new Object []{time, AttachmentType.UiCoverage, executionFileLoc1, null,null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.AttachmentResult,
				new Object []{time, AttachmentType.UiCoverage, executionFileLoc2, null, null }));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, "tst_adding", time}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("attachments.xml", expectedEvents);
	}

	@Test
	public void testEncodingOfPaths() throws Exception {
		URI u = URI.create("file:///C:/home/squish/suite_addressbook/tst_add");
		Assert.assertEquals("/C:/home/squish/suite_addressbook/tst_add", u.getPath());

		// A plus sign is a legal path character, and getPath does not turn it into a space.
		u = URI.create("file:///home/squish/suite_addressbook/tst_+");
		Assert.assertEquals("/home/squish/suite_addressbook/tst_+", u.getPath());

		// getPath decodes %20 to a space, even with a single slash after the scheme.
		u = URI.create("file:/home/squish/suite_addressbook/tst_a%20dd");
		Assert.assertEquals("/home/squish/suite_addressbook/tst_a dd", u.getPath());
		// URI.create throws IllegalArgumentException for a raw space. The assertion inside the try
		// fails with an Error, not an Exception, so the catch cannot hide it.
		try {
			u = URI.create("file:/home/squish/suite_addressbook/tst_a dd");
			Assert.assertTrue("Could parse invalid uri", false);
		} catch(Exception e) {
			Assert.assertTrue("Error thrown for invalid URI", true);
		}

		// Without a slash after the scheme the URI is opaque: getPath is null and the text after
		// the colon exists only as the scheme-specific part. This is how getPathFromLocation can
		// return null for a non-null location.
		u = URI.create("file:foo.vp");
		Assert.assertNull(u.getPath());
		Assert.assertEquals("foo.vp", u.getSchemeSpecificPart());

		// Relative URIs have no scheme, and getPath returns the text as written, with or without a
		// leading ./.
		u = URI.create("./foo.vp");
		Assert.assertEquals("./foo.vp", u.getPath());

		u = URI.create("foo.vp");
		Assert.assertEquals("foo.vp", u.getPath());

		// File.toURI percent-encodes the space and resolves a relative file against the working
		// directory. encodedAbsPath is that directory's raw URI path, ending in a slash because it
		// is a directory, so appending the encoded name reproduces the file's URI.
		File f = new File("tst_a dd");
		String encodedAbsPath = new File("").toURI().getRawPath();
		Assert.assertEquals("file:" + encodedAbsPath + "tst_a%20dd", f.toURI().toString());
		Assert.assertEquals(URI.create("file:" + encodedAbsPath + "tst_a%20dd"), f.toURI());

		f = new File("/home/squish/tst_a dd");
		Assert.assertEquals("file:/home/squish/tst_a%20dd", f.toURI().toString());
	}

	/**
	 * Test that location URIs with custom schemes like x-testsuite
	 * are parsed correctly.
	 */
	@Test
	public void testUrisWithCustomProtocols() throws Exception {
		// Same shape as testUrisWithSpecialCharacters, but the verification point URI uses the
		// x-testsuite scheme with a slash, so its path is /tst_case1/verificationPoints/VP1.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String tcPath = "/tmp/suite_111/tst_case1";
		FileLocation testcaseLoc = new FileLocation(URI.create("file://" + tcPath));
		final ZonedDateTime time = DateUtil.parseFromIsoString("2014-09-10T11:32:53+02:00");
		final String scriptPath = "/tmp/suite_111/tst_case1/test.py";
		final URI scriptUri = URI.create("file://" + scriptPath);
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{30}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
								new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath,
										"tst_case1", null, "Start 'tst_case1'", time, null, null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{new FileLocation(scriptUri, 17), scriptPath}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScreenShotResult,
                new Object [] { ResultType.Fail,
                        new ObjectNameLocation(URI.create("x-testsuite:/tst_case1/verificationPoints/VP1"), ":_QWidget"),
					"/tst_case1/verificationPoints/VP1",
					"VP1: Screenshot comparison of ':_QWidget' failed",
					"Screenshots do not match. Differing screenshot saved as '/home/testuser/.squish/Test Results/2014-09-10T11-32-53+0200/suite_111/tst_case1/VP1/failedImages/failed_1.png'",
					new UriLocation(URI.create("file:///home/testuser/.squish/Test%20Results/2014-09-10T11-32-53%2B0200/suite_111/tst_case1/VP1/failedImages/failed_1.png")),
					"/home/testuser/.squish/Test Results/2014-09-10T11-32-53+0200/suite_111/tst_case1/VP1/failedImages/failed_1.png",
					time,
					null,
					null}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object [] { new FileLocation(scriptUri, 17), scriptPath, null }));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object [] { new TestType(StandardType.TestCase), testcaseLoc, tcPath, "tst_case1", time }));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("x-testsuite_uris.xml", expectedEvents);
	}

	/**
	 * Test parsing retry data.
	 */
	@Test
	public void testRetryData() throws Exception {
		// Retry fixture: one suite with the same test case run four times. The retry numbers go
		// from 0 to 3, each paired with a maximum of 3, and each attempt holds one failing
		// scripted verification.
		List<TestHandler.Event> expectedEvents = new ArrayList<TestHandler.Event>();
		final String tsName = "suite_reportgen_retry";
		final String tsPath = "/" + tsName;
		FileLocation testsuiteLoc = new FileLocation(URI.create("file://" + tsPath));

		final String tcName = "tst_reportgen_retry";
		final String tcPath = "/" + tcName;
		FileLocation testcaseLoc = new FileLocation(URI.create("x-testsuite:/" + tcName));

		final ZonedDateTime time = DateUtil.parseFromIsoString("2014-09-10T11:32:53+02:00");

		final String scriptPath = "/test.js";
		final URI scriptUri = URI.create("x-testcase:" + scriptPath);
        // One location object is reused for every verification, since the attempts differ only in
        // their retry number.
        final FileLocation scriptLocation = new FileLocation(scriptUri, 3);

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportStart,
				new Object []{32}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestSuite), testsuiteLoc, tsPath, tsName,
										null, null, time, null, null }));
		// In the first attempt, retryNumber 0 and maximumNumberOfRetries 3 fill the last two
		// TestStart slots. Both are autoboxed to Integer, which compares by value with the
		// handler's Integer values.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, tcName,
										null, null, time, 0, 3 }));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{scriptLocation, scriptPath}));
		// Scripted result with text only: the detail slot is null, as are both screenshot slots.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScriptedResult,
				new Object []{ IReportEventHandler.ResultType.Fail, scriptLocation, scriptPath, "retry fail", null, time, null, null }));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{scriptLocation, scriptPath, null }));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, tcName, time }));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, tcName,
										null, null, time, 1, 3 }));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{scriptLocation, scriptPath}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScriptedResult,
				new Object []{ IReportEventHandler.ResultType.Fail, scriptLocation, scriptPath, "retry fail", null, time, null, null }));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{scriptLocation, scriptPath, null }));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, tcName, time }));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, tcName,
										null, null, time, 2, 3 }));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{scriptLocation, scriptPath}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScriptedResult,
				new Object []{ IReportEventHandler.ResultType.Fail, scriptLocation, scriptPath, "retry fail", null, time, null, null }));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{scriptLocation, scriptPath, null }));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, tcName, time }));

		// The fourth attempt reaches retry number 3, equal to the maximum, and no further
		// TestStart follows before the suite ends.
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestStart,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, tcName,
										null, null, time, 3, 3 }));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationStart,
				new Object []{scriptLocation, scriptPath}));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ScriptedResult,
				new Object []{ IReportEventHandler.ResultType.Fail, scriptLocation, scriptPath, "retry fail", null, time, null, null }));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.VerificationEnd,
				new Object []{scriptLocation, scriptPath, null }));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestCase), testcaseLoc, tcPath, tcName, time }));

		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.TestEnd,
				new Object []{new TestType(StandardType.TestSuite), testsuiteLoc, tsPath, tsName, time }));
		expectedEvents.add(new TestHandler.Event(TestHandler.Event.Type.ReportEnd,
				new Object []{}));

		parseAndCompare("suite_reportgen_retry.expected.xml3.2.xml", expectedEvents);
	}

	/**
	 * Joins the elements' strings with glue between them, and a null or empty collection gives an
	 * empty string. Every element must be non-null, because toString is called on each one.
	 */
	public static String join(Collection<?> coll, String glue) {
		if(coll == null)
		{
			return "";
		}
	    if (coll.isEmpty())
	    {
	        return "";
	    }

	    StringBuilder builder = new StringBuilder();

	    // Appends glue after every element, and the substring then removes the last glue. For
	    // elements a and b with a newline as glue, the builder holds a, newline, b, newline, and
	    // the result is a, newline, b.
	    for (Object s : coll)
	    {
	        builder.append(s.toString()).append(glue);
	    }

	    String result = builder.toString();
	    return result.substring(0, result.length() - glue.length());
	}

	/**
	 * Shared driver for the event tests: it parses the fixture with a fresh recorder and asserts
	 * that the full trace equals expectedEvents, order included.
	 */
	private void parseAndCompare(String xmlFile, List<TestHandler.Event> expectedEvents)throws Exception {
		final SAXParserFactory spf = SAXParserFactory.newInstance();
		// With namespace awareness on, the content handler receives namespace URIs and local names
		// for every element, the same setting the hand-built tests use.
		spf.setNamespaceAware(true);
		final SAXParser saxParser = spf.newSAXParser();
		final XMLReader xmlReader = saxParser.getXMLReader();
		final TestHandler h = new TestHandler();
		// The recorder is the only event handler, wrapped in a one-element list. Only the content
		// handler is set here, unlike the incomplete-report tests, which also register the report
		// handler as error handler.
		xmlReader.setContentHandler(new Xml3ReportHandler(Arrays.asList(new IReportEventHandler[]{h})));
		// getResourceAsStream resolves the bare name relative to this class's package, so fixtures
		// live beside the test class on the classpath.
		xmlReader.parse(new InputSource(getClass().getResourceAsStream(xmlFile)));
		// Both traces go to standard error between distinct markers, E for expected and A for
		// actual, with one event per line, so a failing comparison can be diffed by eye.
		System.err.println("E(" + xmlFile + ")>>>>\n" + join(expectedEvents, "\n") + "\n<<<<E");
		System.err.println("A(" + xmlFile + ")%%%%\n" + join(h.getEvents(), "\n") + "\n%%%%A");
		// List equality is positional: an extra, missing or reordered event makes the test fail
		// even if every expected event appears somewhere.
		Assert.assertEquals(expectedEvents, h.getEvents());
	}

}
