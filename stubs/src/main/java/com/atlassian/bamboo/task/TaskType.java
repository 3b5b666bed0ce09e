// Stand-in for Bamboo's task type: what the host calls to run a task.
package com.atlassian.bamboo.task;

public interface TaskType {
    TaskResult execute(TaskContext taskContext) throws TaskException;
}
