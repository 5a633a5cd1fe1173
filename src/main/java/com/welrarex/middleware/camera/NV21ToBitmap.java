package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Converts an NV21 frame (a full Y plane, then interleaved V and U at half resolution) into an
 * ARGB_8888 bitmap, in plain Java.
 */
public class NV21ToBitmap {

    public NV21ToBitmap(Context context) {
    }

    /**
     * Returns a new width x height bitmap when out is null, otherwise fills out and returns it.
     * Returns null for null or too short data, or when out has another size.
     */
    public Bitmap nv21ToBitmap(byte[] nv21, int width, int height, Bitmap out) {
        if (nv21 == null || nv21.length < width * height * 3 / 2) {
            return null;
        }
        if (out != null && (out.getWidth() != width || out.getHeight() != height)) {
            return null;
        }
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            int v = 0;
            int u = 0;
            for (int i = 0; i < width; i++) {
                int y = Math.max((nv21[j * width + i] & 0xff) - 16, 0);
                if ((i & 1) == 0) {
                    v = (nv21[uvp++] & 0xff) - 128;
                    u = (nv21[uvp++] & 0xff) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        if (out == null) {
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        }
        out.setPixels(argb, 0, width, 0, 0, width, height);
        return out;
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), 262143);
    }
}
