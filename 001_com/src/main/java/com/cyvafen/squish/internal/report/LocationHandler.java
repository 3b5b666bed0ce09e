/*
 * Collects the trimmed text of each child of a location element, keyed by the child's local name,
 * as the enclosing report handler forwards SAX events to it. A subclass's makeLocation then turns
 * those strings into a location through getUri, getRequiredValue and getLineNumber. These helpers
 * report absent or malformed data as InvalidLocationDataException, which ScreenshotResultHandler
 * rethrows as a SAXException. makeLocation only sees values whose end tags have already arrived.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.ILocation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the child elements of a location element (uri, lineNo, object, property) as text;
 * makeLocation then builds the location from them.
 */
public abstract class LocationHandler implements IXml3SubHandler
{
    public static class InvalidLocationDataException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public InvalidLocationDataException( String message )
        {
            super( message );
        }
    }

    /**
     * Child local name to its trimmed text; a repeated child replaces the earlier value.
     */
    private final Map<String, String> values = new HashMap<String, String>();
    private final StringBuilder textBuffer = new StringBuilder();

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        // Each child starts from an empty buffer, so the text of an earlier sibling does not run
        // into this one.
        textBuffer.setLength( 0 );
    }

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        textBuffer.append( ch, start, length );
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        // An element with no text is stored as the empty string, not null, so getRequiredValue
        // accepts it, while new URI("") parses as an empty relative URI.
        values.put( localName, textBuffer.toString().trim() );
    }

    public abstract ILocation makeLocation() throws InvalidLocationDataException;

    /** The text of the child element, or null if there was none. */
    protected String getValue( String element )
    {
        return values.get( element );
    }

    protected URI getUri() throws InvalidLocationDataException
    {
        // The uri child is needed by every location kind, so a missing uri always throws, with the
        // message "Location without uri".
        String uri = getRequiredValue( "uri" );
        try
        {
            return new URI( uri );
        }
        catch( URISyntaxException e )
        {
            throw new InvalidLocationDataException( String.format( "Invalid uri in location: '%s'", uri ) );
        }
    }

    protected String getRequiredValue( String element ) throws InvalidLocationDataException
    {
        String value = values.get( element );
        if( value == null )
            throw new InvalidLocationDataException( String.format( "Location without %s", element ) );
        return value;
    }

    protected int getLineNumber( boolean required ) throws InvalidLocationDataException
    {
        // An optional line number that is absent comes back as -1, while a required one throws
        // before this point. For example, lineNo text "42" gives 42 and "4x" throws.
        String lineNo = required ? getRequiredValue( "lineNo" ) : values.get( "lineNo" );
        if( lineNo == null )
            return -1;
        try
        {
            return Integer.parseInt( lineNo );
        }
        catch( NumberFormatException e )
        {
            throw new InvalidLocationDataException( String.format( "Invalid line number in location: '%s'", lineNo ) );
        }
    }
}
