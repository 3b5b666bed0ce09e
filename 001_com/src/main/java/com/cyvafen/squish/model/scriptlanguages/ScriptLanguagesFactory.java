/*
 * Keeps one shared list of known script languages and looks entries up by Id. The list is filled
 * on the first call to getScriptingLanguages, and getScriptLanguageForId searches it through that
 * same method, so lookups never see an empty list.
 */
package com.cyvafen.squish.model.scriptlanguages;

import com.cyvafen.squish.internal.scriptlanguages.ScriptLanguage;

import java.util.ArrayList;
import java.util.List;

public class ScriptLanguagesFactory {

    public static List<IScriptLanguage> getScriptingLanguages() {
        // The list is filled only while it is empty, so later calls return the same list instance,
        // and changes a caller makes to it are seen by everyone.
        if (scriptingLanguages.isEmpty()) {
            scriptingLanguages.add(new ScriptLanguage("py", "Python", IScriptLanguage.Id.Python));
            scriptingLanguages.add(new ScriptLanguage("pl", "Perl", IScriptLanguage.Id.Perl));
            scriptingLanguages.add(new ScriptLanguage("js", "JavaScript", IScriptLanguage.Id.JavaScript));
            scriptingLanguages.add(new ScriptLanguage("tcl", "Tcl", IScriptLanguage.Id.Tcl));
            scriptingLanguages.add(new ScriptLanguage("rb", "Ruby", IScriptLanguage.Id.Ruby));
            // This is the only entry built with the fourth argument, passed as false.
            scriptingLanguages.add(new ScriptLanguage("tsl", "Tsl", IScriptLanguage.Id.TSL, false));
        }
        return scriptingLanguages;
    }

    public static String getDefaultScriptLanguageId() {
        // Returns a plain string rather than an Id value. It equals both the JavaScript entry's
        // name and the name of its Id constant.
        return "JavaScript";
    }

    /**
     * Retrieve the scripting language for a given id.
     * 
     * @throws UnknownScriptLanguageException
     *             would be raised if the given id is invalid or not available
     */
    public static IScriptLanguage getScriptLanguageForId(IScriptLanguage.Id id) throws UnknownScriptLanguageException {
        for (IScriptLanguage lang : getScriptingLanguages()) {
            // Scans in list order and returns the first entry whose Id equals the argument.
            if (lang.getId().equals(id))
                return lang;
        }
        // Reached only when no entry in the list matched.
        throw new UnknownScriptLanguageException();
    }

    /**
     * Starts empty and is filled by getScriptingLanguages on first use.
     */
    private static List<IScriptLanguage> scriptingLanguages = new ArrayList<IScriptLanguage>();

}
