/*
 * Wraps a native library that is loaded once when the class initializes. Static natives keep an
 * expiry time, and instance natives compute features from YUV frames. getFeature keeps a cleaned
 * copy of those features in a field, which getCache returns until recycle runs or the next
 * successful call replaces it.
 */
package com.welrarex.middleware.core;

final class OSNN {
    private static final String TAG = "OSNN";
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;
    public static final int ERR_CAMERA = 2;

    static {
        try {
            System.loadLibrary("osnn-lib");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static native int version();

    protected static native void setExpireTime(String expire);

    protected static native void clearExpireTime();

    protected static native String GetExpireTime();

    /**
     * Any failure to parse the native string, including a null, yields 0.
     */
    public static long getExpireTime() {
        try {
            return Long.parseLong(GetExpireTime());
        } catch (Exception e) {
            return 0L;
        }
    }

    public OSNN() {
    }

    private native void uninit();

    public native int init(String path);

    public native boolean setCropArea(int wl, int hl, int wr, int hr);

    public native void test(byte[] yuvData);

    public native boolean opticalFlow(byte[] src);

    public native void resetOpticalFlow();

    native int feature(final byte[] yuvData, int width, int height);

    native int getPhotoFeature(String path, float[] features);

    native float[] cache();

    private float[] feature;
    public int getFeature(final byte[] yuvData, int width, int height) {
        int res = feature(yuvData, width, height);
        if(res == SUCCESS) {
            float[] raw = cache();

            // A zero sum over the first five values counts as no feature and leaves the cache
            // null, so raw must hold at least five values.
            float sum = 0;
            for (int i = 0; i < 5; i++) {
                sum += raw[i];
            }
            if(sum != 0) {
                feature = new float[raw.length];
                for (int i = 0; i < raw.length; i++) {
                    // Rounds to six decimals: 0.12345678 scales to 123456.78, rounds to 123457,
                    // and becomes 0.123457.
                    feature[i] = Math.round(raw[i] * 1000000f) / 1000000f;
                }
            }else {
                feature = null;
            }
        }
        // On a result other than SUCCESS, the previous cache is kept unchanged.
        return res;
    }

    public void recycle() {
        feature = null;
    }

    public float[] getCache() {
        return feature;
    }

    @Deprecated
    public native float getScores();

    public native boolean savePhoto(final String savePath);

    public void unInit() {
        uninit();
    }
}
