// Stand-in for Bamboo's build logger: keeps the build log of one task run in memory.
package com.atlassian.bamboo.build.logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuildLogger {
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    public void addBuildLogEntry(String entry) {
        log.add(entry);
    }

    public void addErrorLogEntry(String entry) {
        log.add("ERROR: " + entry);
    }

    /** The log lines in the order they were added (host side: what the build page shows). */
    public List<String> getBuildLog() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }
}
