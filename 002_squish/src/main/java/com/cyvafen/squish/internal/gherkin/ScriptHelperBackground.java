/*
 * Adapts a helper background record to the public Background interface. Start line, end line and
 * title come from the record, and the wrapped steps come from the caller.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.Background;
import com.cyvafen.squish.gherkin.Step;

import java.util.List;

public class ScriptHelperBackground implements Background {
    int startLine;
    int endLine;
    String title;
    List<ScriptHelperStep> steps;

    /**
     * The caller's steps list is stored by reference, not copied, so later changes to it show
     * through getSteps.
     */
    public ScriptHelperBackground(ScriptHelper.Background background, List<ScriptHelperStep> steps) {
        this.steps = steps;
        this.startLine = background.line;
        this.endLine = background.last;
        this.title = background.title;
    }

    @Override
    public List<? extends Step> getSteps() {
        return steps;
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
}
