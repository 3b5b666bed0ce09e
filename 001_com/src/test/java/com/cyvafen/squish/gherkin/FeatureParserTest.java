/*
 * Tests FeatureParser, which turns Gherkin text into a FeatureFileModel of tags, features,
 * backgrounds, scenarios, steps, examples and problems with the help of an external scripthelper.
 * Each test points the static ToolsFactory settings at a squish directory and a capability string
 * before parsing. FeatureParser.reset() runs after every test, since tests switch those settings
 * and each expects parsing to follow the current ones. The cases cover a full parse with line
 * ranges, step-definition matching and templates, a syntax error, a malformed helper reply, and
 * the two setups that must refuse to parse.
 */
package com.cyvafen.squish.gherkin;

import com.cyvafen.squish.ScriptHelper;
import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;
import com.cyvafen.squish.model.scriptlanguages.ScriptLanguagesFactory;
import com.cyvafen.squish.runner.ToolsCapabilities;
import com.cyvafen.squish.tools.ToolsFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class FeatureParserTest {
    private IScriptLanguage python;
    private File featureFile;

    @Before
    public void setUp() throws Exception {
        // the tool stand-in's install directory, which holds lib/exec/scripthelper
        useTools(new File("../stubs/squish").getCanonicalPath(), "BDDSupport");
        python = ScriptLanguagesFactory.getScriptLanguageForId(IScriptLanguage.Id.Python);
        // Loaded from the test classpath, so the suite_cart resources must sit in this class's
        // package directory.
        featureFile = new File(getClass().getResource("suite_cart/tst_add/test.feature").toURI());
    }

    @After
    public void tearDown() throws IOException {
        FeatureParser.reset();
    }

    /**
     * Both setters change process-wide static state; tests overwrite it rather than restore it.
     */
    private static void useTools(String dir, String capabilities) {
        ToolsFactory.setSquishDirectory(dir);
        // The capability string is a comma-separated list; the last test shows parsing needs
        // BDDSupport in it.
        ToolsFactory.setToolsCapabilities(new ToolsCapabilities(capabilities, 5));
    }

    @Test
    public void parsesFeatureFileIntoModel() throws Exception {
        FeatureFileModel model = FeatureParser.parseFile(featureFile, python);
        // An empty problem list means every line was accepted.
        Assert.assertTrue(model.getProblems().isEmpty());
        Assert.assertEquals(Arrays.asList("@cart", "@slow"), model.getTags());
        Feature feature = model.getFeatures().get(0);
        Assert.assertEquals("Shopping cart", feature.getTitle());
        Assert.assertEquals(2, feature.getStartLine());
        Assert.assertEquals(22, feature.getEndLine());
        Assert.assertEquals("Given the cart is empty", feature.getBackground().getSteps().get(0).getText());

        List<? extends Scenario> scenarios = feature.getScenarios();
        Assert.assertEquals("Add apples", scenarios.get(0).getTitle());
        Step then = scenarios.get(0).getSteps().get(1);
        Assert.assertEquals(9, then.getStartLine());
        Assert.assertEquals(11, then.getEndLine());
        Assert.assertEquals(Arrays.asList("apples", "2"), then.getTableArguments().get(1));

        Scenario outline = scenarios.get(1);
        Assert.assertEquals(Arrays.asList("a note"), outline.getSteps().get(0).getMultiLineText());
        // Examples cells carry their own source line as well as their text.
        Assert.assertEquals(22, outline.getExamples().getTable().get(1).get(0).getLine());
        Assert.assertEquals("3", outline.getExamples().getTable().get(1).get(0).getText());

        // step matching and templates follow the suite's step definitions
        Step.StepImplementationLocation impl = outline.getSteps().get(0).getMatchingImplementations().get(0);
        Assert.assertEquals("steps.py", impl.getFile().getName());
        Assert.assertEquals(5, impl.getLine());
        Assert.assertTrue(then.getMatchingImplementations().isEmpty());
        Assert.assertTrue(then.getImplementationTemplate().getScriptTemplateBody().contains("@Then(\"the cart holds:\")"));
    }

    @Test
    public void reportsSyntaxErrorWithItsLine() throws Exception {
        String text = "Feature: f\n  Scenario: s\n    Given a\n    stray words\n";
        // The given text is parsed in place of the file's contents, while the file still names
        // where it belongs.
        FeatureFileModel model = FeatureParser.parseContentsForFile(featureFile, text, python);
        FeatureFileProblem problem = model.getProblems().get(0);
        Assert.assertEquals(4, problem.getLine());
        Assert.assertTrue(problem.getMessage(), problem.getMessage().startsWith("encountered: 'stray words'"));
        Assert.assertEquals(1, model.getFeatures().get(0).getScenarios().get(0).getSteps().size());
    }

    @Test
    public void malformedHelperReplyCancelsTheListener() throws Exception {
        // a helper that stays up, whose reply has a model without its numeric id
        File helper = File.createTempFile("scripthelper", ".sh");
        helper.deleteOnExit();
        // The script reads one command, prints an unclosed model element with no id, then blocks
        // on cat, so the process ends only when it is destroyed.
        Files.write(helper.toPath(), "#!/bin/sh\nread cmd\necho '<scripthelper><message><model file=\"f\"/>'\ncat >/dev/null\n".getBytes("UTF-8"));
        helper.setExecutable(true);
        final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
        // The callbacks may come from another thread, so they go through a blocking queue and the
        // assertion waits up to 10 seconds.
        new ScriptHelper(helper.getPath(), null).parseFeature("f", "Feature: f\n", new ScriptHelper.ParseFeatureListener() {
            public void featureParsed(ScriptHelper.FeatureFile file) { replies.add("parsed"); }
            public void featureParseError(String error) { replies.add(error); }
        });
        Assert.assertEquals("Canceled - process destroyed", replies.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void failsWithoutScripthelperOrBddSupport() throws Exception {
        // The feature's own directory has no lib/exec/scripthelper, so the IOException must name
        // the helper.
        useTools(featureFile.getParent(), "BDDSupport");
        try {
            FeatureParser.parseFile(featureFile, python);
            Assert.fail("parsed without a scripthelper");
        } catch (IOException expected) {
            Assert.assertTrue(expected.getMessage(), expected.getMessage().contains("scripthelper"));
        }
        // With the helper present but BDDSupport absent from the capabilities, parsing is refused
        // with FeatureModelException instead.
        useTools(new File("../stubs/squish").getCanonicalPath(), "TableVPs");
        try {
            FeatureParser.parseFile(featureFile, python);
            Assert.fail("parsed without BDD support");
        } catch (FeatureModelException expected) {
        }
    }
}
