/*
 * Drives a camera through the legacy android.hardware.Camera API and keeps the newest preview
 * frame in a shared byte buffer. start opens the default camera, picks a preview size, sizes
 * frameBuffer for it and then calls setSurface(null, false), so the preview begins on a Surface
 * built from CameraManager's SurfaceTexture. setSurface binds the preview through PreviewHolder,
 * which hands the camera whatever surface is current. onPreviewFrame copies each frame into
 * frameBuffer under bufferLock, and getFrame returns a copy under the same lock. stop releases the
 * camera, and the surface too if this class made it.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.storage.TokenStore;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class Camera1Preview extends CameraDevice implements Camera.PreviewCallback {
    /**
     * Null until start succeeds and again after stop; isOpened and setSurface test it.
     */
    private Camera camera;
    /**
     * Shared between the preview callback thread, which writes frames, and getFrame callers, which
     * copy them.
     */
    private ReentrantLock bufferLock = new ReentrantLock();
    /**
     * Allocated in start; until then getFrame returns null.
     */
    private ByteBuffer frameBuffer;
    private PreviewHolder previewHolder = new PreviewHolder();
    /**
     * Set after the first successful bind, so later rebinds stop the running preview before
     * pointing it at the new surface.
     */
    private boolean previewBound = false;

    @Override
    public void setContext(Context context) {}

    /**
     * 选择合适的预览尺寸：优先默认尺寸，否则取宽高之和最接近 1120 的尺寸
     */
    private Camera.Size chooseOptimalSize(Camera.Parameters parameters) {
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        if (sizeList == null || sizeList.isEmpty()) {
            return null;
        }

        // Strict less-than keeps the earliest size on a tie; 1120 equals DEFAULT_WIDTH +
        // DEFAULT_HEIGHT at their initial values.
        int minDiff = Integer.MAX_VALUE;
        int minDiffIndex = 0;
        for (int i = 0; i < sizeList.size(); i++) {
            Camera.Size size = sizeList.get(i);
            if (size.width == DEFAULT_WIDTH && size.height == DEFAULT_HEIGHT) {
                return size;
            } else {
                // Example: 1280x720 gives 880, 800x600 gives 280 and 640x360 gives 120, so with no
                // 640x480 offered, 640x360 wins.
                int diff = Math.abs(size.width + size.height - 1120);
                if (diff < minDiff) {
                    minDiff = diff;
                    minDiffIndex = i;
                }
            }
        }

        return sizeList.get(minDiffIndex);
    }

    @Override
    public void start() {
        try {
            // Camera.open() with no argument opens the first back-facing camera and returns null
            // when there is none, which the null check below handles.
            camera = Camera.open();
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }

        if (camera == null) {
            LogcatManager.printLogcat("camera is null");
            return;
        }

        LogcatManager.printLogcat("set camera parameters");
        final Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = chooseOptimalSize(parameters);
        if (null != previewSize) {
            LogcatManager.printLogcat("use preview size %d * %d", previewSize.width, previewSize.height);
            // Stored first so the getters feed the same size into the camera parameters.
            setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPreviewSize(
                    getPreviewWidth(), getPreviewHeight());
        }
        else
        {
            LogcatManager.printLogcat("get preview size null");
        }

        // Size of one 12-bit-per-pixel frame such as the default NV21 format; it uses the chosen
        // size, or the camera's own default when none was chosen.
        frameBuffer = ByteBuffer.allocate(parameters.getPreviewSize().width
                * parameters.getPreviewSize().height * 3 / 2);
        camera.setParameters(parameters);
        // Starts the preview on the internal texture surface, replacing any surface stored before
        // start.
        setSurface(null, false);

        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(true);
        }
    }

    @Override
    public boolean setSurface(Surface surface, boolean isPause) {
        // A null surface is allowed and means the internal texture surface; only a non-null
        // invalid one is refused.
        if (surface != null && !surface.isValid()) {
            LogcatManager.printLogcat("surface invalid");
            return false;
        }

        // The surface made on the CameraManager texture is released when it is replaced.
        if (this.surface != null && surfaceNull) {
            this.surface.release();
        }
        // surfaceNull still holds the previous call's value on the line above, so only a surface
        // this class created gets released; super then records the new state.
        super.setSurface(surface, isPause);
        if (camera != null) {
            if(surface == null){
                this.surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else{
                this.surface = surface;
            }


            // Rebinding while previewing requires stopping the preview first.
            if (previewBound) {
                camera.stopPreview();
            }

            try {
                // PreviewHolder.getSurface reads this.surface, so the field must be assigned
                // before this call.
                camera.setPreviewDisplay(previewHolder);
                camera.setPreviewCallback(this);
                previewBound = true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            camera.startPreview();
        } else {
            // Without an open camera the surface is only stored.
            this.surface = surface;
        }

        return true;
    }

    @Override
    public void stop() {
        if (camera != null) {
            // The listener is cleared after notifying, so it must be set again before the next
            // start if it is wanted.
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(false);
                cameraChangeListener = null;
            }

            camera.stopPreview();
            // Clearing the callback before release stops further frames from reaching
            // onPreviewFrame.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            // Only a surface made from the CameraManager texture is released; a caller's surface
            // stays owned by the caller.
            if (surfaceNull && surface != null) {
                surface.release();
            }
        }
    }

    @Override
    public byte[] getFrame() {
        if (frameBuffer == null) {
            return null;
        }

        bufferLock.lock();
        // Returns a copy taken under the lock, so later frames don't change it.
        byte[] frame =  frameBuffer.array().clone();
        bufferLock.unlock();
        return frame;
    }

    @Override
    public boolean isOpened() {
        return camera != null;
    }

    @Override
    public void setFacing(int facingState) {}

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public boolean setRotation(int rotation) {
        // Only right angles reach the camera; other values are refused with false.
        if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
            // With no open camera the angle is accepted but neither applied nor stored.
            if (camera != null){
                Camera.Parameters para = camera.getParameters();
                // Camera.Parameters.setRotation affects the pictures the camera takes, not the
                // bytes passed to onPreviewFrame.
                para.setRotation(rotation);
                // Persists the angle in TokenStore under CAMERA_ROTATION alongside applying it.
                TokenStore.putLong("CAMERA_ROTATION", rotation);
                camera.setParameters(para);
                return true;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // A zero-wait tryLock drops the frame when getFrame holds the lock, so the preview
            // thread never blocks.
            if (bufferLock.tryLock(0, TimeUnit.SECONDS)) {
                frameBuffer.clear();
                // The frame is expected to fit the capacity set in start; a longer array makes put
                // throw BufferOverflowException.
                frameBuffer.put(data);
                bufferLock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Minimal SurfaceHolder that lets Camera.setPreviewDisplay target any Surface; getSurface is
     * its only member that returns something.
     */
    class PreviewHolder implements SurfaceHolder {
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
