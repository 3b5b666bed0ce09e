/*
 * Parses the body of a test element and turns its children into listener callbacks. Prolog,
 * verification and message children each push a sub-handler onto a stack. Events for deeper
 * elements go to the handler on top, and when the child closes its handler is popped and its data
 * sent to each listener through testStarted, verificationEnded or message. An epilog only records
 * an end time when it starts, then sends testEnded with the name and location saved from the
 * prolog. Listener exceptions are logged one by one and do not stop the other listeners, while
 * parse problems become SAXExceptions.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.report.ILocation;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.Xml2ReportParser;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TestHandler extends NotifyingXml3SubHandler implements IXml3SubHandler
{

    /**
     * Parsed from the prolog's time attribute and passed to testStarted.
     */
    Date startTime;
    /**
     * Parsed from the epilog's time attribute and passed to testEnded.
     */
    Date endTime;

    /**
     * name and location are copied from the prolog handler when the prolog closes, and they stay
     * null for testEnded if no prolog came first.
     */
    String name;
    ILocation location;
    /**
     * Only the top handler receives nested events, and each push in startElement is matched by a
     * pop in endElement for the same element name.
     */
    Stack<IXml3SubHandler> contentHandlers = new Stack<IXml3SubHandler>();
    TestType type;

    public TestHandler( List<IReportEventHandler> handlers, TestType type )
    {
        super(handlers);
        this.type = type;
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        // These four names are matched at any depth, so such an element inside another child gets
        // its own handling and is not delegated.
        if (localName.equals("prolog"))
        {
            try
            {
                // The time is parsed before the push, so a bad date throws with nothing added to
                // the stack.
                startTime = Xml2ReportParser.parseDate(attributes.getValue("time"));
            }
            catch( ParseException pe )
            {
                throw new SAXException( pe );
            }
            contentHandlers.push( new PrologHandler() );
        }
        else if( localName.equals("epilog") )
        {
            try
            {
                // No handler is pushed for the epilog, so the matching endElement pops nothing.
                endTime = Xml2ReportParser.parseDate(attributes.getValue("time"));
            }
            catch( ParseException pe )
            {
                throw new SAXException( pe );
            }
        }
        else if( localName.equals("verification") )
        {
            contentHandlers.push( new VerificationHandler(this.getReportHandlers()) );
        }
        else if( localName.equals("message") )
        {
            try
            {
                // Both the type attribute and the time attribute must parse, or a SAXException is
                // thrown before the push.
                contentHandlers.push( new MessageHandler( parseMessageType(attributes.getValue("type") ), Xml2ReportParser.parseDate(attributes.getValue("time")) ));
            }
            catch( ParseException e )
            {
                throw new SAXException( e );
            }
        }
        else if( contentHandlers.isEmpty() )
        {
            throw new SAXException( String.format("Unexpected startElement inside a test element: %s %s %s", uri, localName, qName) );
        }
        else
            contentHandlers.peek().startElement( uri, localName, qName, attributes );
    }




    /**
     * Parses the MessageType from string.
     *
     * @throws SAXException In case the MessageType is unknown
     */
    private static IReportEventHandler.MessageType parseMessageType(String typeStr) throws SAXException
    {
        // Compares case-insensitively against each constant's toString. Requires a non-null
        // typeStr, since it is the receiver of equalsIgnoreCase.
        for( IReportEventHandler.MessageType t: IReportEventHandler.MessageType.values() )
            if( typeStr.equalsIgnoreCase( t.toString() ) )
                return t;
        throw new SAXException( String.format("Failed to parse message type: '%s'", typeStr) );
    }

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        if( contentHandlers.isEmpty() )
        {
            // Whitespace between child elements is allowed, but any other text directly inside the
            // test is an error.
            if( new String(ch, start, length ).trim().length() > 0  )
                throw new SAXException( String.format("Unexpected text content inside a test element: '%s'", new String(ch, start, length )  ) );
        }
        else
            contentHandlers.peek().characters( ch, start, length );

    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        if( localName.equals("prolog") )
        {
            // Assumes proper nesting, so the top handler is the prolog pushed when this element
            // started.
            PrologHandler handler = (PrologHandler)contentHandlers.pop();
            location = handler.getLocation();
            name = handler.getName();
            for( IReportEventHandler h : this.getReportHandlers() )
            {
                try
                {
                    // The final two arguments are always passed as null by this handler.
                    h.testStarted( type, handler.getLocation(), handler.getName(), handler.getSummary(), handler.getDescription(), startTime, null, null );
                }
                catch( Exception e )
                {
                    Logging.logException( e );
                }
            }
        }
        else if( localName.equals("verification") )
        {
            // getLocation returns the first location recorded inside the verification, or null if
            // none appeared.
            VerificationHandler vHandler = (VerificationHandler)contentHandlers.pop();
            for( IReportEventHandler h : this.getReportHandlers() )
            {
                try
                {
                    h.verificationEnded( vHandler.getLocation(), null );
                }
                catch( Exception e )
                {
                    Logging.logException( e );
                }
            }
        }
        else if( localName.equals("message") )
        {
            MessageHandler msgHandler = (MessageHandler)contentHandlers.pop();
            for( IReportEventHandler h : this.getReportHandlers() )
            {
                try
                {
                    h.message( msgHandler.getType(), msgHandler.getLocation(), msgHandler.getText(), msgHandler.getDetail(), msgHandler.getTime(), msgHandler.getScreenshot(), null );
                }
                catch( Exception e )
                {
                    Logging.logException( e );
                }
            }
        }
        else if( localName.equals("epilog") )
        {
            // Nothing is popped here because the epilog pushed no handler.
            for( IReportEventHandler h : this.getReportHandlers() )
            {
                try
                {
                    // Uses the name and location saved from the prolog, together with endTime from
                    // the epilog's start.
                    h.testEnded( type, location, name, endTime );
                }
                catch( Exception e )
                {
                    Logging.logException( e );
                }
            }
        }
        else if( contentHandlers.isEmpty() )
            throw new SAXException( String.format("Unexpected endElement inside a test element: %s %s %s", uri, localName, qName ) );
        else
            contentHandlers.peek().endElement( uri, localName, qName );
    }


    /**
     * Parses the TestType from the string given.
     *
     * @return A TestType for the string given; a custom TestType
     *         if the string names no standard type.
     */
    protected static TestType parseTestType( String typeStr ) throws SAXException
    {
        // Compares case-insensitively against each standard type, and requires a non-null typeStr.
        for( IReportEventHandler.ITestType.StandardType t: IReportEventHandler.ITestType.StandardType.values() )
            if( typeStr.equalsIgnoreCase( t.toString() ) )
                return new TestType(t);

        // A string that matches no standard type becomes a custom TestType instead of raising an
        // error.
        return new TestType( typeStr );
    }


}
