/*
 * Read-only view of one scenario or scenario outline: its steps, title, line range and its
 * Examples, if any.
 */
package com.cyvafen.squish.gherkin;

import java.util.List;

public interface Scenario {
    List<Step> getSteps();

    int getStartLine();

    int getEndLine();

    String getTitle();

    Examples getExamples();
}
