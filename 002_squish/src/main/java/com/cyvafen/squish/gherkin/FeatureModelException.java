package com.cyvafen.squish.gherkin;

/**
 * Raised when a feature file cannot be parsed or queried, for example when the tools lack BDD
 * support.
 */
public class FeatureModelException extends Exception {
    /**
     * Constructs an instance with the specified detail message.
     *
     * @param msg the detail message
     */
    public FeatureModelException(String msg) {
        super(msg);
    }

    /**
     * Constructs an instance with the specified detail message
     * and the cause.
     *
     * @param msg the detail message
     * @param cause the cause
     */
    public FeatureModelException(String msg, Throwable cause) {
        super(msg, cause);
    }	
}
