package com.cyvafen.squish.execute;

/**
 * Checked exception that carries only a message; no cause is attached.
 */
public class UnsupportedMultipleReportGenException extends Exception {

    /**
     * Constructs an instance of <code>UnsupportedMultipleReportGenException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public UnsupportedMultipleReportGenException(String msg) {
        super(msg);
    }
}
