/*
 * Adapts a ScriptHelper.Step to the Step interface and forwards its two asynchronous operations to
 * the shared ScriptHelper. Private converter classes turn the helper's callbacks into the public
 * listener calls. When an IOException is raised while starting an operation, it is logged and the
 * listener is never called.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.Step;
import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptHelperStep implements Step {

    /**
     * The same ScriptHelper that parsed the file, so lookups run against the same helper.
     */
    ScriptHelper scriptHelper;
    ScriptHelper.Step wrappedStep;

    public ScriptHelperStep(ScriptHelper scriptHelper, ScriptHelper.Step scriptHelperStep) {
        this.scriptHelper = scriptHelper;
        this.wrappedStep = scriptHelperStep;
    }

    @Override
    public int getEndLine() {
        return this.wrappedStep.last;
    }

    @Override
    public int getStartLine() {
        return this.wrappedStep.line;
    }

    @Override
    public void findMatchingImplementations(StepImplementationLookupResultListener listener) {
        try {
            // The helper's result is turned into StepImplementationLocation objects by the
            // converter below.
            this.scriptHelper.stepImplementationsMatching(this.wrappedStep,
                    new StepMatchingListenerAPIConverter(listener));
        } catch (IOException e) {
            Logging.logException(e);
        }
    }

    @Override
    public void generateImplementationTemplate(IScriptLanguage lang,
                                               StepImplementationTemplateResultListener listener) {
        try {
            // The language name is lowercased before it is sent, for example "Python" becomes
            // "python". Lowercasing uses the default locale.
            scriptHelper.stepImplementationTemplate(wrappedStep, lang.getName().toLowerCase(),
                    new StepTemplateListenerAPIConverter(listener));
        } catch (IOException e) {
            Logging.logException(e);
        }
    }

    @Override
    public String getText() {
        return this.wrappedStep.text;
    }

    /**
     * Converts ScriptHelper match results into StepImplementationLookupResultListener calls.
     */
    private static class StepMatchingListenerAPIConverter implements ScriptHelper.MatchingStepsListener {
        StepImplementationLookupResultListener listener;

        public StepMatchingListenerAPIConverter(StepImplementationLookupResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void matchingStepsFound(ScriptHelper.StepMatchInfo info) {
            List<StepImplementationLocation> locations = new ArrayList<>();
            // A non-null exceptions list takes precedence: the matchings are then ignored and only
            // the message of the first exception is reported as a lookup error. When the list is
            // null, each matching location is wrapped in order and the list is delivered, possibly
            // empty.
            if(info.exceptions == null) {
                for (ScriptHelper.Location location : info.matchings) {
                    locations.add(new ScriptHelperStepImplementationLocation(location));
                }
                this.listener.matchingStepsFound(locations);
            } else {
                this.listener.handleLookupError(info.exceptions.get(0).message);
            }
        }

        @Override
        public void matchingStepsError(String err) {
            this.listener.handleLookupError(err);
        }
    }

    /**
     * Converts the helper's template callbacks into StepImplementationTemplateResultListener
     * calls.
     */
    private static class StepTemplateListenerAPIConverter implements ScriptHelper.StepTemplateListener {
        StepImplementationTemplateResultListener listener;

        public StepTemplateListenerAPIConverter(StepImplementationTemplateResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void stepTemplateError(String err) {
            this.listener.handleTemplateGenerationError(err);
        }

        @Override
        public void stepTemplateCode(ScriptHelper.StepTemplate template) {
            // Only preamble and script are carried over. The two-argument constructor turns a null
            // preamble into an empty string.
            this.listener.templateCodeGenerated(new ScriptHelperStepImplementationTemplate(template.preamble, template.script));
        }
    }
}
