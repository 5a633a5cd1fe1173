/*
 * Base listener with empty event methods; subclasses override only the events they handle, and the
 * constants name progress types and model choices.
 */
package com.welrarex.middleware.callback;

public class MiddlewareEventCallback {

    /**
     * Progress and model constants reuse the values 0 to 2, so their meaning depends on which
     * parameter carries them.
     */
    public static final int PROGRESS_LOAD = 0;
    public static final int PROGRESS_LEARN = 1;
    public static final int PROGRESS_IMPORT = 2;

    public static final int MODEL_LATEST = 0;
    public static final int MODEL_CURRENT = 1;
    public static final int MODEL_DECIDE = 2;

    public void onInit(int status) {
    }

    public void onClearFeature() {
    }

    public void onLoadProgressChange(int progress, int type) {

    }

    public void onUnbindDevice(boolean result, int errorCode) {
    }

    public void onPreLearn(int state) {
    }

    public void onUpdateStoreInfoResult(boolean status) {
    }

    public void onRecognition(String[] data) {
    }
}
