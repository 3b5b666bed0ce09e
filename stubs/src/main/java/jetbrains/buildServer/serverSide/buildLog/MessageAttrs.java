// Stand-in for TeamCity's build message attributes (the host program can't be had).
package jetbrains.buildServer.serverSide.buildLog;

public class MessageAttrs {
    public static MessageAttrs attrs() {
        return new MessageAttrs();
    }
}
