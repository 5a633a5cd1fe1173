/*
 * Picks, at open time, between an attached USB camera and the built-in camera, then forwards every
 * later call to the one it made. A surface, listener and brightness given before open are kept
 * here and handed to the inner camera when it is created. The USB camera also gets a callback that
 * closes it and opens the built-in one instead. setContext must come before open, because the USB
 * check reads the system USB service through that context.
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

public class AutoCamera extends ICamera  implements ICamera.OnCameraExceptionCallback {

    private ICamera camera;
    private int brightness;

    private final int pid;
    private final int vid;

    private Context context;
    private Surface surface;
    private final int api;
    private final int face;

    public AutoCamera( int pid, int vid, int api, int face) {
        this.pid = pid;
        this.vid = vid;
        this.api = api;
        this.face = face;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void open() {
        if (hasUsbCamera( context)) {
            openUsbCamera();
        } else {
            openAndroidCamera();
        }
    }

    /**
     * When the USB camera runs it, the callback closes that camera and opens a built-in one with
     * the same stored surface, context and listener.
     */
    private final OpenCallback openCallback = () -> {
        camera.close();
        openAndroidCamera();
    };

    private void openAndroidCamera(){

        // With no built-in camera, nothing is created and camera keeps its previous value.
        if(hasAndroidCamera()){
            LogcatManager.printLogcat("open android camera");
            // api 1 selects AndroidCamera and 2 selects AndroidCamera2; any other value picks
            // AndroidCamera2 from Lollipop on and AndroidCamera below it.
            if(api == 1) {
                camera = new AndroidCamera(face);
            } else if (api == 2){
                camera = new AndroidCamera2(face);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    camera = new AndroidCamera2(face);

                } else {
                    camera = new AndroidCamera(face);

                }
            }
            camera.setContext( context);
            // Set before open so the camera has its target when it opens; the release flag is true
            // exactly when a surface is given.
            camera.setPreviewDisplay(surface, surface != null);
            camera.setCameraChangeListener(cameraChangeListener);
            camera.open();
        }
    }

    private void openUsbCamera(){
        LogcatManager.printLogcat("open usb camera");
        camera = new UsbCamera(pid,vid);
        camera.setPreviewDisplay(surface, surface != null);
        camera.setContext(context);
        ((UsbCamera)camera).setOpenCallback(openCallback);
        // Brightness stored while no inner camera existed is applied here, before open.
        camera.setBrightness( brightness);
        camera.setCameraChangeListener(cameraChangeListener);
        camera.open();
    }

    public ICamera getCamera() {
        return camera;
    }

    @Override
    public int getPreviewWidth() {
        // Reads the inner camera's width field directly, and falls back to 640 × 480 while there
        // is no inner camera.
        if(camera != null) {
            return camera.width;
        }
        return 640;
    }

    @Override
    public int getPreviewHeight() {
        if(camera != null) {
            return camera.height;
        }
        return 480;
    }

    @Override
    public boolean setPreviewDisplay(Surface surface, boolean release) {
        super.setPreviewDisplay(surface,release);
        // The surface is kept for the next open, and for the built-in camera a failed USB camera
        // falls back to.
        this.surface = surface;
    if(camera != null) {
            return camera.setPreviewDisplay(surface, release);
        }
        // With no inner camera yet, the surface is only stored and true is returned.
        return true;
    }

    @Override
    public void removePreviewDisplay(Surface surface) {
        if (camera != null) {
            camera.removePreviewDisplay(surface);
        }
    }

    public static boolean hasCamera(Context context){
        boolean androidCamera = hasAndroidCamera();
        boolean usbCamera = hasUsbCamera(context);
        LogcatManager.printLogcat("has android camera %s,has usb camera %s", androidCamera, usbCamera);
        return androidCamera || usbCamera;
    }

    @Override
    public void close() {
        if(camera != null){
            camera.close();
        }
    }

    @Override
    public byte[] getByteBuffer() {
        if(camera != null) {
            return camera.getByteBuffer();
        } else {
            return null;
        }
    }

    @Override
    public void setCameraChangeListener(CameraChangeListener cameraChangeListener) {
        if(camera != null) {
            camera.setCameraChangeListener(cameraChangeListener);
        }
        // Also stored here, because both open paths pass this field to each inner camera they
        // create.
        super.setCameraChangeListener(cameraChangeListener);
    }

    @Override
    public boolean isValid() {
        return camera != null && camera.isValid();
    }

    @Override
    public void setBrightness(int brightness) {
        if( camera == null){
            // Kept only while there is no inner camera; once one exists, the value goes straight
            // to it and is not stored here.
            this.brightness = brightness;
        }else {
            camera.setBrightness(brightness);
        }
    }

    @Override
    public int getBrightness() {
        if(camera != null) {
            return camera.getBrightness();
        } else {
            return 0;
        }
    }

    @Override
    public void setZoom(int zoom) {
        if (camera != null) {
            camera.setZoom(zoom);
        }
    }

    @Override
    public int getZoom() {
        return camera != null ? camera.getZoom() : 0;
    }

    @Override
    public int getMaxZoom() {
        return camera != null ? camera.getMaxZoom() : 0;
    }

    @Override
    public void onCameraException() {

    }

    private static boolean hasAndroidCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * Scans every attached USB device and stops at the first one UsbCamera.isUsbCamera accepts; an
     * empty list gives false.
     */
    private static boolean hasUsbCamera(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for(UsbDevice usbDevice:deviceList.values()){
            if(UsbCamera.isUsbCamera(usbDevice)){
                return true;
            }
        }
        return false;
    }

}
