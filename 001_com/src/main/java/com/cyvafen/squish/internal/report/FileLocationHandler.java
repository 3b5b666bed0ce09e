package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.ILocation;

/** Reads a file location; the line number may be missing. */
public class FileLocationHandler extends LocationHandler
{
    @Override
    public ILocation makeLocation() throws InvalidLocationDataException
    {
        // Without a lineNo child the line is -1, but a lineNo that is not a number still throws.
        return new FileLocation( getUri(), getLineNumber( false ) );
    }
}
