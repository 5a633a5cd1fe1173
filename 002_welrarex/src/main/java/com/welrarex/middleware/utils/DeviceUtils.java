/*
 * Device helpers for finding an attached USB device by product and vendor ID, reading the
 * Bluetooth and wlan0 MAC addresses, and keeping a per-app useOldSerial flag as JSON in a file
 * under Osai on external storage. resolveUseOldSerial sets that flag from its days argument only
 * when the file does not yet exist and reads it back afterwards, while clearUseOldSerial rewrites
 * an existing file to false, so the first call decides the value until a clear.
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {

    /**
     * Zero for either ID returns null without querying the UsbManager; otherwise the first device
     * whose product and vendor IDs both match is returned, in the HashMap's unspecified iteration
     * order.
     */
    public static UsbDevice findUsbDevice(Context context, int productId, int vendorId) {
        if (productId == 0 || vendorId == 0) {
            return null;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice usbDevice = iterator.next();
            if (usbDevice != null) {
                int dProductId = usbDevice.getProductId();
                int dVendorId = usbDevice.getVendorId();
                if (dProductId == productId && dVendorId == vendorId) {
                    return usbDevice;
                }
            }
        }
        return null;
    }

    /**
     * The file is named by the MD5 hex of the package name. On the first call, days is parsed as a
     * long with unparseable text counting as 0, so "30" writes and returns true while "0" or "abc"
     * writes and returns false; later calls ignore days and return the stored value, or false if
     * the file is empty, its first line lacks the key, or storage is not mounted.
     */
    public static boolean resolveUseOldSerial(Context context, String days) {
        File externalStorageDir = DeviceIdentity.getExternalStorageDir();
        if (externalStorageDir != null) {
            File osaiDir = new File(externalStorageDir, "Osai");
            if (!osaiDir.exists()) {
                osaiDir.mkdir();
            }
            File settingFile = new File(osaiDir, DeviceIdentity.md5Hex(context.getPackageName()));
            if (!settingFile.exists()) {
                long daysTime = 0;
                try {
                    daysTime = Long.parseLong(days);
                } catch (Exception e) {
                }
                FileUtils.writeString(settingFile, String.format("{\"useOldSerial\":%s}", (daysTime > 0)));
                return daysTime > 0;
            }
            List<String> strings = FileUtils.readLines(settingFile);
            if (strings != null && strings.size() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(strings.get(0));
                    return jsonObject.getBoolean("useOldSerial");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Only rewrites a file that already exists, so afterwards resolveUseOldSerial returns false.
     */
    public static void clearUseOldSerial(String packageName) {
        File externalStorageDir = DeviceIdentity.getExternalStorageDir();
        if (externalStorageDir != null) {
            File osaiDir = new File(externalStorageDir, "Osai");
            if (osaiDir.exists()) {
                File settingFile = new File(osaiDir, DeviceIdentity.md5Hex(packageName));
                if (settingFile.exists()) {
                    FileUtils.writeString(settingFile, String.format("{\"useOldSerial\":%s}", false));
                }
            }
        }
    }

    public static String getBluetoothMac(Context context) {
        String macAddress = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
        // The 02:00:00:00:00:00 placeholder counts as no address, so the value is read again
        // through the settings shell command, whose output is returned as given.
        if (macAddress == null || macAddress.equals("02:00:00:00:00:00")) {
            ShellUtils.CommandResult commandResult = ShellUtils.execCommand("settings get secure bluetooth_address", true);
            if (commandResult.output != null) {
                return commandResult.output;
            }
        }
        return null;
    }

    /**
     * Looks only at the interface named wlan0, ignoring case, and writes each byte as two
     * uppercase hex digits followed by a colon, so {0x0A, 0xFF} gives "0A:FF"; %02X treats a
     * negative byte as unsigned.
     */
    public static String getWlanMac() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes != null) {
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:", b));
                    }

                    if (res1.length() > 0) {
                        // Drops the colon left after the last byte.
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                } else {
                    // Fall back to reading the address through a shell command
                    ShellUtils.CommandResult commandResult = ShellUtils.execCommand("cat /sys/class/net/wlan0/address", true);
                    if (commandResult.output != null) {
                        return commandResult.output;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached on any exception or when no wlan0 interface exists.
        return null;

    }
}
