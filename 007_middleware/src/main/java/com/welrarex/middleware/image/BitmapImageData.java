/*
 * Copies a Bitmap's pixels into a byte array and tags it with a channel count and a conversion
 * code, so a consumer can build a width by height matrix. A null or recycled bitmap leaves data
 * null and width, height and type at 0. getBitmapPixels is a separate static helper that produces
 * A,R,G,B bytes per pixel.
 */
package com.welrarex.middleware.image;

import android.graphics.Bitmap;

import com.welrarex.middleware.core.LogcatManager;

import java.nio.ByteBuffer;

public class BitmapImageData implements ImageData {

    private byte[] data;

    private int width;
    private int height;
    private int dataType;

    // Config有 ALPHA_8,ARGB_4444,ARGB_8888,RGB_565,HARDWARE
    public BitmapImageData(Bitmap bitmap) {
        if (bitmap == null||bitmap.isRecycled()) {
            LogcatManager.printLogcat("无效bitmap");
        }
        else{
            //RGBA 4通道，4*wh
            width=bitmap.getWidth();
            height=bitmap.getHeight();
            // The buffer is sized by getByteCount so that copyPixelsToBuffer fits, e.g. a 100x50
            // ARGB_8888 bitmap needs 100*50*4 = 20000 bytes. The array keeps the config's own byte
            // layout, not ARGB ints.
            int size = bitmap.getByteCount();
            ByteBuffer buffer = ByteBuffer.allocate(size);
            bitmap.copyPixelsToBuffer(buffer);
            data=buffer.array();
            switch (bitmap.getConfig()){
                case RGB_565:
                    dataType=ImageData.DataType_8UC2;
                    break;
                case ARGB_4444:
                case ARGB_8888:
                    dataType=ImageData.DataType_8UC4;
                    break;
                case ALPHA_8:
                    dataType=ImageData.DataType_8UC1;
                    break;
                // Any other config is reported as 3 channels.
                default:
                    dataType=ImageData.DataType_8UC3;
                    break;
            }
        }

    }

    /**
     * Unpacks each ARGB color int from getPixels into four bytes in A,R,G,B order, so 0xFF102030
     * becomes FF,10,20,30. The bitmap must be non-null.
     */
    public static byte[] getBitmapPixels(Bitmap bitmap) {
        int pixelCount = bitmap.getWidth() * bitmap.getHeight();
        int[] pixels = new int[pixelCount];
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[pixelCount * 4];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            data[i * 4] = (byte) ((color >> 24) & 0xff);
            data[i * 4 + 1] = (byte) ((color >> 16) & 0xff);
            data[i * 4 + 2] = (byte) ((color >> 8) & 0xff);
            data[i * 4 + 3] = (byte) (color & 0xff);
        }
        return data;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public int getDataType() {
        return dataType;
    }

    @Override
    public int getColorType() {
        // Converts the config's byte layout to BGR: R,G,B,A bytes for 4 channels, packed 5-6-5 with
        // blue in the low bits for RGB_565, one channel for ALPHA_8.
        switch (dataType) {
            case DataType_8UC4:
                return ColorConversionCodes.COLOR_RGBA2BGR;
            case DataType_8UC2:
                return ColorConversionCodes.COLOR_BGR5652BGR;
            case DataType_8UC1:
                return ColorConversionCodes.COLOR_GRAY2BGR;
            default:
                return ColorConversionCodes.COLOR_RGB2BGR;
        }
    }


    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void release() {
        // After release, getData returns null; width, height and type keep their values.
        data=null;
    }

}
