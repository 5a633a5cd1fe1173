/*
 * Base for camera backends: subclasses open and stop the camera and supply frame bytes and
 * brightness, while this class keeps the preview surface, a released flag, the preview size and a
 * change listener. A null surface passed to setPreviewSurface sets the flag, after which
 * getPreviewSurface returns null. Zoom, frame rate and rotation do nothing and return 0 or false
 * unless overridden.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.view.Surface;

public abstract class CameraBase {
    protected Surface previewSurface;
    protected  boolean surfaceReleased;
    /**
     * Defaults used until setPreviewSize is called, e.g. getPreviewWidth returns 640.
     */
    protected int previewWidth = 640, previewHeight = 480;
    protected CameraChangeListener changeListener;

    public abstract void setContext(Context context);

    public abstract void startCamera();

    /**
     * 设置预览Surface
     */
    @CallSuper
    public boolean setPreviewSurface(Surface surface, boolean autoClose) {
        // Overrides must call this so that a null surface marks the preview released; the base
        // never assigns previewSurface itself, so subclasses must store it.
        surfaceReleased = (surface == null);
        return false;
    }

    public void setCameraChangeListener(CameraChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public final Surface getPreviewSurface() {
        // A stale reference may remain in previewSurface, but callers see null once it was
        // released.
        if (surfaceReleased) {
            return null;
        }
        return previewSurface;
    }

    /**
     * No checks: zero or negative sizes are stored as given.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public abstract void stopCamera();

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public abstract byte[] getFrameBytes();

    public abstract boolean isOpen();

    public abstract void setBrightness(int val);

    public abstract int getBrightness();

    public void setZoom(int val) {

    }

    public int getZoom() {
        return 0;
    }

    public int getFrameRate() {
        return 0;
    }

    public boolean setRotation(int val) {
        /* do nothing */
        return false;
    }

    public int getRotation() {
        return 0;
    }

    /**
     * 移除预览的Surface
     */
    public void removePreviewSurface(Surface surface) {
        // Compares references, so only the currently held surface is released; any other is
        // ignored.
        if (surface == this.previewSurface) {
            setPreviewSurface(null, false);
        }
    }
}
