/*
 * Holds one URI, which may be null or be replaced later through setUri. equals and hashCode use
 * only the URI.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.ILocation;

import java.net.URI;

/**
 * A location given by its URI alone, such as a screenshot file.
 */
public class UriLocation implements ILocation
{
    private URI uri;

    /**
     * Leaves uri null until setUri is called.
     */
    public UriLocation()
    {
    }

    public UriLocation(URI uri)
    {
        this.uri = uri;
    }

    public URI getUri()
    {
        return uri;
    }

    public void setUri(URI uri)
    {
        this.uri = uri;
    }

    @Override
    public String toString()
    {
        return "UriLocation [uri=" + uri + "]";
    }

    @Override
    public int hashCode()
    {
        // A null URI gives 31 + 0 = 31.
        return 31 + ((uri == null) ? 0 : uri.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // Exact class comparison keeps a UriLocation from equalling an ObjectNameLocation with the
        // same URI. It also lets subclasses cast safely after calling this.
        if (obj == null || getClass() != obj.getClass())
            return false;
        UriLocation other = (UriLocation) obj;
        return uri == null ? other.uri == null : uri.equals(other.uri);
    }
}
