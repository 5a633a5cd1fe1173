/*
 * Packs files and folder trees into one zip and unpacks a zip into a folder, both through
 * java.util.zip streams. zip passes each root to the recursive add, which builds entry names
 * starting from the root's own name, and unzip recreates those names under the target folder.
 */
package com.welrarex.middleware.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Packs the files, and folders with all they hold, each under its own name at the top.
     */
    public static void zip(List<File> files, File zipFile) throws IOException {
        // Closing the stream writes the zip's central directory, and a zip left unclosed can't be
        // read back.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                // For a folder named pics that holds a.png, the entry is pics/a.png.
                add(out, file, file.getName());
            }
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        // listFiles gives null for anything that is not a readable folder, so it doubles as the
        // folder test; an empty folder adds no entry at all.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                add(out, child, name + "/" + child.getName());
            }
        } else if (file.isFile()) {
            out.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), out);
            out.closeEntry();
        }
    }

    /**
     * Unpacks into the folder; a file that is no zip gives IOException.
     */
    public static void unzip(File zipFile, File destDir) throws IOException {
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; entries++) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Needed because zip writes file entries only, never folder entries.
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        if (entries == 0) {
            throw new IOException("not a zip file: " + zipFile);
        }
    }
}
