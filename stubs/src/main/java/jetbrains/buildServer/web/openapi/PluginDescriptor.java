// Stand-in for TeamCity's plugin descriptor (the host program can't be had): a plugin's web
// resources are served under /plugins/<name>/.
package jetbrains.buildServer.web.openapi;

public class PluginDescriptor {
    private final String pluginName;

    public PluginDescriptor(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getPluginResourcesPath() {
        return "/plugins/" + pluginName + "/";
    }

    public String getPluginResourcesPath(String relativePath) {
        return getPluginResourcesPath() + relativePath;
    }
}
