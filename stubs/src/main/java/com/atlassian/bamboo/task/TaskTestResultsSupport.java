// Stand-in for Bamboo's mark of a task configurator whose task produces test results.
package com.atlassian.bamboo.task;

public interface TaskTestResultsSupport {
    boolean taskProducesTestResults(TaskDefinition taskDefinition);
}
