/*
 * Builds a numeric device identifier from hardware values and also offers hex, MD5, float-parsing
 * and storage helpers. getDeviceId gathers the eth0 MAC, the hex-encoded build serial and the CPU
 * serial; if all three come back as their placeholder values, it uses the Android ID and the
 * MediaDrm device id instead. It then joins them, takes an MD5 digest and turns part of it into
 * decimal digits. The other methods stand alone or back these steps.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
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

/**
 * Helpers for deriving a device identifier and hashing data.
 */
public class DeviceInfo2 {

    public static String getCpuSerial() {
        // The serial is everything after the first colon in the shell output; any failure falls
        // back to the sixteen-zero placeholder that getDeviceId checks for.
        ShellCommand.ShellResult result = ShellCommand.execute("cat /proc/cpuinfo | grep Serial", true);

        if (result.output != null && result.output.contains("Serial")) {
            return result.output.substring(result.output.indexOf(":") + 1).trim();
        }
        return "0000000000000000";
    }

    /**
     * Returns null for null or empty input; a token that is not a float makes Float.parseFloat
     * throw NumberFormatException, for example "1.5,x".
     */
    public static float[] parseFloatArray(final String floatArrayStr) {
        if (TextUtils.isEmpty(floatArrayStr)) {
            return null;
        }
        String[] split = floatArrayStr.split(",");
        float[] floatArray = new float[split.length];
        for (int i = 0; i < split.length; i++) {
            floatArray[i] = Float.parseFloat(split[i]);
        }
        return floatArray;
    }

    public static String getMacAddress() {
        // Only the first line of the eth0 address file is used; a null or empty result gives the
        // "00000000" placeholder.
        List<String> macList = FileCopyUtils.readLines(new File("/sys/class/net/eth0/address"));
        if (macList == null || macList.size() == 0) {
            return "00000000";
        }
        String macAddr = macList.get(0);
        if (!TextUtils.isEmpty(macAddr)) {
            // Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
            return macAddr.replaceAll(":", "");
        }
        return "00000000";
    }

    /**
     * Returns "" for null or empty input, or if MD5 is unavailable; otherwise 32 lowercase hex
     * characters, with each byte zero-padded to two.
     */
    public static String md5Hex(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = messageDigest.digest(str.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // convert to hexadecimal
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                sb.append(temp);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Reads two hex characters per byte and writes each byte as three decimal digits: "FF" gives
     * "255", "0A" gives "010" and "05" gives "005". An odd length makes charAt(i + 1) throw, so
     * the method returns "00".
     */
    public static String hexToDecimalString(String hex) {
        StringBuilder result = new StringBuilder();
        try {
            int i = 0;
            while (i < hex.length()) {
                byte temp = 0;
                if (hex.charAt(i) >= 'A' && hex.charAt(i) <= 'F') {
                    temp = (byte) (hex.charAt(i) - 'A' + 10);
                } else {
                    temp = (byte) (hex.charAt(i) - '0');
                }
                if (hex.charAt(i + 1) >= 'A' && hex.charAt(i + 1) <= 'F') {
                    temp = (byte) ((temp << 4) | (hex.charAt(i + 1) - 'A' + 10));
                } else {
                    temp = (byte) ((temp << 4) | (hex.charAt(i + 1) - '0'));
                }
                int decimal = temp & 0xff;
                if (decimal < 10) {
                    result.append("00");
                } else if (decimal < 100) {
                    result.append("0");
                }
                result.append(decimal);
                i += 2;
            }
        } catch (Exception e) {
            return "00";
        }

        return result.toString();
    }

    public static String getDeviceId(Context context) {
        String MacAddress = getMacAddress();
        final String CpuSerial = getCpuSerial();
        String AndroidSerial = getAndroidSerial();
        LogcatManager.printLogcat("[%s,%s,%s]", MacAddress, AndroidSerial, CpuSerial);
        // The fallback runs only when all three sources match their placeholders at once; a single
        // real value keeps the hardware path.
        if (TextUtils.equals(MacAddress, "00000000") && "756e6b6e6f776e".equals(AndroidSerial)
                && "0000000000000000".equals(CpuSerial)) {
            /*
             * instead by androidId and widevineId.
             */
            AndroidSerial = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            MacAddress = getWidevineId();
        }
        // The 32-character MD5 is cut to its middle 16 characters (indices 8 to 23) and
        // upper-cased, because hexToDecimalString only handles capital A to F. The 8 bytes that
        // result become 24 decimal digits.
        String allInfo = MacAddress + AndroidSerial + CpuSerial;
        String md5String = md5Hex(allInfo);
        String deviceId = md5String.substring(8, 24).toUpperCase();
        return hexToDecimalString(deviceId);
    }

    public static String getWidevineId() {
        // The MediaDrm scheme UUID is built from two fixed longs; if the scheme cannot be created
        // or queried, the exception is caught and "" is returned.
        UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
        MediaDrm mediaDrm = null;
        String wvId = "";
        String widevineUniqueIdStr = "";
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            wvId = bytesToHex(mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID), -1);
            widevineUniqueIdStr = wvId;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaDrm != null) {
                // The MediaDrm instance is released in finally, so its resources are freed on
                // failure as well.
                mediaDrm.release();
            }
        }
        return widevineUniqueIdStr;
    }

    public static String getAndroidSerial() {
        // The build serial is hex-encoded, which is why getDeviceId compares it against a hex
        // string rather than plain text.
        return bytesToHex(Build.SERIAL.getBytes(), -1);
    }

    /**
     * A maxcount of -1 encodes every byte, and any other value encodes only the first maxcount
     * bytes. Null input gives "". For example, byte -1 becomes "ff" and byte 10 becomes "0a".
     */
    public static String bytesToHex(byte[] bytes, int maxcount) {
        StringBuffer md5str = new StringBuffer();
        // 把数组每一字节换成16进制连成md5字符串
        int digital;
        int cnt = 0;
        if (bytes != null) {
            for (byte b : bytes) {
                if (maxcount == -1 || cnt < maxcount) {
                    digital = b & 0xFF;
                    String point = Integer.toHexString(digital);
                    if (point.length() == 1) {
                        md5str.append("0").append(point);
                    } else {
                        md5str.append(point);
                    }
                    cnt++;
                }
            }
        }
        return md5str.toString().toLowerCase();
    }

    public static File getExternalStorageDir() {
        // Returns null unless external storage is reported as mounted.
        if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            return null;
        }
        return android.os.Environment.getExternalStorageDirectory();
    }

    public static String getFileMd5(File file) {
        // A null digest from computeFileDigest becomes "", so the result is either "" or 32
        // uppercase hex characters.
        return bytesToHex(computeFileDigest(file), -1).toUpperCase();
    }

    public static byte[] computeFileDigest(File file) {
        // A missing or unreadable file returns null before any stream is opened.
        if (file == null || !file.exists() || !file.canRead()) {
            return null;
        }
        DigestInputStream digestInputStream = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digestInputStream = new DigestInputStream(new FileInputStream(file), md);
            int bufSize = 256 * 1024;
            byte[] buffer = new byte[bufSize];
            int count = 0;
            // Reading in 256 KiB chunks until read returns -1 passes every byte through the
            // digest; the buffer contents themselves are discarded.
            do {
                count = digestInputStream.read(buffer);
            } while (count > 0);
            md = digestInputStream.getMessageDigest();
            return md.digest();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally on both paths, and an exception on close is only
            // printed.
            if (digestInputStream != null) {
                try {
                    digestInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
