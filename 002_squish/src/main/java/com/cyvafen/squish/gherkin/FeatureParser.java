package com.cyvafen.squish.gherkin;

import com.cyvafen.squish.internal.gherkin.ScriptHelperInstance;
import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.tools.ToolsFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Entry point for parsing feature files through a per-language script helper.
 */
public class FeatureParser {

    /**
     * One helper per script language, created on first use and kept until reset. Guarded by its
     * own monitor, so all access must synchronize on this map.
     */
    private static Map<IScriptLanguage, ScriptHelperInstance> scriptHelpers = new HashMap<>();

    /**
     * parse file into a FeatureFileModel
     *
     * @param featureFile feature file
     * @param scriptLanguage language used for step implementations
     * @return parsed file as FeatureFileModel object
     */
    public static FeatureFileModel parseFile(File featureFile, IScriptLanguage scriptLanguage) throws TimeoutException,
            IOException, FeatureModelException {
        // Null contents means the file is read from disk.
        return parseFeatureFile(featureFile, scriptLanguage, null);
    }

    private static FeatureFileModel parseFeatureFile(File file, IScriptLanguage scriptLanguage, String contents) throws TimeoutException,
            IOException, FeatureModelException {
        ToolsCapabilities capabilities = ToolsFactory.getToolsCapabilities();
        // Checked before any helper is created, so tools without BDD support never start one.
        if (!capabilities.hasCapability(ToolsCapabilities.Capability.BDDSupport))
            throw new FeatureModelException("Cannot parse feature files without BDD support in squish tools");

        // Parsing runs while holding the map lock, so only one parse runs at a time across all
        // languages and reset cannot terminate a helper mid-parse.
        synchronized(scriptHelpers) {
            ScriptHelperInstance instance = getScriptHelperForLanguage(scriptLanguage);
            return instance.parseFeatureFile(file, contents);
        }
    }

    /**
     * Parse given contents as Feature File
     * @param file file to parse, this file will be treated as when reading from disk for individual Steps.
     * @param contents Contents to parse
     * @return parsed Feature File
     * 
     */
    public static FeatureFileModel parseContentsForFile(File file, String contents, IScriptLanguage scriptLanguage) throws TimeoutException,
            IOException, FeatureModelException {
        return parseFeatureFile(file, scriptLanguage, contents);
    }

    private static ScriptHelperInstance getScriptHelperForLanguage(IScriptLanguage scriptLanguage) throws IOException {
        synchronized(scriptHelpers) {
            // containsKey then put is atomic only because the whole block holds the map lock.
            if (!scriptHelpers.containsKey(scriptLanguage)) {
                scriptHelpers.put(scriptLanguage, new ScriptHelperInstance(scriptLanguage));
            }
            return scriptHelpers.get(scriptLanguage);
        }
    }

    /**
     * Reset the feature file parser
     */
    public static void reset() throws IOException {
        synchronized (scriptHelpers) {
            // The map is cleared even if a terminate call throws, so the next parse builds fresh
            // helpers; remaining helpers after the failing one are not terminated.
            try {
                for (ScriptHelperInstance scriptHelper : scriptHelpers.values()) {
                    scriptHelper.terminate();
                }
            } finally {
                scriptHelpers.clear();
            }
        }
    }
}
