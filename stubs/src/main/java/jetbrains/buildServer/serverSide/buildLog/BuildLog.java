// Stand-in for TeamCity's build log (the host program can't be had): keeps the messages, each as
// "[STATUS] text".
package jetbrains.buildServer.serverSide.buildLog;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.messages.Status;

public class BuildLog {
    private final List<String> messages = new ArrayList<>();

    public void message(String text, Status status, MessageAttrs attrs) {
        // The attributes are dropped here, unlike TeamCity's build log, which keeps them with the
        // message.
        messages.add("[" + status + "] " + text);
    }

    public List<String> getMessages() {
        return messages;
    }
}
