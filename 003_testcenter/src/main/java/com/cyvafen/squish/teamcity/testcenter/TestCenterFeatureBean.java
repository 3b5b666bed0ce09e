/*
 * Returns the fixed parameter key names under which the build feature stores its project, batch,
 * labels and result-file settings; TestCenterFeature and the listener read parameters through
 * these keys.
 */
package com.cyvafen.squish.teamcity.testcenter;

import org.jetbrains.annotations.NotNull;

public class TestCenterFeatureBean
{
    @NotNull
    public String getStcProject()
    {
        return "stc_project";
    }

    @NotNull
    public String getStcBatch()
    {
        return "stc_batch";
    }

    @NotNull
    public String getStcLabels()
    {
        return "stc_labels";
    }

    @NotNull
    public String getStcResultFiles()
    {
        return "stc_result_files";
    }
}
