/*
 * Holds one parsed feature file. The constructor takes the helper instance, the file's location,
 * the helper's raw parse result and the already wrapped features, and derives the problem list,
 * keyword translations and tag list from the raw result at once. Used implementation files are
 * asked of the helper only on first request and then cached. Completion requests go back to the
 * helper together with this model. A reference count, raised by ref and lowered by deref, decides
 * when the raw result is handed back to the helper for disposal, after which the field is set to
 * null.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.Feature;
import com.cyvafen.squish.gherkin.FeatureFileModel;
import com.cyvafen.squish.gherkin.FeatureFileProblem;
import com.cyvafen.squish.gherkin.FeatureModelException;
import com.cyvafen.squish.gherkin.Scenario;
import com.cyvafen.squish.gherkin.Step;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class ScriptHelperFeatureFileModel implements FeatureFileModel {
    Map<Keyword, List<String>> translatedKeywords;
    List<FeatureFileProblem> problems;
    ScriptHelperInstance helperInstance;
    List<ScriptHelperFeature> features;
    /**
     * Null means the lookup has not run yet; see getUsedImplementationFiles.
     */
    List<File> usedScriptFiles = null;
    File featureLocation;
    /**
     * Raw parse result, set to null by deref once the count drops to zero or below, which toString
     * then shows as id -1.
     */
    ScriptHelper.FeatureFile scriptHelperFeatureModel;
    List<String> allTags;
    int refCount = 0;

    @Override
    public String toString() {
        return "ScriptHelperFeatureFileModel id=" +
                (scriptHelperFeatureModel == null ? -1 : scriptHelperFeatureModel.id) + 
          "@" + Integer.toHexString(hashCode());
    }

    public ScriptHelperFeatureFileModel(ScriptHelperInstance helperInstance, File featureLocation, ScriptHelper.FeatureFile model, List<ScriptHelperFeature> features) {
        this.scriptHelperFeatureModel = model;
        this.featureLocation = featureLocation;
        this.helperInstance = helperInstance;
        this.features = features;
        this.problems = createProblems(model);
        this.translatedKeywords = createKeywords(model);
        this.allTags = createTags(model);
    }

    private static final List<String> EMPTY_KEYWORD_LIST = Collections.<String>emptyList();

    /**
     * Maps each of the ten keywords to its translation list. When the parse result has no keyword
     * table, every keyword maps to the same shared immutable empty list, so lookups still return a
     * list.
     */
    private static Map<Keyword, List<String>> createKeywords(ScriptHelper.FeatureFile model) {
        Map<Keyword, List<String>> keywords = new HashMap<>();
        if (model.keywords == null) {
            //add empty list as all keywords are missing
            keywords.put(Keyword.Feature, EMPTY_KEYWORD_LIST);
            keywords.put(Keyword.Background, EMPTY_KEYWORD_LIST);
            keywords.put(Keyword.ScenarioOutline, EMPTY_KEYWORD_LIST);
            keywords.put(Keyword.Scenario, EMPTY_KEYWORD_LIST);
            keywords.put(Keyword.Examples, EMPTY_KEYWORD_LIST);
            keywords.put(Keyword.Given, EMPTY_KEYWORD_LIST);
            keywords.put(Keyword.When, EMPTY_KEYWORD_LIST);
            keywords.put(Keyword.Then, EMPTY_KEYWORD_LIST);
            keywords.put(Keyword.And, EMPTY_KEYWORD_LIST);
            keywords.put(Keyword.But, EMPTY_KEYWORD_LIST);
        } else {
            // Keys are the helper's lower-case names, and Examples is looked up under the singular
            // key.
            keywords.put(Keyword.Feature, model.keywords.get("feature"));
            keywords.put(Keyword.Background, model.keywords.get("background"));
            keywords.put(Keyword.ScenarioOutline, model.keywords.get("scenario-outline"));
            keywords.put(Keyword.Scenario, model.keywords.get("scenario"));
            keywords.put(Keyword.Examples, model.keywords.get("example"));
            keywords.put(Keyword.Given, model.keywords.get("given"));
            keywords.put(Keyword.When, model.keywords.get("when"));
            keywords.put(Keyword.Then, model.keywords.get("then"));
            keywords.put(Keyword.And, model.keywords.get("and"));
            keywords.put(Keyword.But, model.keywords.get("but"));
        }
        return keywords;
    }

    /**
     * Collects each feature's tags followed by its scenarios' tags, feature by feature, keeping
     * duplicates; a null model gives an empty list.
     */
    private static List<String> createTags(ScriptHelper.FeatureFile model) {
        ArrayList<String> tags = new ArrayList<String>();
        if (model != null) {
            for (ScriptHelper.Feature feature : model.features) {
                if (feature.tags != null)
                    tags.addAll(feature.tags);
                for (ScriptHelper.Scenario scenario : feature.scenarios) {
                    if (scenario.tags != null)
                        tags.addAll(scenario.tags);
                }
            }
        }
        return tags;
    }

    /**
     * Builds a new list on each call: for each feature, its background steps if any, then each
     * scenario's steps in order.
     */
    @Override
    public List<Step> getAllSteps() {
        List<Step> allSteps = new ArrayList<Step>();
        for (Feature feature : getFeatures()) {
            if (feature.getBackground() != null)
                allSteps.addAll(feature.getBackground().getSteps());
            for (Scenario scenario : feature.getScenarios()) {
                allSteps.addAll(scenario.getSteps());
            }
        }
        return allSteps;
    }

    /**
     * Yields at most one problem, made from the parse result's syntax error; with no error the
     * list is empty.
     */
    private static List<FeatureFileProblem> createProblems(ScriptHelper.FeatureFile model) {
        List<FeatureFileProblem> problems = new ArrayList<FeatureFileProblem>();

        if (model.syntax_error != null) {
            problems.add(new ScriptHelperFeatureFileProblem(model.syntax_error));
        }
        return problems;
    }

    @Override
    public List<String> getTranslatedKeywords(FeatureFileModel.Keyword kw) {
        return translatedKeywords.get(kw);
    }

    @Override
    public List<FeatureFileProblem> getProblems() {
        return problems;
    }

    @Override
    public List<? extends Feature> getFeatures() {
        return features;
    }

    /**
     * Looks the files up only once. Any exception is caught and cached as an empty list, so a
     * failed lookup is not retried. Each call returns a new array.
     */
    @Override
    public File[] getUsedImplementationFiles() {
        if (usedScriptFiles == null) {
            try {
                usedScriptFiles = helperInstance.findUsedFiles(featureLocation, scriptHelperFeatureModel);
            } catch (Exception ex) {
                usedScriptFiles = new ArrayList<File>();
            }
        }
        return usedScriptFiles.toArray(new File[usedScriptFiles.size()]);
    }

    @Override
    public List<String> getTags() {
        return allTags;
    }

    @Override
    public List<String> completionSuggestions(int line, String prefix) throws FeatureModelException, TimeoutException {
        return helperInstance.completionSuggestions(line, prefix, this);
    }

    @Override
    public synchronized void ref() {
        refCount++;
    }

    /**
     * Lowers the count under the lock, and while it stays positive, wakes waiters and returns.
     * Otherwise disposal runs outside the lock and waiters are woken afterwards. For example, two
     * refs then one deref leave 1, and the second deref reaches 0 and disposes. A deref with no
     * matching ref takes the count to -1 and still disposes.
     */
    @Override
    public void deref() {
        synchronized(this) {
            if (--refCount > 0) {
                notifyAll();
                return;
            }
        }
        // After disposal the field is null, so a later deref that again reaches zero or below
        // skips disposal.
        if (scriptHelperFeatureModel != null) {
            helperInstance.disposeModel(scriptHelperFeatureModel);
            scriptHelperFeatureModel = null;
        }
        synchronized(this) {
            notifyAll();
        }
    }

    @Override
    public synchronized int refCount() {
        return refCount;
    }
}
