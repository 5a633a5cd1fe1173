/*
 * Integer codes for the camera facing to open; AndroidCamera treats the ONLY_ codes as refusing
 * any fallback camera.
 */
package com.welrarex.middleware.camera;

public class CameraFace {
    // 自动
    public static final int AUTO = 0;
    // 前
    public static final int FRONT = 1;
    // 后
    public static final int BACK = -1;
    // 只启用后置并且只开启一个
    public static final int ONLY_BACK = -2;
    // 只启用前置并且只开启一个
    public static final int ONLY_FRONT = 2;
}
