/*
 * Common base for the camera back ends. It holds the render surface, a preview size that defaults
 * to 640x480 and a change listener, and declares the start, stop and frame-access calls that
 * subclasses fill in. Optional features such as zoom and rotation default to stubs that do nothing
 * or return 0 or false.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.view.Surface;

public abstract class CameraBase {

    protected Surface surface;
    protected boolean surfaceReleased;

    protected int width = 640;
    protected int height = 480;

    protected CameraChangeListener listener;

    public abstract void setContext(Context context);
    public abstract void start();

    @CallSuper
    public boolean setSurface(Surface surface, boolean isRelease) {
        // A null surface marks the fallback case; getSurface then hides whatever surface a
        // subclass made for itself.
        this.surfaceReleased = surface == null;
        return false;
    }

    public void setListener(CameraChangeListener listener) {
        this.listener = listener;
    }

    public final Surface getSurface() {
        return surfaceReleased ? null : surface;
    }

    public void setPreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract void stop();

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public abstract byte[] getFrameData();

    public abstract boolean isOpen();

    public abstract void setBrightness(int brightness);

    public abstract int getBrightness();

    public void setZoom(int zoom) {
        //do nothing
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

    public int getMinZoom() {
        return 0;
    }

    public void clearSurface(Surface surface) {
        // Only the current surface is cleared, switching back to the fallback; any other surface
        // is ignored.
        if (surface == this.surface) {
            setSurface(null, false);
        }
    }
}
