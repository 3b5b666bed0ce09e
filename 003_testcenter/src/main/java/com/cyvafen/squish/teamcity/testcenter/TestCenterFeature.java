/*
 * Defines the build feature of type SquishTestCenter-BuildFeature, which SquishTestCenterListener
 * looks for when a build finishes. Its parameters are read under the key names from
 * TestCenterFeatureBean, both when they are summarised for the UI and when they are validated.
 * Several instances may be attached to one build configuration, and the feature runs without an
 * agent.
 */
package com.cyvafen.squish.teamcity.testcenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.serverSide.BuildFeature;
import jetbrains.buildServer.serverSide.InvalidProperty;
import jetbrains.buildServer.serverSide.PropertiesProcessor;
import jetbrains.buildServer.util.PropertiesUtil;
import jetbrains.buildServer.web.openapi.PluginDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestCenterFeature extends BuildFeature
{
    /**
     * JSP for editing the feature's parameters, resolved once from the plugin resources.
     */
    private final String myEditUrl;
    private final TestCenterFeatureBean myBean;

    public TestCenterFeature(@NotNull final TestCenterFeatureBean bean,
            @NotNull final PluginDescriptor descriptor)
    {
        this.myBean = bean;
        myEditUrl = descriptor.getPluginResourcesPath("SquishTestCenterFeature.jsp");
    }

    @NotNull
    @Override
    public String getType()
    {
        // Must equal the type string compared in SquishTestCenterListener.beforeBuildFinish, or
        // that listener never uploads.
        return "SquishTestCenter-BuildFeature";
    }

    @Override
    @NotNull
    public String getDisplayName()
    {
        return "Squish Test Center";
    }

    @Override
    @Nullable
    public String getEditParametersUrl()
    {
        return myEditUrl;
    }

    /**
     * Builds the summary from raw, unresolved parameter values. Project P, batch B and empty
     * labels give the project-and-batch sentence ending in "without any labels". Absent values
     * appear as null.
     */
    @Override
    @NotNull
    public String describeParameters(@NotNull final Map<String, String> params)
    {
        String project = params.get(myBean.getStcProject());
        String batch = params.get(myBean.getStcBatch());
        String labels = params.get(myBean.getStcLabels());

        String desc = "Results with be send to Squish Test Center for project \"" + project + "\" and batch \"" + batch + "\"";
        if (PropertiesUtil.isEmptyOrNull(labels)) {
            return desc + " without any labels";
        } else {
            return desc + " with labels \"" + labels + "\"";
        }
    }

    /**
     * Allowing several features lets one configuration upload to more than one project or batch;
     * the listener handles each in turn.
     */
    @Override
    public boolean isMultipleFeaturesPerBuildTypeAllowed()
    {
        return true;
    }

    /**
     * False because the upload runs on the server in beforeBuildFinish.
     */
    @Override
    public boolean isRequiresAgent()
    {
        return false;
    }

    /**
     * Project, batch and result files are required; labels may be empty.
     */
    @Override
    @Nullable
    public PropertiesProcessor getParametersProcessor()
    {
        return new PropertiesProcessor() {
            public Collection<InvalidProperty> process(Map<String, String> properties)
            {
                List<InvalidProperty> result = new ArrayList<>();

                String project = properties.get(myBean.getStcProject());
                String batch = properties.get(myBean.getStcBatch());
                String labels = properties.get(myBean.getStcLabels());

                if(PropertiesUtil.isEmptyOrNull(project)) {
                    result.add(new InvalidProperty(myBean.getStcProject(), "Project name must be specified!"));
                }
                if(PropertiesUtil.isEmptyOrNull(batch)) {
                    result.add(new InvalidProperty(myBean.getStcBatch(), "Batch name must be specified!"));
                }
                String result_files = properties.get(myBean.getStcResultFiles());
                if(PropertiesUtil.isEmptyOrNull(result_files)) {
                    result.add(new InvalidProperty(myBean.getStcResultFiles(), "Result files must be specified!"));
                }
                return result;
            }
        };
    }
}
