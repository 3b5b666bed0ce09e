/*
 * Adapts a ScriptHelper.Feature record to the Feature interface. Scenarios and background are
 * wrapped on first request and cached, and each wrapper keeps the ScriptHelper so that its steps
 * can query the same helper later.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.Background;
import com.cyvafen.squish.gherkin.Feature;
import com.cyvafen.squish.gherkin.Scenario;

import java.util.ArrayList;
import java.util.List;

public class ScriptHelperFeature implements Feature {
    ScriptHelper scriptHelper;
    ScriptHelper.Feature wrappedFeature;
    List<Scenario> scenarios;
    /**
     * Stays null when the feature has no background.
     */
    Background background;

    public ScriptHelperFeature(ScriptHelper scriptHelper, ScriptHelper.Feature scriptHelperFeature) {
        this.scriptHelper = scriptHelper;
        this.wrappedFeature = scriptHelperFeature;
    }

    @Override
    public List<Scenario> getScenarios() {
        // The first call fills the cache, and later calls return the same list object.
        if (this.scenarios == null) {
            this.scenarios = new ArrayList<>();
            for (ScriptHelper.Scenario scriptHelperScenario : this.wrappedFeature.scenarios) {
                this.scenarios.add(new ScriptHelperScenario(this.scriptHelper, scriptHelperScenario));
            }
        }

        return this.scenarios;
    }

    @Override
    public int getStartLine() {
        return this.wrappedFeature.line;
    }

    @Override
    public int getEndLine() {
        return this.wrappedFeature.last;
    }

    @Override
    public String getTitle() {
        return this.wrappedFeature.title;
    }

    @Override
    public Background getBackground() {
        // Returns null when the parsed feature has no background. The check runs again on every
        // call because null is not cached as a result.
        if (this.background == null && this.wrappedFeature.background != null) {
            this.background = new ScriptHelperBackground(this.scriptHelper, this.wrappedFeature.background);
        }
        return this.background;
    }
}
