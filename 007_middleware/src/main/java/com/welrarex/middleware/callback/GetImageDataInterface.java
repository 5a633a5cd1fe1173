/*
 * Supplies one ImageData instance to whoever holds this interface, through a single no-argument
 * call.
 */
package com.welrarex.middleware.callback;

import com.welrarex.middleware.image.ImageData;

public interface GetImageDataInterface {
    ImageData getImageData();
}
