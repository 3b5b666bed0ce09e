/*
 * Generated code for a new step implementation, split into a preamble and the script template
 * itself.
 */
package com.cyvafen.squish.gherkin;

public interface StepImplementationTemplate {
    String getPreamble();

    String getScriptTemplate();
}
