package com.cyvafen.squish.runner;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.report.Xml3ReportHandler;
import com.cyvafen.squish.report.IReportEventHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses one report stream on its own thread; afterwards getFixupXml() returns the closing XML for
 * a truncated report, or null.
 */
public class XmlParserThread extends Thread {
    private final InputStream stream;

    private String fixupXml;

    private SAXParser saxParser;

    private final List<IReportEventHandler> reportHandlers;

    /** Set once the process writing the report is about to be killed, so a truncated report is expected. */
    private volatile boolean processAboutToBeKilled = false;

    public XmlParserThread(InputStream stream, List<IReportEventHandler> reportHandlers) {
        this.reportHandlers = reportHandlers;
        this.stream = stream;
    }

    private static class ParseAbortionException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    // Determines the report version by only parsing as much of the
    // report as necessary to get at the version number and then
    // aborting the parse.
    private static class ReportVersionHandler extends DefaultHandler {
        /**
         * Holds the version times ten, truncated: "2.1" gives 21 and "3.0" gives 30. It stays 0 if
         * the attribute cannot be parsed.
         */
        public int version;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (localName.equals("SquishReport")) {
                try {
                    version = (int) (Double.parseDouble(attributes.getValue("version")) * 10);
                } catch (NumberFormatException e) {
                    Logging.logException(e);
                }
            }
            // Thrown at the first element whatever its name, so only the document element is ever
            // looked at.
            throw new ParseAbortionException();
        }
    }

    public static DefaultHandler createReportHandler(SAXParser saxParser, InputStream inputStream,
            List<IReportEventHandler> reportHandlers) throws IOException, SAXException, ParserConfigurationException {
        DefaultHandler handler = null;
        ReportVersionHandler vh = new ReportVersionHandler();
        try {
            saxParser.parse(inputStream, vh);
        } catch (ParseAbortionException e) {
            // yeah, that's expected
            if (vh.version >= 20 && vh.version < 23) {
                // yeah, we even support those 2.x reports
                handler = new Xml2ReportParser();
                // forward the 2.x events to the report handlers
                ITestRunnerResponseHandler conversionHandler = new Xml2EventsToXml3(reportHandlers);
                ((Xml2ReportParser) handler).addResponseHandler(conversionHandler);
            } else if (vh.version == 30) {
                handler = new Xml3ReportHandler(reportHandlers);
            } else {
                throw new ParserConfigurationException(String.format("Unsupported xml version: %s", vh.version));
            }
        }
        return handler;
    }

    /**
     * Detects the report version from the first bytes of the stream, parses the
     * whole stream with a matching handler and keeps the XML collected by that
     * handler for closing an incomplete report, also when the parse fails.
     */
    private void parseStream(SAXParser saxParser, InputStream stream, List<IReportEventHandler> reportHandlers)
            throws IOException, SAXException, ParserConfigurationException {
        DefaultHandler reportParser = null;

        try {
            // The version probe reads at most 1024 bytes; the document element and its version
            // attribute must lie within them.
            final int numBytesWanted = 1024;
            BufferedInputStream bufferedStream = new BufferedInputStream(stream);
            // The mark limit is equal to the number of bytes read, so reset() can rewind the
            // stream to the start for the full parse.
            bufferedStream.mark(numBytesWanted);

            byte[] xmlData = new byte[numBytesWanted];
            int totalBytesRead = 0;
            while (totalBytesRead < numBytesWanted) {
                int bytesToRead = numBytesWanted - totalBytesRead;
                int bytesRead = bufferedStream.read(xmlData, totalBytesRead, bytesToRead);
                if (bytesRead == -1)
                    break;
                totalBytesRead += bytesRead;
            }
            // The full parse must start again at the first byte of the stream.
            bufferedStream.reset();

            reportParser = createReportHandler(saxParser, new ByteArrayInputStream(xmlData, 0, totalBytesRead),
                    reportHandlers);
            // Reset before reuse, because the probe parse was stopped partway through by an
            // exception.
            saxParser.reset();
            saxParser.parse(bufferedStream, reportParser);
        } finally {
            // The fixup XML is collected by the report parser in fatalError().
            if (reportParser != null)
                fixupXml = ((FixingXmlParser) reportParser).getFixupXml();
        }
    }

    @Override
    public void run() {
        try {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                // Turns off external entities and external DTD loading, so that parsing a report
                // never fetches other resources.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                saxParser = spf.newSAXParser();
                parseStream(saxParser, stream, reportHandlers);
            } finally {
                stream.close();
            }

        } catch (IOException ioe) {
            Logging.logException(ioe);
        } catch (ParserConfigurationException e) {
            Logging.logException(e);
        } catch (SAXException se) {
            if (!processAboutToBeKilled)
                Logging.logException(se);
        }
    }

    public String getFixupXml() {
        return fixupXml;
    }

    public void processAboutToBeKilled() {
        processAboutToBeKilled = true;
    }

    public void stopParsing() {
        // saxParser is set only inside run(); calling this before run() starts throws
        // NullPointerException.
        saxParser.reset();
    }

}
