/*
 * Wraps one MMKV instance with ID "MIDDLEWARE" behind static getters and setters. initialize must
 * run before any accessor, because every accessor uses the static store field that it sets. On
 * first run it copies a fixed set of keys from the default MMKV instance and then clears an import
 * flag. Afterwards it rewrites a MODEL_VERSION stored as a double as an int.
 */
package com.welrarex.middleware.storage;

import android.content.Context;

import com.tencent.mmkv.MMKV;

public class SettingsStore {

    /**
     * Null until initialize runs, and shared by every static method here.
     */
    private static MMKV store;

    public static void initialize(Context context, String dir) {
        // MMKV is initialized only when it has no root directory yet, so dir is ignored if MMKV
        // was already initialized elsewhere.
        if (MMKV.getRootDir() == null) {
            MMKV.initialize(context, dir);
        }
        store = MMKV.mmkvWithID("MIDDLEWARE");
        //判断一下是否还需要导入旧数据
        boolean needsImport = store.decodeBool("import", true);
        // A missing "import" key reads as true, so a new instance migrates once. The flag is set
        // to false only after migrateLegacyValues returns.
        if (needsImport) {
            //将旧数据导入新仓库
            migrateLegacyValues();
            //防止再次导入
            store.encode("import", false);
        }
        //防呆，判断一下MODEL_VERSION是否是double，强制转化为int
        double modelVersion = store.decodeDouble("MODEL_VERSION", 0.0);
        // A value of 0.0 is left alone. For example, 3.0 is removed and re-encoded as the int 3,
        // and 3.7 would be truncated to 3.
        if (modelVersion != 0) {
            store.remove("MODEL_VERSION");
            store.encode("MODEL_VERSION", (int) modelVersion);
        }
    }


    /**
     * 将旧仓库的数据移动到新仓库
     */
    private static void migrateLegacyValues() {
        // A key is copied only when the default instance contains it, and each key is decoded with
        // its own fixed type. MODEL_VERSION is copied as a double, which initialize then converts
        // to an int.
        MMKV def = MMKV.defaultMMKV();
        //默认裁剪区域
        if (def.contains("CROP")) {
            store.encode("CROP", def.decodeString("CROP"));
        }
        //鉴权码
        if (def.contains("TOKEN")) {
            store.encode("TOKEN", def.decodeString("TOKEN"));
        }
        //鉴权时间
        if (def.contains("TOKEN_TIME")) {
            store.encode("TOKEN_TIME", def.decodeLong("TOKEN_TIME"));
        }
        //保存相机的idVendor
        if (def.contains("CAMERA_VID")) {
            store.encode("CAMERA_VID", def.decodeInt("CAMERA_VID"));
        }
        //保存相机的idProduct
        if (def.contains("CAMERA_PID")) {
            store.encode("CAMERA_PID", def.decodeInt("CAMERA_PID"));
        }
        if (def.contains("MODEL_VERSION")) {
            store.encode("MODEL_VERSION", def.decodeDouble("MODEL_VERSION"));
        }
        if (def.contains("CAMERA_TYPE")) {
            store.encode("CAMERA_TYPE", def.decodeInt("CAMERA_TYPE"));
        }
        if (def.contains("TRC")) {
            store.encode("TRC", def.decodeInt("TRC"));
        }
        if (def.contains("TSRC")) {
            store.encode("TSRC", def.decodeInt("TSRC"));
        }
        //保存亮度值
        if (def.contains("BRIGHTNESS")) {
            store.encode("BRIGHTNESS", def.decodeInt("BRIGHTNESS"));
        }
        //保存激活码
        if (def.contains("ACTIVATION_SERIAL")) {
            store.encode("ACTIVATION_SERIAL", def.decodeString("ACTIVATION_SERIAL"));
        }
        //保存蓝牙mac地址
        if (def.contains("BLUETOOTH_MAC")) {
            store.encode("BLUETOOTH_MAC", def.decodeString("BLUETOOTH_MAC"));
        }
        //保存网卡地址
        if (def.contains("WLAN0_MAC")) {
            store.encode("WLAN0_MAC", def.decodeString("WLAN0_MAC"));
        }
    }

    public static String getStringWithDefault(String key, String defaultValue) {
        return store.decodeString(key, defaultValue);
    }

    public static String getString(String key) {
        return store.decodeString(key);
    }

    public static int getIntWithDefault(String key, int defaultValue) {
        return store.decodeInt(key, defaultValue);
    }

    public static int getInt(String key) {
        return store.decodeInt(key);
    }

    /**
     * The int default is widened to a double before it is passed to decodeDouble.
     */
    public static double getDoubleWithDefault(String key, int defaultValue) {
        return store.decodeDouble(key, defaultValue);
    }

    public static boolean getBooleanWithDefault(String key, boolean defaultValue) {
        return store.decodeBool(key, defaultValue);
    }

    public static void putString(String key, String value) {
        store.encode(key, value);
    }

    /**
     * Values written here are read back with getLong.
     */
    public static void putLong(String key, long value) {
        store.encode(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        store.encode(key, value);
    }

    public static void remove(String key) {
        store.remove(key);
    }

    public static long getLong(String key) {
        return store.decodeLong(key);
    }

}
