/*
 * Public entry point for parsing: parseFile hands the file to ScriptHelperFeatureFileModel, which
 * reports either a finished model or an error text through ParseResultListener.
 */
package com.cyvafen.squish.gherkin;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.internal.gherkin.ScriptHelperFeatureFileModel;

import java.io.File;
import java.io.IOException;

public class FeatureParser {

    /**
     * Exactly one of these methods is expected per parse, either with the model or with an error
     * text.
     */
    public interface ParseResultListener {
        void parsedFile(FeatureFileModel model);

        void handleParseError(String err);
    }

    public static void parseFile(File featureFile, ParseResultListener parseResultListener) {
        try {
            ScriptHelperFeatureFileModel.parseFeatureFile(featureFile, parseResultListener);
        } catch(IOException e) {
            Logging.logException(e);
        }
    }
}
