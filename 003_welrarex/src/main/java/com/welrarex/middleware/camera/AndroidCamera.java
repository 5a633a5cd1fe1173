/*
 * Drives the default built-in camera through the old android.hardware.Camera API and keeps the
 * newest preview frame for polling. start opens the camera, picks a preview size and sizes
 * frameBuffer. It then calls setSurface(null, false), so preview runs on a Surface over
 * CameraManager's shared SurfaceTexture. onPreviewFrame copies each frame into frameBuffer under
 * bufferLock, and getFrameData returns a clone taken under the same lock. stop undoes start and
 * drops the listener.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.preference.PreferenceStore;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AndroidCamera extends CameraBase implements Camera.PreviewCallback {
    /**
     * Null until start opens it and again after stop; isOpen and setSurface branch on it.
     */
    private Camera camera;
    private ReentrantLock bufferLock = new ReentrantLock();
    private ByteBuffer frameBuffer;
    /**
     * Once true, each setSurface stops the running preview before re-pointing it.
     */
    private boolean previewing = false;

    /**
     * Returns 640x480 at once if it is listed. Otherwise it returns the size whose width plus
     * height lies nearest 1120 (640 + 480), with the first one winning ties. Example: between
     * 1280x720 (distance 880) and 320x240 (distance 560), 320x240 is chosen. A null or empty list
     * gives null.
     */
    private Camera.Size chooseSize(Camera.Parameters parameters) {

        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        if (sizeList == null || sizeList.isEmpty()) return null;

        int minIndex = 0;
        int minValue = Integer.MAX_VALUE;
        for (int i = 0; i < sizeList.size(); i++) {
            Camera.Size size = sizeList.get(i);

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


    @Override
    public void setContext(Context context) {
        //do nothing
    }

    @Override
    public void start() {

        try {
            // Camera.open() with no id opens the first back-facing camera or returns null; a
            // thrown failure is only logged and leaves camera null.
            this.camera = Camera.open();
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }

        if (camera == null) {
            LogcatManager.printLogcat("camera is null");
            return;
        }

        LogcatManager.printLogcat("set camera parameters");
        Camera.Parameters parameters = camera.getParameters();


        Camera.Size size = chooseSize(parameters);
        if (size != null) {
            LogcatManager.printLogcat("use preview size %d * %d", size.width, size.height);
            // Stored first because the parameters then read the size back through getWidth and
            // getHeight.
            setPreviewSize(size.width, size.height);
            parameters.setPreviewSize(getWidth(), getHeight());
        } else {
            LogcatManager.printLogcat("get preview size null");
        }

        // One and a half bytes per pixel for YUV 4:2:0 frames, e.g. 640 * 480 * 3 / 2 = 460800. It
        // reads the parameters, so the camera's default size applies when none was chosen. It is
        // allocated before setSurface installs the callback that fills it.
        frameBuffer = ByteBuffer.allocate(parameters.getPreviewSize().width * parameters.getPreviewSize().height * 3 / 2);
        camera.setParameters(parameters);
        // Any surface stored before start is replaced here by the shared-texture surface.
        setSurface(null, false);

        CameraChangeListener listener = this.listener;
        if (listener != null) {
            listener.onCameraChange(true);
        }
    }

    @Override
    public boolean setSurface(Surface surface, boolean isRelease) {

        if (surface != null && !surface.isValid()) {
            LogcatManager.printLogcat("surface invalid");
            return false;
        }
        super.setSurface(surface, isRelease);

        if (camera != null) {
            if (surface == null) {
                // Fallback target: a new Surface over the shared SurfaceTexture.
                this.surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                this.surface = surface;
            }

            if (previewing) {
                camera.stopPreview();
            }

            try {
                // holder hands the camera this.surface, so the assignment above must come first.
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            camera.startPreview();
        } else {
            this.surface = surface;
        }
        return true;
    }

    @Override
    public void stop() {

        if (camera != null) {
            CameraChangeListener listener = this.listener;
            if (listener != null) {
                listener.onCameraChange(false);
                // Cleared after notifying, so the next start notifies only after setListener is
                // called again.
                this.listener = null;
            }
            camera.stopPreview();
            // frameBuffer is kept, so getFrameData keeps returning the last copied frame after
            // stop.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public byte[] getFrameData() {
        if (frameBuffer == null) {
            return null;
        }
        // A copy is taken under the lock, so later frames don't change it.
        bufferLock.lock();
        byte[] data = frameBuffer.array().clone();
        bufferLock.unlock();
        return data;
    }

    @Override
    public boolean isOpen() {
        return camera != null;
    }

    @Override
    public void setBrightness(int brightness) {
        //do nothing
    }

    @Override
    public int getBrightness() {
        return 0;
    }

    @Override
    public boolean setRotation(int rotation) {
        // Only right angles pass. While the camera is closed, a valid angle still returns true but
        // is neither applied nor stored.
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            return false;
        }

        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(rotation);
            PreferenceStore.putLong("CAMERA_ROTATION", (long) rotation);
            camera.setParameters(parameters);
        }
        return true;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        try {
            // Zero wait: while getFrameData holds the lock, this frame is dropped rather than
            // blocking the callback.
            boolean locked = bufferLock.tryLock(0, TimeUnit.SECONDS);
            if (locked) {
                // clear rewinds the position to 0 before put; the frame must fit the size
                // allocated in start.
                frameBuffer.clear();
                frameBuffer.put(data);
                bufferLock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Minimal SurfaceHolder for setPreviewDisplay: only getSurface does anything, and it returns
     * the outer surface field at call time.
     */
    class DummySurfaceHolder implements SurfaceHolder {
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
        public Canvas lockCanvas(Rect dirty) {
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

    private DummySurfaceHolder holder = new DummySurfaceHolder();
}
