/*
 * Keeps one socket.io connection tied to a device serial number: on connect it emits a login
 * carrying the serial, and it listens for commands on an event named after that serial. Each
 * command is Base64-decoded, decrypted with AES under a key built from the serial, and parsed from
 * JSON into a Message; type "uploadLog" starts an UploadLogCall with the message's date and
 * document number. Calling connect again while disconnected reuses the socket and moves the
 * command listener to the new serial's event.
 */
package com.welrarex.middleware.socket;

import android.util.Base64;

import com.welrarex.middleware.http.call.UploadLogCall;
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
     * Names the command event and builds the decryption key, so changing it means moving the
     * listener.
     */
    private String serialNumber;

    private Socket socket = null;

    private final Emitter.Listener connectListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            LogcatManager.printLogcat("SocketClient connect call");
            // Login payload is {"rid":"<serial>"}.
            socket.emit("login", String.format("{\"rid\":\"%s\"}", serialNumber));
        }
    };

    private final Emitter.Listener messageListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            LogcatManager.printLogcat("SocketClient event call %s", args);
            String json = null;
            // Without arguments json stays null.
            if (args != null && args.length != 0) {
                json = decrypt((String) args[0]);
            }
            LogcatManager.printLogcat("SocketClient event json %s", json);
            Message msg = JsonUtil.fromJson(json, Message.class);
            if (null != msg) {
                // Any other message type is ignored.
                switch (msg.type) {
                    case "uploadLog":
                        new UploadLogCall(msg.rq, msg.djbh).execute();
                        break;
                }
            }
        }
    };

    // Key is the serial number padded with '0' to 32 bytes
    private String decrypt(String content) {
        try {
            // A 32-byte key selects AES-256; a serial "ABC123" fills 6 bytes and the character '0'
            // fills the other 26.
            byte[] keyBytes = new byte[32];
            // Uses the platform's default charset; a serial longer than 32 bytes makes the copy
            // throw, which ends in the null return.
            byte[] serialBytes = serialNumber.getBytes();
            System.arraycopy(serialBytes, 0, keyBytes, 0, serialBytes.length);
            for (int i = serialBytes.length; i < keyBytes.length; ++i) {
                keyBytes[i] = '0';
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] data = Base64.decode(content, Base64.NO_PADDING);
            data = cipher.doFinal(data);
            return new String(data, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, from the key to decoding or decryption, yields null.
        return null;
    }

    public void connect(String serialNumber) {
        LogcatManager.printLogcat("SocketClient connect()");

        // While connected, a new serial is ignored entirely.
        if (!isConnected()) {

            // An existing socket listens for the events of the new serial number from now on.
            if (this.socket != null) {
                this.socket.off(this.serialNumber, messageListener);
                this.socket.on(serialNumber, messageListener);
            }
            this.serialNumber = serialNumber;

            // The socket and its lifecycle listeners are created only once.
            if (this.socket == null) {

                this.socket = IO.socket(URI.create("http://socket.example:2929"));

                this.socket.on(Socket.EVENT_CONNECT, connectListener);
                this.socket.on(this.serialNumber, messageListener);

                this.socket.on(Socket.EVENT_CONNECTING, new LabeledListener("connecting"));
                this.socket.on(Socket.EVENT_DISCONNECT, new LabeledListener("disconnect"));
                this.socket.on(Socket.EVENT_ERROR, new LabeledListener("error"));
                this.socket.on(Socket.EVENT_MESSAGE, new LabeledListener("message"));
            }
            // Runs for both a new and a reused socket.
            this.socket.connect();//socket连接
        }
    }


    public boolean isConnected() {
        // False before the first connect call.
        return null != this.socket && this.socket.connected();
    }
}
