/*
 * Parses one verification element. Its first location child is read with a
 * FileWithLineLocationHandler and announced to listeners through verificationStarted. Each child
 * whose name ends in Result gets a ResultHandler chosen by element name, with type and time taken
 * from its attributes, and that result goes to every listener when the child closes. While a
 * location or result is open, events go to it, location first; text outside both must be
 * whitespace. getLocation exposes the first location to TestHandler for verificationEnded.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.Xml2ReportParser;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class VerificationHandler  extends NotifyingXml3SubHandler implements IXml3SubHandler
{
    /**
     * Non-null only while the first location element is open.
     */
    LocationHandler locationHandler;
    /**
     * Non-null only between the start and end of a child whose name ends in Result.
     */
    ResultHandler resultHandler;
    ILocation location;

    public ILocation getLocation()
    {
        return location;
    }

    public VerificationHandler( List<IReportEventHandler> handlers )
    {
        super(handlers);
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {

        // The location == null test means only the first location starts a parser. A later element
        // named location falls through to delegation, usually to the open result handler.
        if( localName.equals( "location" ) && location == null )
        {
             locationHandler = new FileWithLineLocationHandler();
        }
        else if( localName.endsWith("Result") )
        {
            try
            {
                // Type and time are parsed first. A missing or unknown type, an invalid date, or
                // an unrecognised element name each end in a SAXException.
                resultHandler = createResultHandler( localName, parseResultType( attributes.getValue("type") ), Xml2ReportParser.parseDate( attributes.getValue("time") ) );
            }
            catch( ParseException e )
            {
                throw new SAXException( e );
            }
        }
        else if( locationHandler != null )
        {
            // The location parser is checked before the result handler, so it takes events while
            // both could apply.
            locationHandler.startElement( uri, localName, qName, attributes );
        }
        else if( resultHandler != null )
            resultHandler.startElement( uri, localName, qName, attributes );
        else
            throw new SAXException( String.format("Unexpected startElement in Verification: %s %s %s", uri, localName, qName) );
    }


    /**
     * Creates a Result handler based on the element name of the xml.
     * @param resultType The verification result type.
     * @param date The date of the verification.
     * @return A verification result handler of the appropriate type.
     * @throws SAXException In case the element name is unknown
     */
    private static ResultHandler createResultHandler(String localName, IReportEventHandler.ResultType resultType, Date date) throws SAXException
    {
        // Exact names select the subclass, and anything else that ends in Result is rejected
        // below.
        if( localName.equals( "scriptedVerificationResult" ) )
            return new ScriptedResultHandler( resultType, date );
        else if( localName.equals( "screenshotVerificationResult" ) )
            return new ScreenshotResultHandler( resultType, date );
        else if( localName.equals( "tableVerificationResult" ) )
            return new TableResultHandler( resultType, date );
        else if( localName.equals( "propertyVerificationResult" ) )
            return new PropertyResultHandler( resultType, date );
        throw new SAXException( String.format( "Unknown verification result element: %s", localName ) );
    }

    /**
     * Parses the ResultType from string.
     *
     * @return The result type found
     * @throws SAXException In case the ResultType is unknown
     */
    private static IReportEventHandler.ResultType parseResultType(String typeStr) throws SAXException
    {
        // Same case-insensitive toString matching as the message type, and it requires a non-null
        // typeStr.
        for( IReportEventHandler.ResultType t: IReportEventHandler.ResultType.values() )
            if( typeStr.equalsIgnoreCase( t.toString() ) )
                return t;
        throw new SAXException( String.format("Failed to parse result type: '%s'", typeStr) );
    }


    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        // Character data goes first to the open location and then to the open result. Only
        // non-whitespace text outside both is an error.
        if( locationHandler != null )
            locationHandler.characters( ch, start, length );
        else if( resultHandler != null )
            resultHandler.characters( ch, start, length );
        else if( new String(ch, start, length).trim().length() > 0 )
            throw new SAXException( String.format("Unexpected text in Verification: '%s'", new String(ch, start, length) ) );
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        // Matches the guard in startElement, so only the first location ends here.
        if( localName.equals("location") && location == null )
        {
            try
            {
                location = locationHandler.makeLocation();
                // Listeners are notified as soon as the location is known, before any result is
                // reported. Their exceptions are logged one at a time, and only invalid location
                // data becomes a SAXException.
                for( IReportEventHandler h : this.getReportHandlers() )
                {
                    try
                    {
                        h.verificationStarted( location );
                    }
                    catch( Exception e1 )
                    {
                        Logging.logException( e1 );
                    }
                }

            }
            catch( LocationHandler.InvalidLocationDataException e )
            {
                throw new SAXException( e.getMessage() );
            }
            // Clearing the parser sends later events to the result handler or to the error
            // branches.
            locationHandler = null;
        }
        else if( localName.endsWith("Result") )
        {
            // The result is reported when its element closes. Clearing the handler afterwards
            // means stray elements outside a result raise an error.
            resultHandler.sendResultNotification( this.getReportHandlers() );
            resultHandler = null;
        }
        else if( locationHandler != null )
             locationHandler.endElement( uri, localName, qName );
        else if( resultHandler != null )
            resultHandler.endElement( uri, localName, qName );
        else
            throw new SAXException( String.format("Unexpected endElement in Verification: %s %s %s", uri, localName, qName) );
    }


}
