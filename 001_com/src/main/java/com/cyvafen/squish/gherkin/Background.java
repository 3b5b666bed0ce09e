/*
 * Read-only view of a feature file's Background section, giving its steps, title and the first and
 * last line it covers.
 */
package com.cyvafen.squish.gherkin;

import java.util.List;

public interface Background {
    List<Step> getSteps();

    int getStartLine();

    int getEndLine();

    String getTitle();
}
