// Stand-in for TeamCity's build feature type (the host program can't be had).
package jetbrains.buildServer.serverSide;

import java.util.Map;

public abstract class BuildFeature {
    public abstract String getType();

    public abstract String getDisplayName();

    public abstract String getEditParametersUrl();

    public abstract String describeParameters(Map<String, String> params);

    public abstract boolean isMultipleFeaturesPerBuildTypeAllowed();

    public abstract boolean isRequiresAgent();

    public abstract PropertiesProcessor getParametersProcessor();
}
