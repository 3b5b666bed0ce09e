package com.cyvafen.squish.server;

/**
 * Thrown when the squishserver cannot be started, reached or configured.
 */
public class SquishServerException extends Exception {
    public SquishServerException(String msg) {
        super(msg);
    }

    /**
     * The detail message becomes cause.toString().
     */
    public SquishServerException(Throwable cause) {
        super(cause);
    }

    public SquishServerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
