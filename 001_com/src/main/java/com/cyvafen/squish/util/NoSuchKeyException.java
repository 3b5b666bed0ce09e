/*
 * Reports a lookup that found no entry; the string passed in is kept for getKey and also formatted
 * into the message looked up from Messages.
 */
package com.cyvafen.squish.util;

public class NoSuchKeyException extends Exception {
    private static final long serialVersionUID = -2072860668965733384L;
    
    private final String key;

    public String getKey() { return key; }

    public NoSuchKeyException(String key, Throwable rootCause) {
        super(String.format(Messages.getString("NoSuchKeyException.noSuchKeyError"), key), rootCause); //$NON-NLS-1$
        this.key = key;
    }
    public NoSuchKeyException(String key) {
        super(String.format(Messages.getString("NoSuchKeyException.noSuchKeyError"), key)); //$NON-NLS-1$
        this.key = key;
    }
}
