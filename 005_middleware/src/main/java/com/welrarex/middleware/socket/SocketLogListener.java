/*
 * Logs each socket event it is registered for, with its tag and only the first argument, or null
 * when there is none.
 */
package com.welrarex.middleware.socket;

import com.welrarex.middleware.log.LogcatManager;

import io.socket.emitter.Emitter;

class SocketLogListener implements Emitter.Listener {
    private final String tag;

    public SocketLogListener(String tag) {
        this.tag = tag;
    }

    @Override
    public void call(Object... args) {
        Object obj = (args == null || args.length <= 0) ? null : args[0];
        LogcatManager.printLogcat("SocketClient %s %s", tag, obj);
    }
}
