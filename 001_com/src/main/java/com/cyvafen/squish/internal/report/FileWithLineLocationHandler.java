package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.ILocation;

/** Reads a file location that must have a line number. */
public class FileWithLineLocationHandler extends LocationHandler
{
    @Override
    public ILocation makeLocation() throws InvalidLocationDataException
    {
        // A missing lineNo throws here instead of giving -1.
        return new FileLocation( getUri(), getLineNumber( true ) );
    }
}
