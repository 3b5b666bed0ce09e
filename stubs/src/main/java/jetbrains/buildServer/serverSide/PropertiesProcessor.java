// Stand-in for TeamCity's settings validator (the host program can't be had).
package jetbrains.buildServer.serverSide;

import java.util.Collection;
import java.util.Map;

public interface PropertiesProcessor {
    Collection<InvalidProperty> process(Map<String, String> properties);
}
