package com.cyvafen.squish.gherkin;

import java.util.List;

/**
 * A feature background
 */
public interface Background {
    /**
     * @return list of steps in the Background
     */
    public List <? extends Step> getSteps();

    /**
     * @return line in the feature file where the Backgound starts
     */
    public int getStartLine();

    /**
     * @return line in the feature file where the Backgound ends
     */
    public int getEndLine();

    /**
     * @return Backgound description/title
     */
    public String getTitle();
}
