/*
 * Logs socket events: each instance prints its fixed label with the event's first argument, or
 * null when none arrived.
 */
package com.welrarex.middleware.socket;

import com.welrarex.middleware.log.LogcatManager;

import io.socket.emitter.Emitter;

class LabeledListener implements Emitter.Listener {

    private final String label;

    public LabeledListener(String label) {
        this.label = label;
    }

    @Override
    public void call(Object... args) {
        LogcatManager.printLogcat("SocketClient %s %s", label, args != null && args.length > 0 ? args[0] : null);
    }
}
