// Stand-in for Bamboo's task result builder: success unless marked failed or a collated test failed.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.test.TestCollectionResult;

public class TaskResultBuilder {
    private final TaskContext taskContext;
    private TaskState state = TaskState.SUCCESS;

    private TaskResultBuilder(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public static TaskResultBuilder newBuilder(TaskContext taskContext) {
        return new TaskResultBuilder(taskContext);
    }

    public TaskResultBuilder failed() {
        state = TaskState.FAILED;
        return this;
    }

    /** Fails the result when a test collated for the task failed. */
    public TaskResultBuilder checkTestFailures() {
        for (TestCollectionResult result : taskContext.getTestCollectionResults()) {
            if (!result.getFailedTestResults().isEmpty()) {
                state = TaskState.FAILED;
            }
        }
        return this;
    }

    public TaskResult build() {
        return new TaskResult(state);
    }
}
