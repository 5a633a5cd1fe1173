/*
 * Unlike the library, which asks the user through the system for a device it may not yet use,
 * requestPermission here cancels such a device at once.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the UVC camera library's device monitor (a USB device driver that can't be had
 * here). register() reports each attached device through onAttach; requestPermission connects a
 * device the app may use and cancels one it may not.
 */
public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onDettach(UsbDevice device);

        void onCancel(UsbDevice device);
    }

    public static class UsbControlBlock {
        private final UsbDevice device;

        UsbControlBlock(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice getDevice() {
            return device;
        }
    }

    private final UsbManager usbManager;
    private OnDeviceConnectListener listener;
    private boolean registered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    public synchronized void register() {
        if (listener == null || registered) {
            return;
        }
        registered = true;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            listener.onAttach(device);
        }
    }

    public synchronized void unregister() {
        registered = false;
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    public void destroy() {
        unregister();
        listener = null;
    }

    public boolean requestPermission(UsbDevice device) {
        OnDeviceConnectListener connectListener = listener;
        if (connectListener == null) {
            return true;
        }
        if (usbManager.hasPermission(device)) {
            connectListener.onConnect(device, new UsbControlBlock(device), true);
            return false;
        }
        connectListener.onCancel(device);
        return true;
    }
}
