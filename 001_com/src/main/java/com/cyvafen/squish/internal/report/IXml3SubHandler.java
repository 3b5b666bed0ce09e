package com.cyvafen.squish.internal.report;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the SAX events below one element of an XML 3 report.
 */
public interface IXml3SubHandler
{
    /**
     * Arguments are as in the SAX ContentHandler method of the same name.
     */
    void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException;

    void endElement( String uri, String localName, String qName ) throws SAXException;

    /**
     * As in SAX, the text of one element may arrive over several calls.
     */
    void characters( char[] ch, int start, int length ) throws SAXException;
}
