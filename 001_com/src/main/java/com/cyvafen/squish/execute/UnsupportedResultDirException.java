package com.cyvafen.squish.execute;

/**
 * Checked exception that carries only a message; callers must declare or handle it.
 */
public class UnsupportedResultDirException extends Exception {

    /**
     * Constructs an instance of <code>UnsupportedResultDirException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public UnsupportedResultDirException(String msg) {
        super(msg);
    }
}
