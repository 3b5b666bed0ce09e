// Stand-in for TeamCity's web controller manager (the host program can't be had): controllers by
// request path.
package jetbrains.buildServer.web.openapi;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.servlet.mvc.Controller;

public class WebControllerManager {
    private final Map<String, Controller> controllers = new HashMap<>();

    public void registerController(String path, Controller controller) {
        controllers.put(path, controller);
    }

    public Controller getController(String path) {
        return controllers.get(path);
    }
}
