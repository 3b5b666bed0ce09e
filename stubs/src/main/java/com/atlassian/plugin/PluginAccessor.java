// Stand-in for the plugin framework's plugin accessor: handed to the task, which calls nothing on it.
package com.atlassian.plugin;

public class PluginAccessor {
}
