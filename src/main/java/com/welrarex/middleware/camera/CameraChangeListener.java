package com.welrarex.middleware.camera;

/**
 * Told when a camera has opened (true) or closed or gone away (false).
 */
public interface CameraChangeListener {
    void onCameraChange(boolean opened);
}
