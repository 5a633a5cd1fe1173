package com.welrarex.middleware.callback;

/**
 * Single-method interface, so callers may pass a lambda for rValue.
 */
public interface RecognitionCallback {
    void onRecognitionCallback(String rValue);
}
