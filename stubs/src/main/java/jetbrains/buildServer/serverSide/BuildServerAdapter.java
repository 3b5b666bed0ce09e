// Stand-in for TeamCity's build server listener adapter (the host program can't be had).
package jetbrains.buildServer.serverSide;

public class BuildServerAdapter {
    public void beforeBuildFinish(SRunningBuild runningBuild) {
    }
}
