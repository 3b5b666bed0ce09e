/*
 * Collects the name, summary, description and optional file location from a test's prolog element.
 * Name, summary and description each reset a shared text buffer when they start and capture it
 * when they end. A location child is handed to a FileLocationHandler until it closes, and its
 * result is stored for getLocation. Any other element that arrives while no location is open
 * raises a SAXException.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.ILocation;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PrologHandler implements IXml3SubHandler
{
    /**
     * Shared by name, summary and description and cleared at the start of each one, so each field
     * gets only its own element's text.
     */
    private StringBuilder textBuffer = new StringBuilder();

    String name;
    String summary;
    String description;

    /**
     * Set only while a location element is open. It routes character data and unknown children to
     * the location parser.
     */
    LocationHandler locationHandler = null;

    public String getName() {return name;}
    public String getSummary(){return summary;}
    public String getDescription() { return description;}

    ILocation location;
    public ILocation getLocation()
    {
        return location;
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        // Element names are tested before delegation, so a child named name, summary or
        // description inside a location is still handled here.
        if( localName.equals("location") )
        {
             locationHandler = new FileLocationHandler();
        }
        else if( localName.equals("name") )
        {
            textBuffer.setLength( 0 );
        }
        else if( localName.equals("summary") )
            textBuffer.setLength( 0 );
        else if( localName.equals("description") )
            textBuffer.setLength( 0 );
        else if( locationHandler != null )
            locationHandler.startElement( uri, localName, qName, attributes );
        else
            throw new SAXException( String.format("Unknown type of startElement for Prolog: %s %s %s", uri, localName, qName) );

    }

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        // While a location is open, its character data goes to the location parser and not to the
        // text buffer.
        if( locationHandler != null )
            locationHandler.characters( ch, start, length );
        else
            textBuffer.append(  ch, start, length );
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        if( localName.equals("name") )
            name = textBuffer.toString();
        else if( localName.equals("summary") )
            summary = textBuffer.toString();
        else if( localName.equals("description") )
            description = textBuffer.toString();
        else if( localName.equals("location") )
        {
            try
            {
                // Builds the ILocation. Invalid location data becomes a SAXException that carries
                // only the message.
                location = locationHandler.makeLocation();
            }
            catch( LocationHandler.InvalidLocationDataException e )
            {
                throw new SAXException( e.getMessage() );
            }
            // Clearing the handler sends character data back to the text buffer.
            locationHandler = null;
        }
        else if( locationHandler != null )
             locationHandler.endElement( uri, localName, qName );
        else
            throw new SAXException( String.format("Unknown type of endElement for Prolog: %s %s %s", uri, localName, qName) );
    }


}
