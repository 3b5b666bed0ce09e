/*
 * Abstract base for parsing one verification result element. It collects text, detail, a
 * screenshot URI location, and a location built by a handler that the subclass picks for any
 * element whose name ends in Location. The result type and time come from the constructor. When
 * the element ends, the owner calls sendResultNotification, which invokes the subclass's
 * notifyListener once per listener. Unlike the message and prolog handlers, an unknown element
 * with no location open is ignored and raises no error.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.report.IReportEventHandler;

import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

abstract public class ResultHandler implements IXml3SubHandler
{

    IReportEventHandler.ResultType type;
    Date time;
    String text;
    String detail;
    ILocation desktopScreenshot;


    public ResultHandler( IReportEventHandler.ResultType type, Date time )
    {
        this.time = time;
        this.type  =type;
    }

    LocationHandler locationHandler;
    ILocation location;
    /**
     * Shared by text, detail and subclass value elements. Each of them resets the buffer when it
     * starts.
     */
    StringBuilder textBuffer = new StringBuilder();


    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {

        // A suffix match, so scriptedLocation or objectPropertyLocation both arrive here. The
        // subclass's createLocationHandler decides which names it accepts.
        if( localName.endsWith("Location") )
        {
            locationHandler = createLocationHandler( localName );
        }
        else if( localName.equals("text") )
        {
            textBuffer.setLength( 0 );
        }
        else if( localName.equals("detail") )
            textBuffer.setLength( 0 );
        else if ( localName.equals("screenshot") )
        {
            // The screenshot is parsed as a plain URI location, and its result goes to
            // desktopScreenshot, not to location.
            locationHandler = new UriLocationHandler();
        }
        else if( locationHandler != null )
            locationHandler.startElement( uri, localName, qName, attributes );

    }

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        // While a location or screenshot is open, its character data bypasses the text buffer.
        if( locationHandler != null )
            locationHandler.characters( ch, start, length );
        else
            textBuffer.append(  ch, start, length );
    }

    /**
     * Must return a parser for the named location element or throw a SAXException if that name is
     * not valid for the result kind.
     */
    protected abstract LocationHandler createLocationHandler( String elementName ) throws SAXException;

    /**
     * Sends this result's collected fields to a single listener.
     */
    public abstract void notifyListener( IReportEventHandler handler ) throws Exception;

    /**
     * Runs after the result element has closed, so all fields are filled or left null.
     */
    public void sendResultNotification( List<IReportEventHandler> reportHandlers )
    {
        for( IReportEventHandler h : reportHandlers )
        {
            try
            {
               notifyListener(h);
            }
            catch( Exception e )
            {
                // A listener's exception is logged and the loop continues, so the remaining
                // listeners are still notified.
                Logging.logException( e );
            }
        }
    }
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        if( localName.endsWith("Location") )
        {
            try
            {
                // Uses the handler chosen in startElement for the same suffix match. Invalid
                // location data becomes a SAXException.
                location = locationHandler.makeLocation();

            }
            catch( LocationHandler.InvalidLocationDataException e )
            {
                throw new SAXException( e.getMessage() );
            }
            // Clearing the handler sends character data back to the text buffer for any later text
            // or detail.
            locationHandler = null;
        }
        else if ( localName.equals("screenshot") )
        {
            try
            {
               desktopScreenshot = locationHandler.makeLocation();
            }
            catch( LocationHandler.InvalidLocationDataException e )
            {
                throw new SAXException( e.getMessage() );
            }
            locationHandler = null;
        }
        else if( localName.equals("text") )
            text = textBuffer.toString();
        else if( localName.equals("detail") )
            detail = textBuffer.toString();
        else  if( locationHandler != null )
             locationHandler.endElement( uri, localName, qName );


    }

}
