/*
 * Lets UsbCamera report that a camera could not be opened, either because onConnect failed or
 * because the USB monitor called onCancel.
 */
package com.welrarex.middleware.camera;

public interface OpenCallback {
    void onOpenFail();
}
