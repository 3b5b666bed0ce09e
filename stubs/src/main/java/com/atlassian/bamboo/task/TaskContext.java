// Stand-in for Bamboo's task context: what one run of a task gets from the host (its id and
// description, working directory, configuration and build logger), and the tests collated in it.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.build.test.TestCollectionResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskContext {
    private final long id;
    private final String userDescription;
    private final File workingDirectory;
    private final Map<String, String> configurationMap;
    private final BuildLogger buildLogger;
    private final List<TestCollectionResult> testCollectionResults = new ArrayList<TestCollectionResult>();

    public TaskContext(long id, String userDescription, File workingDirectory, Map<String, String> configurationMap, BuildLogger buildLogger) {
        this.id = id;
        this.userDescription = userDescription;
        this.workingDirectory = workingDirectory;
        this.configurationMap = configurationMap;
        this.buildLogger = buildLogger;
    }

    public long getId() {
        return id;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public Map<String, String> getConfigurationMap() {
        return configurationMap;
    }

    public BuildLogger getBuildLogger() {
        return buildLogger;
    }

    /** Host side: the tests the test collation service read for this task. */
    public List<TestCollectionResult> getTestCollectionResults() {
        return testCollectionResults;
    }
}
