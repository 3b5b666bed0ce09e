// Stand-in for TeamCity's server paths (the host program can't be had): the config directory lies
// in the data directory.
package jetbrains.buildServer.serverSide;

import java.io.File;

public class ServerPaths {
    private final String dataDirectory;

    public ServerPaths(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public String getConfigDir() {
        return new File(dataDirectory, "config").getPath();
    }
}
