/*
 * Stores a URI, handled by the superclass, together with a line number and a character index. Both
 * numbers stay at -1 unless a constructor or setter provides them. equals and hashCode add the two
 * numbers to the superclass's own comparison, so two locations with the same URI but different
 * positions are not equal.
 */
package com.cyvafen.squish.internal.report;

import com.cyvafen.squish.report.IFileLocation;

import java.net.URI;

/**
 * A data object uniquely identifying a file by its filename and
 * its line number and character index within the file.
 *
 */
public class FileLocation extends UriLocation implements IFileLocation
{
    public FileLocation()
    {
    }

    public FileLocation(URI uri)
    {
        super(uri);
    }

    public FileLocation(URI uri, int lineNo )
    {
        super(uri);
        this.lineNo = lineNo;
    }

    public FileLocation(URI uri, int lineNo, int charIdx)
    {
        super(uri);
        this.lineNo = lineNo;
        this.charIdx = charIdx;
    }

    @Override
    public String toString()
    {
        return "FileLocation [lineNo=" + lineNo + ", charIdx=" + charIdx
                + ", getUri()=" + getUri() + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // The hash starts from the superclass hash, so the URI contributes first; charIdx and
        // lineNo are then folded in with the usual multiply-by-31 step.
        int result = super.hashCode();
        result = prime * result + charIdx;
        result = prime * result + lineNo;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Classes are compared exactly, so a subclass instance with identical URI, line and index
        // is never equal to a FileLocation.
        if (getClass() != obj.getClass())
            return false;
        FileLocation other = (FileLocation) obj;
        if (charIdx != other.charIdx)
            return false;
        if (lineNo != other.lineNo)
            return false;
        return true;
    }

    /**
     * Starts at -1, so the URI-only and no-argument constructors leave the line number at -1.
     */
    private int lineNo = -1;

    /** Sets the line number to \p lineNo. */
    public void setLineNumber( int lineNo )
    {
        this.lineNo = lineNo;
    }

    /** Sets the character index to \p charIdx. */
    public void setCharacterIndex( int charIdx )
    {
        this.charIdx = charIdx;
    }

    /**
     * Starts at -1 unless the three-argument constructor or setCharacterIndex sets it.
     */
    private int charIdx = -1;

    public int getLineNumber()
    {
        return lineNo;
    }

    public int getCharacterIndex()
    {
        return charIdx;
    }
}
