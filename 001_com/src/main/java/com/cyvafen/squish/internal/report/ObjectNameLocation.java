/*
 * Extends a URI location with an object name. Two objects of the same verification-point file
 * therefore differ in equals and hashCode by their names.
 */
package com.cyvafen.squish.internal.report;

import java.net.URI;

/**
 * An object of a verification point: the verification point's URI and the object's name.
 */
public class ObjectNameLocation extends UriLocation
{
    private final String objectName;

    public ObjectNameLocation(URI uri, String objectName)
    {
        super(uri);
        this.objectName = objectName;
    }

    public String getObjectName()
    {
        return objectName;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [uri=" + getUri() + ", objectName=" + objectName + "]";
    }

    @Override
    public int hashCode()
    {
        // Folds the name into the URI hash, with a null name counting as 0.
        return 31 * super.hashCode() + ((objectName == null) ? 0 : objectName.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        // The superclass equals already checks identity, null and exact class, so the cast below
        // cannot fail.
        if (!super.equals(obj))
            return false;
        String other = ((ObjectNameLocation) obj).objectName;
        return objectName == null ? other == null : objectName.equals(other);
    }
}
