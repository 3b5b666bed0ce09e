package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.IReportEventHandler;

import java.util.List;

/**
 * A sub handler that passes what it reads on to the report event handlers.
 */
public abstract class NotifyingXml3SubHandler implements IXml3SubHandler
{
    private final List<IReportEventHandler> reportHandlers;

    public NotifyingXml3SubHandler( List<IReportEventHandler> reportHandlers )
    {
        // The list is kept as given, not copied, so later changes made by the caller are seen
        // here.
        this.reportHandlers = reportHandlers;
    }

    public List<IReportEventHandler> getReportHandlers()
    {
        return reportHandlers;
    }
}
