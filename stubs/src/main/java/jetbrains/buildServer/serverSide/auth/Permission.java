// Stand-in for TeamCity's permissions (the host program can't be had).
package jetbrains.buildServer.serverSide.auth;

public enum Permission {
    CHANGE_SERVER_SETTINGS
}
