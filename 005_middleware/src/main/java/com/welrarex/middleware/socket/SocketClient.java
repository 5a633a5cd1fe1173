/*
 * Keeps one socket.io connection to a push server, logs in with a registration id once connected,
 * and listens for messages on an event named after that id. connect() builds the socket on first
 * use and registers every listener. Later calls only reconnect and move the message listener to
 * the new id. Each incoming payload is Base64-decoded, AES-decrypted with a key built from the
 * registration id, and parsed into SocketMessage.
 */
package com.welrarex.middleware.socket;

import android.util.Base64;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.JsonUtil;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SocketClient {

    /**
     * Used for the login emit, the event name and the decryption key, so it must be set before
     * socket.connect() fires the connect listener.
     */
    private String registrationId;

    private Socket socket = null;

    private final Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogcatManager.printLogcat("SocketClient connect call");
            socket.emit("login", String.format("{\"rid\":\"%s\"}", registrationId));
        }
    };

    private final Emitter.Listener eventListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogcatManager.printLogcat("SocketClient event call %s", args);
            // With no arguments, message stays null and no decryption is tried.
            String message = args  == null || args.length == 0 ? null : decryptMessage((String) args[0]);
            LogcatManager.printLogcat("SocketClient event json %s", message);
            SocketMessage msg = JsonUtil.fromJson(message, SocketMessage.class);
            if(msg == null){
                return;
            }
            // SocketMessage carries no action, so there is nothing to dispatch
            String action = null;
            if (action == null) {
                return;
            }
            switch (action) {

            }
        }
    };

    private String decryptMessage(String text) {
        String result = null;
        try {
            // The key is the id's bytes padded with '0' characters to 32 bytes, giving a 256-bit
            // key; a 5-byte id gets 27 '0' bytes. An id longer than 32 bytes makes arraycopy
            // throw, and the catch turns that into a null result.
            byte[] secret = new byte[32];
            byte[] rid = registrationId.getBytes();
            System.arraycopy(rid, 0, secret, 0, rid.length);
            for (int i = rid.length; i < secret.length; i++) {
                secret[i] = '0';
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(secret, "AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] data = Base64.decode(text, Base64.NO_PADDING);
            data = cipher.doFinal(data);
            result = new String(data, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void connect(String rid) {
        LogcatManager.printLogcat("SocketClient connect()");
        // Does nothing while connected, so the id cannot be changed on a live connection.
        if (!isConnected()) {
            // An existing socket listens for the events of the new id from now on.
            if (socket != null) {
                // Must run before registrationId is replaced, because off() needs the old event
                // name.
                socket.off(registrationId, eventListener);
                socket.on(rid, eventListener);
            }
            registrationId = rid;
            if(socket == null) {
                socket = IO.socket(URI.create("http://push.example:2929"));
                socket.on(Socket.EVENT_CONNECT, connectListener);
                socket.on(rid, eventListener);
                socket.on(Socket.EVENT_CONNECTING, new SocketLogListener(Socket.EVENT_CONNECTING));
                socket.on(Socket.EVENT_DISCONNECT, new SocketLogListener(Socket.EVENT_DISCONNECT));
                socket.on(Socket.EVENT_ERROR, new SocketLogListener(Socket.EVENT_ERROR));
                socket.on("message", new SocketLogListener("message"));
            }
            socket.connect();
        }
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }
}
