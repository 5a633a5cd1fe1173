/*
 * Keeps each ID's pairs in a Properties object loaded from a file named after the ID under the
 * root dir, caching one instance per ID until initialize clears the cache. Every value is stored
 * as text, so any decode method can read a key written by any encode method.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the MMKV key-value store (an Android-only native library that can't be had here):
 * only the members the program calls. Each ID keeps its values in a properties file under the root
 * dir, written on every change. Numbers are kept as text, so a long comes back from decodeInt as
 * in MMKV.
 */
public class MMKV {
    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A null root dir means the app's files dir/mmkv, as in MMKV.
     */
    public static String initialize(Context context, String rootDir) {
        if (rootDir == null) {
            rootDir = new File(context.getFilesDir(), "mmkv").getPath();
        }
        new File(rootDir).mkdirs();
        synchronized (instances) {
            MMKV.rootDir = rootDir;
            instances.clear();
        }
        return rootDir;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static MMKV mmkvWithID(String id) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        synchronized (instances) {
            return instances.computeIfAbsent(id, k -> new MMKV(new File(rootDir, k)));
        }
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default");
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    public synchronized void remove(String key) {
        values.remove(key);
        save();
    }

    public boolean encode(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, double value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, String value) {
        if (value == null) {
            remove(key);
            return true;
        }
        return put(key, value);
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public synchronized String decodeString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String value = decodeString(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int decodeInt(String key) {
        return decodeInt(key, 0);
    }

    public int decodeInt(String key, int defaultValue) {
        return (int) decodeLong(key, defaultValue);
    }

    public long decodeLong(String key) {
        return decodeLong(key, 0);
    }

    public long decodeLong(String key, long defaultValue) {
        String value = decodeString(key);
        try {
            return value == null ? defaultValue : (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public double decodeDouble(String key) {
        return decodeDouble(key, 0);
    }

    public double decodeDouble(String key, double defaultValue) {
        String value = decodeString(key);
        try {
            return value == null ? defaultValue : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private synchronized boolean put(String key, String value) {
        values.setProperty(key, value);
        return save();
    }

    /**
     * Rewrites the whole properties file on each change, unlike MMKV, which writes into a
     * memory-mapped file.
     */
    private synchronized boolean save() {
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
