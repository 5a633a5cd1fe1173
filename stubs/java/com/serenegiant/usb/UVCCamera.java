package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UVC camera library's camera (a USB video driver with a native core that can't
 * be had here). There is no driver to talk to the device, so open() fails and the program falls
 * back to the device's built-in camera; the other members only keep their values.
 */
public class UVCCamera {
    private UsbDevice device;
    private int brightness;
    private int zoom;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        device = ctrlBlock.getDevice();
        throw new UnsupportedOperationException("no UVC driver for " + device.getDeviceName());
    }

    public void updateCameraParams() {
    }

    public List<Size> getSupportedSizeList() {
        return new ArrayList<>();
    }

    public void setPreviewSize(int width, int height, int frameFormat, float bandwidth) {
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
    }

    public void setPreviewDisplay(Surface surface) {
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void close() {
    }

    public void destroy() {
        device = null;
    }

    public UsbDevice getDevice() {
        return device;
    }

    /**
     * Copies the latest frame into the array; no frame ever arrives here, so nothing is copied.
     */
    public int getCache(byte[] frame) {
        return 0;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getMinZoom() {
        return 0;
    }

    public int getMaxZoom() {
        return 0;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getZoom() {
        return zoom;
    }
}
