/*
 * Forwards info, error and warning messages to the TeamCity server log, with warning mapped onto
 * the logger's warn level.
 */
package com.cyvafen.squish.teamcity.testcenter;

import jetbrains.buildServer.log.Loggers;

public class ServerLogger {
    public void info(String msg) {
        Loggers.SERVER.info(msg);
    }
    
    public void error(String msg) {
        Loggers.SERVER.error(msg);
    }
    
    public void warning(String msg) {
        Loggers.SERVER.warn(msg);
    }
}
