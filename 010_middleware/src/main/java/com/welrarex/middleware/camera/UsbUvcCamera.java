/*
 * Drives a USB UVC camera through the UVCCamera library's USBMonitor at a fixed 640x480. init
 * creates the monitor and, if the saved product/vendor pair is not attached, resets both to -1 so
 * any UVC device is accepted; open only registers the monitor. The device then arrives
 * asynchronously: onAttach filters it and asks permission, onConnect opens it, sets preview size,
 * surface and brightness and starts preview, and onDisconnect destroys it. A non-null uvcCamera is
 * the connected state every other method checks.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.utils.DeviceAddressUtils;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;

public class UsbUvcCamera extends AbstractCamera implements IFrameCallback{

    String tag=getClass().getSimpleName();

    private UVCCamera uvcCamera;

    private USBMonitor usbMonitor;

    /**
     * Last requested brightness, reapplied in onConnect; starts at 50.
     */
    public int brightness=50;

    /**
     * Static, so every instance shares one 460800-byte (640*480*3/2) array, allocated on the first
     * getFrameData call.
     */
    private static byte[] frameCache=null;
    
    private int pid;
    private int vid;

    public UsbUvcCamera(int pid, int vid) {
        this.pid=pid;
        this.vid=vid;
    }

    public static boolean isUvcDevice(UsbDevice device){
        // 判断免驱动UVC摄像头
        return device != null && device.getDeviceClass() == UsbConstants.USB_CLASS_MISC && device.getDeviceSubclass() == 2;
    }

    /**
     * Must run before open, which calls register on the monitor created here.
     */
    @Override
    public void init(Context context) {
        usbMonitor=new USBMonitor(context,connectListener);
        if (pid!=-1&&vid!=-1){
            UsbDevice device = DeviceAddressUtils.findDevice(context, pid, vid);
            // A pid/vid of -1 means no filter; onAttach then accepts any device that passes
            // isUvcDevice.
            if (device==null){
                pid=-1;
                vid=-1;
            }
        }
    }

    @Override
    public void open() {
        usbMonitor.register();
    }


    @Override
    public void setPreviewSurface(Surface surface, boolean releaseSurface) {
        super.setPreviewSurface(surface, releaseSurface);
        if (uvcCamera !=null){
            // The old surface is released only when asked, so a caller-owned surface survives the
            // switch.
            if (releaseSurface&&this.surface!=null){
                this.surface.release();
            }
            if (surface==null){
                this.surface=new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            }else {
                this.surface=surface;
            }
            uvcCamera.setPreviewDisplay(this.surface);
        }else {
            // With no camera yet the surface is only stored; onConnect later passes it back
            // through this method.
            this.surface=surface;
        }
    }

    @Override
    public void close() {
        if (uvcCamera!=null){
            uvcCamera.destroy();
            // releaseSurface here is the inherited field, not a parameter.
            if (releaseSurface){
                surface.release();
            }
            uvcCamera=null;
        }
        if (usbMonitor!=null){
            // After this usbMonitor is null, so init has to run again before another open.
            usbMonitor.unregister();
            usbMonitor.destroy();
            usbMonitor=null;
        }
    }

    @Override
    public int getWidth() {
        return 640;
    }

    @Override
    public int getHeight() {
        return 480;
    }

    @Override
    public byte[] getFrameData() {
        if (uvcCamera==null){
            return null;
        }
        // The same array is returned on every call and refilled by getCache each time, so a caller
        // that keeps a frame must copy it.
        if (frameCache==null){
            frameCache=new byte[640*480*3/2];
        }
        uvcCamera.getCache(frameCache);
        return frameCache;
    }

    @Override
    public boolean isOpen() {
        return uvcCamera!=null;
    }

    public int getPid(){
        return pid;
    }
    public int getVid(){
        return vid;
    }

    @Override
    public void setBrightness(int value) {
        // Kept for the next connect; while open it also goes straight to the device.
        this.brightness=value;
        if (uvcCamera!=null){
            uvcCamera.setBrightness(value);
        }
    }

    @Override
    public int getBrightness() {
        if (uvcCamera!=null){
            return uvcCamera.getBrightness();
        }
        // While disconnected this returns 0, not the stored brightness field.
        return 0;
    }

    private final USBMonitor.OnDeviceConnectListener connectListener=new USBMonitor.OnDeviceConnectListener(){

        @Override
        public void onAttach(UsbDevice device) {
            Log.e(tag, "onAttach : " + device.getProductName());
            boolean wanted=false;
            // With no saved pid/vid any UVC device is wanted, else only the exact product and
            // vendor; unwanted devices get no permission request.
            if (pid == -1 || vid == -1) {
                wanted=isUvcDevice(device);
            }else {
                wanted=device.getProductId()==pid&&device.getVendorId()==vid;
            }
            if (wanted){
                usbMonitor.requestPermission(device);
            }
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            Log.e(tag, String.format("onConnect {%s, %s, %s, %s, %s, %s}",
                    device.getProductId(), device.getVendorId(),device.getDeviceId(),
                    device.getDeviceClass(),device.getDeviceSubclass(),device.getProductName()));
            // Only isUvcDevice is checked here, not pid/vid, and further devices are ignored while
            // one camera is open.
            if (!isUvcDevice(device)) {
                return;
            }
            if (uvcCamera !=null){
                return;
            }
            final UVCCamera camera = new UVCCamera();
            try{
                camera.open(ctrlBlock);
            }catch (Exception e){
                // An open failure is logged and leaves uvcCamera null.
                Log.e(tag, "open failed", e);
                return;
            }
            uvcCamera =camera;
            uvcCamera.updateCameraParams();
            // 先尝试帧格式1，失败再尝试帧格式0
            try{
                // Example: if format 1 is rejected with IllegalArgumentException, format 0 is
                // tried; if both are, the camera is destroyed and uvcCamera reset to null so
                // isOpen stays false.
                uvcCamera.setPreviewSize(640,480, 1);
            }catch (IllegalArgumentException e){
                try{
                    uvcCamera.setPreviewSize(640,480, 0);
                }catch (IllegalArgumentException e1){
                    uvcCamera.destroy();
                    uvcCamera =null;
                    return;
                }
            }
            uvcCamera.setFrameCallback(UsbUvcCamera.this, 4);
            // Reapplies the surface stored before connection, or the SurfaceTexture surface if
            // that was null, so it is attached before startPreview.
            setPreviewSurface(surface,false);
            // Applies the stored brightness, 50 by default.
            setBrightness(brightness);
            uvcCamera.startPreview();
            
            Log.e("TTTT","opned");
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.e(tag, "onDisconnect");
            if (uvcCamera !=null){
                // The camera is destroyed only when device matches the control block's device.
                if (device.equals(ctrlBlock.getDevice())){
                    // The camera is destroyed before the reference is cleared.
                    uvcCamera.destroy();
                    uvcCamera =null;
                }
            }
        }

        @Override
        public void onDettach(UsbDevice device) {
            Log.e(tag, "onDettach");
        }

        @Override
        public void onCancel(UsbDevice device) {
            Log.e(tag, "onCancel");
        }

    };

    @Override
    public void onFrame(ByteBuffer byteBuffer) {
        Log.e("TTTTT","onFrame");
    }


}
