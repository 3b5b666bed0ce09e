/*
 * Holds one script language's description: file extension, display name, id, template text for new
 * files and a creation-support flag, all fixed at construction. The public constructors chain to
 * the private one: an omitted template becomes "" and an omitted flag becomes true. Equality and
 * hashing use only the id, so instances built with different names or templates still compare
 * equal.
 */
package com.cyvafen.squish.internal.scriptlanguages;

import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;

public class ScriptLanguage implements IScriptLanguage {
    private final String fileExtension;
    private final String name;
    private final Id id;
    private final String newFileTemplate;
    private final boolean creationSupport;
    
    public ScriptLanguage (String aFileExtension, String aName, Id anId, String aNewFileTemplate) {
        this(aFileExtension, aName, anId, true, aNewFileTemplate);
    }

    public ScriptLanguage (String aFileExtension, String aName, Id anId) {
        this(aFileExtension, aName, anId, true);
    }
    
    /**
     * The boolean is stored unchanged as the creation-support flag, so passing true makes
     * hasCreationSupport return true.
     */
    public ScriptLanguage (String aFileExtension, String aName, Id anId, boolean replaySupportOnly) {
        this(aFileExtension, aName, anId, replaySupportOnly, "");
    }
    
    private ScriptLanguage (String aFileExtension, String aName, Id anId, boolean replaySupportOnly, String aNewFileTemplate) {
        fileExtension = aFileExtension;
        name = aName;
        id = anId;
        creationSupport = replaySupportOnly;
        newFileTemplate = aNewFileTemplate;
    }

    @Override
    public Id getId() {
        return id;
    }

    @Override
    public String getFileExtension() {
        return fileExtension;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasCreationSupport() {
        return creationSupport;
    }

    @Override
    public String toString() {
        return getId().toString();
    }
    
    /**
     * Hashes only the id, which matches equals, so equal languages land in the same hash bucket.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares by id against any IScriptLanguage implementation; for any other object it falls
        // back to identity.
        if (obj instanceof IScriptLanguage) {
            return getId().equals(((IScriptLanguage)obj).getId());
        }
        return super.equals(obj);
    }

    @Override
    public String getNewFileTemplate() {
        return newFileTemplate;
    }
}
