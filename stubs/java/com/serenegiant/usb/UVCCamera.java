package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UVC camera library's camera (a USB video driver with a native core that can't
 * be had here). open() opens the device that USBMonitor connected and keeps it, so the program's
 * own USB camera path runs; there is no driver to stream from it, so no frame ever arrives. The
 * other members only keep their values.
 */
public class UVCCamera {
    private UsbDevice device;
    private int brightness;
    private int zoom;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        device = ctrlBlock.getDevice();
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
