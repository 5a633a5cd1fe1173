package com.welrarex.middleware.callback;

/**
 * Single-method interface, so callers may pass a lambda for resultJson.
 */
public interface RecognitionCallback {
    void onRecognitionCallback(String resultJson);
}
