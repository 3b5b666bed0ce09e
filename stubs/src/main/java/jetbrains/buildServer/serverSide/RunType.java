// Stand-in for TeamCity's build runner type (the host program can't be had).
package jetbrains.buildServer.serverSide;

import java.util.Map;

public abstract class RunType {
    public abstract String getType();

    public abstract String getDisplayName();

    public abstract String getDescription();

    public abstract PropertiesProcessor getRunnerPropertiesProcessor();

    public abstract String getEditRunnerParamsJspFilePath();

    public abstract String getViewRunnerParamsJspFilePath();

    public abstract Map<String, String> getDefaultRunnerProperties();
}
