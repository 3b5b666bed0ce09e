/*
 * Names the type of a test element either as one of the standard types or as Custom with free
 * text. Equality and hash use both the type and the text.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.IReportEventHandler.ITestType;

/**
 * The type of a test element: a standard type, or Custom with its own text.
 */
public class TestType implements ITestType
{
    private final StandardType type;
    private final String customTypeText;

    public TestType(StandardType type)
    {
        this.type = type;
        // Standard types carry no text, so two TestType objects of the same standard type are
        // equal.
        this.customTypeText = null;
    }

    public TestType(String custom)
    {
        this.type = StandardType.Custom;
        this.customTypeText = custom;
    }

    public StandardType getType()
    {
        return type;
    }

    public String getCustomTypeText()
    {
        return customTypeText;
    }

    @Override
    public String toString()
    {
        // Custom prints its own text, which may be null; a standard type prints its enum's
        // toString.
        return type == StandardType.Custom ? customTypeText : type.toString();
    }

    @Override
    public int hashCode()
    {
        return 31 * type.hashCode() + ((customTypeText == null) ? 0 : customTypeText.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        TestType other = (TestType) obj;
        // Exact class match is required, then the same type and equal or both-null text.
        return type == other.type
                && (customTypeText == null ? other.customTypeText == null : customTypeText.equals(other.customTypeText));
    }
}
