/*
 * Unchecked exception that carries a message from the caller, so methods throwing it need not
 * declare it.
 */
package com.cyvafen.squish.model.scriptlanguages;

public class UnsupportedScriptLanguageException extends RuntimeException {

	private static final long serialVersionUID = 7271906635367855206L;

	public UnsupportedScriptLanguageException(String msg) {
		super(msg);
	}

}
