// Stand-in for Bamboo's exception a task throws when it cannot run.
package com.atlassian.bamboo.task;

public class TaskException extends Exception {
    private static final long serialVersionUID = 1L;
}
