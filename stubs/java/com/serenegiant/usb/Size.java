package com.serenegiant.usb;

/**
 * Stand-in for the UVC camera library (a USB device driver with a native core that can't be had
 * here): a preview size as the camera lists it.
 */
public class Size {
    public int type;
    public int frame_type;
    public int index;
    public int width;
    public int height;

    public Size(int type, int frameType, int index, int width, int height) {
        this.type = type;
        this.frame_type = frameType;
        this.index = index;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
