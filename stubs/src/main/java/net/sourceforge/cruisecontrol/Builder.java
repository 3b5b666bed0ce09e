// Stand-in for CruiseControl's builder base class (the host program can't be had here):
// only what the project's builder calls.
package net.sourceforge.cruisecontrol;

import java.util.Map;

import org.jdom.Element;

public abstract class Builder {

    /** Checks the builder's configuration before a build; the base class has nothing to check. */
    public void validate() throws CruiseControlException {
    }

    public abstract Element build(Map<String, String> buildProperties, Progress progress) throws CruiseControlException;

    public abstract Element buildWithTarget(Map<String, String> buildProperties, String target, Progress progress)
            throws CruiseControlException;
}
