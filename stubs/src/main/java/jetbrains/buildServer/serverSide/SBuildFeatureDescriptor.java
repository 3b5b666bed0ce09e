// Stand-in for TeamCity's build feature settings (the host program can't be had): type and parameters.
package jetbrains.buildServer.serverSide;

import java.util.Map;

public class SBuildFeatureDescriptor {
    private final String type;
    private final Map<String, String> parameters;

    public SBuildFeatureDescriptor(String type, Map<String, String> parameters) {
        this.type = type;
        this.parameters = parameters;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
