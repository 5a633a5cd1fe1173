/*
 * Owns the single current camera for the process, chooses its class from the selection rule and
 * api, and keeps settings to apply when it opens. open builds and opens a camera only when none
 * exists, so setRule and setApi must be called before it to take effect. Brightness, face,
 * listener and context persist across close and reopen. It also owns the off-screen texture that
 * cameras use when there is no display surface, and turns the latest frame into a Bitmap through a
 * lazily made NV21ToBitmap. reconnect rebuilds the camera with the same surface, face and USB ids,
 * at most once per ten seconds.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;

import com.welrarex.middleware.core.LogcatManager;

public class CameraManager {

    private static CameraManager cameraManager;
    private final String TAG = CameraManager.class.getSimpleName();
    private ICamera camera;
    private Context context;
    private final SurfaceTexture cameraSurfaceTexture;
    private int brightness;
    private CameraChangeListener cameraChangeListener;
    private int face = CameraFace.AUTO;

    private NV21ToBitmap nv21ToBitmap = null;
    private SelectionRule rule;

    public static float UsbCameraBandWidth = 1.0f;

    public void setUsbCameraBandWidth( float bandWidth) {
        UsbCameraBandWidth = bandWidth;
    }
    public enum SelectionRule {

        AUTO(0),
        ANDROID(1),
        USB(2);
        public final int  value;
        SelectionRule(int value) {
            this.value = value;
        }

        /**
         * Unknown values fall back to AUTO, so from(5) gives AUTO just as from(0) does.
         */
        public static SelectionRule from(int value) {
            switch (value) {
                case 1:
                    return ANDROID;
                case 2:
                    return USB;
                case 0:
                default:
                    return AUTO;
            }
        }

        @Override
        public String toString() {
            return value + "";
        }
    }

    /**
     * Minimum gap in milliseconds between two reconnects; restartTime holds the time of the last
     * one.
     */
    private final int RestartInterval = 10 * 1000;
    private long restartTime = 0;

    public static CameraManager getInstance() {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
        return cameraManager;
    }

    private int api;

    private CameraManager() {
        cameraSurfaceTexture = new CameraSurfaceTexture();
    }

    public void setRule(SelectionRule rule) {
        this.rule = rule;
    }

    public SelectionRule getRule() {
        return rule;
    }


    public void open(Context context, int vid, int pid) {
        // Reuses the face from the previous open, which is AUTO at first.
        open(context, null, vid,pid,face);
    }

    public void open(Context context,int vid, int pid,int cameraFace) {
        open(context, null, vid,pid,cameraFace);
    }

    public void setCameraChangeListener(CameraChangeListener cameraChangeListener) {
        this.cameraChangeListener = cameraChangeListener;
        if (camera != null) {
            camera.setCameraChangeListener(cameraChangeListener);
        }
    }

    public void open(Context context, Surface surface, int vid, int pid, int cameraFace) {
        // Only the first context is kept; later ones are ignored for the life of this instance.
        if (this.context == null) {
            this.context = context;
        }
        // The face is stored even when a camera already exists, so it applies to the next open or
        // reconnect.
        this.face = cameraFace;
        if (camera == null) {
            LogcatManager.printLogcat("rule = %s", rule);
            // A null rule is treated as AUTO; with no camera of either kind, open returns and
            // camera stays null.
            if ( rule == SelectionRule.AUTO || rule == null) {
                if (!AutoCamera.hasCamera( context)) {
                    LogcatManager.printLogcat("no camera");
                    return;
                }
                camera = new AutoCamera(pid,vid,api,face);
            }else {
                // Any rule other than AUTO and ANDROID, which leaves USB, builds a UsbCamera
                // directly with no hasCamera check.
                if(rule.value == SelectionRule.ANDROID.value) {
                    if(api == 1) {
                        camera = new AndroidCamera(cameraFace);
                    } else if (api == 2){
                        camera = new AndroidCamera2(cameraFace);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            camera = new AndroidCamera2(cameraFace);
                        } else {
                            camera = new AndroidCamera(cameraFace);
                        }
                    }
                }else {
                    camera = new UsbCamera(pid,vid);
                }
            }
            LogcatManager.printLogcat("Camera Type " + camera.getClass().getSimpleName());
            // These steps run before open, so the new camera already has its surface, listener,
            // context and brightness when it opens.
            setPreviewDisplay(surface);
            camera.setCameraChangeListener(cameraChangeListener);
            camera.setContext(this.context);
            camera.setBrightness(this.brightness);
            camera.open();
        }
    }

    public void close(){
        if(camera != null){
            camera.close();
            camera = null;
        }
    }

    public void release(){
        close();
        cameraSurfaceTexture.release();
        // Clearing the singleton makes the next getInstance build a new manager with a new
        // texture, since this one's texture is released.
        cameraManager = null;
    }

    public void setApi(int api) {
        this.api = api;
    }

    public ICamera getCamera() {
        return camera;
    }

    public boolean setPreviewDisplay(Surface surface){
        if(camera != null){
            // Returns false with no camera and stores nothing, so a surface wanted before opening
            // has to go through open's surface argument.
            return camera.setPreviewDisplay(surface, surface != null);
        }
        return false;
    }

    public boolean isOpen(){
        return camera != null && camera.isValid();
    }

    public SurfaceTexture getCameraSurfaceTexture() {
        return cameraSurfaceTexture;
    }

    public Bitmap snapshot() {
        if(camera == null){
            return null;
        }
        // Uses the latest frame copy at the current preview size; unlike getByteBuffer it does not
        // check isValid.
        return getNv21ToBitmap().nv21ToBitmap(camera.getByteBuffer(), camera.getPreviewWidth(),
                camera.getPreviewHeight(), null);
    }

    public boolean snapshot(Bitmap bitmap){

        if(camera == null){
            return false;
        }
        if(bitmap == null || bitmap.isRecycled()){
            return false;
        }
        // Only a live ARGB_8888 bitmap is filled; anything else gives false without converting.
        if(bitmap.getConfig() != Bitmap.Config.ARGB_8888){
            return false;
        }

        return getNv21ToBitmap().nv21ToBitmap(camera.getByteBuffer(), camera.getPreviewWidth(),
                camera.getPreviewHeight(), bitmap) != null;
    }

    public NV21ToBitmap getNv21ToBitmap(){
        if(nv21ToBitmap == null) {
            // Built with the stored context, which is null until the first open.
            nv21ToBitmap = new NV21ToBitmap(context);
        }
        return nv21ToBitmap;
    }

    public byte[] getByteBuffer(){
        if(isOpen()) {
            return camera.getByteBuffer();
        }else {
            return null;
        }
    }

    public void setBrightness(int brightness){
        this.brightness = brightness;
        if(camera != null){
            camera.setBrightness(brightness);
        }
    }

    public int getBrightness(){
        if(camera == null){
            return 0;
        }else {
            return camera.getBrightness();
        }
    }

    public void setZoom(int zoom) {
        if (camera != null) {
            camera.setZoom(zoom);
        }
    }

    public int getZoom() {
        return camera == null ? 0 : camera.getZoom();
    }

    public int getMaxZoom() {
        return camera == null ? 0 : camera.getMaxZoom();
    }

    public boolean setRotation(int rotation) {
        if(camera == null)
            return false;
        return camera.setRotation( rotation);
    }

    public int getRotation() {
        if(camera == null)
            return 0;
        return camera.getRotation();
    }

    public void reconnect(){
        LogcatManager.printLogcat("重连摄像头");
        if (camera != null) {
            // For example, a reconnect 4000 ms after the last one is ignored; after 10000 ms it
            // goes ahead.
            if (System.currentTimeMillis() - restartTime < RestartInterval) {
                LogcatManager.printLogcat("频繁重连摄像头!!!");
                return;
            }
            // Stamped before reopening, so a failed reopen still blocks reconnects for the
            // interval.
            restartTime = System.currentTimeMillis();
            synchronized (this) {
                // Both ids stay -1 when the camera is not a UsbCamera.
                int pid = -1;
                int vid = -1;
                if (camera instanceof UsbCamera) {
                    pid = ((UsbCamera) camera).getPid();
                    vid = ((UsbCamera) camera).getVid();
                }
                Surface surface = camera.getSurface();
                if(surface != null) {
                    // A caller surface is detached first, then handed back to open so the new
                    // camera resumes on it.
                    setPreviewDisplay(null);
                }
                camera.close();
                camera = null;
                // The class is chosen again by the current rule and api, so the rebuilt camera may
                // differ from the old one.
                open(context, surface, vid, pid, face);
            }
        }
    }


    public void removePreviewDisplay(Surface surface) {
        if (camera != null) {
            camera.removePreviewDisplay(surface);
        }
    }
}
