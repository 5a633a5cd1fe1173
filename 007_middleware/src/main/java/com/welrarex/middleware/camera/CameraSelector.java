/*
 * Picks a USB camera or a built-in camera and forwards each CameraDevice call to that delegate.
 * The context, surface, facing and listener given before start are kept here and handed to the
 * delegate that start creates. start prefers USB whenever any attached device passes
 * UsbCamera.isUsbCamera. When the USB delegate runs stopAction, that delegate is stopped and
 * replaced by a built-in camera.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.view.Surface;

import com.welrarex.middleware.core.LogcatManager;

import java.util.HashMap;

/**
 * 选择正确的摄像头
 */
public class CameraSelector extends CameraDevice {
    private final int productId;
    private final int vendorId;
    private final int apiLevel;

    private CameraDevice delegate;
    private Context context;

    // 未选择摄像头时先缓存至此
    private Surface pendingSurface;
    private int facing;

    /**
     * Handed to UsbCamera; it reuses the cached surface, facing and listener to open a built-in
     * camera in place of the stopped USB one.
     */
    private final CameraAction stopAction = () -> {
        delegate.stop();
        startAndroidCamera();
    };

    public CameraSelector(int productId, int vendorId, int apiLevel) {
        this.productId = productId;
        this.vendorId = vendorId;
        this.apiLevel = apiLevel;
    }

    private void startAndroidCamera() {
        // With no built-in camera, delegate stays as it was, including a stopped USB delegate
        // after stopAction.
        if (hasAndroidCamera()) {
            LogcatManager.printLogcat("open android camera");

            // apiLevel 1 or 2 forces the legacy or camera2 implementation; any other value chooses
            // by SDK, using camera2 from Lollipop (API 21), where that API was added.
            if (apiLevel == 1) {
                delegate = new Camera1Preview();
            } else if (apiLevel == 2) {
                delegate = new Camera2Preview();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                delegate = new Camera2Preview();
            } else {
                delegate = new Camera1Preview();
            }

            delegate.setContext(context);
            // The pause flag is true exactly when a surface was cached.
            delegate.setSurface(pendingSurface, pendingSurface != null);
            delegate.setFacing(facing);
            delegate.setCameraChangeListener(cameraChangeListener);
            delegate.start();
        }
    }

    private void startUsbCamera() {
        LogcatManager.printLogcat("open usb camera");
        delegate = new UsbCamera(productId, vendorId);
        delegate.setSurface(pendingSurface, pendingSurface != null);
        delegate.setContext(context);
        ((UsbCamera) delegate).setStopAction(stopAction);
        delegate.setFacing(facing);
        delegate.setCameraChangeListener(cameraChangeListener);
        delegate.start();
    }

    /**
     * Static, so it can be checked before any selector exists.
     */
    public static boolean hasAnyCamera(Context context) {
        boolean androidCamera = hasAndroidCamera();
        boolean usbCamera = hasUsbCamera(context);
        LogcatManager.printLogcat("has android camera %s,has usb camera %s", androidCamera, usbCamera);
        return androidCamera || usbCamera;
    }

    private static boolean hasAndroidCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    private static boolean hasUsbCamera(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        // Any device that counts as a USB camera qualifies; productId and vendorId are not
        // compared here.
        for (UsbDevice device : usbDeviceList.values()) {
            if (UsbCamera.isUsbCamera(device)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        // setContext must come first, since hasUsbCamera calls getSystemService on the stored
        // context.
        if (hasUsbCamera(context)) {
            startUsbCamera();
        } else {
            startAndroidCamera();
        }
    }

    public CameraDevice getDelegate() {
        return delegate;
    }

    @Override
    public int getPreviewWidth() {
        // Reads the delegate's fields directly; 640 and 480 match the initial defaults for use
        // before start.
        return delegate != null ? delegate.previewWidth : 640;
    }

    @Override
    public int getPreviewHeight() {
        return delegate != null ? delegate.previewHeight : 480;
    }

    @Override
    public boolean setSurface(Surface surface, boolean isPause) {
        // Records surfaceNull for this selector.
        super.setSurface(surface, isPause);
        // Cached for a delegate created later, the stopAction fallback included, and kept as this
        // selector's active surface.
        pendingSurface = surface;
        this.surface = surface;
        if (delegate != null) {
            return delegate.setSurface(surface, isPause);
        }

        return true;
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        if (delegate != null) {
            delegate.onSurfaceDestroyed(surface);
        }
    }

    @Override
    public void stop() {
        if (delegate != null) {
            delegate.stop();
        }
    }

    @Override
    public byte[] getFrame() {
        if (delegate != null) {
            return delegate.getFrame();
        }

        return null;
    }

    @Override
    public void setCameraChangeListener(CameraChangeListener cameraChangeListener) {
        // Also kept here, so a delegate created later by start or by stopAction gets the same
        // listener.
        if (delegate != null) {
            delegate.setCameraChangeListener(cameraChangeListener);
        }
        super.setCameraChangeListener(cameraChangeListener);
    }

    @Override
    public boolean isOpened() {
        return delegate != null && delegate.isOpened();
    }

    @Override
    public void setFacing(int facingState) {
        // Once a delegate exists the cached value is no longer updated, so a stopAction fallback
        // uses the value cached before start.
        if (delegate == null) {
            // Cached value is applied to the delegate that start creates.
            facing = facingState;
        } else {
            delegate.setFacing(facingState);
        }
    }

    @Override
    public int getState() {
        // 0 when no camera has been started.
        if (delegate != null) {
            return delegate.getState();
        }

        return 0;
    }
}
