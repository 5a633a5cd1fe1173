package com.welrarex.middleware.camera;

/**
 * The camera chosen from API level 21 on. It opens the device camera through AndroidCamera, with
 * the same preview size, frame buffer, brightness and zoom.
 */
public class AndroidCamera2 extends AndroidCamera {

    public AndroidCamera2(int face) {
        super(face);
    }
}
