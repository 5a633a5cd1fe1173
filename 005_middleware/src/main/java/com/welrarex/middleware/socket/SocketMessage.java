/*
 * Empty type that decrypted socket payloads are parsed into.
 */
package com.welrarex.middleware.socket;

class SocketMessage {
}
