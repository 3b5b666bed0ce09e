/*
 * Collects the text of scriptHeader, scriptSnippet and gesture elements from recording XML as a
 * SAX handler. Each start tag sets a state that decides which accumulator later character data is
 * appended to, and each matching end tag clears it. Repeated header or snippet elements are
 * concatenated, while each gesture element becomes its own (name, text) pair, kept in document
 * order. The getters are read after the parse finishes.
 */
package com.cyvafen.squish.runner.recording;

import com.cyvafen.squish.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the XML-part of the recording.
 */
public class RecordSnippetParser extends DefaultHandler {
    /**
     * Which accumulator receives character data; null means text is ignored.
     */
    enum Reading {Header, Snippet, Gesture}

    Reading state = null;
    String header = "";
    String snippet = "";
    List<Pair<String, String>> gestures = new ArrayList<Pair<String, String>>();
    String currentGestureName = "";
    String currentGestureXml = "";

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (name.equals("scriptHeader")) {
            state = Reading.Header;
        } else if (name.equals("scriptSnippet")) {
            state = Reading.Snippet;
        } else if (name.equals("gesture")) {
            // The name is checked before the state changes, so a bad gesture element fails the
            // parse right away.
            if (attributes.getValue("name") == null) {
                throw new SAXException("Missing 'name' attribute in gesture element");
            } else if (attributes.getValue("name").length() == 0) {
                throw new SAXException("Empty 'name' attribute in gesture element");
            }

            state = Reading.Gesture;
            currentGestureName = attributes.getValue("name"); //the name attribute is required
        } else {
            // Any other start tag, including a child element nested inside a header or snippet,
            // stops capture until the next known element.
            state = null;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (name.equals("scriptHeader")) {
            state = null;
        } else if (name.equals("scriptSnippet")) {
            state = null;
        } else if (name.equals("gesture")) {
            // A gesture with no text content, such as <gesture name='Foo'/>, is rejected here
            // instead of being stored as an empty pair.
            if (currentGestureXml.length() == 0) {
                throw new SAXException("Content of gesture element for '" + currentGestureName + "' is missing.");
            }
            gestures.add(new Pair(currentGestureName, currentGestureXml));
            state = null;
            // Resetting both fields gives the next gesture an empty name and an empty body.
            currentGestureName = "";
            currentGestureXml = "";
        }
    }

    /**
     * SAX may deliver one element's text across several calls, so each piece is appended.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (state == Reading.Header) {
            header += new String(ch, start, length);
        } else if (state == Reading.Snippet) {
            snippet += new String(ch, start, length);
        } else if (state == Reading.Gesture) {
            currentGestureXml += new String(ch, start, length);
        }
    }

    public String getHeader() {
        return header;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * @return a list of (gesture_name, gesture_xml) pairs.
     */
    public List<Pair<String, String>> getGestures() {
        // Returns the internal list itself rather than a copy.
        return gestures;
    }
}
