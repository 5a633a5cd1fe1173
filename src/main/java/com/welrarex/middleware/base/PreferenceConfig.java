/*
 * Keeps settings in one MMKV store with ID MIDDLEWARE, exposed through static typed get and put
 * methods. init must run first: it initialises MMKV only if no root directory is set, opens the
 * store, and on the first run copies a fixed set of keys from the default MMKV store. Every
 * accessor goes through the static mmkv field, so calling one before init throws
 * NullPointerException.
 */
package com.welrarex.middleware.base;

import android.content.Context;

import com.tencent.mmkv.MMKV;

public class PreferenceConfig {
    private static MMKV mmkv;

    public static void init(Context context,String filePath){
        // Skipping initialize when a root dir exists lets init be called again, or after MMKV was
        // set up elsewhere, without re-initialising.
        if (MMKV.getRootDir()==null){
            MMKV.initialize(context,filePath);
        }
        mmkv=MMKV.mmkvWithID("MIDDLEWARE");
        // The import flag defaults to true, so the copy runs once on a fresh store and is then
        // switched off; an exception inside importFromDefault leaves it true and the copy repeats
        // on the next init.
        if (mmkv.decodeBool("import", true)){
            importFromDefault();
            mmkv.encode("import",false);
        }
    }

    /**
     * Copies each key only when present, decoding with its stored type (string, long, int or
     * double); absent keys stay absent so callers' defaults apply, and the default store is left
     * as it is.
     */
    private static void importFromDefault(){
        MMKV defaultMmkv=MMKV.defaultMMKV();
        if (defaultMmkv.contains("CROP")){
            String value = defaultMmkv.decodeString("CROP");
            mmkv.encode("CROP",value);
        }
        if (defaultMmkv.contains("TOKEN")){
            String value = defaultMmkv.decodeString("TOKEN");
            mmkv.encode("TOKEN",value);
        }
        if (defaultMmkv.contains("TOKEN_TIME")){
            long value = defaultMmkv.decodeLong("TOKEN_TIME");
            mmkv.encode("TOKEN_TIME",value);
        }
        if (defaultMmkv.contains("CAMERA_VID")){
            int value = defaultMmkv.decodeInt("CAMERA_VID");
            mmkv.encode("CAMERA_VID",value);
        }
        if (defaultMmkv.contains("CAMERA_PID")){
            int value = defaultMmkv.decodeInt("CAMERA_PID");
            mmkv.encode("CAMERA_PID",value);
        }
        if (defaultMmkv.contains("MODEL_VERSION")){
            double value = defaultMmkv.decodeDouble("MODEL_VERSION");
            mmkv.encode("MODEL_VERSION",value);
        }
        if (defaultMmkv.contains("CAMERA_TYPE")){
            int value = defaultMmkv.decodeInt("CAMERA_TYPE");
            mmkv.encode("CAMERA_TYPE",value);
        }
        if (defaultMmkv.contains("TRC")){
            int value = defaultMmkv.decodeInt("TRC");
            mmkv.encode("TRC",value);
        }
        if (defaultMmkv.contains("TSRC")){
            int value = defaultMmkv.decodeInt("TSRC");
            mmkv.encode("TSRC",value);
        }
        if (defaultMmkv.contains("BRIGHTNESS")){
            int value = defaultMmkv.decodeInt("BRIGHTNESS");
            mmkv.encode("BRIGHTNESS",value);
        }
        if (defaultMmkv.contains("ACTIVATION_SERIAL")){
            String value = defaultMmkv.decodeString("ACTIVATION_SERIAL");
            mmkv.encode("ACTIVATION_SERIAL",value);
        }
        if (defaultMmkv.contains("BLUETOOTH_MAC")){
            String value = defaultMmkv.decodeString("BLUETOOTH_MAC");
            mmkv.encode("BLUETOOTH_MAC",value);
        }
        if (defaultMmkv.contains("WLAN0_MAC")){
            String value = defaultMmkv.decodeString("WLAN0_MAC");
            mmkv.encode("WLAN0_MAC",value);
        }
    }


    public static String decodeString(String key, String defaultValue) {
        return mmkv.decodeString(key, defaultValue);
    }

    public static String decodeString(String key) {
        return mmkv.decodeString(key);
    }

    public static int decodeInt(String key, int defaultValue) {
        return mmkv.decodeInt(key, defaultValue);
    }

    public static int decodeInt(String key) {
        return mmkv.decodeInt(key);
    }

    /**
     * The int default is widened to double, so decodeDouble("X", 1) gives 1.0 when the key is
     * missing.
     */
    public static double decodeDouble(String key, int defaultValue) {
        return mmkv.decodeDouble(key, defaultValue);
    }

    public static void encode(String key, String value) {
        mmkv.encode(key, value);
    }

    public static void encode(String key, double value) {
        mmkv.encode(key, value);
    }

    /**
     * There is no int overload, so encode(key, 5) resolves to this long version by widening.
     */
    public static void encode(String key, long value) {
        mmkv.encode(key, value);
    }

    public static void encode(String key, boolean value) {
        mmkv.encode(key, value);
    }

    public static boolean decodeBool(String key, boolean defaultValue) {
        return mmkv.decodeBool(key, defaultValue);
    }

    public static long decodeLong(String key) {
        return mmkv.decodeLong(key);
    }

    public static void remove(String key) {
        mmkv.remove(key);
    }

}
