/*
 * Parses one message element as a SAX sub-handler. The message's text and detail come from
 * buffered character data. A location or screenshot child is handed to a nested location handler,
 * which builds an ILocation when that child closes. The message type and time arrive through the
 * constructor, and the getters are read by the owner once the message element has ended. While a
 * nested handler is active, character data and unrecognised children go to it; otherwise an
 * unrecognised child raises a SAXException.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.report.IReportEventHandler;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the description of a message from the report.
 *
 */
public class MessageHandler implements IXml3SubHandler
{
    /**
     * One buffer serves both text and detail. It is cleared when each of those elements starts, so
     * content from earlier elements is dropped.
     */
    StringBuilder textBuffer = new StringBuilder();
    String text;
    String detail;
    Date time;
    IReportEventHandler.MessageType type;
    ILocation location;
    /**
     * Non-null only between the start and end of a location or screenshot element, and routes
     * characters and unknown child elements while it is set.
     */
    LocationHandler locationHandler;

    ILocation desktopScreenshot;

    public String getText()
    {
        return text;
    }

    public String getDetail()
    {
        return detail;
    }

    public Date getTime()
    {
        return time;
    }

    public IReportEventHandler.MessageType getType()
    {
        return type;
    }

    public ILocation getLocation()
    {
        return location;
    }

    public ILocation getScreenshot()
    {
        return desktopScreenshot;
    }

    public MessageHandler(IReportEventHandler.MessageType type, Date time)
    {
        this.time = time;
        this.type  =type;
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        // These names are tested before any delegation, so a child named text or detail inside a
        // location is still handled here and resets the buffer.
        if( localName.equals("location") )
        {
             locationHandler = new FileLocationHandler();
        }
        else if ( localName.equals("screenshot") )
        {
            locationHandler = new UriLocationHandler();
        }
        else if( localName.equals("text") )
        {
            textBuffer.setLength( 0 );
        }
        else if( localName.equals("detail") )
            textBuffer.setLength( 0 );
        else if( locationHandler != null )
            locationHandler.startElement( uri, localName, qName, attributes );
        else
            throw new SAXException( String.format("Unexpected startElement in Message: %s %s %s", uri, localName, qName) );
    }

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        // Character data goes to the buffer only when no nested location is open.
        if( locationHandler == null )
            textBuffer.append(  ch, start, length );
        else
            locationHandler.characters( ch, start, length );
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        if( localName.equals("location") )
        {
            try
            {
                // A failure to build the location is turned into a SAXException that carries only
                // the message.
                location = locationHandler.makeLocation();
            }
            catch( LocationHandler.InvalidLocationDataException e )
            {
                throw new SAXException( e.getMessage() );
            }
            // Clearing the handler sends later character data back to the text buffer.
            locationHandler = null;
        }
        else if( localName.equals("text") )
            text = textBuffer.toString();
        else if( localName.equals("detail") )
            detail = textBuffer.toString();
        else if ( localName.equals("screenshot") )
        {
            try
            {
               // Builds the screenshot location from the UriLocationHandler created when the
               // screenshot element started.
               desktopScreenshot = locationHandler.makeLocation();
            }
            catch( LocationHandler.InvalidLocationDataException e )
            {
                throw new SAXException( e.getMessage() );
            }
            locationHandler = null;
        }
        else if( locationHandler != null )
             locationHandler.endElement( uri, localName, qName );
        else
            throw new SAXException( String.format("Unexpected startElement in Message: %s %s %s", uri, localName, qName) );


    }


}
