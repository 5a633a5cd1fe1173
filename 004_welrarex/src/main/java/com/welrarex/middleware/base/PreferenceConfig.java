/*
 * Keeps the middleware's settings in one named MMKV store and offers static typed reads and writes
 * on it. init must run before any other method, because every accessor goes through the static
 * store that init opens. On the first init of a store, selected keys are copied over from the
 * default MMKV store. Then a MODEL_VERSION held as a double is rewritten as an int.
 */
package com.welrarex.middleware.base;

import android.content.Context;

import com.tencent.mmkv.MMKV;

public class PreferenceConfig {

    private static MMKV mmkv;

    public static void init( Context context, String rootDir) {
        // MMKV is initialised only once per process; once a root directory exists, the rootDir
        // passed here is ignored.
        if (MMKV.getRootDir( ) == null) {
            MMKV.initialize( context, rootDir);

        }

        mmkv = MMKV.mmkvWithID("MIDDLEWARE");

        // The flag defaults to true when absent, so the copy runs on the first init; once the flag
        // is written false it never runs again for this store.
        boolean isImport = mmkv.decodeBool("import",true);
        if(isImport) {
            // The copy runs before the version conversion below, so an imported double
            // MODEL_VERSION is converted too.
            importFromDefault();
            mmkv.encode("import",false);
        }

        // Older versions stored the model version as a double; rewrite it as an int
        double modelVersion = mmkv.decodeDouble("MODEL_VERSION",0);
        // Zero is also the missing-key default, so a stored 0.0 is left as it is; 3.0 becomes the
        // int 3, and a fraction such as 2.7 is truncated to 2.
        if(modelVersion != 0){
            mmkv.remove("MODEL_VERSION");
            mmkv.encode("MODEL_VERSION",(int) modelVersion);
        }



    }


    private static void importFromDefault(){
        MMKV defaultMMKV = MMKV.defaultMMKV();
        // Only keys present in the default store are copied, each read and written with one type,
        // so absent keys stay absent instead of taking a default.
        if(defaultMMKV.contains("CROP")) {
            mmkv.encode("CROP", defaultMMKV.decodeString("CROP"));
        }
        if(defaultMMKV.contains("TOKEN")) {
            mmkv.encode("TOKEN", defaultMMKV.decodeString("TOKEN"));
        }
        if(defaultMMKV.contains("TOKEN_TIME")) {
            mmkv.encode("TOKEN_TIME", defaultMMKV.decodeLong("TOKEN_TIME"));
        }
        if(defaultMMKV.contains("CAMERA_VID")) {
            mmkv.encode("CAMERA_VID", defaultMMKV.decodeInt("CAMERA_VID"));
        }
        if(defaultMMKV.contains("CAMERA_PID")) {
            mmkv.encode("CAMERA_PID", defaultMMKV.decodeInt("CAMERA_PID"));
        }
        if(defaultMMKV.contains("MODEL_VERSION")) {
            mmkv.encode("MODEL_VERSION", defaultMMKV.decodeDouble("MODEL_VERSION"));
        }
        if(defaultMMKV.contains("CAMERA_TYPE")) {
            mmkv.encode("CAMERA_TYPE", defaultMMKV.decodeInt("CAMERA_TYPE"));
        }
        if(defaultMMKV.contains("TRC")) {
            mmkv.encode("TRC", defaultMMKV.decodeInt("TRC"));
        }
        if(defaultMMKV.contains("TSRC")) {
            mmkv.encode("TSRC", defaultMMKV.decodeInt("TSRC"));
        }
        if(defaultMMKV.contains("BRIGHTNESS")) {
            mmkv.encode("BRIGHTNESS", defaultMMKV.decodeInt("BRIGHTNESS"));
        }
        if(defaultMMKV.contains("ACTIVATION_SERIAL")) {
            mmkv.encode("ACTIVATION_SERIAL", defaultMMKV.decodeString("ACTIVATION_SERIAL"));
        }
        if(defaultMMKV.contains("BLUETOOTH_MAC")) {
            mmkv.encode("BLUETOOTH_MAC", defaultMMKV.decodeString("BLUETOOTH_MAC"));
        }
        if(defaultMMKV.contains("WLAN0_MAC")) {
            mmkv.encode("WLAN0_MAC", defaultMMKV.decodeString("WLAN0_MAC"));
        }
    }


    public static String decodeString(String key, String defValue) {
        return mmkv.decodeString(key, defValue);
    }

    public static String decodeString(String key) {
        return mmkv.decodeString(key);
    }

    public static int decodeInt(String key, int defValue) {
        return mmkv.decodeInt(key, defValue);
    }

    public static int decodeInt(String key) {
        return mmkv.decodeInt(key);
    }

    public static double decodeDouble(String key, int defValue) {
        return mmkv.decodeDouble(key, defValue);
    }

    public static boolean decodeBoolean(String key, boolean defValue) {
        return mmkv.decodeBool(key, defValue);
    }

    public static void encode(String key, String value) {
        mmkv.encode(key, value);
    }

    public static void encode(String key, double value) {
        mmkv.encode(key, value);
    }

    /**
     * An int argument, such as the rotation AndroidCamera saves, binds to this overload, because
     * widening int to long is more specific than widening it to double.
     */
    public static void encode(String key, long value) {
        mmkv.encode(key, value);
    }

    public static void encode(String key, boolean value) {
        mmkv.encode(key, value);
    }

    public static void remove(String key) {
        mmkv.remove(key);
    }

    public static long decodeLong(String key) {
        return mmkv.decodeLong(key);
    }
}
