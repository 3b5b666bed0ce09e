package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.ILocation;

/** Reads a location given by its uri alone. */
public class UriLocationHandler extends LocationHandler
{
    @Override
    public ILocation makeLocation() throws InvalidLocationDataException
    {
        // Only the uri child is read; other children are ignored.
        return new UriLocation( getUri() );
    }
}
