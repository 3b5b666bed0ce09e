/*
 * Describes one script language: its display name, its Id constant, its file extension and whether
 * creation is supported.
 */
package com.cyvafen.squish.model.scriptlanguages;

public interface IScriptLanguage {
    public String getName();

    public static enum Id {
        Python, Perl, Tcl, TSL, JavaScript, Ruby;
    }

    public Id getId();

    public String getFileExtension();

    public boolean hasCreationSupport();
}
