/*
 * Renders a byte array as lowercase two-digit hex values, each followed by one space, and can stop
 * after a given number of bytes; a null array yields an empty string.
 */
package com.welrarex.middleware.utils;

public class ByteUtil {
    public static String BytArrayToByteString(byte[] b) {
        return BytArrayToByteString(b , -1);
    }

    public static String BytArrayToByteString(byte[] b, int limitLength) {
        StringBuffer s = new StringBuffer();
        int index = 0;
        if (b != null) {
            for (byte bb : b) {
                // A limit of -1 emits every byte; for example {0x0A, 0xFF} with limit 1 gives "0a
                // ".
                if (limitLength == -1 || index < limitLength) {
                    String hex = Integer.toHexString(bb & 0xff);
                    if (hex.length() == 1){
                        s.append("0").append(hex);
                    }else{
                        s.append(hex);
                    }
                    s.append(" ");
                    index++;
                }
            }
        }
        return s.toString().toLowerCase();
    }
}
