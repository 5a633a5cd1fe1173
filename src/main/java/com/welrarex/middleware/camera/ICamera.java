/*
 * Base for each camera kind, holding the preview surface, whether the caller gave none, the
 * preview size, the change listener and an exception callback. The size stays 640 × 480 until
 * setCameraSize. Zoom and rotation default to doing nothing and reporting 0 or false, for
 * subclasses to override.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.view.Surface;

import androidx.annotation.CallSuper;

public abstract class ICamera {

    protected Surface surface;
    /**
     * True when the last setPreviewDisplay got null, meaning the camera is on a surface of its own
     * rather than a caller's.
     */
    protected boolean isNullSurface;
    public static int DEFAULT_WIDTH = 640;
    public static int DEFAULT_HEIGHT = 480;
    protected int width = DEFAULT_WIDTH;
    protected int height = DEFAULT_HEIGHT;
    protected OnCameraExceptionCallback callback;

    protected CameraChangeListener cameraChangeListener;

    public abstract void setContext(Context context);

    public abstract void open();

    /**
     * Subclasses must call this so isNullSurface follows each change, because getSurface and
     * surface release depend on it.
     */
    @CallSuper
    public boolean setPreviewDisplay(Surface surface, boolean release){
        isNullSurface = surface == null;
        return false;
    }

    public void setCameraChangeListener(CameraChangeListener cameraChangeListener){
        this.cameraChangeListener = cameraChangeListener;
    }

    final public Surface getSurface(){
        // Hides a camera-made surface, so callers only get back a surface they supplied.
        if(isNullSurface) {
            return null;
        }
        return surface;
    }

    public void setCameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract void close();

    public int getPreviewWidth() {
        return width;
    }

    public int getPreviewHeight() {
        return height;
    }

    public abstract byte[] getByteBuffer();

    public abstract boolean isValid();

    public abstract void setBrightness(int brightness);

    public abstract int getBrightness();

    public void setZoom(int zoom) {
    }

    public int getZoom() {
        return 0;
    }

    public int getMaxZoom() {
        return 0;
    }

    public boolean setRotation(int rotation) {
        return false;
    }

    public int getRotation() {
        return 0;
    }

    public void setCallback(OnCameraExceptionCallback onCameraExceptionCallback) {
        callback = onCameraExceptionCallback;
    }

    public void removePreviewDisplay(Surface surface) {
        // Compared by reference: only the current surface is detached, which leaves the camera
        // with no caller surface.
        if(surface == this.surface) {
            setPreviewDisplay(null, false);
        }
    }




    public interface OnCameraExceptionCallback {

        void onCameraException();
    }
}
