/*
 * Wraps the legacy android.hardware.Camera as an AbstractCamera with a fixed 640x480 preview. open
 * configures the device and at once starts preview through setPreviewSurface, which hands the
 * camera its surface by way of the inner PreviewHolder. Each preview frame reaches onPreviewFrame
 * and is copied into frameBuffer, and getFrameData returns a clone of that buffer. frameLock is
 * the state shared by the preview callback and readers, so a frame is never copied while half
 * written.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welrarex.middleware.core.LogcatManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AndroidCamera extends AbstractCamera implements android.hardware.Camera.PreviewCallback{

    private Camera camera; //The first rear facing camera
    private ReentrantLock frameLock = new ReentrantLock();
    /**
     * Stays null until open succeeds, which is how getFrameData tells that no camera was opened.
     */
    private ByteBuffer frameBuffer;

    private PreviewHolder previewHolder = new PreviewHolder();
    /**
     * Set once the preview display is attached, so a later setPreviewSurface call stops the
     * running preview before switching surfaces.
     */
    private boolean previewing = false;

    public AndroidCamera() {
        LogcatManager.getInstance().printLogcat("AndroidCamera");
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public void open() {
        try {
            // A failed open throws; the exception is only printed, camera stays null and the else
            // branch logs it.
            camera = android.hardware.Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (camera != null) {
            LogcatManager.getInstance().printLogcat("set camera parameters");
            android.hardware.Camera.Parameters params = camera.getParameters();
            params.setFlashMode("auto");
            // Must agree with getWidth and getHeight, which return the same constants; the buffer
            // below is sized from it, 640*480*3/2 = 460800 bytes.
            params.setPreviewSize(640, 480);
            //  帧缓冲区大小 = 宽 x 高 x 1.5（YUV420）
            frameBuffer = ByteBuffer.allocate(params.getPreviewSize().width * params.getPreviewSize().height * 3 / 2);
            camera.setParameters(params);
            // Passing null makes setPreviewSurface wrap the SurfaceTexture held by CameraManager,
            // so preview starts at once even with no display surface.
            setPreviewSurface(null, false);
        } else {
            LogcatManager.getInstance().printLogcat("camera is null");
        }
    }

    @Override
    public void setPreviewSurface(Surface surface, boolean releaseSurface) {
        super.setPreviewSurface(surface, releaseSurface);
        if (camera != null) {
            if (surface == null) {
                this.surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                this.surface = surface;
            }
            if (previewing) {
                camera.stopPreview();
            }
            try {
                // PreviewHolder.getSurface returns this.surface, so the assignment above has to
                // come first.
                camera.setPreviewDisplay(previewHolder);
                camera.setPreviewCallback(this);
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
        } else {
            // Without a camera the surface is only stored; open later calls this method with null,
            // which replaces it with the SurfaceTexture surface.
            this.surface = surface;
        }
    }

    @Override
    public void close() {
        // Preview and the frame callback are torn down before release, and camera is set to null
        // so isOpen reports false and a second close does nothing.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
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
        // Before the first frame arrives the copy is all zeros, since ByteBuffer.allocate
        // zero-fills.
        if (frameBuffer == null){
            return null;
        }
        frameLock.lock();
        // Returns a copy taken under the lock, so new frames don't change it.
        byte[] bytes = frameBuffer.array().clone();
        frameLock.unlock();
        return bytes;
    }

    @Override
    public boolean isOpen() {
        return camera != null;
    }

    @Override
    public void setBrightness(int value) {
    }

    @Override
    public int getBrightness() {
        return 0;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        try {
            // A zero timeout means a frame that arrives while getFrameData holds the lock is
            // dropped rather than blocking the preview callback.
            if (frameLock.tryLock(0, TimeUnit.SECONDS)) {
                // Resets the position to 0 so each frame overwrites the previous one from the
                // start of the array.
                frameBuffer.clear();
                frameBuffer.put(bytes);
                frameLock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 供预览使用的SurfaceHolder，只提供当前的surface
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
            // The only member with behaviour: it returns the outer class's current surface, which
            // setPreviewDisplay uses; every other member is an empty stub.
            return surface;
        }
    }


}
