/*
 * Runs a USB UVC camera through the UVCCamera library's USBMonitor and exposes its latest frame
 * for polling. setContext builds the monitor, start registers it, and the monitor's callbacks
 * drive the rest. onAttach filters devices and asks for permission; onConnect opens the camera,
 * sizes and starts the preview and arms a 5-second watchdog; onDisconnect closes it. onFrame
 * cancels the watchdog, and if no frame arrives in time, timeoutTask restarts the preview once.
 * Open failures go to openCallback, while a rejected preview size unregisters the monitor and
 * retries start after 5 seconds.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.UsbDeviceUtils;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UsbCamera extends CameraBase implements IFrameCallback {

    String tag = this.getClass().getSimpleName();

    private UVCCamera uvcCamera;
    private USBMonitor usbMonitor;

    /**
     * This camera's frame buffer, sized from the preview size and made again when that changes.
     */
    private byte[] frameBuffer = null;
    /**
     * -1 in both ids means any UVC device is accepted; setContext falls back to that when the
     * given device is absent.
     */
    public int productId;
    public int vendorId;

    private CameraOpenCallback openCallback;
    /**
     * Applied whenever a device connects; 50 until set.
     */
    public int brightness = 50;
    /**
     * Pending timeoutTask, set on each connect and cancelled by the first frame or by stop.
     */
    private ScheduledFuture watchdog;

    public UsbCamera(int pid, int vid) {
        productId = pid;
        vendorId = vid;
    }

    /**
     * Same rule as the built-in camera: an exact 640x480 if listed, else width plus height nearest
     * 1120. An empty list yields a fixed 640x480 entry.
     */
    private Size findPreviewSize(UVCCamera uvcCamera) {

        List<Size> sizeList = uvcCamera.getSupportedSizeList();
        LogcatManager.printLogcat(sizeList);
        if (sizeList.isEmpty()) return new Size(0, 0, 0, 640, 480);

        int minIndex = 0;
        int minValue = Integer.MAX_VALUE;
        for (int i = 0; i < sizeList.size(); i++) {
            Size size = sizeList.get(i);

            if (size.width == 640 && size.height == 480) {
                return size;
            }

            int distance = Math.abs(size.width + size.height - 1120);
            if (distance < minValue) {
                minValue = distance;
                minIndex = i;
            }
        }
        return sizeList.get(minIndex);
    }

    public UsbDevice getDevice() {
        return uvcCamera != null ? uvcCamera.getDevice() : null;
    }

    private final USBMonitor.OnDeviceConnectListener monitorListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice usbDevice) {

            Log.i(tag, "onAttach : " + usbDevice.toString());
            boolean accepted = false;
            //选择摄像头
            if (productId != -1 && vendorId != -1) {
                accepted = usbDevice.getProductId() == productId && usbDevice.getVendorId() == vendorId;
            } else {
                accepted = isUvcDevice(usbDevice);
            }

            if (accepted) {
                // Only accepted devices get a permission request; the outcome comes back through
                // onConnect or onCancel.
                usbMonitor.requestPermission(usbDevice);
            }
        }

        @Override
        public void onConnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {

            LogcatManager.printLogcat(String.format("%s onConnect {%s, %s, %s, %s, %s}", tag, usbDevice.getProductId(), usbDevice.getVendorId(), usbDevice.getDeviceId(),usbDevice.getDeviceClass(),usbDevice.getDeviceSubclass()));

            // The class check runs again here, so a device matched only by its ids but not of the
            // UVC class is still ignored.
            if (!isUvcDevice(usbDevice)) {
                return;
            }

            // One device at a time: a second connect while a camera is open is ignored.
            if (uvcCamera != null) {
                return;
            }

            // Skips connects that arrive after stop or after a failed size setup has unregistered
            // the monitor.
            if (!usbMonitor.isRegistered()) {
                return;
            }

            UVCCamera camera = new UVCCamera();

            try {
                camera.open(ctrlBlock);
            } catch (Exception e) {
                LogcatManager.printLogcat(e);
                if (openCallback != null) {
                    // In CameraSelector this stops the USB camera and falls back to a built-in
                    // one.
                    openCallback.onOpenFailed();
                }
                return;
            }

            UsbCamera.this.uvcCamera = camera;
            // Parameters are refreshed before the supported sizes are read.
            UsbCamera.this.uvcCamera.updateCameraParams();

            Size size = findPreviewSize(uvcCamera);
            LogcatManager.printLogcat("use preview size %d * %d", size.width, size.height);

            // Stored first so getWidth and getHeight below, and getFrameData later, use the chosen
            // size.
            setPreviewSize(size.width, size.height);

            try {
                uvcCamera.setPreviewSize(getWidth(), getHeight(), 1, CameraManager.previewBandwidth);
            } catch (IllegalArgumentException e) {
                LogcatManager.printLogcat(e);
                uvcCamera.destroy();
                uvcCamera = null;
                // openCallback is dropped so this failure never switches to the built-in camera.
                // The monitor is only unregistered, not destroyed, so reopenTask can register it
                // again.
                openCallback = null;
                usbMonitor.unregister();

                ThreadPoolExecutorUtils.schedule(reopenTask, 5, TimeUnit.SECONDS);
                return;
            }

            // onFrame only feeds the watchdog; frame data is read on demand by getFrameData
            // through getCache.
            uvcCamera.setFrameCallback(UsbCamera.this, 4);

            // Before this connect, setSurface only stored the surface; now it is attached.
            // getSurface returns null in the fallback case, and that makes a new shared-texture
            // surface.
            setSurface(getSurface(), false);

            // Applies the stored brightness.
            setBrightness(brightness);

            uvcCamera.startPreview();

            CameraChangeListener cameraListener = listener;
            if (cameraListener != null) {
                cameraListener.onCameraChange(true);
            }
            // Armed only after preview starts, so the 5 seconds count from startPreview.
            watchdog = ThreadPoolExecutorUtils.schedule(timeoutTask, 5, TimeUnit.SECONDS);
        }

        @Override
        public void onDisconnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock ctrlBlock) {

            LogcatManager.printLogcat( "onDisconnect");
            // Only the device currently in use is closed; a pending watchdog then finds uvcCamera
            // null and does nothing.
            if (uvcCamera != null && usbDevice.equals(uvcCamera.getDevice())) {
                uvcCamera.close();
                CameraChangeListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onCameraChange(false);
                }
                uvcCamera = null;
            }
        }

        @Override
        public void onDettach(UsbDevice usbDevice) {
            LogcatManager.printLogcat("onDettach");
        }

        @Override
        public void onCancel(UsbDevice usbDevice) {
            LogcatManager.printLogcat("onCancel");
            // Treated as an open failure, like an exception from camera.open.
            if (openCallback != null) {
                openCallback.onOpenFailed();
            }
        }
    };

    @Override
    public void setContext(Context context) {
        // A new monitor on every call. start needs this first, and needs it again after stop,
        // which destroys and nulls the monitor.
        usbMonitor = new USBMonitor(context, monitorListener);

        // If the requested device is not attached, both ids become -1 so onAttach accepts any UVC
        // device.
        if (productId != -1 && vendorId != -1) {
            UsbDevice usbDevice = UsbDeviceUtils.findDevice(context, productId, vendorId);
            if (usbDevice == null) {
                productId = -1;
                vendorId = -1;
            }
        }
    }

    @Override
    public void start() {
        this.usbMonitor.register();
    }

    /**
     * @param surface     渲染用的surface,为null时使用CameraManager的SurfaceTexture
     * @return            是否设置成功
     */
    @Override
    public boolean setSurface(Surface surface, boolean isRelease) {

        if (surface != null && !surface.isValid()) {
            LogcatManager.printLogcat("surface invalid");
            return false;
        }
        // The fallback surface made on the shared texture is released when it is replaced.
        if (this.surface != null && surfaceReleased) {
            this.surface.release();
        }
        // Must run after the check above, since it overwrites surfaceReleased for the new surface.
        super.setSurface(surface, isRelease);

        if (uvcCamera != null) {
            if (surface == null) {
                this.surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                this.surface = surface;
            }
            uvcCamera.setPreviewDisplay(this.surface);
        } else {
            this.surface = surface;
        }
        return true;
    }

    @Override
    public void stop() {

        // Cancelled first so a watchdog not yet running does not fire during teardown.
        cancelWatchdog();

        CameraChangeListener cameraListener = listener;
        if (cameraListener != null) {
            cameraListener.onCameraChange(false);
            // Cleared after notifying; setListener must be called again before a later start
            // notifies anyone.
            listener = null;
        }
        if (uvcCamera != null) {
            uvcCamera.destroy();
            // Releases the surface only when it is the fallback made here; a surface passed in by
            // a caller is left alone.
            if (surfaceReleased) {
                surface.release();
            }
            uvcCamera = null;
        }

        if (usbMonitor != null) {
            usbMonitor.unregister();
            usbMonitor.destroy();
            usbMonitor = null;
        }
    }

    @Override
    public byte[] getFrameData() {

        if (uvcCamera == null) return null;

        // Reallocated only when the size changes: 640x480 gives 640 * 480 * 3 / 2 = 460800 bytes,
        // one and a half bytes per pixel.
        if (frameBuffer == null || frameBuffer.length != getWidth() * getHeight() * 3 / 2) {
            frameBuffer = new byte[getWidth() * getHeight() * 3 / 2];
        }
        // Callers get this camera's array, overwritten on the next call.
        uvcCamera.getCache(frameBuffer);
        return frameBuffer;
    }

    @Override
    public boolean isOpen() {
        return uvcCamera != null;
    }

    public int getProductId() {
        return productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    @Override
    public void setBrightness(int brightness) {
        // Kept for the next connect; while open it also goes straight to the device.
        this.brightness = brightness;
        if (uvcCamera != null) {
            uvcCamera.setBrightness(brightness);
        }
    }

    @Override
    public int getBrightness() {
        // Reports the device's value while open and 0 when closed, even though the stored
        // brightness is kept.
        return uvcCamera != null ? uvcCamera.getBrightness() : 0;
    }

    private void cancelWatchdog() {
        // cancel(false) does not interrupt a run already in progress, and a finished watchdog is
        // left as is.
        if (watchdog != null && !watchdog.isDone()) {
            watchdog.cancel(false);
            watchdog = null;
        }
    }

    @Override
    public void onFrame(ByteBuffer byteBuffer) {

        // Every frame calls this, but only the first finds a pending watchdog; later calls stop at
        // the null check.
        cancelWatchdog();
        LogcatManager.printLogcat("Camera onFrame");
    }

    @Override
    public void onBadPacket() {
        LogcatManager.printLogcat("bad packet");
    }

    @Override
    public void setZoom(int zoom) {

        if (uvcCamera != null) {
            // An out-of-range zoom is ignored silently, as is any zoom while closed.
            if (zoom < uvcCamera.getMinZoom() || zoom > uvcCamera.getMaxZoom()) {
                return;
            }
            uvcCamera.setZoom(zoom);
        }
    }

    @Override
    public int getZoom() {

        if (uvcCamera != null) {
            return uvcCamera.getZoom();
        }
        return super.getZoom();
    }

    @Override
    public int getMaxZoom() {

        if (uvcCamera != null) {
            return uvcCamera.getMaxZoom();
        }
        return 0;
    }

    public void setOpenCallback(CameraOpenCallback openCallback) {
        this.openCallback = openCallback;
    }

    private final Runnable reopenTask = new Runnable() {
        @Override
        public void run() {
            LogcatManager.printLogcat("尝试重新打开摄像头");
            // stop() may have dropped the monitor in the meantime.
            if (usbMonitor != null) {
                // start registers the monitor again so a new connect can open the camera.
                UsbCamera.this.start();
            }
        }
    };

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            LogcatManager.printLogcat("5秒未收到摄像头数据,重新打开摄像头");
            // Only one restart per connect: this task does not schedule a new watchdog.
            if (uvcCamera != null) {
                uvcCamera.stopPreview();
                ThreadPoolExecutorUtils.sleep(1000);
                uvcCamera.setFrameCallback(UsbCamera.this, 4);
                // The frame callback and surface are attached again before the preview restarts.
                setSurface(getSurface(), false);
                uvcCamera.startPreview();
            }
        }
    };

    // 设备类239为杂项类(Miscellaneous),子类2为通用子类
    public static boolean isUvcDevice(UsbDevice usbDevice) {
        return usbDevice != null && usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_MISC
                && usbDevice.getDeviceSubclass() == 2;
    }
}
