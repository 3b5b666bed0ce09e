/*
 * Read-only view of one feature: its title, line range, scenarios and an optional background.
 */
package com.cyvafen.squish.gherkin;

import java.util.List;

public interface Feature {
    List<Scenario> getScenarios();

    int getStartLine();

    int getEndLine();

    String getTitle();

    Background getBackground();
}
