/*
 * Holds one scenario through the Scenario interface. The line range and title are copied from the
 * process's scenario when the object is built, and the steps and examples arrive already wrapped
 * by ScriptHelperInstance.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.gherkin.Examples;
import com.cyvafen.squish.gherkin.Scenario;
import com.cyvafen.squish.gherkin.Step;

import java.util.List;

public class ScriptHelperScenario implements Scenario {
    int startLine;
    int endLine;
    String title;
    List<ScriptHelperStep> steps;
    ScriptHelperExamples examples;

    public ScriptHelperScenario(com.cyvafen.squish.ScriptHelper.Scenario scriptHelperScenario, List<ScriptHelperStep> steps, ScriptHelperExamples examples) {
        this.startLine = scriptHelperScenario.line;
        this.endLine = scriptHelperScenario.last;
        this.title = scriptHelperScenario.title;
        this.steps = steps;
        this.examples = examples;
    }

    @Override
    public List<? extends Step> getSteps() {
        return steps;
    }

    @Override
    public int getStartLine() {
        return this.startLine;
    }

    @Override
    public int getEndLine() {
        return this.endLine;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * Returns null for a scenario without an examples table, because ScriptHelperInstance passes
     * null in that case.
     */
    @Override
    public Examples getExamples() {
        return this.examples;
    }

}
