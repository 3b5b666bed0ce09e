/*
 * Wraps a helper syntax error as a feature file problem, keeping its context, message and line.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.FeatureFileProblem;

/**
 * Parser does not report any warnings - only fatal errors related to syntax errors
 */
public class ScriptHelperFeatureFileProblem implements FeatureFileProblem {
    String context;
    String message;
    int line;

    public ScriptHelperFeatureFileProblem(ScriptHelper.SyntaxError error) {
        this.context = error.context;
        this.message = error.message;
        this.line = error.line;
    }

    /**
     * Joins context and message. For context Scenari and message unexpected token it returns:
     * encountered: 'Scenari': unexpected token.
     */
    @Override
    public String getMessage() {
        return String.format("encountered: '%s': %s", context, message);
    }

    @Override
    public int getLine() {
        return line;
    }
}
