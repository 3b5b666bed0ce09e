/*
 * Adapts a ScriptHelper.Background record to the Background interface. The steps are wrapped on
 * first use, and each wrapper gets the shared ScriptHelper so that later lookups go to the same
 * helper.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.Background;
import com.cyvafen.squish.gherkin.Step;

import java.util.ArrayList;
import java.util.List;

public class ScriptHelperBackground implements Background {
    /**
     * Null until getSteps first runs; after that it holds the same list for the life of this
     * object.
     */
    private List<Step> steps;
    private ScriptHelper.Background wrappedBackground;
    private ScriptHelper scriptHelper;

    public ScriptHelperBackground(ScriptHelper scriptHelper, ScriptHelper.Background background) {
        this.wrappedBackground = background;
        this.scriptHelper = scriptHelper;
    }

    @Override
    public List<Step> getSteps() {
        // Wraps lazily, so the steps are converted only once, and callers see one shared mutable
        // list, so changes they make to it persist.
        if (this.steps == null) {
            this.steps = new ArrayList<>();
            for (ScriptHelper.Step step : this.wrappedBackground.steps) {
                this.steps.add(new ScriptHelperStep(this.scriptHelper, step));
            }
        }
        return this.steps;
    }

    @Override
    public int getStartLine() {
        // line and last are the wrapped record's start and end lines, passed through unchanged.
        return this.wrappedBackground.line;
    }

    @Override
    public int getEndLine() {
        return this.wrappedBackground.last;
    }

    @Override
    public String getTitle() {
        return this.wrappedBackground.title;
    }

}
