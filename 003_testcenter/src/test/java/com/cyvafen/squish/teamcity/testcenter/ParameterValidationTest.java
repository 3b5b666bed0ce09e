/*
 * Checks the parameter processors of the Test Center build feature and of the SquishTestCenter run
 * type. Each check feeds a processor a property map and compares the sorted names of the
 * properties it rejects against the expected list. The feature test also checks the description
 * text the feature builds from its parameters, with and without labels.
 */
package com.cyvafen.squish.teamcity.testcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jetbrains.buildServer.serverSide.InvalidProperty;
import jetbrains.buildServer.serverSide.PropertiesProcessor;
import jetbrains.buildServer.serverSide.RunType;
import jetbrains.buildServer.serverSide.RunTypeRegistry;
import jetbrains.buildServer.web.openapi.PluginDescriptor;

import org.junit.Test;

/** The build feature's and the run type's parameter checks. */
public class ParameterValidationTest {
    /**
     * The names are sorted so the comparison does not depend on the order in which the processor
     * reports problems.
     */
    private static List<String> invalid(PropertiesProcessor processor, Map<String, String> properties) {
        return processor.process(properties).stream().map(InvalidProperty::getPropertyName).sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void featureNeedsProjectBatchAndResultFilesButNoLabels() {
        TestCenterFeature feature = new TestCenterFeature(new TestCenterFeatureBean(), new PluginDescriptor("testcenter"));
        PropertiesProcessor processor = feature.getParametersProcessor();
        // Only stc_labels is given, and it is empty. The three other keys are reported, but labels
        // are not, so labels are optional.
        assertEquals(List.of("stc_batch", "stc_project", "stc_result_files"), invalid(processor, Map.of("stc_labels", "")));
        Map<String, String> params = new HashMap<>(Map.of("stc_project", "demo", "stc_batch", "b1", "stc_result_files", "results"));
        assertEquals(List.of(), invalid(processor, params));
        // With no stc_labels entry, the description names the project and batch in quotes and ends
        // with "without any labels".
        assertTrue(feature.describeParameters(params).endsWith("project \"demo\" and batch \"b1\" without any labels"));
        params.put("stc_labels", "a, b");
        assertTrue(feature.describeParameters(params).endsWith(" with labels \"a, b\""));
    }

    @Test
    public void runTypeDefaultsAreTheParametersItChecks() {
        RunTypeRegistry registry = new RunTypeRegistry();
        new SquishTestCenterRunType(registry, new PluginDescriptor("testcenter"));
        RunType runType = registry.findRunType("SquishTestCenter");
        Map<String, String> defaults = runType.getDefaultRunnerProperties();
        // Every default is rejected as given, so each default is a value the user must replace.
        assertEquals(defaults.keySet().stream().sorted().collect(Collectors.toList()),
                invalid(runType.getRunnerPropertiesProcessor(), defaults));
        // Once every value is set to "x", nothing is rejected, so the processor checks only that
        // the values are filled in.
        defaults.replaceAll((key, value) -> "x");
        assertEquals(List.of(), invalid(runType.getRunnerPropertiesProcessor(), defaults));
    }
}
