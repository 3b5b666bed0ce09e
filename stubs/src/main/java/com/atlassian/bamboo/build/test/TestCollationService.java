// Stand-in for Bamboo's test collation service: finds a task's result file under the working
// directory, has the collector read it and keeps the tests on the task context.
package com.atlassian.bamboo.build.test;

import com.atlassian.bamboo.task.TaskContext;

import java.io.File;

public class TestCollationService {
    /** The file pattern is taken as a path relative to the working directory. */
    public void collateTestResults(TaskContext taskContext, String filePattern, TestReportCollector collector) {
        File file = new File(taskContext.getWorkingDirectory(), filePattern);
        if (!file.isFile()) {
            taskContext.getBuildLogger().addErrorLogEntry("No test result file found: " + file);
            return;
        }
        try {
            taskContext.getTestCollectionResults().add(collector.collect(file));
        } catch (Exception e) {
            taskContext.getBuildLogger().addErrorLogEntry("Failed to read test results from " + file + ": " + e);
        }
    }
}
