/*
 * One Gherkin step, with its text and line range, that can also search for matching
 * implementations or generate template code for a script language. Both operations return nothing
 * and report through the nested listener types, each of which has one success method and one error
 * method.
 */
package com.cyvafen.squish.gherkin;

import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;

import java.io.File;
import java.util.List;

public interface Step {
    int getStartLine();

    int getEndLine();

    /**
     * Where a matching step implementation lives: a source file and a line in it.
     */
    public interface StepImplementationLocation {
        int getLine();

        File getFile();
    }

    public interface StepImplementationLookupResultListener {
        void matchingStepsFound(List<StepImplementationLocation> locations);

        void handleLookupError(String err);
    }

    public interface StepImplementationTemplateResultListener {
        void templateCodeGenerated(StepImplementationTemplate template);

        void handleTemplateGenerationError(String err);
    }

    void findMatchingImplementations(StepImplementationLookupResultListener listener);

    void generateImplementationTemplate(IScriptLanguage lang, StepImplementationTemplateResultListener listener);

    String getText();
}
