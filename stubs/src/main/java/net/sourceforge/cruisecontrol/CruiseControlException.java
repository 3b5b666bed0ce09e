// Stand-in for CruiseControl's checked exception (the host program can't be had here).
package net.sourceforge.cruisecontrol;

public class CruiseControlException extends Exception {

    public CruiseControlException(String message) {
        super(message);
    }

    public CruiseControlException(String message, Throwable cause) {
        super(message, cause);
    }
}
