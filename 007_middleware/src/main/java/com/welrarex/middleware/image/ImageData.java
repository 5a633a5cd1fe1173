/*
 * Contract for raw 8-bit image bytes plus a channel-count constant and a ColorConversionCodes
 * value that a consumer uses to convert them.
 */
package com.welrarex.middleware.image;

public interface ImageData {
    //<! CV_8UC4
    public static final int DataType_8UC4 = 4;
    //<! CV_8UC3
    public static final int DataType_8UC3 = 3;
    //<! CV_8UC2
    public static final int DataType_8UC2 = 2;
    //<! CV_8UC1
    public static final int DataType_8UC1 = 1;

    byte[] getData();

    int getDataType();

    int getColorType();

    int getWidth();

    int getHeight();

    void release();
}
