// Stand-in for CruiseControl's configuration checks (the host program can't be had here).
package net.sourceforge.cruisecontrol.util;

import net.sourceforge.cruisecontrol.CruiseControlException;

public final class ValidationHelper {

    private ValidationHelper() {
    }

    /** Fails when a required attribute of a plugin's config element is missing or empty. */
    public static void assertNotEmpty(String value, String attribute, Class<?> plugin) throws CruiseControlException {
        if (value == null || value.length() == 0) {
            throw new CruiseControlException("'" + attribute + "' is required for " + plugin.getSimpleName());
        }
    }
}
