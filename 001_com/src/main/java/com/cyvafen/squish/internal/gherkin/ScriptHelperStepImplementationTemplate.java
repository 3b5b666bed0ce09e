/*
 * Holds generated step-implementation code. The two-argument form sets only the preamble and the
 * template, and the four-argument form adds a header and a footer.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.gherkin.StepImplementationTemplate;

public class ScriptHelperStepImplementationTemplate implements StepImplementationTemplate {
    String preamble;
    /**
     * Doubles as the body: getScriptTemplate and getScriptTemplateBody both return this field.
     */
    String template;
    String header;
    String footer;

    /**
     * The body is the code of the new step implementation, so it is also the script template.
     */
    public ScriptHelperStepImplementationTemplate(String preamble, String header, String body, String footer) {
        // Delegating first applies the null-preamble rule. Header and footer stay null when the
        // two-argument constructor is used.
        this(preamble, body);
        this.header = header;
        this.footer = footer;
    }

    public ScriptHelperStepImplementationTemplate(String preamble, String template) {
        // A null preamble is stored as an empty string, so getPreamble never returns null. The
        // template is stored as given, even if it is null.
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

    @Override
    public String getScriptTemplateHeader() {
        return header;
    }

    @Override
    public String getScriptTemplateBody() {
        return template;
    }

    @Override
    public String getScriptTemplateFooter() {
        return footer;
    }
}
