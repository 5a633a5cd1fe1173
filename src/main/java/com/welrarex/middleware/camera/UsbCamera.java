/*
 * Runs a USB Video Class camera through USBMonitor and UVCCamera. setContext has to run before
 * open: it builds the monitor and resets pid and vid to -1 when no matching device is plugged in.
 * open registers the monitor. Its listener asks for permission on matching devices and, in
 * onConnect, opens the camera, picks a preview size, attaches the frame callback, surface and
 * brightness, and then starts preview. A 5-second watchdog restarts preview unless onFrame cancels
 * it first, and a rejected preview size tears the camera down and calls open again 5 seconds
 * later. close cancels the timers and destroys the camera and the monitor.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.utils.DeviceUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UsbCamera extends ICamera implements IFrameCallback {
    String TAG = getClass().getSimpleName();

    /**
     * Made in setContext and set to null by close; open uses it without a null check.
     */
    private USBMonitor mUSBMonitor;
    /**
     * Non-null only from a successful onConnect until onDisconnect or close; most getters fall
     * back to defaults while it is null.
     */
    private UVCCamera mUVCCamera;
    /**
     * This camera's frame buffer, sized from the preview size and made again when that changes.
     */
    private byte[] yuv = null;
    /**
     * -1 in pid or vid means any device that passes isUsbCamera is accepted.
     */
    public int pid;
    public int vid;
    /**
     * The last brightness set, applied in onConnect whenever a camera opens.
     */
    public int brightness = 50;
    /**
     * The watchdog scheduled in onConnect; onFrame and close cancel it through stopReOpen.
     */
    private ScheduledFuture future;
    /**
     * Scheduled only after setPreviewSize rejects the size; it calls open again.
     */
    private ScheduledFuture retryFuture;
    /**
     * Set to null after a rejected preview size, so the retries that follow report no failure.
     */
    private OpenCallback openCallback;

    public UsbDevice getUsbDevice() {
        if (mUVCCamera != null) {
            return mUVCCamera.getDevice();
        }
        return null;
    }

    public UsbCamera(int pid, int vid) {
        this.pid = pid;
        this.vid = vid;
    }

    /**
     * Returns the DEFAULT_WIDTH by DEFAULT_HEIGHT entry as soon as it is found; otherwise returns
     * the nearest size. For example, 1280x720 sums to 2000, a distance of 880, while 800x600 sums
     * to 1400, a distance of 280, so 800x600 wins. An empty list yields a size built from the
     * defaults, without checking that the camera supports it.
     */
    private Size getFitSize(UVCCamera camera) {
        List<Size> supportedSizeList = camera.getSupportedSizeList();
        LogcatManager.printLogcat(supportedSizeList);
        if (supportedSizeList.isEmpty()) {
            return new Size(0, 0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
        int minDistance = Integer.MAX_VALUE;
        int index = 0;
        for (int i = 0; i < supportedSizeList.size(); i++) {
            Size size = supportedSizeList.get(i);
            if (size.width == DEFAULT_WIDTH && size.height == DEFAULT_HEIGHT) {
                return size;
            }
            // otherwise pick the size whose width + height is closest to 1120
            int distance = Math.abs(size.width + size.height - 1120);
            // The strict comparison keeps the earliest of several equally close sizes.
            if (distance < minDistance) {
                minDistance = distance;
                index = i;
            }
        }
        return supportedSizeList.get(index);
    }

    @Override
    public void setContext(Context context) {
        // Resetting pid and vid when the device is absent makes onAttach fall back to the class
        // check in isUsbCamera.
        mUSBMonitor = new USBMonitor(context, mOnDeviceConnectListener);
        if (pid != -1 && vid != -1) {
            UsbDevice usbDevice = DeviceUtil.getUsbDeviceById(context, pid, vid);
            if (usbDevice == null) {
                pid = -1;
                vid = -1;
            }
        }
    }

    @Override
    public void open() {
        mUSBMonitor.register();
    }

    @Override
    public boolean setPreviewDisplay(Surface surface, boolean isReOpenPreview) {
        // A null surface is allowed and means "use the shared texture"; only a non-null surface
        // that is no longer valid is rejected.
        if (surface != null && !surface.isValid()) {
            LogcatManager.printLogcat("surface invalid");
            return false;
        }
        // Only a surface this class built itself, marked by isNullSurface, is released here; a
        // surface the caller passed in is left alone.
        if (this.surface != null && isNullSurface) {
            this.surface.release();
        }
        super.setPreviewDisplay(surface, isReOpenPreview);
        // With no camera open the surface is only stored, and onConnect applies it later through
        // getSurface.
        if (mUVCCamera != null) {
            if (surface == null) {
                // Wraps the CameraManager SurfaceTexture in a new Surface, which close or the next
                // call to this method releases.
                this.surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                this.surface = surface;
            }
            mUVCCamera.setPreviewDisplay(this.surface);
        } else {
            this.surface = surface;
        }
        return true;
    }

    @Override
    public void close() {
        // The watchdog is cancelled first so it cannot restart preview on a camera that is about
        // to be destroyed.
        stopReOpen();

        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(false);
            // The listener is dropped after it is told false, so later connects no longer report
            // to it.
            cameraChangeListener = null;
        }

        if (mUVCCamera != null) {
            mUVCCamera.destroy();
            if (isNullSurface) {
                surface.release();
            }
            mUVCCamera = null;
        }

        if (mUSBMonitor != null) {
            mUSBMonitor.unregister();
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }

        if (retryFuture != null) {
            // cancel(false) lets a retry that is already running finish, but keeps a pending one
            // from starting.
            retryFuture.cancel(false);
        }
    }

    @Override
    public byte[] getByteBuffer() {
        if (mUVCCamera == null) {
            return null;
        }
        // A 4:2:0 YUV frame takes width times height times 3/2 bytes, so 640x480 gives 460800. The
        // array is made again only when the preview size changes, so every call returns the same
        // array and the next call overwrites its contents.
        if (yuv == null || yuv.length != getPreviewWidth() * getPreviewHeight() * 3 / 2) {
            yuv = new byte[getPreviewWidth() * getPreviewHeight() * 3 / 2];
        }
        mUVCCamera.getCache(yuv);
        return yuv;
    }

    @Override
    public boolean isValid() {
        return mUVCCamera != null;
    }

    public int getPid() {
        return pid;
    }

    public int getVid() {
        return vid;
    }

    @Override
    public void setBrightness(int brightness) {
        // The value is kept for the next connect. When open, it also goes straight to the device.
        this.brightness = brightness;
        if (mUVCCamera != null) {
            mUVCCamera.setBrightness(brightness);
        }
    }

    @Override
    public int getBrightness() {
        // Returns 0 while no camera is open, not the stored brightness field.
        if (mUVCCamera != null) {
            return mUVCCamera.getBrightness();
        } else {
            return 0;
        }
    }

    public void onFrame(ByteBuffer frame) {
        // Any arriving frame shows the stream works, so the 5-second restart is called off.
        stopReOpen();
        LogcatManager.printLogcat("Camera onFrame");
    }

    public void onBadPacket() {
        LogcatManager.printLogcat("bad packet");
    }

    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            Log.i(TAG, "onAttach : " + device.toString());
            boolean isCamera;
            // With no known ids, any camera-class device qualifies; otherwise only the exact
            // product and vendor ids do.
            if (pid == -1 || vid == -1) {
                isCamera = isUsbCamera(device);
            } else {
                isCamera = (device.getProductId() == pid && device.getVendorId() == vid);
            }
            if (isCamera) {
                // The monitor is null once close has run, so there is nothing left to ask for
                // permission with.
                if (mUSBMonitor == null) {
                    return;
                }
                mUSBMonitor.requestPermission(device);
            }
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            LogcatManager.printLogcat("%s onConnect {%s, %s, %s, %s, %s}", TAG, device.getProductId(), device.getVendorId(), device.getDeviceId(), device.getDeviceClass(), device.getDeviceSubclass());

            // Checks only the device class, not pid or vid.
            if (!isUsbCamera(device)) {
                return;
            }

            // Only one camera is driven at a time; later connects are ignored while one is open.
            if (mUVCCamera != null) {
                return;
            }

            // Ignores connections that arrive after the monitor was unregistered, for example
            // during the retry wait.
            if (!mUSBMonitor.isRegistered()) {
                return;
            }

            UVCCamera camera = new UVCCamera();
            try {
                // On failure mUVCCamera stays null, so a later connect can try again.
                camera.open(ctrlBlock);
            } catch (Exception e) {
                LogcatManager.printLogcat(e);
                if (openCallback != null) {
                    openCallback.onOpenFail();
                }
                return;
            }
            mUVCCamera = camera;
            mUVCCamera.updateCameraParams();

            Size size = getFitSize(mUVCCamera);
            LogcatManager.printLogcat("use preview size %d * %d", size.width, size.height);
            // Stores the chosen size in the base class, where getPreviewWidth and getPreviewHeight
            // read it back.
            setCameraSize(size.width, size.height);
            try {
                mUVCCamera.setPreviewSize(getPreviewWidth(), getPreviewHeight(), 1, CameraManager.UsbCameraBandWidth);
            } catch (IllegalArgumentException e) {
                LogcatManager.printLogcat(e);
                // Destroys the camera, drops the callback and unregisters; 5 seconds later
                // retryRunnable calls open, which registers the monitor again and so leads to a
                // fresh attach and connect.
                mUVCCamera.destroy();
                mUVCCamera = null;
                openCallback = null;
                mUSBMonitor.unregister();
                retryFuture = ThreadPoolExecutorUtils.schedule(retryRunnable, 5, TimeUnit.SECONDS);
                return;
            }


            // frame callback pixel format 4
            mUVCCamera.setFrameCallback(UsbCamera.this, 4);

            // Applies any surface stored while no camera was open; without one the camera makes
            // its own again.
            setPreviewDisplay(getSurface(), false);

            // Pushes the stored brightness to the camera.
            setBrightness(brightness);

            mUVCCamera.startPreview();

            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(true);
            }

            // If no onFrame arrives within 5 seconds, reopenRunnable restarts preview once; it
            // does not schedule itself again.
            future = ThreadPoolExecutorUtils.schedule(reopenRunnable, 5, TimeUnit.SECONDS);
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            LogcatManager.printLogcat("onDisconnect");
            // Only the disconnect of the device that is open tears the camera down.
            if ((mUVCCamera != null) && device.equals(mUVCCamera.getDevice())) {
                mUVCCamera.close();
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(false);
                }
                mUVCCamera = null;
            }
        }

        @Override
        public void onDettach(final UsbDevice device) {
            LogcatManager.printLogcat("onDettach");
        }

        @Override
        public void onCancel(final UsbDevice device) {
            LogcatManager.printLogcat("onCancel");
            if (openCallback != null) {
                openCallback.onOpenFail();
            }
        }
    };


    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            LogcatManager.printLogcat("尝试重新打开摄像头");
            // open registers the monitor again, which starts the attach, permission and connect
            // sequence anew.
            open();
        }
    };

    private final Runnable reopenRunnable = new Runnable() {
        @Override
        public void run() {
            LogcatManager.printLogcat("5秒未收到摄像头数据,重新打开摄像头");
            // Stops preview, waits 1000 ms, then attaches the frame callback and surface again
            // before restarting preview.
            if (mUVCCamera != null) {
                mUVCCamera.stopPreview();
                ThreadPoolExecutorUtils.sleep(1000);
                mUVCCamera.setFrameCallback(UsbCamera.this, 4);
                setPreviewDisplay(getSurface(), false);
                mUVCCamera.startPreview();
            }
        }
    };


    public static boolean isUsbCamera(UsbDevice usbDevice) {
        // Matches the USB Miscellaneous class with subclass 2, the class that UVC devices using
        // interface association descriptors report.
        return usbDevice != null && usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_MISC && usbDevice.getDeviceSubclass() == 2;
    }

    private void stopReOpen() {
        // A future that has already finished is left in place, not set to null.
        if (future != null && !future.isDone()) {
            future.cancel(false);
            future = null;
        }
    }

    @Override
    public void setZoom(int zoom) {
        if (mUVCCamera != null) {
            // A zoom outside the camera's range is ignored without any error.
            if (zoom < mUVCCamera.getMinZoom() || zoom > mUVCCamera.getMaxZoom()) {
                return;
            }
            mUVCCamera.setZoom(zoom);
        }
    }

    @Override
    public int getZoom() {
        if (mUVCCamera != null) {
            return mUVCCamera.getZoom();
        }
        // Falls back to the base class value while no camera is open.
        return super.getZoom();
    }


    @Override
    public int getMaxZoom() {
        if (mUVCCamera != null) {
            return mUVCCamera.getMaxZoom();
        }
        return 0;
    }

    /**
     * Has to be set before open to catch a failure in the first connect.
     */
    public void setOpenCallback(OpenCallback openCallback) {
        this.openCallback = openCallback;
    }
}
