/*
 * An off-screen SurfaceTexture that CameraManager creates once for cameras with no display
 * surface; it is detached from the GL context as soon as it is built.
 */
package com.welrarex.middleware.camera;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

public class CameraSurfaceTexture extends SurfaceTexture {

    public CameraSurfaceTexture() {
        super(getTexName());
        init();
    }

    public static int getTexName() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        return tex[0];
    }
    private void init(){
        super.detachFromGLContext();
    }
}
