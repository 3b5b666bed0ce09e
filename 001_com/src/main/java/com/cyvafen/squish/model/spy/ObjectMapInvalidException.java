/*
 * Checked exception that only wraps a cause. ObjectMapUtils turns IOException and
 * RealNameParsingException into it.
 */
package com.cyvafen.squish.model.spy;

public class ObjectMapInvalidException extends Exception {

	private static final long serialVersionUID = -1849054530048282726L;

	public ObjectMapInvalidException(Throwable exc) {
		super(exc);
	}
}
