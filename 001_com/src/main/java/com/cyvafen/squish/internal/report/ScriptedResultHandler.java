/*
 * Handles a scripted verification result. The only location element it accepts is
 * scriptedLocation, which is parsed with a FileWithLineLocationHandler. Its collected fields are
 * reported through scriptedResult.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.IReportEventHandler;

import java.util.Date;

import org.xml.sax.SAXException;

public class ScriptedResultHandler extends ResultHandler
{

    public ScriptedResultHandler( IReportEventHandler.ResultType type, Date time )
    {
        super(type, time);
    }

    private static final String locationElementName = "scriptedLocation";

    @Override
    protected LocationHandler createLocationHandler( String elementName ) throws SAXException
    {
        // Any other name ending in Location is rejected with a SAXException.
        if( !elementName.equals( locationElementName ) )
            throw new SAXException( String.format("Unexpected location element name for scripted verification result '%s', expected '%s'", elementName, locationElementName ) );
        else
            return new FileWithLineLocationHandler();
    }

    @Override
    public void notifyListener( IReportEventHandler handler ) throws Exception
    {
        // Sends the base class's collected fields, and either location may be null.
        handler.scriptedResult( type, location, text, detail, time, desktopScreenshot);
    }

}
