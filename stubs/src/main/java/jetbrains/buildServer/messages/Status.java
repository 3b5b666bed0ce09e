// Stand-in for TeamCity's build message status (the host program can't be had).
package jetbrains.buildServer.messages;

public enum Status {
    NORMAL, ERROR
}
