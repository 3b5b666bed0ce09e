package com.cyvafen.squish.server;

import com.cyvafen.squish.util.ILogListener;

/**
 * Is told of the squishserver's output (msgReceived), of its exit and of changes to its settings.
 */
public interface ISquishServerListener extends ILogListener {
    void serverProcessExited(int exitCode);

    void settingsReset();

    void serverUninitialized();
}
