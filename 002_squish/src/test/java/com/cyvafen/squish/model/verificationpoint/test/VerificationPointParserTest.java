/*
 * Tests VerificationPointParser by feeding it XML verification points and checking what it reports
 * to a recording IVPParseModel. Each test builds the XML as a string, creates a parser around a
 * DummyParseModel, then calls readFrom on that model with the parser as the SAX handler. The
 * parser then pushes the description, the type and the per-object verification lists back into the
 * same model. The assertions inspect the recorded description, the object names and the
 * object-properties, screenshot and table delegates. Whitespace between elements, CDATA and base64
 * values, a missing version attribute and an unknown type each get a test.
 */
package com.cyvafen.squish.model.verificationpoint.test;

import com.cyvafen.squish.internal.verificationpoint.parser.IVPParseModel;
import com.cyvafen.squish.internal.verificationpoint.parser.IVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.ObjectPropertyVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.ScreenshotVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.TableVerificationDelegate;
import com.cyvafen.squish.internal.verificationpoint.parser.VerificationPointParser;
import com.cyvafen.squish.model.verificationpoint.ITableVerificationRow;
import com.cyvafen.squish.model.verificationpoint.VPType;
import com.cyvafen.squish.model.verificationpoint.VerificationPointParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import junit.framework.TestCase;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VerificationPointParserTest extends TestCase {
	/**
	 * Records what the parser hands over instead of building a real model; the fields are public
	 * so that assertions can read them directly.
	 */
	class DummyParseModel implements IVPParseModel {
		
		public String description;
		public List<String> objects = new ArrayList<String>();
		public List<IVerificationDelegate> verifications = new ArrayList<IVerificationDelegate>();
		public VPType type;

		public void setDescription(String description) {
			this.description = description;			
		}

		/**
		 * Verifications for every object are appended to one flat list in call order, and each
		 * call adds its object name once, so a test can count delegates but cannot tell from the
		 * list which object each one belongs to.
		 */
		public void putVerifications(String object,
				List<IVerificationDelegate> verifications) {
			
			this.verifications.addAll(verifications);
			this.objects.add( object );			
		}

		/**
		 * Ignored, so the version attribute that several tests set is never checked here.
		 */
		public void setVersion(int version) {			
		}
		
		public void setType(VPType type) {
			this.type = type;
			
		}

		/**
		 * Tests read through readFrom instead; calling this one fails at once.
		 */
		public void read(InputStream is, DefaultHandler parseHandler) throws VerificationPointParseException {
			throw new UnsupportedOperationException();			
		}

		/**
		 * Builds a default JAXP SAX parser from a new factory on each call and streams the reader
		 * through the given handler; the unknown-type test expects the parser's rejection to come
		 * out of here as a SAXException.
		 */
		public void readFrom(Reader is, DefaultHandler parseHandler) throws ParserConfigurationException, SAXException, IOException {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			parser.parse(new InputSource(is), parseHandler);
		}
		
	}
	
	/**
	 * Shared image payload placed as element text in the screenshot tests, which compare
	 * getScreenshot with this string as text; its two literal pieces are 55 and 37 characters
	 * long.
	 */
	private static String screenshotBase64 = 
		"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAC0lEQVR"+
		"42mP4DwQACfsD/Wj6HMwAAAAASUVORK5CYII=";
		
	/**
	 * Minimal object-properties point with a DOCTYPE, no XML declaration and no version attribute;
	 * the Description text must become the description, and the CDATA content must become the
	 * expected value.
	 */
	public void testBasicObjectPropertiesVP() throws ParserConfigurationException, SAXException, IOException {
		String vp = 
		"<!DOCTYPE VerificationPoint>"+
        "<VerificationPoint type=\"ObjectProperties\" >"+
        "<Description>42</Description>"+
        "<Verification property=\"text\" valueType=\"Value\" type=\"QString\" object=\":fooObjName\" >"+
            "<![CDATA[12.00]]>"+
        "</Verification>"+
        "</VerificationPoint>";
		
		DummyParseModel model = new DummyParseModel(); 
		// The parser is built around the model it will fill and then passed back to that model as
		// the SAX handler; every test below repeats this pattern.
		VerificationPointParser parser = new VerificationPointParser(model);		
		model.readFrom(new StringReader(vp), parser);
		
		assertEquals("42", model.description);
		// The object attribute is recorded exactly as written, leading colon included.
		assertTrue( model.objects.contains(":fooObjName") );
		assertEquals(1, model.verifications.size());
		
		IVerificationDelegate v = model.verifications.get(0);
		assertTrue( v instanceof ObjectPropertyVerificationDelegate);
		ObjectPropertyVerificationDelegate opv = (ObjectPropertyVerificationDelegate) v;
		
		// The CDATA wrapper is stripped, and the value stays a string rather than being parsed as
		// a number.
		assertEquals("12.00", opv.getExpectedValue() );
		assertEquals("text", opv.getPropertyName() );
		assertEquals("QString", opv.getType() );
		// The XML carries no expected-failure marker, so the delegate must default to false.
		assertEquals( false, opv.isExpectedFailure() );		
	}
    
    /**
     * Version 2 point whose value sits in a base64EncodedValue child instead of in text; the test
     * expects getExpectedValue to give "&File", not the raw element text.
     */
    public void testObjectPropertiesVPWithBase64EncodedValue() throws ParserConfigurationException, SAXException, IOException {
		String vp = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"+
                    "<VerificationPoint type=\"ObjectProperties\" version=\"2\">"+
                        "<Description/>"+
                        "<Verification object=\":File_QMenuItem\" property=\"text\" type=\"QString\" valueType=\"Value\">"+
                            "<base64EncodedValue>JkZpbGU=</base64EncodedValue>"+
                        "</Verification>"+
                    "</VerificationPoint>";
									
		DummyParseModel model = new DummyParseModel(); 
		VerificationPointParser parser = new VerificationPointParser(model);		
		model.readFrom(new StringReader(vp), parser);
		
		assertTrue( model.objects.contains(":File_QMenuItem") );
		assertEquals(1, model.verifications.size());
		
		IVerificationDelegate v = model.verifications.get(0);
		assertTrue( v instanceof ObjectPropertyVerificationDelegate);
		ObjectPropertyVerificationDelegate opv = (ObjectPropertyVerificationDelegate) v;
		
		assertEquals("&File", opv.getExpectedValue() );
		assertEquals("text", opv.getPropertyName() );
		assertEquals("QString", opv.getType() );
		assertEquals( false, opv.isExpectedFailure() );
    }
	
	/**
	 * No version attribute, and whitespace-only text between elements; the base64 text sits
	 * directly in front of the empty Mask element.
	 */
	public void testBasicScreenshotVPWithoutVersion() throws ParserConfigurationException, SAXException, IOException {
		String vp = 
		"<?xml version = '1.0' encoding = 'UTF-8' standalone = 'no'?>"+
		"<VerificationPoint type=\"Screenshot\" >\n" +
		" <Description/>\n" +
		" <Verification type=\"PNG\" object=\":obj\" >"+
		screenshotBase64 +
		"<Mask/>\n"+
		" </Verification>\n" +
		"</VerificationPoint>";

		DummyParseModel model = new DummyParseModel(); 
		VerificationPointParser parser = new VerificationPointParser(model);		
		model.readFrom(new StringReader(vp), parser);

		assertTrue( model.objects.contains(":obj") );
		assertEquals(1, model.verifications.size());

		IVerificationDelegate v = model.verifications.get(0);
		assertTrue( v instanceof ScreenshotVerificationDelegate);
		ScreenshotVerificationDelegate sv = (ScreenshotVerificationDelegate) v;

		// The screenshot is held as the base64 text itself, not as decoded bytes: 55 plus 37
		// characters gives 92, so this holds only if the trailing newline and space before the
		// closing tag are not appended.
		assertEquals( 92, sv.getScreenshot().getBytes().length );
		assertEquals( "PNG", sv.getScreenshotFormat() );
		assertEquals( false, sv.isExpectedFailure() );
	}
	
	/**
	 * Version 3 adds a Mask with a Rect and an Algorithm with a Parameter; this test checks only
	 * that the screenshot and format are read, and testScreenshotVPWithMaskAndProperties covers
	 * the mask and algorithm values.
	 */
	public void testBasicScreenshotVPVersion3() throws ParserConfigurationException, SAXException, IOException {
		String vp = 
			"<?xml version = '1.0' encoding = 'UTF-8' standalone = 'no'?>"+
			"<VerificationPoint version=\"3\" type=\"Screenshot\" >"+
			"<Description/>"+
			"<Verification type=\"PNG\" object=\":obj\" >"+
			screenshotBase64 +
			"<Mask>"+
			"<Rect width=\"42\" x=\"-2\" y=\"0\" height=\"22\" type=\"negative\" />"+
			"</Mask>"+
			"<Algorithm name=\"simplecompare\" description=\"Simple comparison (pixel by pixel)\" >"+
			"<Parameter name=\"threshold\" description=\"Threshold\" >48</Parameter>"+
			"</Algorithm>"+
			"</Verification>"+
			"</VerificationPoint>";
		
		DummyParseModel model = new DummyParseModel(); 
		VerificationPointParser parser = new VerificationPointParser(model);		
		model.readFrom(new StringReader(vp), parser);

		assertTrue( model.objects.contains(":obj") );
		assertEquals(1, model.verifications.size());

		IVerificationDelegate v = model.verifications.get(0);
		assertTrue( v instanceof ScreenshotVerificationDelegate);
		ScreenshotVerificationDelegate sv = (ScreenshotVerificationDelegate) v;
		
		assertNotNull(sv.getScreenshot());
		assertEquals( "PNG", sv.getScreenshotFormat() );
		assertEquals( false, sv.isExpectedFailure() );
	}
	
	/**
	 * Same content as testBasicObjectPropertiesVP, but with spaces and a newline between elements,
	 * which SAX reports as character data; the description must still be exactly "42", so text
	 * outside Description must not leak into it.
	 */
	public void testObjectPropertiesVPWithUselessWithspace() throws ParserConfigurationException, SAXException, IOException {
		String vp = 
		"<!DOCTYPE VerificationPoint>  "+
        "<VerificationPoint type=\"ObjectProperties\" >  "+
        "<Description>42</Description>  \n  "+
        "<Verification property=\"text\" valueType=\"Value\" type=\"QString\" object=\":fooObjName\" >"+
            "<![CDATA[12.00]]>"+
        "</Verification>"+
        "</VerificationPoint>";
		
		DummyParseModel model = new DummyParseModel(); 
		VerificationPointParser parser = new VerificationPointParser(model);		
		model.readFrom(new StringReader(vp), parser);
		
		assertEquals("42", model.description);		
		assertEquals(1, model.verifications.size());
		assertTrue( model.objects.contains(":fooObjName") );
		
		IVerificationDelegate v = model.verifications.get(0);
		assertTrue( v instanceof ObjectPropertyVerificationDelegate);
		
		ObjectPropertyVerificationDelegate opv = (ObjectPropertyVerificationDelegate) v;
		
		assertEquals("12.00", opv.getExpectedValue() );
		assertEquals("text", opv.getPropertyName() );
		assertEquals("QString", opv.getType() );
		assertEquals( false, opv.isExpectedFailure() );		
	}
	
	/**
	 * Whitespace after Mask, Rect, Algorithm and Parameter, and before the closing Verification
	 * tag, must not end up in the screenshot string, which has to equal the bare constant.
	 */
	public void testScreenshotVPWithUselessWhitespace() throws ParserConfigurationException, SAXException, IOException {
		String vp = 
		"<?xml version = '1.0' encoding = 'UTF-8' standalone = 'no'?>\n"+
		"<VerificationPoint version=\"3\" type=\"Screenshot\" >\n"+
		" <Description/>\n"+
		" <Verification type=\"PNG\" object=\":obj\" >"+
		screenshotBase64 +
		"<Mask>\n   "+
		"<Rect width=\"42\" x=\"-2\" y=\"0\" height=\"22\" type=\"negative\" />\n  "+
		"</Mask>\n  "+
		"<Algorithm name=\"simplecompare\" description=\"Simple comparison (pixel by pixel)\" >\n   "+
		"<Parameter name=\"threshold\" description=\"Threshold\" >48</Parameter>\n  "+
		"</Algorithm>\n"+
		" </Verification></VerificationPoint>";
		
		DummyParseModel model = new DummyParseModel(); 
		VerificationPointParser parser = new VerificationPointParser(model);		
		model.readFrom(new StringReader(vp), parser);

		assertTrue( model.objects.contains(":obj") );
		assertEquals(1, model.verifications.size());

		IVerificationDelegate v = model.verifications.get(0);
		assertTrue( v instanceof ScreenshotVerificationDelegate);
		ScreenshotVerificationDelegate sv = (ScreenshotVerificationDelegate) v;

		assertEquals( screenshotBase64, sv.getScreenshot() );
		assertEquals( "PNG", sv.getScreenshotFormat() );
		assertEquals( false, sv.isExpectedFailure() );		
	}
	
	/**
	 * Two Verification elements for different objects; each delegate must hold only its own
	 * screenshot text, not the two run together.
	 */
	public void testScreenshotVPWithTwoVerifications() throws ParserConfigurationException, SAXException, IOException {
		String vp = 
			"<?xml version = '1.0' encoding = 'UTF-8' standalone = 'no'?>"+
			"<VerificationPoint version=\"3\" type=\"Screenshot\" >"+
			"<Description/>"+
			"<Verification type=\"PNG\" object=\":obj\" >"+
				screenshotBase64 +
				"<Mask/>"+
			"</Verification>"+
			"<Verification type=\"PNG\" object=\":obj2\" >"+
				screenshotBase64 +
				"<Mask/>"+
			"</Verification>"+
			"</VerificationPoint>";
	
		DummyParseModel model = new DummyParseModel(); 
		VerificationPointParser parser = new VerificationPointParser(model);		
		model.readFrom(new StringReader(vp), parser);

		assertTrue( model.objects.contains(":obj") );
		assertTrue( model.objects.contains(":obj2") );
		// Both object names are recorded, which takes at least two putVerifications calls, and
		// their lists flatten to two delegates in document order.
		assertEquals(2, model.verifications.size());

		IVerificationDelegate v = model.verifications.get(0);
		assertTrue( v instanceof ScreenshotVerificationDelegate);
		ScreenshotVerificationDelegate sv = (ScreenshotVerificationDelegate) v;	
		assertEquals( screenshotBase64, sv.getScreenshot() );
		assertEquals( "PNG", sv.getScreenshotFormat() );
		assertEquals( false, sv.isExpectedFailure() );

		v = model.verifications.get(1);
		assertTrue( v instanceof ScreenshotVerificationDelegate);
		sv = (ScreenshotVerificationDelegate) v;
		assertEquals( screenshotBase64, sv.getScreenshot() );
		assertEquals( "PNG", sv.getScreenshotFormat() );
		assertEquals( false, sv.isExpectedFailure() );
	}
	
	/**
	 * Mask rectangles and algorithm settings must be carried through from attributes and element
	 * text, including a negative x.
	 */
	public void testScreenshotVPWithMaskAndProperties() throws ParserConfigurationException, SAXException, IOException {
		String vp = 
			"<?xml version = '1.0' encoding = 'UTF-8' standalone = 'no'?>"+
			"<VerificationPoint version=\"3\" type=\"Screenshot\" >"+
			"<Description/>"+
			"<Verification type=\"PNG\" object=\":obj\" >"+
			screenshotBase64 +
			"<Mask>"+
			"<Rect width=\"42\" x=\"-2\" y=\"0\" height=\"22\" type=\"negative\" />"+
			"</Mask>"+
			"<Algorithm name=\"simplecompare\" description=\"Simple C\" >"+
			"<Parameter name=\"threshold\" description=\"Threshold\" >48</Parameter>"+
			"</Algorithm>"+
			"</Verification>"+
			"</VerificationPoint>";
		
		DummyParseModel model = new DummyParseModel(); 
		VerificationPointParser parser = new VerificationPointParser(model);		
		model.readFrom(new StringReader(vp), parser);

		assertTrue( model.objects.contains(":obj") );
		assertEquals(1, model.verifications.size());

		IVerificationDelegate v = model.verifications.get(0);
		assertTrue( v instanceof ScreenshotVerificationDelegate);
		ScreenshotVerificationDelegate sv = (ScreenshotVerificationDelegate) v;		
		
		assertEquals( screenshotBase64, sv.getScreenshot() );
		assertEquals( "PNG", sv.getScreenshotFormat() );
		assertEquals( false, sv.isExpectedFailure() );
		
		// One Rect inside Mask gives exactly one mask entry.
		assertEquals(1, sv.getMask().size());
		// Asserted as string values, so the numbers are not converted.
		assertEquals( "42", sv.getMask().get(0).getWidth() );
		assertEquals( "-2", sv.getMask().get(0).getX() );
		assertEquals( "0", sv.getMask().get(0).getY() );
		assertEquals( "22", sv.getMask().get(0).getHeight() );
		assertEquals( "negative", sv.getMask().get(0).getType() );
		
		// The algorithm's name and description come from the attributes of Algorithm.
		assertEquals( "simplecompare", sv.getAlgorithm().getName() );
		assertEquals( "Simple C", sv.getAlgorithm().getDescription() );
		
		assertEquals("threshold", sv.getAlgorithm().getParams().get(0).getName() );
		assertEquals("Threshold", sv.getAlgorithm().getParams().get(0).getDescription() );
		// The parameter's value comes from the element text, kept as the string "48".
		assertEquals("48", sv.getAlgorithm().getParams().get(0).getValue() );		
	}

	/**
	 * This test declares no SAXException because it catches one: an unknown type attribute must
	 * abort parsing with a SAXException, SAXParseException included, while any other exception
	 * escapes and errors the test.
	 */
	public void testUnsupportedVerificationPointType() throws ParserConfigurationException, IOException {
		String vp =
			"<?xml version = '1.0' encoding = 'UTF-8' standalone = 'no'?>"+
			"<VerificationPoint version=\"3\" type=\"UnknownType\" >"+
			"<Description/>"+
			"</VerificationPoint>";

		final DummyParseModel model = new DummyParseModel(); 
		final VerificationPointParser parser = new VerificationPointParser(model);
		boolean exceptionHit = false;
		try {
			model.readFrom(new StringReader(vp), parser);
		} catch (SAXException e) {
			exceptionHit = true;
		}
		assertTrue("Expecting SaxParseExceptions for unknown VP Types", exceptionHit);
	}
	
	/**
	 * Table point without a Description; its rowCount and columnCount attributes both say 2, which
	 * matches the actual rows and cells.
	 */
	public void testBasicTableVP() throws ParserConfigurationException, SAXException, IOException {
		String vp = 
			"<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
			"<VerificationPoint version=\"1\" type=\"Table\">\n" +
			"<Verification object=\"{type='QTableView'}\">\n" +
			"<table hasText=\"1\" hasBackgroundColor=\"0\" rowCount=\"2\" columnCount=\"2\">\n" +
			"<row><cell><text>Nitrogen</text></cell><cell><text>Florine</text></cell></row>\n" +
			"<row><cell><text>Silicon</text></cell><cell><text>Phosphorus</text></cell></row>\n" +
			"</table></Verification></VerificationPoint>";

		DummyParseModel model = new DummyParseModel(); 
		VerificationPointParser parser = new VerificationPointParser(model);		
		model.readFrom(new StringReader(vp), parser);

		// The object name is taken verbatim from the attribute, braces and quotes included.
		assertTrue( model.objects.contains("{type='QTableView'}") );
		assertEquals( 1, model.verifications.size() );

		IVerificationDelegate v = model.verifications.get(0);		
		assertTrue( v instanceof TableVerificationDelegate );
		TableVerificationDelegate tbl = (TableVerificationDelegate) v; 
			
		assertEquals( 2, tbl.getTable().rowCount() );
		
		// The table is iterated row by row, and every row must report two cells.
		for( ITableVerificationRow row : tbl.getTable() ) {
			assertEquals( 2, row.columnCount() );
		}
	}
	
	/**
	 * Only hasText is set on the table element; activeProperties must hold exactly that one key
	 * with the string value "1".
	 */
	public void testTableVPWithTableAttributes() throws ParserConfigurationException, SAXException, IOException {
		String vp = 
			"<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
			"<VerificationPoint version=\"1\" type=\"Table\">\n" +
			"<Verification object=\"{type='QTableView'}\">\n" +
			"<table hasText=\"1\">\n" +			
			"<row><cell><text>Nitrogen</text></cell><cell><text>Florine</text></cell></row>\n" +
			"<row><cell><text>Silicon</text></cell><cell><text>Phosphorus</text></cell></row>\n" +
			"</table></Verification></VerificationPoint>";

		DummyParseModel model = new DummyParseModel(); 
		VerificationPointParser parser = new VerificationPointParser(model);		
		model.readFrom(new StringReader(vp), parser);

		assertTrue( model.objects.contains("{type='QTableView'}") );
		assertEquals( 1, model.verifications.size() );

		IVerificationDelegate v = model.verifications.get(0);		
		assertTrue( v instanceof TableVerificationDelegate );
		TableVerificationDelegate tbl = (TableVerificationDelegate) v;
			
		Map<String,String> props = tbl.getTable().activeProperties();
		assertEquals( 1, props.size() );
		String keysAsString = props.keySet().toString();
		// The message lists keys, values and size so that a failure shows what the parser
		// collected.
		assertTrue("'hasText' not in " + keysAsString + " -- " + props.values().toString() + " -- " + props.size(), props.containsKey("hasText"));
		assertEquals("1", props.get("hasText"));
	}
	
	/**
	 * Point without a version attribute that carries both a CDATA value and a base64EncodedValue
	 * child; the CDATA text "12.00" must remain the expected value, so here the base64 child must
	 * not replace it.
	 */
	public void testPropVPWithBase64ValueAndVersion1() throws Exception {
		String vp =	
        "<!DOCTYPE VerificationPoint>  "+
        "<VerificationPoint type=\"ObjectProperties\" >  "+
        "<Description>42</Description>  \n  "+
        "<Verification property=\"text\" valueType=\"Value\" type=\"QString\" object=\":fooObjName\" >"+
            "<![CDATA[12.00]]>"+
	        "<base64EncodedValue>MTIuMDAK</base64EncodedValue>"+
        "</Verification>"+
        "</VerificationPoint>";

		DummyParseModel model = new DummyParseModel(); 
		VerificationPointParser parser = new VerificationPointParser(model);		
		model.readFrom(new StringReader(vp), parser);
		
		assertEquals("42", model.description);		
		assertEquals(1, model.verifications.size());
		assertTrue( model.objects.contains(":fooObjName") );
		
		IVerificationDelegate v = model.verifications.get(0);
		assertTrue( v instanceof ObjectPropertyVerificationDelegate);
		
		ObjectPropertyVerificationDelegate opv = (ObjectPropertyVerificationDelegate) v;
		
		assertEquals("12.00", opv.getExpectedValue() );
		assertEquals("text", opv.getPropertyName() );
		assertEquals("QString", opv.getType() );
		assertEquals( false, opv.isExpectedFailure() );
	}
}
