/*
 * Empty class: it declares no fields or methods.
 */
package com.welrarex.middleware.camera;

public class CameraConfig {

}
