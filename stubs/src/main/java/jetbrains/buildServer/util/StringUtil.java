// Stand-in for TeamCity's string helpers (the host program can't be had).
package jetbrains.buildServer.util;

public final class StringUtil {
    public static boolean isEmptyOrSpaces(String value) {
        return value == null || value.trim().isEmpty();
    }
}
