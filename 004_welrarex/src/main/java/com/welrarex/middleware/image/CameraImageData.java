/*
 * Wraps the camera's current preview frame as ImageData: the constructor reads the preview size
 * and the byte buffer from CameraManager, the getters hand them out unchanged or scaled, and
 * release drops the array reference.
 */
package com.welrarex.middleware.image;

import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.ICamera;
import com.welrarex.middleware.core.LogcatManager;

/**
 * 从相机获取图像数据
 *
 */
public final class CameraImageData implements ImageData {

    private byte[] data;

    private int width;

    private int height;

    public CameraImageData() {
        // If the camera is closed, data stays null and both sizes stay 0, so getHeight then
        // returns 0.
        if (!CameraManager.getInstance().isOpen()) {
            LogcatManager.printLogcat("摄像头未开启");
            return;
        }
        ICamera camera = CameraManager.getInstance().getCamera();
        width = camera.getPreviewWidth();
        height = camera.getPreviewHeight();
        data = CameraManager.getInstance().getByteBuffer();
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public int getDataType() {
        return 1;
    }

    @Override
    public int getColorType() {
        return ColorConversionCodes.COLOR_YUV2BGR_NV21;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        // This is the row count of an NV21 buffer, which holds full-height luma plus half-height
        // interleaved chroma: a preview height of 480 gives 480 * 3 / 2 = 720.
        return height * 3 / 2;
    }

    @Override
    public void release() {
        data = null;
    }
}
