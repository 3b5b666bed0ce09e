// Stand-in for TeamCity's runner type registry (the host program can't be had): runner types by type.
package jetbrains.buildServer.serverSide;

import java.util.HashMap;
import java.util.Map;

public class RunTypeRegistry {
    private final Map<String, RunType> runTypes = new HashMap<>();

    public void registerRunType(RunType runType) {
        runTypes.put(runType.getType(), runType);
    }

    public RunType findRunType(String type) {
        return runTypes.get(type);
    }
}
