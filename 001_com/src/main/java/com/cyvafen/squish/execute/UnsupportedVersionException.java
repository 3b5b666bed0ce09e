package com.cyvafen.squish.execute;

/**
 * Thrown when the runner reports a version the executor cannot drive.
 */
public class UnsupportedVersionException extends Exception {
    public UnsupportedVersionException(int major, int minor) {
        // The pattern gets major, then minor, as integers; for example 3 and 1.
        super(String.format(Messages.getString("UnsupportedVersionException.message"), major, minor)); //NON-NLS
    }
}
