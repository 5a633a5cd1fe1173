/*
 * Groups two sets of int codes with a set of event hooks that do nothing by default, so a subclass
 * overrides only the hooks it needs. The PROGRESS_* and MODEL_* codes share the values 0 to 2, so
 * a bare int cannot tell the two groups apart.
 */
package com.welrarex.middleware.callback;

public class MiddlewareEventCallback {
    public static final int PROGRESS_LOAD = 0;
    public static final int PROGRESS_LEARN = 1;
    public static final int PROGRESS_IMPORT = 2;
    public static final int MODEL_LATEST = 0;
    public static final int MODEL_CURRENT = 1;
    public static final int MODEL_DECIDE = 2;

    public void onInit(int exceptionCode) {}
    public void onClearFeature() {}
    public void onLoadProgressChange(int progress, int type) {}
    public void onUnbindDevice(boolean success, int err) {}
    public void onPreLearn(int result) {}
    public void onUpdateStoreInfoResult(boolean success) {}
}
