/*
 * Unchecked exception raised when a settings key is unacceptable, such as an environment key
 * containing '='.
 */
package com.cyvafen.squish.model.suitesettings;

public class InvalidKeyException extends RuntimeException {
    private static final long serialVersionUID = -6907688880967531230L;

    public InvalidKeyException(String msg) {
        super(msg);
    }
}
