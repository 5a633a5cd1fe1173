/*
 * Drives a built-in camera through the legacy android.hardware.Camera API and keeps the latest
 * preview frame for polling. open picks a camera by the requested facing, chooses a preview size,
 * sizes the frame buffer from it and starts preview. From then on onPreviewFrame overwrites that
 * buffer and getByteBuffer hands out copies, the two sides sharing one lock. The preview target is
 * a caller's Surface or, when none is given, a Surface on CameraManager's shared texture, reached
 * through a minimal SurfaceHolder. setPreviewDisplay may be called before open, and then it only
 * records the surface for open to use.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.core.LogcatManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AndroidCamera extends ICamera implements Camera.PreviewCallback {

    private Camera camera;
    private ReentrantLock lock = new ReentrantLock();
    private ByteBuffer byteBuffer;
    private final int face;

    public AndroidCamera(int face) {
        this.face = face;
    }

    public int getFace() {
        return face;
    }

    @Override
    public void setContext(Context context) {

    }

    @Override
    public void open() {
        try {
            boolean opened = false;
            if (face != CameraFace.AUTO){
                // ONLY_BACK counts as back, and FRONT and ONLY_FRONT count as front; the ONLY_
                // values differ only in refusing the fallback below.
                boolean back = face == CameraFace.BACK || face == CameraFace.ONLY_BACK;
                int cameraNum = Camera.getNumberOfCameras();
                Camera.CameraInfo info = new Camera.CameraInfo();
                int cameraFace = back ? Camera.CameraInfo.CAMERA_FACING_BACK:Camera.CameraInfo.CAMERA_FACING_FRONT;
                // The first camera in index order with the wanted facing is opened; if none
                // matches, camera stays null unless the fallback applies.
                for( int i = 0; i < cameraNum; i++){
                    Camera.getCameraInfo( i, info);
                    if(info.facing == cameraFace){
                        camera = Camera.open( i);
                        opened = true;
                        break;
                    }
                }
                // Fall back to the default camera unless only the requested facing is allowed
                if(!opened && face != CameraFace.ONLY_BACK && face != CameraFace.ONLY_FRONT) {
                    camera = Camera.open();
                }
            } else {
                // Camera.open() with no index opens the first back-facing camera and gives null
                // when there is none.
                camera = Camera.open();
            }
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
        if (camera != null) {
            LogcatManager.printLogcat("set camera parameters");
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = getFitSize(parameters);
            if( size != null ) {
                LogcatManager.printLogcat("use preview size %d * %d", size.width, size.height);
                // The chosen size goes into width and height first and the parameters take it from
                // there, so getPreviewWidth and getPreviewHeight match the requested size.
                setCameraSize(size.width, size.height);
                parameters.setPreviewSize( getPreviewWidth(), getPreviewHeight());
            } else {
                LogcatManager.printLogcat("get preview size null");
            }

            // Read back from the parameters so the buffer fits the size actually set, or the
            // camera's current size when none was found. 4:2:0 frames such as the default NV21
            // take w × h × 3 / 2 bytes, so 640 × 480 gives 460800.
            byteBuffer = ByteBuffer.allocate(parameters.getPreviewSize().width * parameters.getPreviewSize().height * 3 / 2);
            camera.setParameters( parameters);
            // Preview starts at once on the surface given before open, or else on the shared
            // off-screen texture, so frames arrive without a display surface.
            setPreviewDisplay(getSurface(), false);
            if(cameraChangeListener != null){
                cameraChangeListener.onCameraChange(true);
            }
        } else {
            LogcatManager.printLogcat("camera is null");
        }
    }

    /**
     * Returns the supported size equal to DEFAULT_WIDTH × DEFAULT_HEIGHT, or else the one whose
     * width + height is nearest 1120, the sum of 640 and 480. Returns null when the list is null
     * or empty.
     */
    private Camera.Size getFitSize( Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if( sizes != null && !sizes.isEmpty()) {
            int bestIndex = 0;
            int minDistance = Integer.MAX_VALUE;
            for( int i = 0; i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                if( size.width == DEFAULT_WIDTH && size.height == DEFAULT_HEIGHT ) {
                    return size;
                }
                // For example, 800 × 600 is 280 away and 352 × 288 is 480 away, so 800 × 600 wins;
                // on a tie the strict < keeps the earlier size.
                int distance = Math.abs( size.width + size.height - 1120);
                if(distance < minDistance) {
                    bestIndex = i;
                    minDistance = distance;
                }
            }
            return sizes.get( bestIndex);
        }
        return null;
    }

    private SurfaceHolderProxy surfaceHolderProxy = new SurfaceHolderProxy();
    /**
     * Set once preview has started, so a later surface change stops preview before it swaps the
     * display.
     */
    private boolean startPreview = false;

    @Override
    public boolean setPreviewDisplay(Surface surface, boolean release) {
        // Only null or a valid surface is accepted; an invalid one is refused with false and
        // nothing changes.
        if( surface != null  && !surface.isValid()){
            LogcatManager.printLogcat("surface invalid");
            return false;
        }
        // The Surface this camera made on the shared texture is released when it is replaced.
        if (this.surface != null && isNullSurface) {
            this.surface.release();
        }
        // Must come after the release above, because it overwrites isNullSurface with the state of
        // this new call.
        super.setPreviewDisplay( surface, release);
        if(camera != null) {
            if (surface == null) {
                // A fresh Surface is made on every such call; the release above frees it on the
                // next change, or close frees it.
                this.surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                this.surface = surface;
            }
            if(startPreview) {
                camera.stopPreview();
            }
            try {
                // The camera takes a SurfaceHolder, so the proxy passes on whatever this.surface
                // now holds.
                camera.setPreviewDisplay(surfaceHolderProxy);
                camera.setPreviewCallback( this);
                startPreview = true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            camera.startPreview();
        } else {
            // Without an open camera the surface is only recorded; open later gets it back through
            // getSurface.
            this.surface = surface;
        }
        return true;
    }

    @Override
    public void close() {
        if (camera != null) {
            if(cameraChangeListener!= null){
                // The listener is dropped after the false notice, so a later open notifies nobody
                // until a listener is set again.
                cameraChangeListener.onCameraChange(false);
                cameraChangeListener = null;
            }
            camera.stopPreview();
            // The callback is cleared before release so no frame reaches a released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            // Only a Surface this class made on the shared texture is released; a caller's surface
            // is left to the caller.
            if (isNullSurface && surface != null) {
                surface.release();
            }
        }
    }

    @Override
    public byte[] getByteBuffer() {
        if (byteBuffer == null) {
            return null;
        } else {
            // A copy of the frame is taken under the lock, so later frames don't change it.
            lock.lock();
            byte[] array = byteBuffer.array().clone();
            lock.unlock();
            return array;
        }
    }

    @Override
    public boolean isValid() {
        return camera != null;
    }

    /**
     * This camera does not apply brightness, and getBrightness reports 0.
     */
    @Override
    public void setBrightness(int brightness) {

    }

    @Override
    public int getBrightness() {
        return 0;
    }

    /**
     * Values outside 0..getMaxZoom() are ignored, as is a camera without zoom.
     */
    @Override
    public void setZoom(int zoom) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported() && zoom >= 0 && zoom <= parameters.getMaxZoom()) {
                parameters.setZoom(zoom);
                camera.setParameters(parameters);
            }
        }
    }

    @Override
    public int getZoom() {
        return camera != null ? camera.getParameters().getZoom() : 0;
    }

    @Override
    public int getMaxZoom() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Reports 0 both without a camera and for a camera without zoom, so callers can treat
            // 0 as having no zoom range.
            return parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
        }
        return 0;
    }

    @Override
    public boolean setRotation(int rotation) {
        // Only right angles are applied and persisted, and only while a camera is open. Any other
        // value is refused with false.
        if(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270){
            if(camera != null){
                Camera.Parameters parameters = camera.getParameters();
                parameters.setRotation( rotation);
                // Saved through PreferenceConfig's long overload, since there is no int one, so
                // the value is stored as a long.
                PreferenceConfig.encode("CAMERA_ROTATION", rotation);
                camera.setParameters( parameters);
            }
            // Returns true even with no camera open; in that case nothing is applied or saved.
            return true;
        }
        return false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // With a zero wait, a frame that arrives while getByteBuffer is copying is dropped, so
            // the camera's callback thread never blocks.
            if (lock.tryLock( 0, TimeUnit.SECONDS)) {
                // clear resets the position, so each frame is written from index 0 over the
                // previous one.
                byteBuffer.clear();
                byteBuffer.put( data);
                lock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives Camera.setPreviewDisplay only getSurface; every other member does nothing or returns
     * null.
     */
    class SurfaceHolderProxy implements SurfaceHolder {

        @Override
        public void addCallback(Callback callback) {

        }

        @Override
        public void removeCallback(Callback callback) {

        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {

        }

        @Override
        public void setFixedSize(int width, int height) {

        }

        @Override
        public void setSizeFromLayout() {

        }

        @Override
        public void setFormat(int format) {

        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {

        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect rect) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {

        }

        @Override
        public Rect getSurfaceFrame() {
            return null;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
