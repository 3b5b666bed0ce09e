/*
 * Runs one external scripthelper process through ScriptHelper and turns its listener-based replies
 * into blocking calls. Each request method builds a SyncHelper, registers a listener that passes
 * the reply or error text to it, and then waits up to SCRIPTHELPER_TIMEOUT_MS. parseFeatureFile
 * mirrors the parsed model into wrapper objects for features, scenarios, backgrounds, examples and
 * steps. Each step wrapper holds this instance, so its later template and implementation lookups
 * go through the same process. Failures reported by the process become FeatureModelException, and
 * terminate quits the process and clears the shared fields.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.FeatureModelException;
import com.cyvafen.squish.gherkin.StepImplementationTemplate;
import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;
import com.cyvafen.squish.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class ScriptHelperInstance {

    IScriptLanguage language;
    ScriptHelper helper;
    List<ScriptHelperFeatureFileModel> models = new ArrayList<ScriptHelperFeatureFileModel>();

    /**
     * Wait limit for every blocking request in this package. The default is 10 seconds, which
     * SyncHelper.get reaches after roughly 500 polls of 20 ms each.
     */
    static long SCRIPTHELPER_TIMEOUT_MS = 10*1000;
    static long SCRIPTHELPER_COMPLETION_TIMEOUT_MS = 1000;

    static {
        // milliseconds; may be overridden by a system property
        if (System.getProperty("com.cyvafen.squish.scripthelperTimeout",null) != null) {
            try {
                // A property value of 30000 makes every wait 30 seconds. A value such as 30s
                // throws NumberFormatException, so the 10000 default stays, and parseInt limits
                // any override to the int range.
                SCRIPTHELPER_TIMEOUT_MS = Integer.parseInt(
                        System.getProperty("com.cyvafen.squish.scripthelperTimeout",null));
            } catch (NumberFormatException e) {
                // don't override
            }
        }
    }


    /**
     * If the binary is missing, the IOException is thrown before a ScriptHelper is created. The
     * language is used only later, to choose the template language in getStepTemplate.
     */
    public ScriptHelperInstance(IScriptLanguage language) throws IOException {
        this.language = language;
        this.helper = new ScriptHelper(findScriptHelperBinary(), null);
    }

    /**
     * After this call helper is null, and disposeModel checks for that so models released later
     * are skipped.
     */
    public void terminate() throws IOException {
        helper.quit();
        this.language = null;
        this.helper = null;
    }

    /**
     * Resolves the internal tool named scripthelper and checks that the file exists, so a missing
     * installation shows up as one IOException naming the expected absolute path.
     */
    private static String findScriptHelperBinary() throws IOException {
        File scriptHelperBinary = new File(Utils.getAbsolutePathOfInternalSquishTool("scripthelper"));
        if (!scriptHelperBinary.exists()) {
            throw new IOException("No scripthelper at "+scriptHelperBinary.getAbsolutePath());
        }

        return scriptHelperBinary.getAbsolutePath();
    }


    /**
     * Synchronized so that parse requests, and any restart made here, do not overlap on the shared
     * process. The first IOException causes one restart and one retry; a second IOException
     * becomes FeatureModelException, and a TimeoutException propagates without a retry. Building
     * the step wrappers only stores references and sends nothing to the process.
     */
    public synchronized ScriptHelperFeatureFileModel parseFeatureFile(File featureFile, String featureText) throws TimeoutException, FeatureModelException {
        try {
            ScriptHelper.FeatureFile scriptHelperFeatureModel;

            // Restart the scripthelper if there are communication issues
            try {
                scriptHelperFeatureModel = parseFeatureFileInternal(featureFile, featureText);
            } catch(IOException ioe) {
                // lets make one try at restart, which might fix it.
                helper.restart();
                scriptHelperFeatureModel = parseFeatureFileInternal(featureFile, featureText);
            }

            List<ScriptHelperFeature> shFeatures = new ArrayList<ScriptHelperFeature>();
            for (ScriptHelper.Feature feature : scriptHelperFeatureModel.features) {
                List<ScriptHelperScenario> shScenarios = new ArrayList<ScriptHelperScenario>();

                for (ScriptHelper.Scenario scenario : feature.scenarios) {
                    ScriptHelperExamples shExamples = null;

                    if (scenario.examples != null) {
                        shExamples = new ScriptHelperExamples(scenario.examples);
                    }

                    shScenarios.add(new ScriptHelperScenario(scenario, createScriptHelperSteps(featureFile, scenario.steps), shExamples));
                }

                ScriptHelperBackground shBackground = null;
                // A feature without a background gets null, and background steps are wrapped the
                // same way as scenario steps.
                if (feature.background != null) {
                    shBackground = new ScriptHelperBackground(feature.background,
                            createScriptHelperSteps(featureFile,feature.background.steps));
                }

                shFeatures.add(new ScriptHelperFeature(feature, shScenarios, shBackground));
            }

            // The model receives this instance and the raw parsed FeatureFile alongside the
            // wrapper tree.
            ScriptHelperFeatureFileModel model =
                    new ScriptHelperFeatureFileModel(this, featureFile, scriptHelperFeatureModel, shFeatures);
            return model;
        } catch (IOException ioe) {
            throw new FeatureModelException("Failed to fetch data for feature file: " + featureFile, ioe);
        }
    }

    /**
     * Refuses a model whose raw process-side model is null, then delegates. IOException from
     * sending the request is wrapped, while TimeoutException passes through to the caller.
     */
    List<String> completionSuggestions(int line,String pattern,ScriptHelperFeatureFileModel model) throws FeatureModelException, TimeoutException {
        if (model.scriptHelperFeatureModel == null) {
            throw new FeatureModelException("ScriptHelper model not available, parsed without keeping it open or model disposed already.");
        }

        try {
            return completionSuggestions(line,pattern,model.scriptHelperFeatureModel);
        } catch (IOException ioe) {
            throw new FeatureModelException("Error contacting scripthelper for completion", ioe);
        }
    }

    private List<String> completionSuggestions(int line, String pattern, ScriptHelper.FeatureFile scriptHelperFeatureModel) throws IOException, TimeoutException, FeatureModelException {
        // Make up a useful error message just in case
        StringBuffer errorMsg = new StringBuffer();
        errorMsg.append("Failed to get completions  for  ");
        errorMsg.append(pattern);
        errorMsg.append(" in ");
        errorMsg.append(SCRIPTHELPER_COMPLETION_TIMEOUT_MS);
        final SyncHelper<List<String>> syncHelper = new SyncHelper<List<String>>(errorMsg.toString());

        // The request is answered asynchronously, so the callback can run on another thread. It
        // hands either the suggestion list or the error text to syncHelper, which this thread
        // waits on below.
        helper.stepPatternSuggestions(line, pattern, scriptHelperFeatureModel, new ScriptHelper.PatternSuggestionsListener() {
            @Override
            public void patternSuggestionsFound(ArrayList<String> match) {
                syncHelper.put(match);
            }

            @Override
            public void patternSuggestionsError(String err) {
                syncHelper.error(err);
            }
        });

        try {
            // An error callback arrives here as ScriptHelperError and is rethrown together with
            // the pattern that failed.
            return syncHelper.get(SCRIPTHELPER_TIMEOUT_MS);
        } catch(ScriptHelperError err) {
            throw new FeatureModelException("Fetching completions failed for: " + pattern, err);
        }
    }

    /**
     * Asks the process to free its copy of a parsed model. An IOException is not rethrown; the
     * process is restarted instead, so the caller never sees the failure.
     */
    void disposeModel(ScriptHelper.FeatureFile featureModel) {
        if (this.helper == null) {
            // in case shutdown was requested already, skip returning model.
            return;
        }

        try {
            helper.freeFeatureModel(featureModel);
        } catch (IOException ioe) {
            helper.restart();
        }
    }

    /**
     * Converts each path string returned by the process into a File, keeping the reply order. For
     * example, two returned paths give a two-element list.
     */
    List<File> findUsedFiles(File featureFile, ScriptHelper.FeatureFile featureModel) throws IOException, TimeoutException, FeatureModelException {
        // Make up a useful error message just in case
        StringBuffer errorMsg = new StringBuffer();
        errorMsg.append("Failed to find user script files for for  ");
        errorMsg.append(featureFile.getAbsolutePath());
        errorMsg.append(" in ");
        errorMsg.append(SCRIPTHELPER_TIMEOUT_MS);
        final SyncHelper<String[]> syncHelper = new SyncHelper<String[]>(errorMsg.toString());

        helper.usedFiles(featureModel, new ScriptHelper.UsedFilesListener() {
            @Override
            public void filesUsed(String[] files) {
                syncHelper.put(files);
            }

            @Override
            public void fileUseError(String err) {
                syncHelper.error(err);
            }

        });

        try {
            List<File> files = new ArrayList<File>();
            for (String filePath : syncHelper.get(SCRIPTHELPER_TIMEOUT_MS)) {
                files.add(new File(filePath));
            }

            return files;
        } catch(ScriptHelperError err) {
            throw new FeatureModelException("Finding used files failed for: " + featureFile, err);
        }
    }


    /**
     * Sends the absolute path together with featureText and waits for the parsed model. An
     * IOException from sending propagates, so parseFeatureFile can restart the process and retry.
     */
    private ScriptHelper.FeatureFile parseFeatureFileInternal(File featureFile, String featureText) throws TimeoutException, FeatureModelException, IOException {
        // Make up a useful error message just in case
        StringBuffer errorMsg = new StringBuffer();
        errorMsg.append("Failed to retrieve feature model for  ");
        errorMsg.append(featureFile.getAbsolutePath());
        errorMsg.append(" in ");
        errorMsg.append(SCRIPTHELPER_TIMEOUT_MS);
        final SyncHelper<ScriptHelper.FeatureFile> syncHelper = new SyncHelper<ScriptHelper.FeatureFile>(errorMsg.toString());

        helper.parseFeature(featureFile.getAbsolutePath(), featureText, new ScriptHelper.ParseFeatureListener() {
            @Override
            public void featureParsed(ScriptHelper.FeatureFile featureModel) {
                syncHelper.put(featureModel);
            }

            @Override
            public void featureParseError(String err) {
                syncHelper.error(err);
            }
        });

        try {
            return syncHelper.get(SCRIPTHELPER_TIMEOUT_MS);
        } catch(ScriptHelperError err) {
            throw new FeatureModelException( "Parsing feature file: " + featureFile.getAbsolutePath(), err);
        }

    }

    /**
     * Wraps the steps in their original order and gives each wrapper this instance for its later
     * on-demand requests.
     */
    private List<ScriptHelperStep> createScriptHelperSteps(File file, List<com.cyvafen.squish.ScriptHelper.Step> steps) throws IOException, TimeoutException, FeatureModelException {
        List<ScriptHelperStep> shSteps = new ArrayList<ScriptHelperStep>();

        for (ScriptHelper.Step step: steps) {
            shSteps.add(new ScriptHelperStep(this, file, step));
        }

        return shSteps;
    }

    /**
     * The template language is the lowercased id of the constructor's language. The four returned
     * parts are copied into a ScriptHelperStepImplementationTemplate.
     */
    StepImplementationTemplate getStepTemplate(final ScriptHelper.Step step) throws IOException, TimeoutException, FeatureModelException {
        // Make up a useful error message just in case
        StringBuffer errorMsg = new StringBuffer();
        errorMsg.append("Failed to generate step template for  ");
        errorMsg.append(step.text);
        errorMsg.append(" in ");
        errorMsg.append(SCRIPTHELPER_TIMEOUT_MS);
        final SyncHelper<ScriptHelper.StepTemplate> syncHelper = new SyncHelper<ScriptHelper.StepTemplate>(errorMsg.toString());

        helper.stepImplementationTemplate(step, language.getId().toString().toLowerCase(), new ScriptHelper.StepTemplateListener() {
            @Override
            public void stepTemplateError(String err) {
                syncHelper.error(err);
            }

            @Override
            public void stepTemplateCode(ScriptHelper.StepTemplate template) {
                syncHelper.put(template);
            }

        });

        try {
            ScriptHelper.StepTemplate template = syncHelper.get(SCRIPTHELPER_TIMEOUT_MS);
            return new ScriptHelperStepImplementationTemplate(template.preamble, template.header, template.body, template.footer);
        } catch(ScriptHelperError err) {
            throw new FeatureModelException("Generating step template failed for: " + step.text, err);
        }
    }

}
