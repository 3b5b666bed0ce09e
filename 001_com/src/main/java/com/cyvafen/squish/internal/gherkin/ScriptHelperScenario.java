/*
 * Adapts a ScriptHelper.Scenario record to the Scenario interface. Steps and Examples are wrapped
 * on first request and cached. Steps get the shared ScriptHelper, while Examples only needs the
 * raw record.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.Examples;
import com.cyvafen.squish.gherkin.Scenario;
import com.cyvafen.squish.gherkin.Step;

import java.util.ArrayList;
import java.util.List;

public class ScriptHelperScenario implements Scenario {
    ScriptHelper scriptHelper;
    ScriptHelper.Scenario wrappedScenario;
    List<Step> steps;
    /**
     * Stays null for a plain scenario that has no Examples table.
     */
    Examples examples;

    public ScriptHelperScenario(ScriptHelper scriptHelper, ScriptHelper.Scenario scriptHelperScenario) {
        this.scriptHelper = scriptHelper;
        this.wrappedScenario = scriptHelperScenario;
    }

    @Override
    public List<Step> getSteps() {
        // The first call converts every raw step, and later calls return the same list.
        if (steps == null) {
            this.steps = new ArrayList<>();
            for (ScriptHelper.Step scriptHelperStep : this.wrappedScenario.steps) {
                this.steps.add(new ScriptHelperStep(this.scriptHelper, scriptHelperStep));
            }
        }
        return this.steps;
    }

    @Override
    public int getStartLine() {
        return this.wrappedScenario.line;
    }

    @Override
    public int getEndLine() {
        return this.wrappedScenario.last;
    }

    @Override
    public String getTitle() {
        return this.wrappedScenario.title;
    }

    @Override
    public Examples getExamples() {
        // Returns null when the scenario has no Examples. That outcome is checked again on each
        // call rather than cached.
        if(this.examples == null && this.wrappedScenario.examples != null) {
            this.examples = new ScriptHelperExamples(this.wrappedScenario.examples);
        }
        return this.examples;
    }
}
