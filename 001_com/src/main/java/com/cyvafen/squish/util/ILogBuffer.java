package com.cyvafen.squish.util;

import java.util.Collection;

/**
 * A log of text entries that tells its listeners of each new entry.
 */
public interface ILogBuffer {
    void append(String s);

    void reset();

    /**
     * The entries appended since the last reset.
     */
    Collection<String> getContent();

    void addLogListener(ILogListener l);

    void removeLogListener(ILogListener l);
}
