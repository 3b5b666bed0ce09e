/*
 * Checked exception for failures when parsing a real name. The three-argument form fills a
 * localized message with the input, a one-based position (pos + 1) and the character at pos, so
 * pos must be a valid index or charAt throws.
 */
package com.cyvafen.squish.model.objectmap;

public class RealNameParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public RealNameParsingException(String errormsg) {
		super(errormsg);
	}
	
	public RealNameParsingException(String nameString, int pos, String expected) {
		this(String.format(
				Messages.getString("RealNameParsingException.errorParsingRealName"), 
				nameString, 
				pos + 1, 
				expected, 
				nameString.charAt(pos)));
	}
}
