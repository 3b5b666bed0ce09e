/*
 * Adds a property name to an object location, so equality and hash also cover the property.
 */
package com.cyvafen.squish.internal.report;

import java.net.URI;

/**
 * A property of an object of a verification point.
 */
public class ObjectPropertyLocation extends ObjectNameLocation
{
    private final String propertyName;

    public ObjectPropertyLocation(URI uri, String objectName, String propertyName)
    {
        super(uri, objectName);
        this.propertyName = propertyName;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    @Override
    public String toString()
    {
        // Appends a second bracket to the parent's text. Because getSimpleName names this class,
        // the result reads like ObjectPropertyLocation [uri=...,
        // objectName=...][propertyName=...].
        return super.toString() + "[propertyName=" + propertyName + "]";
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + ((propertyName == null) ? 0 : propertyName.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        // Parent equals has already required the same exact class, URI and object name, so the
        // cast is sound.
        if (!super.equals(obj))
            return false;
        String other = ((ObjectPropertyLocation) obj).propertyName;
        return propertyName == null ? other == null : propertyName.equals(other);
    }
}
