/*
 * Checked exception with no message, thrown when no listed script language has the requested Id.
 */
package com.cyvafen.squish.model.scriptlanguages;

public class UnknownScriptLanguageException extends Exception {

    private static final long serialVersionUID = 439167723435745029L;

}
