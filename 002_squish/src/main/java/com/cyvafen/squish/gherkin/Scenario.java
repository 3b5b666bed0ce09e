package com.cyvafen.squish.gherkin;

import java.util.List;

/**
 * A scenario or scenario outline; getExamples belongs to outlines.
 */
public interface Scenario {
    /**
     * @return list of steps in the Scenario
     */
    public List <? extends Step> getSteps();

    /**
     * @return line in the feature file where the Scenario starts
     */
    public int getStartLine();

    /**
     * @return line in the feature file where the Scenario ends
     */
    public int getEndLine();

    /**
     * @return Scenario description/title
     */
    public String getTitle();
    
    /**
     * Examples table of a scenario outline.
     */
    public Examples getExamples();
}
