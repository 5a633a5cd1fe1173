/*
 * Logs a socket event by its tag and its first argument, or null when the event has no arguments.
 * SocketClient uses it for disconnect and connect_error.
 */
package com.welrarex.middleware.socket;

import io.socket.emitter.Emitter;

import com.welrarex.middleware.log.LogcatManager;

class SocketLogListener implements Emitter.Listener {

    private final String tag;

    public SocketLogListener(String tag) {
        this.tag = tag;
    }

    @Override
    public void call(Object... args) {
        Object firstArg = null;
        if (args != null && args.length > 0)
            firstArg = args[0];
        LogcatManager.printLogcat("SocketClient %s %s", tag, firstArg);
    }

}
