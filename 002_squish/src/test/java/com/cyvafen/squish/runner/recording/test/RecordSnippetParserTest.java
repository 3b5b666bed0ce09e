/*
 * Runs recording XML strings through a JAXP SAX parser with RecordSnippetParser and checks the
 * resulting header, snippet and gesture list. The success cases compare all three values, and the
 * failure cases use the ExpectedException rule to require a SAXException with an exact message.
 * The gesture cases embed escaped XML as element text and expect it back unescaped.
 */
package com.cyvafen.squish.runner.recording.test;

import com.cyvafen.squish.runner.recording.RecordSnippetParser;
import com.cyvafen.squish.util.Pair;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.xml.sax.SAXException;

public class RecordSnippetParserTest {

    /**
     * Expected gesture list for recordings with no gesture elements.
     */
    private static final List<Pair<String,String>> NO_GESTURES = new ArrayList();
    /**
     * Starts with no expectation, and only the tests that call thrown.expect require an exception.
     */
    @Rule
    public ExpectedException thrown = ExpectedException.none();

    /**
     * Each call builds a fresh handler, so no accumulated text carries over between parses.
     */
    private void testParser(String snippet, String header, List<Pair<String,String>> gestures, String xml) throws Exception {
        RecordSnippetParser handler = new RecordSnippetParser();
        SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
        saxParser.parse(new ByteArrayInputStream(xml.getBytes()), handler);

        Assert.assertEquals(handler.getSnippet(), snippet);
        Assert.assertEquals(handler.getHeader(), header);
        Assert.assertEquals(handler.getGestures(), gestures);
    }

    @Test
    public void testRecordingSnippetContent() throws Exception {
        testParser("Hello World",
                   "",
                   NO_GESTURES,
                   "<recording><scriptSnippet>Hello World</scriptSnippet></recording>");
    }

    /**
     * A gesture body is itself XML, so it must be escaped before it is placed inside a gesture
     * element.
     */
    private static String generateDummyGestures() throws Exception {
        //Generate a dummy gesture
        return ""
            + "<gestures>" + "<multi-point><stroke /></multi-point>"
            + "</gestures>";

    }

    /**
     * The ampersand is replaced first; if it were replaced last, the "&lt;" produced for "<" would
     * become "&amp;lt;".
     */
    private static String encodeXml(String xml) throws Exception {
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Test
    public void testIncompleteGesture() throws Exception {


        // The expectations must be set before parsing, because the throw in startElement ends the
        // test.
        thrown.expect(SAXException.class);
        thrown.expectMessage("Missing 'name' attribute in gesture element");

        String xml = ""
        + "<recording>"
        + "<scriptHeader>Waving</scriptHeader>"
        + "<scriptSnippet>Hello World</scriptSnippet>"
        + "<gesture />"
        + "</recording>";

        // The expected values are never compared, because the parse throws before the assertions
        // run.
        testParser("Hello World", "Waving", NO_GESTURES, xml);
    }

    @Test
    public void testRecordingWithGestures() throws Exception {

        String gesturexml = generateDummyGestures();

        List<Pair<String, String>> gestures = new ArrayList();
        gestures.add(new Pair("Gesture_1", gesturexml));
        gestures.add(new Pair("Gesture_2", gesturexml));

        String xml = ""
        + "<recording>"
        + "<scriptHeader>Waving</scriptHeader>"
        + "<scriptSnippet>Hello World</scriptSnippet>";

        for (Pair<String,String> e : gestures) {
            // The parser decodes the entities back, so the expected pair holds the raw gesture
            // XML.
            xml += "<gesture name=\"" + e.first + "\">" + encodeXml(e.second) + "</gesture>";
        }

        xml += "</recording>";

        testParser("Hello World", "Waving", gestures, xml);
    }

    @Test
    public void testMultipleHeaders() throws Exception {
        // Three header elements add up to one string with no separator between them.
        testParser("",
                   "WavingWavingWaving",
                   NO_GESTURES,
                   "<recording><scriptHeader>Waving</scriptHeader><scriptHeader>Waving</scriptHeader><scriptHeader>Waving</scriptHeader></recording>");
    }

    @Test
    public void testEmptyGestureName() throws Exception {
        thrown.expect(SAXException.class);
        thrown.expectMessage("Empty 'name' attribute in gesture element");

        // name='' is present but empty, so the second check in startElement fires.
        testParser("Hello World"
                    , ""
                    , NO_GESTURES
                    , "<recording><scriptSnippet>Hello World</scriptSnippet><gesture name=''/></recording>");
    }

    @Test
    public void testEmptyGesture() throws Exception {
        thrown.expect(SAXException.class);
        thrown.expectMessage("Content of gesture element for 'Foo' is missing.");

        // A self-closing gesture with a valid name passes startElement but fails the content check
        // in endElement.
        testParser("Hello World"
                    , ""
                    , NO_GESTURES
                    , "<recording><scriptSnippet>Hello World</scriptSnippet><gesture name='Foo'/></recording>");
    }

    @Test
    public void testMultipleSnippets() throws Exception {
        // The snippets are joined directly, giving "Hello WorldBye World".
        testParser("Hello WorldBye World"
                   , ""
                   , NO_GESTURES
                   , "<recording><scriptSnippet>Hello World</scriptSnippet><scriptSnippet>Bye World</scriptSnippet></recording>");
    }

    @Test
    public void testRecordingHeaderNoSnippet() throws Exception {
        // When a recording has no snippet element, the snippet keeps its initial empty string.
        testParser("", "Waving", NO_GESTURES, "<recording><scriptHeader>Waving</scriptHeader></recording>");
    }

    @Test
    public void testRecordingWithHeader() throws Exception {
        testParser("Hello World", "Waving", NO_GESTURES, ""
             + "<recording>"
             + "<scriptHeader>Waving</scriptHeader>"
             + "<scriptSnippet>Hello World</scriptSnippet>"
             + "</recording>");
    }

}
