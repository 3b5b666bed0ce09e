/*
 * Reads a screenshot verification result on top of the shared handling in ResultHandler, adding
 * the failedImage element, which it parses itself as a plain uri location. Every other element
 * goes to the superclass. When asked for a location handler, it accepts only objectNameLocation.
 * notifyListener then passes the collected values to the report event handler's screenshotResult.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.report.IReportEventHandler;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A screenshot verification result: the object compared and, if it failed, the failed image.
 */
public class ScreenshotResultHandler extends ResultHandler
{
    private static final String locationElementName = "objectNameLocation";

    /**
     * Stays null unless a failedImage element was read; it is passed on to screenshotResult as is.
     */
    ILocation failedImage;

    public ScreenshotResultHandler( IReportEventHandler.ResultType type, Date time )
    {
        super(type, time);
    }

    @Override
    protected LocationHandler createLocationHandler( String elementName ) throws SAXException
    {
        // Any other location element name aborts the parse with a SAXException naming both the
        // found and the expected name.
        if( !elementName.equals( locationElementName ) )
            throw new SAXException( String.format("Unexpected location element name for screenshot verification result '%s', expected '%s'", elementName, locationElementName ) );
        return new ObjectNameLocationHandler();
    }

    @Override
    public void notifyListener( IReportEventHandler handler ) throws Exception
    {
        handler.screenshotResult( type, location, text, detail, failedImage, time, desktopScreenshot );
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        // failedImage gets a uri-only handler in the inherited locationHandler field.
        if( localName.equals("failedImage") )
            locationHandler = new UriLocationHandler();
        else
            super.startElement( uri, localName, qName, attributes );
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        if( localName.equals("failedImage") )
        {
            try
            {
                // Built only when failedImage closes, once its uri child has been stored. A
                // missing or malformed uri becomes a SAXException that stops the parse, and the
                // handler field is then cleared.
                failedImage = locationHandler.makeLocation();
            }
            catch( LocationHandler.InvalidLocationDataException e )
            {
                throw new SAXException( e.getMessage() );
            }
            locationHandler = null;
        }
        else
            super.endElement( uri, localName, qName );
    }
}
