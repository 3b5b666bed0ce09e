/*
 * Handles a property verification result. It adds expected and actual values to the fields the
 * base result handler collects. The only location element it accepts is objectPropertyLocation,
 * which is parsed by an ObjectPropertyLocationHandler. All collected data is reported through
 * objectPropertyResult.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.IReportEventHandler;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PropertyResultHandler extends ResultHandler
{
    public PropertyResultHandler( IReportEventHandler.ResultType type, Date time )
    {
        super(type, time);
    }

    /**
     * Both values stay null if their elements are absent, and they are captured from the base
     * class's shared text buffer.
     */
    String expectedValue;
    String actualValue;

    private static final String locationElementName = "objectPropertyLocation";

    @Override
    protected LocationHandler createLocationHandler( String elementName ) throws SAXException
    {
        // The base class calls this for any element ending in Location. Any name other than
        // objectPropertyLocation is rejected here.
        if( !elementName.equals( locationElementName ) )
            throw new SAXException( String.format("Unexpected location element name for property verification result '%s', expected '%s'", elementName, locationElementName ) );
        else
            return new ObjectPropertyLocationHandler();
    }

    @Override
    public void notifyListener( IReportEventHandler handler ) throws Exception
    {
        // location and desktopScreenshot may be null if their elements never appeared.
        handler.objectPropertyResult( type, location, text, detail, expectedValue, actualValue, time, desktopScreenshot );
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        // Both value elements reset the shared buffer so that they capture only their own text.
        // Every other element falls back to the base handling.
        if( localName.equals("expectedValue") )
            textBuffer.setLength( 0 );
        else if ( localName.equals("actualValue") )
            textBuffer.setLength( 0 );
        else
            super.startElement( uri, localName, qName, attributes );
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        // Captures the buffered text. Any other element is passed to the base class, which handles
        // text, detail, location and screenshot.
        if( localName.equals("expectedValue") )
            expectedValue = textBuffer.toString();
        else if( localName.equals("actualValue") )
            actualValue = textBuffer.toString();
        else
            super.endElement( uri, localName, qName );
    }

}
