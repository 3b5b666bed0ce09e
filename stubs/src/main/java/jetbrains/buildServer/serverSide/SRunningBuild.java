// Stand-in for TeamCity's running build (the host program can't be had): its build type, artifacts
// directory, build log and a resolver for its parameters.
package jetbrains.buildServer.serverSide;

import java.io.File;
import java.util.Map;

import jetbrains.buildServer.parameters.ValueResolver;
import jetbrains.buildServer.serverSide.buildLog.BuildLog;

public class SRunningBuild {
    private final SBuildType buildType;
    private final File artifactsDirectory;
    private final ValueResolver valueResolver;
    private final BuildLog buildLog = new BuildLog();

    public SRunningBuild(SBuildType buildType, File artifactsDirectory, Map<String, String> parameters) {
        this.buildType = buildType;
        this.artifactsDirectory = artifactsDirectory;
        this.valueResolver = new ValueResolver(parameters);
    }

    public SBuildType getBuildType() {
        return buildType;
    }

    public File getArtifactsDirectory() {
        return artifactsDirectory;
    }

    public ValueResolver getValueResolver() {
        return valueResolver;
    }

    public BuildLog getBuildLog() {
        return buildLog;
    }
}
