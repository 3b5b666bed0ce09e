/*
 * Checked exception that carries only a message, with no cause.
 */
package com.cyvafen.squish.internal.gherkin;

public class ScriptHelperError extends Exception {
	public ScriptHelperError(String errMsg) {
		super(errMsg);
	}
}
