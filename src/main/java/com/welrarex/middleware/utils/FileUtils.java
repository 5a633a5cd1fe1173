package com.welrarex.middleware.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * File helpers for the picture library, the model file and small text files.
 */
public class FileUtils {

    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteDir(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDir(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * The file's lines; null when it can't be read.
     */
    public static List<String> readLines(File file) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean copyFile(String from, String to) {
        try {
            Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the bitmap as a PNG file.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies an asset into the app's files dir and returns the copy's path; null when it can't be
     * copied.
     */
    public static String extractAsset(Context context, String name) {
        File target = new File(context.getFilesDir(), name);
        try (InputStream in = context.getAssets().open(name)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
