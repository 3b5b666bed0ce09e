/*
 * Adapts a ScriptHelper SyntaxError to FeatureFileProblem by formatting its context and message
 * into one text and passing its line through.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.FeatureFileProblem;

public class ScriptHelperFeatureFileProblem implements FeatureFileProblem {
    ScriptHelper.SyntaxError error;

    public ScriptHelperFeatureFileProblem(ScriptHelper.SyntaxError error) {
        this.error = error;
    }

    @Override
    public String getMessage() {
        // For example, context "Scenario x" and message "unexpected token" become "encountered:
        // 'Scenario x': unexpected token".
        return String.format("encountered: '%s': %s", this.error.context, this.error.message);
    }

    @Override
    public int getLine() {
        return this.error.line;
    }
}
