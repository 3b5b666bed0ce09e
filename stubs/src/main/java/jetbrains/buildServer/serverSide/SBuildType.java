// Stand-in for TeamCity's build configuration (the host program can't be had): its build features.
package jetbrains.buildServer.serverSide;

import java.util.Collection;

public class SBuildType {
    private final Collection<SBuildFeatureDescriptor> buildFeatures;

    public SBuildType(Collection<SBuildFeatureDescriptor> buildFeatures) {
        this.buildFeatures = buildFeatures;
    }

    public Collection<SBuildFeatureDescriptor> getBuildFeatures() {
        return buildFeatures;
    }
}
