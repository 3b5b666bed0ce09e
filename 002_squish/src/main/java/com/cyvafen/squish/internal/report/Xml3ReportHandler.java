/*
 * Reads a Squish 3.x XML report through SAX and turns its elements into calls on a list of report
 * event listeners. The root element has its version checked and announces report start and end.
 * Each test or skippedTest element pushes a sub-handler onto a stack, and other elements, their
 * end tags and their text go to whichever sub-handler is on top. A parallel stack of open element
 * names, plus the last seen time attribute, lets fatalError write closing markup for a truncated
 * report, which getFixupXml returns.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.FixingXmlParser;
import com.cyvafen.squish.util.DateUtil;

import java.lang.reflect.InvocationTargetException;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML document handler for Squish 3.x report format.
 */
public class Xml3ReportHandler extends DefaultHandler implements FixingXmlParser {

    /**
     * Listeners that receive every report event; the list is used as passed in.
     */
    private List<IReportEventHandler> handlers;

    public Xml3ReportHandler(List<IReportEventHandler> handlers) {
        this.handlers = handlers;
    }

    /**
     * Holds qualified names in open order so fatalError can close them innermost first.
     */
    Stack<String> openedElements = new Stack<String>();
    Stack<IXml3SubHandler> nestedTestHandlers = new Stack<IXml3SubHandler>();
    StringBuilder fixupXml = new StringBuilder();
    private ZonedDateTime lastTime;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        openedElements.push(qName);

        if (localName.equals("SquishReport")) {
            final String versionStr = attributes.getValue("version");
            try {
                // Scaling by ten and truncating maps "3.0" to 30 and "4.0" to 40, so the check
                // below accepts 30 to 39, meaning any 3.x.
                double versionDbl = Double.parseDouble(versionStr) * 10;
                int version = (int) versionDbl;
                if (version < 30 || version >= 40) {
                    throw new SAXException(
                            String.format("Invalid SquishReport version: %s, expected: 3.x", version));
                }
                // A failing listener is only logged, so the rest still get the event and parsing
                // goes on.
                for (IReportEventHandler h : handlers) {
                    try {
                        h.reportStarted(version);
                    } catch (Exception e) {
                        Logging.logException(e);
                    }
                }
            } catch (NumberFormatException nfe) {
                throw new SAXException(
                        String.format("Failed to parse version of SquishReport: %s", versionStr), nfe);
            }
        } else if (localName.equals("test")) {
            nestedTestHandlers.push(new TestHandler(handlers, TestHandler.parseTestType(attributes.getValue("type"))));
        } else if (localName.equals("skippedTest")) {
            // in skipped testcases we may already received all data needed to report the testcase,
            // so reporting is handled in endElement
            nestedTestHandlers.push(SkippedTestHandler.create(attributes));
        } else {
            // Any element other than the root, test or skippedTest must sit inside a test;
            // otherwise the parse stops.
            if (nestedTestHandlers.isEmpty()) {
                throw new SAXException(
                        String.format("Unexpected startElement inside a SquishReport element: %s %s %s", uri,
                                localName, qName));
            }
            // Records the latest time seen on any nested element so a generated epilog can carry a
            // time near where the report broke off.
            final String timeAttribute = attributes.getValue("time");
            if (timeAttribute != null) {
                try {
                    // If the time cannot be parsed, the earlier value of lastTime is kept.
                    lastTime = DateUtil.parseFromIsoString(timeAttribute);
                }
                catch (InvocationTargetException e) {
                    Logging.logException(String.format("Could not store time attribute '%s' for fixup", timeAttribute), e.getTargetException());
                }
            }
            nestedTestHandlers.peek().startElement(uri, localName, qName, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // Popping on every end tag keeps openedElements matched to startElement's pushes.
        openedElements.pop();

        if (localName.equals("SquishReport")) {
            for (IReportEventHandler h : handlers) {
                try {
                    h.reportEnded();
                } catch (Throwable e) {
                    Logging.logException(e);
                }
            }
        } else if (localName.equals("test")) {
            // A test sub-handler reports as it goes, so its end only needs removing from the
            // stack.
            nestedTestHandlers.pop();
        } else if (localName.equals("skippedTest")) {
            ((SkippedTestHandler) nestedTestHandlers.pop()).reportSelf(handlers);
        } else {
			if (nestedTestHandlers.isEmpty()) {
				throw new SAXException(
				    String.format("Unexpected endElement inside a SquishReport element: %s %s %s", uri,
				        localName, qName));
			}
            nestedTestHandlers.peek().endElement(uri, localName, qName);
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        if (!nestedTestHandlers.isEmpty()) {
            nestedTestHandlers.peek().characters(ch, start, length);
        } else {
            // Whitespace between elements outside any test is ignored, but other text aborts the
            // parse.
            if (new String(ch, start, length).trim().length() > 0) {
                throw new SAXException(String.format("Unexpected text inside a SquishReport element: '%s", new String(ch, start, length)));
            }
        }
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        // Innermost first: with SquishReport, test and verification open, this writes
        // "</verification>", then an epilog and "</test>", then "</SquishReport>".
        while (!openedElements.isEmpty()) {
            final String openElement = openedElements.pop();

            if (openElement.equals("test")) {
                // A cut-off test gets an epilog element before its closing tag, timed with
                // lastTime when one was recorded.
                fixupXml.append("<epilog ");
                if( lastTime != null )
                    fixupXml.append(String.format("time=\"%s\" ", DateUtil.convertToIsoExtendedString(lastTime)));
                fixupXml.append("/>\n");
            }
            fixupXml.append("</");
            fixupXml.append(openElement);
            fixupXml.append(">\n");
        }
        // DefaultHandler rethrows the exception, so parsing still fails after the fixup text is
        // built.
        super.fatalError(e);
    }

    @Override
    public String getFixupXml() {
        // Empty unless fatalError has run.
        return fixupXml.toString();
    }
}
