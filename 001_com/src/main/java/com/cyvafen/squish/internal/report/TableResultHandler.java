/*
 * Reads a table verification result. While a tablediff element is open, each start, text and end
 * event below it is forwarded to a TableDiffResultHandler, and when tablediff closes that
 * handler's model becomes tableDiff. Other events go to the superclass ResultHandler, which is
 * offered only objectNameLocation as a location element. notifyListener then hands location, text,
 * detail, table difference, time and desktop screenshot to tableResult.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.internal.runner.testresult.tablediff.TableDiffResultHandler;
import com.cyvafen.squish.report.IReportEventHandler;
import com.cyvafen.squish.runner.testresult.tablediff.ITableDiffModel;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A table verification result: the object compared and the table difference read from its
 * tablediff element (context, insertion and deletion rows, as in XML 2.2 reports).
 */
public class TableResultHandler extends ResultHandler
{
    private static final String locationElementName = "objectNameLocation";

    /** Set only while the tablediff element is open; its children go to it. */
    TableDiffResultHandler tableDiffHandler;
    /**
     * Null if the result had no tablediff element, and it is passed to tableResult that way.
     */
    ITableDiffModel tableDiff;

    public TableResultHandler( IReportEventHandler.ResultType type, Date time )
    {
        super(type, time);
    }

    @Override
    protected LocationHandler createLocationHandler( String elementName ) throws SAXException
    {
        if( !elementName.equals( locationElementName ) )
            throw new SAXException( String.format("Unexpected location element name for table verification result '%s', expected '%s'", elementName, locationElementName ) );
        return new ObjectNameLocationHandler();
    }

    @Override
    public void notifyListener( IReportEventHandler handler ) throws Exception
    {
        handler.tableResult( type, location, text, detail, tableDiff, time, desktopScreenshot );
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        // Once inside a table difference, every child start goes to its handler. The tablediff
        // start itself is consumed here and never forwarded.
        if( tableDiffHandler != null )
            tableDiffHandler.startElement( uri, localName, qName, attributes );
        else if( localName.equals("tablediff") )
            tableDiffHandler = new TableDiffResultHandler();
        else
            super.startElement( uri, localName, qName, attributes );
    }

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
        // Text inside the difference goes only to its handler and never reaches the superclass's
        // buffers.
        if( tableDiffHandler != null )
            tableDiffHandler.characters( ch, start, length );
        else
            super.characters( ch, start, length );
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        // The tablediff end closes the difference and keeps its model. The handler is dropped so
        // later events reach the superclass again. A tablediff end with no open difference falls
        // through to the superclass.
        if( localName.equals("tablediff") && tableDiffHandler != null )
        {
            tableDiff = (ITableDiffModel) tableDiffHandler.getMessage();
            tableDiffHandler = null;
        }
        else if( tableDiffHandler != null )
            tableDiffHandler.endElement( uri, localName, qName );
        else
            super.endElement( uri, localName, qName );
    }
}
