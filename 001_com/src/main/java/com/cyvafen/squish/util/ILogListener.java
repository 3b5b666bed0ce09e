package com.cyvafen.squish.util;

/**
 * Is told of each entry appended to a log buffer.
 */
public interface ILogListener {
    /**
     * msg is one log entry, as appended to the buffer.
     */
    void msgReceived(String msg);
}
