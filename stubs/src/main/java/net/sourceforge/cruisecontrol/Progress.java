// Stand-in for CruiseControl's build progress callback (the host program can't be had here);
// the builder only hands it on.
package net.sourceforge.cruisecontrol;

public interface Progress {
}
