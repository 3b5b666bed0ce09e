package com.cyvafen.squish.gherkin;

import java.io.File;
import java.util.List;

/**
 * A single Given/When/Then/And/But step, with lookups that may ask the script helper and thus
 * throw FeatureModelException.
 */
public interface Step {   
    /**
     * Info containing line in the feature step is defined with a path to a corresponding step implementation.
     */
    public interface StepImplementationLocation {
        /**
         * @return line in the step implementation file
         */
        int getLine();

        /**
         * @return step implementation filename
         */
        File getFile();
    }
    /**
     * @return line in the feature where the Step starts
     */
    public int getStartLine();

    /**
     * @return line in the feature where the Step ends
     */
    public int getEndLine();

    /**
     * @return list of steps implementations where this step is defined
     */
    public List <? extends StepImplementationLocation> getMatchingImplementations() throws FeatureModelException;

    /**
     * @return template for step implementation if step is not defined
     */
    public StepImplementationTemplate getImplementationTemplate() throws FeatureModelException;
    
    /**
     * @return step text without a table
     */
    public String getText();
    
    /**
     * @return multiline text
     */
    public List<String> getMultiLineText();

    /**
     * Table rows passed to the step, each row a list of cell strings.
     */
    public List<List<String>> getTableArguments();
}
