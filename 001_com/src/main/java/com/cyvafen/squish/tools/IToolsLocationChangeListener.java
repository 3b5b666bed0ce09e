package com.cyvafen.squish.tools;

/**
 * Is told when the Squish directory the tools are run from changes.
 */
public interface IToolsLocationChangeListener {
    /**
     * oldLocation is the directory used before the change, newLocation the one now in use.
     */
    void toolsLocationUpdated(String oldLocation, String newLocation);
}
