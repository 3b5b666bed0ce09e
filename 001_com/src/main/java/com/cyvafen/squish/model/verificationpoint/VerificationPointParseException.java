/*
 * Checked exception thrown when loading a verification point, carrying a message and the
 * underlying cause.
 */
package com.cyvafen.squish.model.verificationpoint;

public class VerificationPointParseException extends Exception {

	/**
	 * @param msg
	 * @param exc
	 */
	public VerificationPointParseException(String msg, Exception exc) {
		super(msg, exc);
	}

}
