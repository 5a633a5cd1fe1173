/*
 * Looks up device hardware details: connected USB devices from UsbManager, Bluetooth and wlan0 MAC
 * addresses with a shell-command fallback, and a stored useOldSerial flag. The flag is one JSON
 * line in a file under an Osai folder on the storage root from Tool.getSdcard, named by Tool.md5
 * of a package name. useOldSerial creates that file on its first call, and later calls and
 * disableUseOldSerial read or overwrite the same file.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.provider.Settings;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtil {
    public static List<UsbDevice> getUsbConnectorList(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Returns a new list holding the currently attached devices.
        return new LinkedList<>(deviceList.values());
    }

    public static UsbDevice getUsbDeviceById(Context context, int pid, int vid) {
        // A pid or vid of 0 returns null without any lookup; otherwise the first device matching
        // both IDs is returned, or null.
        if (pid != 0 && vid != 0) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            while (iterator.hasNext()) {
                UsbDevice usbDevice = iterator.next();
                if (usbDevice != null && usbDevice.getProductId() == pid && usbDevice.getVendorId() == vid) {
                    return usbDevice;
                }
            }
        }
        return null;
    }

    public static boolean useOldSerial(Context context, String time) {
        File sdcard = Tool.getSdcard();
        if (sdcard != null) {
            File dir = new File(sdcard, "Osai");
            if (!dir.exists()) {
                dir.mkdir();
            }
            File config = new File(dir, Tool.md5(context.getPackageName()));
            // The first call decides the flag: a time that parses to a number above 0 stores true,
            // while a non-number, zero or negative value stores false; later calls ignore time and
            // return the stored value.
            if (!config.exists()) {//不存在则创建文件
                long expireTime = 0;
                try {
                    expireTime = Long.parseLong(time);
                } catch (Exception ignore) {

                }
                Tool.write(config, String.format("{\"useOldSerial\":%s}", expireTime > 0));
                return expireTime > 0;
            }

            // Only the first line is parsed; a missing key or malformed JSON is printed and ends
            // in false, as does a missing storage root.
            List<String> list = FileUtils.readLines(config);
            if (list != null && list.size() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(list.get(0));
                    return jsonObject.getBoolean("useOldSerial");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static void disableUseOldSerial(String packageName) {
        File sdcard = Tool.getSdcard();
        if (sdcard != null) {
            File dir = new File(sdcard, "Osai");
            if (dir.exists()) {
                // The name must match the package name useOldSerial used, or a different file is
                // checked; nothing is created when the file is absent.
                File config = new File(dir, Tool.md5(packageName));
                if (config.exists()) {
                    Tool.write(config, String.format("{\"useOldSerial\":%s}", false));
                }
            }
        }
    }

    public static String getBluetoothMac(Context context) {
        String mac = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
        // Falls back to the shell command when the secure setting is null or equals
        // 02:00:00:00:00:00, returning the command's output as given, or null if it has none.
        if (mac == null || mac.equals("02:00:00:00:00:00")) {
            ShellUtil.CommandResult result = ShellUtil.execCmd("settings get secure bluetooth_address", true);
            if (result.successMsg != null) {
                return result.successMsg;
            }
            return null;
        }
        return mac;
    }

    public static String getWlanMac() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, in any letter case, is read; without one the
                // method returns null.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes != null) {
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X prints each byte as two uppercase hex digits plus a colon, and the
                        // last colon is removed after the loop, so "0A:1B:" becomes "0A:1B".
                        res1.append(String.format("%02X:", b));
                    }
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                } else {
                    ShellUtil.CommandResult result = ShellUtil.execCmd("cat /sys/class/net/wlan0/address", true);
                    if (result.successMsg != null) {
                        return result.successMsg;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
