// Stand-in for TeamCity's build server (the host program can't be had): keeps its listeners and
// tells them when a build is about to finish.
package jetbrains.buildServer.serverSide;

import java.util.ArrayList;
import java.util.List;

public class SBuildServer {
    private final List<BuildServerAdapter> listeners = new ArrayList<>();

    public void addListener(BuildServerAdapter listener) {
        listeners.add(listener);
    }

    /** The host's part: called when the build's steps are done, before it is marked finished. */
    public void fireBeforeBuildFinish(SRunningBuild runningBuild) {
        for (BuildServerAdapter listener : listeners) {
            listener.beforeBuildFinish(runningBuild);
        }
    }
}
