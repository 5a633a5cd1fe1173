/*
 * Static helpers that collect device facts (ABIs, CPU serial, eth0 MAC, build serial, Wi-Fi SSID,
 * Widevine device ID) and turn them into a device serial. The class also converts between hex
 * strings, bytes, floats and decimal text, computes MD5 hashes, and reads and writes small files.
 * getDeviceSerial is the main combining path: it reads the MAC, CPU serial and build serial, and
 * swaps in other sources when all three show their placeholder values. It then hashes the joined
 * text with md5 and passes a slice of the hex digest through toDecimal. The class holds no state.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.welrarex.middleware.core.LogcatManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

public class Tool {
    
    
    
    /**
     * Joins Build.SUPPORTED_ABIS with commas in the platform's order, so
     * {"arm64-v8a","armeabi-v7a"} gives "arm64-v8a,armeabi-v7a". Before Lollipop it returns an
     * empty string.
     */
    public static String getABIS(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abis = Build.SUPPORTED_ABIS;
            String ret = abis[0];
            for (int i = 1; i < abis.length; i++) {
                ret += "," + abis[i];
            }
            return ret;
        } else {
            return "";
        }
    }
    
    
    /**
     * Runs the grep through ShellUtil and keeps the text after the first colon, trimmed. If no
     * output containing "Serial" comes back, it returns sixteen zeros, which getDeviceSerial
     * treats as its placeholder.
     */
    public static String getCPUSerial() {
        ShellUtil.CommandResult result = ShellUtil.execCmd("cat /proc/cpuinfo | grep Serial", true);
        if (result.successMsg != null && result.successMsg.contains("Serial")) {
            return result.successMsg.substring(result.successMsg.indexOf(":") + 1).trim() ;
        } else {
            return "0000000000000000";
        }
    }
    
    /**
     * Parses comma-separated floats, so "1.5,2,-3" gives {1.5f, 2f, -3f}. Null or empty input
     * returns null, and Float.parseFloat throws NumberFormatException on any piece that is not a
     * number.
     */
    public static float[] toFloatArray(String floatList) {
        if (TextUtils.isEmpty(floatList)) {
            return null;
        }
        String[] listStr = floatList.split(",");
        float[] list = new float[listStr.length];
        for (int i = 0; i < listStr.length; i++) {
            list[i] = Float.parseFloat(listStr[i]);
        }
        return list;
    }
    
    /**
     * 是不是系统应用
     * @param context
     * @return
     */
    public static boolean isSystemApp(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean isSystemApp = false;
        try {
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
            // Either the FLAG_SYSTEM bit or a sharedUserId of android.uid.system makes the app
            // count as a system app. A NameNotFoundException leaves the result false.
            isSystemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!isSystemApp) {
                isSystemApp = TextUtils.equals("android.uid.system",pm.getPackageInfo(context.getPackageName(), 0).sharedUserId);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isSystemApp;
    }
    
    public static String getSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                String ssid = wifiInfo.getSSID();
                // Strips the double quotes that WifiInfo puts around UTF-8 SSIDs. An unquoted
                // name, or one of two characters or fewer, falls through to the empty string.
                if (ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
                    return ssid.substring(1, ssid.length() - 1);
                }
            }
        }
        return "";
    }
    
    /**
     * 读取eth0的MAC地址(去掉冒号)
     *
     * @return
     */
    public static String getMac() {
        List<String> newStringList = FileUtils.readLines(new File("/sys/class/net/eth0/address"));
        // A null or empty result from FileUtils.readLines and an empty first line both give
        // "00000000", the value getDeviceSerial checks for. Otherwise the colons are removed, so
        // "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
        if (newStringList == null || newStringList.size() == 0) {
            return "00000000";
        }
        String mac = newStringList.get(0);
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.replaceAll(":", "");
        } else {
            mac = "00000000";
        }
        return mac;
    }

    /**
     * md5函数
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // Hashes the string's default-charset bytes and builds lowercase hex, padding each
            // byte to two digits (0x0a becomes "0a"), so the result is always 32 characters. Null
            // or empty input returns "".
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the string as pairs of uppercase hex digits and writes each byte as three decimal
     * digits, so "0AFF" gives 10 then 255, that is "010255". Null input or an odd length ends in
     * the catch and returns "00".
     */
    public static String toDecimal(String value) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            for (int i = 0; i < value.length(); i = i + 2) {
                byte tem = 0;
                if (value.charAt(i) >= 'A' && value.charAt(i) <= 'F') {
                    tem = (byte) ((value.charAt(i) - 'A' + 10));
                } else {
                    tem = (byte) (value.charAt(i) - '0');
                }
                if (value.charAt(i + 1) >= 'A' && value.charAt(i + 1) <= 'F') {
                    tem = (byte) (tem << 4 | ((value.charAt(i + 1) - 'A' + 10)));
                } else {
                    tem = (byte) (tem << 4 | (value.charAt(i + 1) - '0'));
                }
                // Masks back to 0..255 so that bytes above 0x7F print as positive numbers rather
                // than negative ones.
                int iTem = tem & 0xFF;
                if (iTem < 10) {
                    stringBuilder.append("00");
                } else if (iTem < 100) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(iTem);
            }
            return stringBuilder.toString();
        } catch (Exception e) {
        }
        return "00";
    }

    /**
     * Packs each float as four little-endian bytes, so 1.0f (bits 0x3F800000) becomes 00 00 80 3F.
     * Null or empty input gives an empty array.
     */
    public static byte[] toByteArray(float[] floats) {
        if (floats == null || floats.length == 0) {
            return new byte[0];
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(floats.length * 4);

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);//LITTLE_ENDIAN


        for (float f : floats) {
            byteBuffer.putFloat(f);
        }

        return byteBuffer.array();
    }

    /**
     * Reverses toByteArray(float[]) by rebuilding each float from four little-endian bytes. Null
     * input, or a length not divisible by four, gives an empty array rather than partial data.
     */
    public static float[] toFloatArray(byte[] bytes) {
        if (bytes == null || bytes.length % 4 != 0) {
            return new float[0];
        }

        float[] floats = new float[bytes.length / 4];

        int bits = 0;

        for (int i = 0; i < bytes.length; i++) {
            int value = 0;
            // Widens the byte to its unsigned value 0..255 before shifting, so byte 0x80 adds 128
            // instead of sign-extending into the upper bits.
            if (bytes[i] < 0) {
                value = (bytes[i] & 0x7F) + 0x80;
            } else {
                value = bytes[i];
            }
            // Byte i%4 lands at bit offset 0, 8, 16 or 24. After the fourth byte the collected
            // bits become one float and the accumulator resets.
            bits += (value) << (i % 4) * 8;
            if (i % 4 == 3) {
                floats[i / 4] = Float.intBitsToFloat(bits);
                bits = 0;
            }

        }

        return floats;
    }

    /**
     * Decodes uppercase hex pairs into bytes, so "0AFF" gives {0x0A, (byte)0xFF}. A null or
     * odd-length string throws inside the loop and the method returns null.
     */
    public static byte[] toByteArray(String value) {
        try {
            byte[] buffer = new byte[value.length() / 2];
            for (int i = 0, j = 0; i < value.length(); i = i + 2) {
                byte tem = 0;
                if (value.charAt(i) >= 'A' && value.charAt(i) <= 'F') {
                    tem = (byte) ((value.charAt(i) - 'A' + 10));
                } else {
                    tem = (byte) (value.charAt(i) - '0');
                }
                if (value.charAt(i + 1) >= 'A' && value.charAt(i + 1) <= 'F') {
                    tem = (byte) (tem << 4 | ((value.charAt(i + 1) - 'A' + 10)));
                } else {
                    tem = (byte) (tem << 4 | (value.charAt(i + 1) - '0'));
                }
                buffer[j] = tem;
                j++;
            }

            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param context
     */
    public static String getDeviceSerial(Context context, String vid) {
        String mac = Tool.getMac();
        String cpuSerial = Tool.getCPUSerial();
        String serial = Tool.getAndroidSerial();
        LogcatManager.printLogcat("[%s,%s,%s]",mac,serial,cpuSerial);
        // The three values are replaced only when all of them hold their placeholders: the zero
        // MAC, the serial constant compared here and the zero CPU serial. They are then replaced
        // by ANDROID_ID, the caller's vid and the Widevine ID hash.
        if (TextUtils.equals(mac, "00000000")
                && "756e6b6e6f776e".equals(serial)
                && "0000000000000000".equals(cpuSerial)) {

            serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            cpuSerial = vid;
            mac = getWidevineIdHash();
        }
        // Takes hex characters 8 to 23 of the MD5, which is 16 characters or 8 bytes, and
        // uppercases them for toDecimal. toDecimal writes each byte as three decimal digits, so
        // the serial is 24 digits long.
        return toDecimal(md5(mac + serial + cpuSerial).substring(8, 24).toUpperCase());
    }


    public static String getWidevineIdHash() {
        // Builds the DRM scheme UUID from two constant halves and reads PROPERTY_DEVICE_UNIQUE_ID
        // as lowercase hex. Any failure, such as an unsupported scheme, returns "". The finally
        // block releases the MediaDrm whenever one was created.
        UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] raw = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            return Tool.byteArrayToByteString(raw, -1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaDrm != null) {
                mediaDrm.release();
            }
        }
        return "";
    }

    public static String getAndroidSerial() {
        // Hex-encodes the default-charset bytes of Build.SERIAL, writing two lowercase digits per
        // byte.
        return byteArrayToByteString(Build.SERIAL.getBytes(), -1);
    }


    /**
     * Returns lowercase hex of at most maxLength bytes, or of every byte when maxLength is -1.
     * {0x01, (byte)0xAB} gives "01ab" with -1 and "01" with 1. Null input gives "".
     */
    public static String byteArrayToByteString(byte[] bs, int maxLength) {
        StringBuffer s = new StringBuffer();
        int index = 0;
        if (bs != null) {
            for (byte b : bs) {
                if (maxLength == -1 || index < maxLength) {
                    String i = Integer.toHexString(b & 0xFF);
                    if (i.length() == 1) {
                        s.append("0").append(i);
                    } else {
                        s.append(i);
                    }
                    index += 1;
                }
            }
        }
        return s.toString().toLowerCase();
    }

    public static String getFileBase64(File file) {
        String ret = null;
        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);
            // Sizes the buffer from available() and makes one read call, then Base64-encodes the
            // bytes without line breaks. On IOException it returns null.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            ret = Base64.encodeToString(buffer, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(inputStream!=null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static boolean write(File file, String text) {
        // Opens the file with append set to false, so any existing contents are replaced.
        // Try-with-resources closes the writer, and the boolean reports whether the write
        // succeeded.
        try (FileWriter fh = new FileWriter(file, false)) {
            fh.write(text);
            return true;
        } catch (IOException fe) {
            fe.printStackTrace();
            return false;
        }
    }

    public static String readText(File file) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            String line = null;
            // readLine drops line terminators, so the lines are joined with no separator. A
            // failure part way returns whatever was read so far, or "" if the file could not be
            // opened.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * Null when external storage is not mounted, otherwise a StatFs for the external storage
     * directory.
     */
    public static StatFs getSdcardStatFs() {
        File file = Tool.getSdcard();
        StatFs sf;
        if (file != null) {
            sf = new StatFs(file.getPath());
        } else {
            sf = null;
        }
        return sf;
    }

    public static File getSdcard() {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        return Environment.getExternalStorageDirectory();
    }






    public static String getFileMD5String(String filePathName) {
        return getFileMD5String(new File(filePathName));
    }

    public static String getFileMD5String(File file) {
        // Returns uppercase hex of the file's MD5. When getFileMD5 returns null,
        // byteArrayToByteString yields "", so a missing or unreadable file gives an empty string.
        return byteArrayToByteString(getFileMD5(file), -1).toUpperCase();
    }


    public static byte[] getFileMD5(final File file) {
        // Returns null for a null, missing or unreadable file and on read or digest errors.
        if (file == null || !file.exists() || !file.canRead()) {
            return null;
        }
        DigestInputStream dis = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            dis = new DigestInputStream(fis, md);
            // Streams the file through the DigestInputStream in 256 KiB chunks, so the whole file
            // is never held in memory; the digest is final once read reports the end.
            byte[] buffer = new byte[1 << 18];
            while (dis.read(buffer) > 0) ; // just read the file and compute digest
            md = dis.getMessageDigest();
            return md.digest();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
