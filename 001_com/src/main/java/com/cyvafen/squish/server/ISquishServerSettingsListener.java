package com.cyvafen.squish.server;

/**
 * Is told of each change made to the squishserver's registered applications and paths.
 */
public interface ISquishServerSettingsListener {
    void autAdded(String appName, String appDir);

    void autRemoved(String appName, String appDir);

    void appPathAdded(String appDir);

    void appPathRemoved(String appDir);

    void attachableAutAdded(String appName, String host, String port);

    /**
     * Removal gets host and port as one string, whereas attachableAutAdded gets them apart.
     */
    void attachableAutRemoved(String appName, String hostAndPort);

    void autTimeoutSet(int autTimeout);
}
