package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.FixingXmlParser;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/*!
    Handler for SAX events while parsing the XML report file. This is basically a SAX DefaultHandler with the following
    modifications:
    <ul>
        <li>The SquishReport element opens the doc, the handlers are notified. Currently only the report version is passed to the handlers.
        <li>Each test element gets its own TestHandler.
        <li>Everything in between (subelements within a test element) gets passed to the innermost TestHandler.
        <li>The SquishReport element closes the doc, the handlers are notified. If the XML is incomplete, the missing closing
                elements (and missing epilog elements) are collected in fatalError.
    </ul>
 */
public class Xml3ReportHandler extends DefaultHandler implements FixingXmlParser {
    private List<IReportEventHandler> handlers;

    public Xml3ReportHandler(List<IReportEventHandler> handlers) {
        this.handlers = handlers;
    }

    Stack<String> openedElements = new Stack<String>();
    Stack<TestHandler> nestedTestHandlers = new Stack<TestHandler>();
    StringBuilder fixupXml = new StringBuilder();
    // The last time attribute seen, so a synthesized epilog can carry a plausible time.
    private String lastTime;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The qualified name is recorded for every element, so fatalError can close exactly what
        // is still open, innermost first.
        openedElements.push(qName);
        if (attributes.getValue("time") != null)
            lastTime = attributes.getValue("time");
        if (localName.equals("SquishReport")) {
            String versionStr = attributes.getValue("version");
            try {
                double versionDbl = Double.parseDouble(versionStr);
                // The cast binds before the multiplication, so the fraction is dropped first:
                // "3.7" gives 3 * 10 = 30, while "2.9" gives 20 and is rejected below.
                int version = (int) versionDbl * 10; // major version only: 3.x => 30
                if (version < 30 || version >= 40)
                    throw new SAXException(String.format("Invalid SquishReport version: %s, expected: 3.x", version));
                // A failing handler is logged and skipped, so the remaining handlers still see the
                // report start.
                for (IReportEventHandler h : handlers) {
                    try {
                        h.reportStarted(version);
                    } catch (Exception e) {
                        Logging.logException(e);
                    }
                }
            } catch (NumberFormatException nfe) {
                // A missing version attribute also fails here, since Double.parseDouble throws on
                // null as well as on text.
                throw new SAXException(String.format("Failed to parse version of SquishReport: %s", versionStr), nfe);
            }
        } else if (localName.equals("test")) {
            // Nested test elements push further handlers; only the innermost one on the stack
            // receives the elements in between.
            nestedTestHandlers.push(new TestHandler(handlers, TestHandler.parseTestType(attributes.getValue("type"))));
        } else {
            if (nestedTestHandlers.isEmpty()) {
                throw new SAXException(String.format("Unexpected startElement inside a SquishReport element: %s %s %s", uri, localName, qName));
                // No other element except test elements can be in SquishReport
            } else
                nestedTestHandlers.peek().startElement(uri, localName, qName, attributes);
        }
    }
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Popping before dispatch keeps this stack matched with startElement for every element,
        // including SquishReport and test.
        openedElements.pop();
        if (localName.equals("SquishReport")) {
            for (IReportEventHandler h : handlers) {
                try {
                    h.reportEnded();
                } catch(Exception e) {
                    Logging.logException(e);
                }
            }
        } else  if (localName.equals("test")) {
            // Closing a test returns delegation to the enclosing test handler, if there is one.
            nestedTestHandlers.pop();
        } else {
            if (nestedTestHandlers.isEmpty()) {
                throw new SAXException(String.format("Unexpected endElement inside a SquishReport element: %s %s %s", uri, localName, qName));
                // No other element except test elements can be in SquishReport
            } else
                nestedTestHandlers.peek().endElement(uri, localName, qName);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text outside any test is allowed only when it is whitespace, such as indentation between
        // test elements.
        if (!nestedTestHandlers.isEmpty())
            nestedTestHandlers.peek().characters(ch, start, length);
        else
            if (new String(ch, start, length).trim().length() > 0)
                throw new SAXException(String.format("Unexpected text inside a SquishReport element: '%s", new String(ch, start, length)));
            // We expect only whitespace here

    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        // The XML may be incomplete, fix this by closing the open elements
        String epilog = lastTime == null ? "<epilog />\n" : "<epilog time=\"" + lastTime + "\" />\n";
        while (!openedElements.isEmpty()) {
            // Elements come off innermost first, so the closing tags are written in valid nesting
            // order.
            String openElement = openedElements.pop();
            // A test cut with no child open gets its epilog before it is closed
            if (fixupXml.length() == 0 && openElement.contains("test"))
                fixupXml.append(epilog);
            fixupXml.append("</");
            fixupXml.append(openElement);
            fixupXml.append(">\n");

            // Add an epilog to the enclosing test element unless the closed element was the epilog
            if (!openedElements.isEmpty())
                if (openedElements.peek().contains("test"))
                    if (!openElement.contains("epilog"))
                        fixupXml.append(epilog);
        }
        // The fix-up text is collected before the default handler rethrows the parse error.
        super.fatalError(e);
    }

    // The closing elements which should be appended to an incomplete xml stream.
    public String getFixupXml() {
        // This is empty unless fatalError ran with elements still open.
        return fixupXml.toString();
    }
}
