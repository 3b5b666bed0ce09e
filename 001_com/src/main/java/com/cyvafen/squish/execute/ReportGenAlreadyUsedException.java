package com.cyvafen.squish.execute;

/**
 * Thrown when a report generator type is added a second time.
 */
public class ReportGenAlreadyUsedException extends Exception {
    /**
     * The message is used as given and is not looked up in the bundle.
     */
    public ReportGenAlreadyUsedException(String msg) {
        super(msg);
    }
}
