/*
 * Chooses one concrete camera at start and forwards calls to it. That is a USB UVC camera when any
 * such device is attached, otherwise the built-in camera through AndroidCamera or Camera2Camera. A
 * surface, listener and brightness given before a camera exists are held here and handed over when
 * it is created. If the USB camera fails to open, openCallback stops it and switches to the
 * built-in camera. setContext must come before start, because the USB check reads the USB service
 * from the context.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.view.Surface;

import com.welrarex.middleware.log.LogcatManager;

import java.util.HashMap;

public class CameraSelector extends CameraBase{
    private final int pid;
    private final int vid;
    /**
     * 1 forces AndroidCamera, 2 forces Camera2Camera, and any other value picks by SDK level.
     */
    private final int api;

    private Context context;
    private int brightness;

    private Surface savedSurface;

    private CameraBase camera;
    /**
     * Run by UsbCamera when opening fails or permission is cancelled: the USB camera is stopped
     * and replaced by a built-in one. With no built-in camera, the field keeps the stopped USB
     * camera.
     */
    private final CameraOpenCallback openCallback = () -> {
        camera.stop();
        openAndroidCamera();
    };

    public CameraSelector(int pid, int vid, int api) {
        this.pid = pid;
        this.vid = vid;
        this.api = api;
    }

    private void openAndroidCamera(){

        if (hasAndroidCamera()) {
            LogcatManager.printLogcat("open android camera");
            switch (api){
                case 1:
                    camera = new AndroidCamera();
                    break;

                case 2:
                    camera = new Camera2Camera();
                    break;

                default:{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        camera = new Camera2Camera();
                    } else {
                        camera = new AndroidCamera();
                    }
                }
            }

            // Setup order: context, surface, listener, then start, which for AndroidCamera already
            // notifies the listener.
            camera.setContext(context);
            camera.setSurface(savedSurface, savedSurface != null);
            camera.setListener(listener);
            camera.start();
        }
    }

    private void openUsbCamera(){
        LogcatManager.printLogcat("open usb camera");
        camera = new UsbCamera(pid, vid);
        // Here the surface is set before setContext. Inside setContext the pid and vid may drop to
        // -1 when that device is absent, and then any UVC device is accepted.
        camera.setSurface(savedSurface, savedSurface != null);
        camera.setContext(context);
        ((UsbCamera)camera).setOpenCallback(openCallback);
        camera.setBrightness(brightness);
        camera.setListener(listener);
        camera.start();
    }

    public static boolean hasCamera(Context context) {
        boolean android = hasAndroidCamera();
        boolean usb = hasUsbCamera(context);
        LogcatManager.printLogcat("has android camera %s,has usb camera %s", android, usb);
        return android || usb;
    }

    private static boolean hasAndroidCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    private static boolean hasUsbCamera(Context context) {

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // True on the first attached device that passes the UVC class check; the pid and vid are
        // not consulted here.
        for (UsbDevice usbDevice : deviceList.values()) {
            if (UsbCamera.isUvcDevice(usbDevice)) {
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

        if (hasUsbCamera(context)) {
            openUsbCamera();
        } else {
            openAndroidCamera();
        }
    }

    public CameraBase getCamera() {
        return camera;
    }

    @Override
    public int getWidth() {
        // Reads the inner camera's fields directly, with 640x480 before any camera exists.
        return camera != null ? camera.width : 640;
    }

    @Override
    public int getHeight() {
        return camera != null ? camera.height : 480;
    }

    @Override
    public boolean setSurface(Surface surface, boolean isRelease) {
        super.setSurface(surface, isRelease);
        // Held for a camera opened later, the built-in fallback included; isRelease is then passed
        // as true for a non-null surface.
        this.savedSurface = surface;
        if (camera != null) {
            return camera.setSurface(surface, isRelease);
        } else {
            return true;
        }
    }

    @Override
    public void clearSurface(Surface surface) {
        if (camera != null) {
            camera.clearSurface(surface);
        }
    }

    @Override
    public void stop() {
        if (camera != null) {
            camera.stop();
        }
    }

    @Override
    public byte[] getFrameData() {

        if (camera != null) {
            return camera.getFrameData();
        }
        return null;
    }

    @Override
    public void setListener(CameraChangeListener listener) {

        if (camera != null) {
            camera.setListener(listener);
        }
        // Kept here as well, so a camera created later gets it.
        super.setListener(listener);
    }

    @Override
    public boolean isOpen() {
        return camera != null && camera.isOpen();
    }

    @Override
    public void setBrightness(int brightness) {
        if (camera == null) {
            // Stored only while no camera exists; openUsbCamera passes it on to the USB camera.
            this.brightness = brightness;
        } else {
            camera.setBrightness(brightness);
        }
    }

    @Override
    public int getBrightness() {
        return camera != null ? camera.getBrightness() : 0;
    }
}
