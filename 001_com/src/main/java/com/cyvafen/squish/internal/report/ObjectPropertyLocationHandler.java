package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.ILocation;

/** Reads a property of an object of a verification point. */
public class ObjectPropertyLocationHandler extends LocationHandler
{
    @Override
    public ILocation makeLocation() throws InvalidLocationDataException
    {
        // uri, object and property are all required; they are checked in that order, and the first
        // one missing throws.
        return new ObjectPropertyLocation( getUri(), getRequiredValue( "object" ), getRequiredValue( "property" ) );
    }
}
