// Stand-in for TeamCity's tab position constraint (the host program can't be had).
package jetbrains.buildServer.web.openapi;

import java.util.List;

public class PositionConstraint {
    private final List<String> after;
    private final List<String> before;

    private PositionConstraint(List<String> after, List<String> before) {
        this.after = after;
        this.before = before;
    }

    public static PositionConstraint between(List<String> after, List<String> before) {
        return new PositionConstraint(after, before);
    }
}
