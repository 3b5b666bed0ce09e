/*
 * Parsed model of one feature file, giving its features, language keywords and syntax problems.
 * The long-running operations, finding used implementation files and dry-running the scripts,
 * return nothing and report through the nested listener types. The model holds external resources,
 * which dispose releases.
 */
package com.cyvafen.squish.gherkin;

import java.io.File;
import java.util.List;

public interface FeatureFileModel {
    List<String> getTranslatedKeywords(Keyword keyword);

    List<FeatureFileProblem> getProblems();

    List<Feature> getFeatures();

    void findUsedImplementationFiles(UsedImplementationFilesResultListener listener);

    void dispose() throws Exception;

    void dryRunScripts(DryRunResultListener resultListener);

    /**
     * Receives the result of findUsedImplementationFiles: either the list of files or an error
     * text.
     */
    public interface UsedImplementationFilesResultListener {
        void implementationFilesFound(List<File> implementationFiles);

        void handleError(String err);
    }

    /**
     * Receives the outcome of dryRunScripts: success, or an error text.
     */
    public interface DryRunResultListener {
        void succeeded();

        void handleError(String err);
    }

    /**
     * Gherkin keywords whose localized spellings can be asked for through getTranslatedKeywords.
     */
    public enum Keyword {
        Feature, Scenario, ScenarioOutline, Given, When, Then, And, But, Examples, Background
    }
}
