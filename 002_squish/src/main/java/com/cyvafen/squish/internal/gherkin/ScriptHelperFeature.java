/*
 * Adapts a helper feature record to the public Feature interface. Start line, end line and title
 * come from the record, while the scenarios and background are built by the caller and passed in
 * already wrapped.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.Background;
import com.cyvafen.squish.gherkin.Feature;
import com.cyvafen.squish.gherkin.Scenario;

import java.util.ArrayList;
import java.util.List;

public class ScriptHelperFeature implements Feature {
    int startLine;
    int endLine;
    String title;
    List<ScriptHelperScenario> scenarios = new ArrayList<>();
    /**
     * Null when the caller passes none, and getBackground then returns null as the interface
     * allows.
     */
    ScriptHelperBackground background;

    public ScriptHelperFeature(ScriptHelper.Feature feature, List<ScriptHelperScenario> scenarios,
                               ScriptHelperBackground background) {
        this.startLine = feature.line;
        this.endLine = feature.last;
        this.title = feature.title;
        this.background = background;
        this.scenarios = scenarios;
    }

    @Override
    public List<? extends Scenario> getScenarios() {
        return scenarios;
    }

    @Override
    public int getStartLine() {
        return startLine;
    }

    @Override
    public int getEndLine() {
        return endLine;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Background getBackground() {
        return background;
    }
}
