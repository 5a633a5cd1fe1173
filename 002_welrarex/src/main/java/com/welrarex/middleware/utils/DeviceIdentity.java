/*
 * Collects hardware identifiers and turns them into a numeric device ID. getDeviceId joins the
 * eth0 MAC, build serial and CPU serial, or substitutes the Android ID, the MediaDrm device-unique
 * ID and a caller salt when all three hold their fixed default values, then hashes the text with
 * MD5 and re-encodes part of the hash as decimal digits. The hex helpers do the encoding, and
 * fileMd5 and fileMd5Hex hash file contents the same way.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.welrarex.middleware.core.LogcatManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

public class DeviceIdentity {

    /**
     * Reads the Serial line of /proc/cpuinfo through a shell command and keeps the text after its
     * first colon, trimmed; otherwise it returns the sixteen-zero default.
     */
    public static String getCpuSerial() {
        String s = "0000000000000000";
        ShellUtils.CommandResult commandResult = ShellUtils.execCommand("cat /proc/cpuinfo | grep Serial", true);
        if (commandResult.output != null && commandResult.output.contains("Serial")) {
            return commandResult.output.substring(commandResult.output.indexOf(":") + 1).trim();
        }
        return s;
    }


    /**
     * Splits on commas and parses each piece, so "1.5,2" gives {1.5f, 2.0f}; null or empty text
     * gives null, and a non-numeric piece throws NumberFormatException.
     */
    public static float[] parseFloatArray(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String[] split = text.split(",");
        float[] floats = new float[split.length];
        for (int i = 0; i < floats.length; i++) {
            floats[i] = Float.parseFloat(split[i]);
        }
        return floats;
    }

    /**
     * Only the first line of the eth0 address file is used, with its colons removed, so
     * "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
     */
    public static String getEthernetMac() {
        List<String> strings = FileUtils.readLines(new File("/sys/class/net/eth0/address"));
        if (strings != null && strings.size() != 0) {
            String text = strings.get(0);
            if (!TextUtils.isEmpty(text)) {
                return text.replaceAll(":", "");
            }
        }
        return "00000000";
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or an empty string for null or empty input.
     */
    public static String md5Hex(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes());
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                String value = Integer.toHexString(b & 0xFF);
                if (value.length() == 1) {
                    value = "0" + value;
                }
                builder.append(value);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the text two characters at a time as one hex byte and writes each byte as three
     * decimal digits, so "0AFF" gives "010255". Only 'A' to 'F' are read as letters, which is why
     * getDeviceId uppercases first; an odd length makes charAt throw, and any exception returns
     * "00".
     */
    public static String hexToPaddedDecimal(String text) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            byte b;
            for (int i = 0; i < text.length(); i += 2) {

                if (text.charAt(i) >= 'A' && text.charAt(i) <= 'F') {
                    b = (byte) (text.charAt(i) - 'A' + 10);
                } else {
                    b = (byte) (text.charAt(i) - '0');
                }
                if (text.charAt(i + 1) >= 'A' && text.charAt(i + 1) <= 'F') {
                    b = (byte) (b << 4 | text.charAt(i + 1) - 'A' + 10);
                } else {
                    b = (byte) (b << 4 | text.charAt(i + 1) - '0');
                }

                // Each byte becomes a three-digit, zero-padded decimal number
                int value = b & 0xFF;
                if (value < 10) {
                    stringBuilder.append("00");
                } else if (value < 100) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(value);
            }
        } catch (Exception e) {
            return "00";
        }
        return stringBuilder.toString();
    }

    /**
     * Keeps hex characters 8 to 23 of the MD5, the eight bytes they encode then become a 24-digit
     * decimal ID, and the salt enters the hash only when the fallback branch runs.
     */
    public static String getDeviceId(Context context, String salt) {

        String ethernetMac = DeviceIdentity.getEthernetMac();
        String cpuSerial = DeviceIdentity.getCpuSerial();
        String buildSerial = DeviceIdentity.getBuildSerial();

        LogcatManager.printLogcat("[%s,%s,%s]", ethernetMac, buildSerial, cpuSerial);

        // All hardware identifiers are defaults: use other sources instead
        if (TextUtils.equals(ethernetMac, "00000000") && "756e6b6e6f776e".equals(buildSerial) && "0000000000000000".equals(cpuSerial)) {
            // In the fallback the Android ID takes the build-serial slot, the MediaDrm ID the MAC
            // slot and the salt the CPU-serial slot of the hashed text.
            buildSerial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            ethernetMac = DeviceIdentity.getWidevineId();
            cpuSerial = salt;
        }

        String deviceId = DeviceIdentity.md5Hex(ethernetMac + buildSerial + cpuSerial);
        deviceId = deviceId.substring(8, 24);
        deviceId = deviceId.toUpperCase();
        deviceId = DeviceIdentity.hexToPaddedDecimal(deviceId);
        return deviceId;
    }

    /**
     * Creates a MediaDrm for the scheme UUID built here and reads its device-unique ID property as
     * lowercase hex; finally releases the MediaDrm on both paths, and any failure gives an empty
     * string.
     */
    public static String getWidevineId() {
        MediaDrm mediaDrm = null;
        UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] widevineId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            return DeviceIdentity.bytesToHex(widevineId, -1);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (mediaDrm != null) {
                mediaDrm.release();
            }
        }
    }


    /**
     * Hex-encodes the bytes of Build.SERIAL, the value getDeviceId compares with its fixed hex
     * literal.
     */
    public static String getBuildSerial() {
        return bytesToHex(Build.SERIAL.getBytes(), -1);
    }

    /**
     * A size of -1 encodes every byte and a non-negative size only the first size bytes; null
     * input gives an empty string, and {0x0A, 0xFF} gives "0aff".
     */
    public static String bytesToHex(byte[] bytes, int size) {

        StringBuffer builder = new StringBuffer();

        int count = 0;

        if (null != bytes) {

            for (byte b : bytes) {

                if (size == -1 || count < size) {

                    String s = Integer.toHexString(b & 0xFF);

                    if (s.length() == 1) {

                        builder.append("0").append(s);

                    } else {

                        builder.append(s);

                    }

                    count++;

                }

            }

        }

        return builder.toString().toLowerCase();

    }


    /**
     * Returns null unless external storage is mounted, so callers check before building paths
     * under it.
     */
    public static File getExternalStorageDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Uppercase hex MD5 of the file; when fileMd5 returns null the result is an empty string,
     * because bytesToHex treats null as no bytes.
     */
    public static String fileMd5Hex(File file) {
        byte[] bytes = fileMd5(file);
        return bytesToHex(bytes, -1).toUpperCase();
    }

    /**
     * Streams the file through a DigestInputStream in 256 KiB reads, so the whole file is never
     * held in memory; a missing or unreadable file or a read error returns null, and finally
     * closes the stream.
     */
    public static byte[] fileMd5(File file) {
        if (file == null || !file.exists() || !file.canRead()) {
            return null;
        }
        DigestInputStream inputStream = null;
        byte[] bytes = null;
        try {
            inputStream = new DigestInputStream(new FileInputStream(file), MessageDigest.getInstance("MD5"));
            byte[] buffer = new byte[256 * 1024];
            int count;
            do {
                count = inputStream.read(buffer);
            } while (count > 0);
            bytes = inputStream.getMessageDigest().digest();
            return bytes;
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

}
