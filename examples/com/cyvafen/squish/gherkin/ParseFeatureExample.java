/*
 * Parses one Gherkin feature file with FeatureParser for Python and prints the resulting model. It
 * prints the file's tags and problems, then each feature with its background, scenarios and steps.
 * For each step it shows any table argument, multi-line text and the places where the step is
 * implemented, and it prints each row of a scenario's examples table. FeatureParser.reset runs in
 * a finally block, so it runs even if parsing or printing throws.
 */
package com.cyvafen.squish.gherkin;

import com.cyvafen.squish.model.scriptlanguages.IScriptLanguage;
import com.cyvafen.squish.model.scriptlanguages.ScriptLanguagesFactory;
import com.cyvafen.squish.tools.ToolsFactory;

import java.io.File;
import java.util.List;

/**
 * Parses a feature file through FeatureParser (and the tool's scripthelper) and prints the model.
 * Arguments: [feature file] [tool install directory]; the defaults are the test suite_cart and
 * stubs/squish.
 */
public class ParseFeatureExample {
    public static void main(String[] args) throws Exception {
        // With no argument, the feature file is found on the class path next to this class, in
        // suite_cart/tst_add.
        File feature = args.length > 0 ? new File(args[0])
                : new File(ParseFeatureExample.class.getResource("suite_cart/tst_add/test.feature").toURI());
        // The tool directory has to be set before parseFile is called.
        ToolsFactory.setSquishDirectory(new File(args.length > 1 ? args[1] : "stubs/squish").getCanonicalPath());
        try {
            FeatureFileModel model = FeatureParser.parseFile(feature,
                    ScriptLanguagesFactory.getScriptLanguageForId(IScriptLanguage.Id.Python));
            System.out.println("Feature file " + feature + ", tags " + model.getTags());
            for (FeatureFileProblem problem : model.getProblems())
                System.out.println("  problem at line " + problem.getLine() + ": " + problem.getMessage());
            for (Feature f : model.getFeatures()) {
                System.out.println("Feature '" + f.getTitle() + "' lines " + f.getStartLine() + "-" + f.getEndLine());
                if (f.getBackground() != null)
                    print("  Background", f.getBackground().getTitle(), f.getBackground().getStartLine(),
                            f.getBackground().getSteps());
                for (Scenario s : f.getScenarios()) {
                    print("  Scenario", s.getTitle(), s.getStartLine(), s.getSteps());
                    if (s.getExamples() != null)
                        for (List<TableCell> row : s.getExamples().getTable()) {
                            StringBuilder cells = new StringBuilder();
                            for (TableCell cell : row)
                                cells.append(" | ").append(cell.getText());
                            System.out.println("      example row, line " + row.get(0).getLine() + ":" + cells);
                        }
                }
            }
        } finally {
            // Runs after both success and failure, so the parser's state does not outlive this
            // run.
            FeatureParser.reset();
        }
    }

    /**
     * Prints a header with the title and start line, then one line per step with its line range. A
     * step's table and multi-line text are added only when they are not empty.
     */
    private static void print(String kind, String title, int line, List<? extends Step> steps) throws Exception {
        System.out.println(kind + " '" + title + "' line " + line);
        for (Step step : steps) {
            System.out.println("    " + step.getStartLine() + "-" + step.getEndLine() + ": " + step.getText()
                    + (step.getTableArguments().isEmpty() ? "" : " table " + step.getTableArguments())
                    + (step.getMultiLineText().isEmpty() ? "" : " text " + step.getMultiLineText()));
            // Each matching implementation is printed as file:line; a step with no match prints
            // nothing here.
            for (Step.StepImplementationLocation impl : step.getMatchingImplementations())
                System.out.println("      implemented at " + impl.getFile() + ":" + impl.getLine());
        }
    }
}
