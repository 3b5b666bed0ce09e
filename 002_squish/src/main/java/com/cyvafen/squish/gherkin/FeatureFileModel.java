package com.cyvafen.squish.gherkin;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Parsed view of one feature file. Holders call ref and deref in pairs; the last deref may release
 * the parser-side model.
 */
public interface FeatureFileModel {
	/**
	 * Keyword names the keyword kinds; getTranslatedKeywords maps each to the strings accepted for
	 * it in feature files.
	 */
	public enum Keyword {Feature, Scenario, ScenarioOutline, Given, When, Then, And, But, Examples, Background}
		
	/**
	 * Returns a list of strings commonly used as translations for
	 * keywords used in feature files
	 * @param kw given keyword like Feature, Scenario etc. 
	 * @return list of strings with translations for a given keyword
	 */
	List<String> getTranslatedKeywords(Keyword kw);
	/**
	 * 
	 * @return list of feature file problems
	 */
	List<? extends FeatureFileProblem> getProblems();
	/**
	 * 
	 * @return list of Features
	 */
	List<?extends Feature> getFeatures();
	/**
	 * 
	 * @return Implementation files associated with this feature file
	 */
	File[] getUsedImplementationFiles();
    /**
     * List all tags used in a feature file
     * 
     * @return a list of tags
     */
	List<String> getTags();

	/**
	 * @return list of all steps from all Features
	 */
	List<Step> getAllSteps();

    /**
     * Get autocomplete suggestions for a given position in the feature file
     * @throws TimeoutException
     * @throws FeatureModelException
     * @returns completion suggestions
     */
	List<String> completionSuggestions(int line, String prefix) throws FeatureModelException, TimeoutException;

    /**
     * Increases reference count for the item
     */
	void ref();
    /**
     * Decreases reference count for the item
     */
	void deref();
    /**
     * @return reference count for the item
     */
	int refCount();
}
