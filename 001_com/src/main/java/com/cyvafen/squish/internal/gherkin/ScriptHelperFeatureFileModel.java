/*
 * Feature file model backed by an external scripthelper process. parseFeatureFile builds the
 * model, which checks the helper binary and starts it, then asks it to parse the file. On success
 * the parsed FeatureFile is stored before the caller's listener receives the model. On failure the
 * model is disposed first and the error is then passed on. Later queries read that stored record,
 * and the async operations forward the helper's callbacks through small converter classes.
 */
package com.cyvafen.squish.internal.gherkin;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.gherkin.Feature;
import com.cyvafen.squish.gherkin.FeatureFileModel;
import com.cyvafen.squish.gherkin.FeatureFileProblem;
import com.cyvafen.squish.gherkin.FeatureParser;
import com.cyvafen.squish.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScriptHelperFeatureFileModel implements FeatureFileModel {
    /**
     * Shared with every wrapper this model creates. dispose quits it and sets the field to null.
     */
    ScriptHelper scriptHelper;
    /**
     * Set only in the featureParsed callback. The getters and operations below depend on it, so
     * they should not run before parsing succeeds or after dispose.
     */
    ScriptHelper.FeatureFile wrappedFeatureFile;
    List<Feature> features;
    File featureLocation;

    /**
     * Private: instances come only from parseFeatureFile, so the parser is always started right
     * after construction.
     */
    private ScriptHelperFeatureFileModel(File featureFile) throws IOException {
        File scriptHelperBinary = new File(Utils.getSquishBinaryPath("scripthelper"));
        // Fails early when the helper is missing, before any process is started.
        if(!scriptHelperBinary.exists()) {
            throw new IOException(String.format("No scripthelper at %s.", scriptHelperBinary.getAbsolutePath()));
        }
        this.scriptHelper = new ScriptHelper(scriptHelperBinary.getAbsolutePath(),
                null);
        this.featureLocation = featureFile;
    }

    @Override
    public List<String> getTranslatedKeywords(Keyword keyword) {
        switch(keyword) {
            case And:
                return this.wrappedFeatureFile.keywords.get("and");
            case Background:
                return this.wrappedFeatureFile.keywords.get("background");
            case But:
                return this.wrappedFeatureFile.keywords.get("but");
            case Then:
                return this.wrappedFeatureFile.keywords.get("then");
            case When:
                return this.wrappedFeatureFile.keywords.get("when");
            case Given:
                return this.wrappedFeatureFile.keywords.get("given");
            case Scenario:
                return this.wrappedFeatureFile.keywords.get("scenario");
            case ScenarioOutline:
                return this.wrappedFeatureFile.keywords.get("scenario-outline");
            case Feature:
                return this.wrappedFeatureFile.keywords.get("feature");
            case Examples:
                return this.wrappedFeatureFile.keywords.get("example");
            default:
                return new ArrayList<>();
        }
    }

    @Override
    public List<FeatureFileProblem> getProblems() {
        // The helper reports at most one syntax error, so the result holds zero or one problem.
        // Both lists are fixed-size.
        if(this.wrappedFeatureFile.syntax_error != null) {
            return Arrays.asList(new FeatureFileProblem[]{new ScriptHelperFeatureFileProblem(this.wrappedFeatureFile.syntax_error)});
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<Feature> getFeatures() {
        // Wrapped once and cached. dispose resets the cache to null.
        if(this.features == null) {
            this.features = new ArrayList<>();
            for(ScriptHelper.Feature scriptHelperFeature : this.wrappedFeatureFile.features) {
                this.features.add(new ScriptHelperFeature(this.scriptHelper, scriptHelperFeature));
            }
        }
        return this.features;
    }

    @Override
    public void findUsedImplementationFiles(UsedImplementationFilesResultListener listener) {
        try {
            // The converter turns the helper's path strings into File objects. An IOException is
            // logged and the listener is not called.
            scriptHelper.usedFiles(this.wrappedFeatureFile, new ImplementationFileCandidatesAPIConverter(listener));
        } catch (IOException e) {
            Logging.logException(e);
        }

    }

    /**
     * Static factory: the constructor can fail with IOException when the scripthelper binary is
     * missing, and that exception is passed on to the caller.
     */
    public static void parseFeatureFile(File file, FeatureParser.ParseResultListener listener) throws IOException {
        ScriptHelperFeatureFileModel model = new ScriptHelperFeatureFileModel(file);
        model.startParser(listener);
    }

    private void startParser(FeatureParser.ParseResultListener listener) throws IOException {
        // The second argument is passed as null. The outcome arrives through one of the two
        // callbacks below.
        scriptHelper.parseFeature(this.featureLocation.getAbsolutePath(), null,
                new ScriptHelper.ParseFeatureListener() {
                    @Override
                    public void featureParsed(ScriptHelper.FeatureFile featureFile) {
                        // Must be set before the listener is told, so that the model is usable
                        // inside parsedFile.
                        ScriptHelperFeatureFileModel.this.wrappedFeatureFile = featureFile;
                        listener.parsedFile(ScriptHelperFeatureFileModel.this);
                    }

                    @Override
                    public void featureParseError(String err) {
                        try {
                            // Disposal comes before the error report, so the helper is already
                            // stopped when the listener hears of the failure. An IOException from
                            // quitting is dropped so that the error still reaches the listener.
                            ScriptHelperFeatureFileModel.this.dispose();
                        } catch (IOException ignored) {
                        }
                        listener.handleParseError(err);
                    }
                });
    }

    /**
     * Converts the helper's used-files callbacks into UsedImplementationFilesResultListener calls.
     */
    private static class ImplementationFileCandidatesAPIConverter implements ScriptHelper.UsedFilesListener {
        UsedImplementationFilesResultListener listener;

        public ImplementationFileCandidatesAPIConverter(UsedImplementationFilesResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void filesUsed(String[] filePaths) {
            // Each path becomes a File in the same order. For example, two paths give a list of
            // two File objects.
            List<File> files = new ArrayList<>();
            for (String filePath : filePaths) {
                files.add(new File(filePath));
            }
            this.listener.implementationFilesFound(files);
        }

        @Override
        public void fileUseError(String err) {
            this.listener.handleError(err);
        }
    }

    @Override
    public void dispose() throws IOException {
        // Stops the helper first, then drops all references. Any later call that uses scriptHelper
        // or wrappedFeatureFile would then dereference null.
        this.scriptHelper.quit();
        this.featureLocation = null;
        this.features = null;
        this.wrappedFeatureFile = null;
        this.scriptHelper = null;
    }

    @Override
    public void dryRunScripts(FeatureFileModel.DryRunResultListener dryRunResultListener) {
        try {
            // An IOException is only logged, and the listener receives neither succeeded nor
            // handleError.
            this.scriptHelper.dryRunScripts(this.wrappedFeatureFile, new DryRunAPIConverter(dryRunResultListener));
        } catch (IOException e) {
            Logging.logException(e);
        }
    }

    /**
     * Converts the helper's dry-run callbacks into DryRunResultListener calls, one to one.
     */
    private static class DryRunAPIConverter implements ScriptHelper.DryRunListener {

        FeatureFileModel.DryRunResultListener resultListener;

        public DryRunAPIConverter(FeatureFileModel.DryRunResultListener resultListener) {
            this.resultListener = resultListener;
        }

        @Override
        public void scriptsRan() {
            this.resultListener.succeeded();
        }

        @Override
        public void scriptsRunError(String err) {
            this.resultListener.handleError(err);
        }
    }
}
