/*
 * Registers a TeamCity build runner that pushes test results to the test center, with edit and
 * view JSPs taken from the plugin resources. The constructor registers the instance with the run
 * type registry, so creating it makes the runner available. Runner settings use the keys
 * testcenter.project, testcenter.batch and testcenter.labels. getDefaultRunnerProperties seeds all
 * three as empty, and the nested processor reports each one that is empty or null, so the defaults
 * alone do not pass validation.
 */
package com.cyvafen.squish.teamcity.testcenter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jetbrains.buildServer.serverSide.InvalidProperty;
import jetbrains.buildServer.serverSide.PropertiesProcessor;
import jetbrains.buildServer.serverSide.RunType;
import jetbrains.buildServer.serverSide.RunTypeRegistry;
import jetbrains.buildServer.util.PropertiesUtil;
import jetbrains.buildServer.web.openapi.PluginDescriptor;

import org.jetbrains.annotations.NotNull;

public class SquishTestCenterRunType extends RunType {

    /**
     * Used to resolve plugin resource paths for the JSP getters.
     */
    private final PluginDescriptor myPluginDescriptor;
    private String viewRunnerJspPath;
    private String runnerJspPath;
    
    public SquishTestCenterRunType(RunTypeRegistry runTypeRegistry, PluginDescriptor pluginDescriptor) {
        this.myPluginDescriptor = pluginDescriptor;
        runnerJspPath = pluginDescriptor.getPluginResourcesPath("edit_STC_RunParams.jsp");
        viewRunnerJspPath = pluginDescriptor.getPluginResourcesPath("view_STC_RunParams.jsp");
        
        runTypeRegistry.registerRunType(this);
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return "Squish Test Center";
    }

    /**
     * A new processor is returned on each call; it holds no state, so any instance behaves the
     * same.
     */
    @Override
    public PropertiesProcessor getRunnerPropertiesProcessor() {
        return new SquishTestCenterPropertiesProcessor();
    }

    /**
     * Identifier of the runner, separate from the SquishTestCenter-BuildFeature type the listener
     * matches.
     */
    @Override
    @NotNull
    public String getType() {
        return "SquishTestCenter";
    }

    @Override
    @NotNull
    public String getDescription() {
        return "Push test results to Squish Test Center";
    }

    @Override
    public String getEditRunnerParamsJspFilePath() {
        return this.myPluginDescriptor.getPluginResourcesPath("edit_STC_RunParams.jsp");
    }

    @Override
    public String getViewRunnerParamsJspFilePath() {
        return this.myPluginDescriptor.getPluginResourcesPath("view_STC_RunParams.jsp");
    }

    /**
     * The defaults use the same "testcenter.*" keys that the processor below validates.
     */
    @Override
    public Map<String, String> getDefaultRunnerProperties() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("testcenter.project", "");
        parameters.put("testcenter.batch", "");
        parameters.put("testcenter.labels", "");

        return parameters;
    }

    /**
     * Returns one InvalidProperty per empty or absent key, so an empty list means all three values
     * are present.
     */
    static class SquishTestCenterPropertiesProcessor implements PropertiesProcessor
    {
        @Override
        public Collection<InvalidProperty> process(Map<String, String> properties) {
            List<InvalidProperty> result = new Vector<>();

            String project = properties.get("testcenter.project");
            String batch = properties.get("testcenter.batch");
            String labels = properties.get("testcenter.labels");

            if (PropertiesUtil.isEmptyOrNull(project)) {
                result.add(new InvalidProperty("testcenter.project", "Project name must be specified."));
            }
            if (PropertiesUtil.isEmptyOrNull(batch)) {
                result.add(new InvalidProperty("testcenter.batch", "Batch name must be specified"));
            }
            // Labels are required here, while the build feature accepts empty labels.
            if (PropertiesUtil.isEmptyOrNull(labels)) {
                result.add(new InvalidProperty("testcenter.labels", "Labels name must be specified"));
            }

            return result;
        }
    }
}
