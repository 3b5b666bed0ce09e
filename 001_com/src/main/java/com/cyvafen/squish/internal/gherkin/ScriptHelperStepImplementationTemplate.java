package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.gherkin.StepImplementationTemplate;

public class ScriptHelperStepImplementationTemplate implements StepImplementationTemplate {
    String preamble;
    String template;

    public ScriptHelperStepImplementationTemplate(String preamble, String template) {
        // A null preamble becomes "" so callers can join it without a null check; the template
        // itself is not checked.
        if(preamble != null) {
            this.preamble = preamble;
        } else {
            this.preamble = "";
        }
        this.template = template;
    }

    @Override
    public String getPreamble() {
        return preamble;
    }

    @Override
    public String getScriptTemplate() {
        return this.template;
    }
}
