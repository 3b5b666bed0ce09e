package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.ILocation;

/** Reads the object of a verification point: its uri and the object name. */
public class ObjectNameLocationHandler extends LocationHandler
{
    @Override
    public ILocation makeLocation() throws InvalidLocationDataException
    {
        // Both the uri and object children are required; if either is missing, this throws.
        return new ObjectNameLocation( getUri(), getRequiredValue( "object" ) );
    }
}
