// Stand-in for Bamboo's outcome of a task.
package com.atlassian.bamboo.task;

public enum TaskState {
    SUCCESS, FAILED
}
