/*
 * Holds the state every camera source shares: preview size, the current surface, whether that
 * surface came from the caller, and a change listener. Subclasses open and stop the camera and
 * supply frames. Through CallSuper, each setSurface override must call this one so surfaceNull
 * stays correct.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.view.Surface;

import androidx.annotation.CallSuper;

public abstract class CameraDevice {
    /**
     * Public, static and not final, so other code can change the defaults for every instance.
     */
    public static int DEFAULT_WIDTH = 640;
    public static int DEFAULT_HEIGHT = 480;

    protected int previewWidth = DEFAULT_WIDTH;
    protected int previewHeight = DEFAULT_HEIGHT;
    /**
     * True after setSurface(null, ...), meaning the subclass uses a surface it made;
     * getActiveSurface then returns null instead of exposing it.
     */
    protected boolean surfaceNull;
    protected Surface surface;
    protected CameraChangeListener cameraChangeListener;

    public abstract void setContext(Context context);

    public abstract void start();

    @CallSuper
    public boolean setSurface(Surface surface, boolean isPause) {
        surfaceNull = surface == null;
        return false;
    }

    public void setCameraChangeListener(CameraChangeListener cameraChangeListener) {
        this.cameraChangeListener = cameraChangeListener;
    }

    public final Surface getActiveSurface() {
        return surfaceNull ? null : surface;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public abstract void stop();

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public abstract byte[] getFrame();

    public abstract boolean isOpened();

    public boolean setRotation(int rotation) {
        return false;
    }

    public int getFacing() {
        return 0;
    }

    public abstract void setFacing(int facingState);

    public abstract int getState();

    /**
     * Reacts only when the destroyed surface is the current one, falling back to setSurface(null,
     * false).
     */
    public void onSurfaceDestroyed(Surface surface) {
        if (surface == this.surface) {
            setSurface(null, false);
        }
    }
}
