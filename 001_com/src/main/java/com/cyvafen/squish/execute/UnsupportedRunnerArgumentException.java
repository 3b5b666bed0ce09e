package com.cyvafen.squish.execute;

/**
 * Thrown when a runner option is requested that the selected tools do not support.
 */
public class UnsupportedRunnerArgumentException extends Exception {
    /**
     * The message is used as given and is not looked up in the bundle.
     */
    public UnsupportedRunnerArgumentException(String msg) {
        super(msg);
    }
}
