/*
 * Snapshots the open camera's preview size and current NV21 buffer from CameraManager. The data is
 * described as one 8-bit channel, so the Y plane and the interleaved VU plane form a single tall
 * matrix. If the camera is closed, data stays null and the sizes stay 0.
 */
package com.welrarex.middleware.image;

import com.welrarex.middleware.camera.CameraDevice;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.LogcatManager;

public final class CameraImageData implements ImageData {


    private byte[] data;

    private int width;
    private int height;

    public CameraImageData() {
        if (!CameraManager.getInstance().isOpen()) {
            LogcatManager.printLogcat("摄像头未开启");
        }
        else{
            CameraDevice device = CameraManager.getInstance().getCamera();
            this.width = device.getPreviewWidth();
            this.height = device.getPreviewHeight();
            this.data = CameraManager.getInstance().getByteBuffer();
        }
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public int getDataType() {
        return ImageData.DataType_8UC1;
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
        // NV21 stores height rows of Y plus height/2 rows of VU, so a 640x480 preview reports 720
        // rows.
        return this.height * 3 / 2;
    }

    @Override
    public void release() {
        data = null;
    }
}
