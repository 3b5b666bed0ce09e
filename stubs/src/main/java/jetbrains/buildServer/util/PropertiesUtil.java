// Stand-in for TeamCity's properties helpers (the host program can't be had).
package jetbrains.buildServer.util;

public final class PropertiesUtil {
    public static boolean isEmptyOrNull(String value) {
        return value == null || value.isEmpty();
    }
}
