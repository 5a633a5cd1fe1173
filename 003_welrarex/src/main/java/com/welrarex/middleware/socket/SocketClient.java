/*
 * Keeps one socket.io connection to a fixed server, logs in with the device serial rid on connect,
 * and listens on an event named after that serial. Each event payload is Base64 text,
 * AES-decrypted with a key built from rid and parsed as a Message. An uploadLog message starts a
 * LogUploadCall with the message's rq and djbh. A later connect with another serial moves the
 * listener on the existing socket to the new event name.
 */
package com.welrarex.middleware.socket;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import android.util.Base64;

import com.welrarex.middleware.http.call.LogUploadCall;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.JsonUtil;

import java.net.URI;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SocketClient {

    /**
     * Device serial, used as the login id, the event name and the key source; set by connect.
     */
    private String rid;
    private Socket socket = null;

    private final Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogcatManager.printLogcat("SocketClient connect call");
            // Reads rid when the connect fires, so a serial changed by connect is the one sent.
            socket.emit("login", String.format("{\"rid\":\"%s\"}", rid));
        }
    };

    // 以 rid 补 '0' 到 32 字节作为 AES 密钥解密
    private String decrypt(String content) {
        try {
            // The key is 32 bytes, so AES-256. For example, an 8-byte rid fills bytes 0 to 7 and
            // bytes 8 to 31 become the character '0'.
            byte[] keyData = new byte[32];
            byte[] key = rid.getBytes();
            System.arraycopy(key, 0, keyData, 0, key.length);
            for (int i = key.length; i < keyData.length; i++) {
                keyData[i] = '0';
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(keyData, "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] dst = Base64.decode(content, Base64.NO_PADDING);
            byte[] result = cipher.doFinal(dst);
            return new String(result, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private final Emitter.Listener eventListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                LogcatManager.printLogcat("SocketClient event call %s", args);
                String json = null;
                if (args != null && args.length != 0)
                    json = decrypt((String) args[0]);
                LogcatManager.printLogcat("SocketClient event json %s", json);
                final Message message = JsonUtil.fromJson(json, Message.class);
                if (message != null) {
                    // Only uploadLog acts; every other type is ignored.
                    switch (message.type) {
                        case "uploadLog":
                            new LogUploadCall(message.rq, message.djbh).execute();
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                LogcatManager.printLogcat(e);
            }
        }
    };

    public void connect(String sn) {
        LogcatManager.printLogcat("SocketClient connect()");
        // Nothing changes while the socket is connected, so the serial cannot be switched on a
        // live connection.
        if (!isConnected()) {
            // An existing socket listens for the events of the new serial from now on.
            if (socket != null) {
                socket.off(this.rid, eventListener);
                socket.on(sn, eventListener);
            }
            this.rid = sn;
            if (socket == null) {
                socket = IO.socket(URI.create("http://api.vendor.example:2929"));
                socket.on("connect", connectListener);
                socket.on(sn, eventListener);
                socket.on("disconnect", new SocketLogListener("disconnect"));
                socket.on("connect_error", new SocketLogListener("error"));
            }
            socket.connect();
        }
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

}
