package com.cyvafen.squish.gherkin;

import java.util.List;

/**
 * A parsed feature from a feature file; line numbers refer to that file and scenarios come in the
 * order the parser reports them.
 */
public interface Feature {
    /**
     * @return list of scenarios in a Feature 
     */
    public List <? extends Scenario> getScenarios();

    /**
     * @return line in the feature file where the Feature starts
     */
    public int getStartLine();

    /**
     * @return line in the feature file where the Feature ends
     */
    public int getEndLine();

    /**
     * @return the standard description or the given description of the Feature
     */
    public String getTitle();

    /**
     * @return the Background of the Feature, may be null
     */
    public Background getBackground();
}
