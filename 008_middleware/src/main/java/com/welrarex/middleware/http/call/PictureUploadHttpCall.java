/*
 * Uploads an image file together with a SKU and the device serial, without any token check. The
 * local file is deleted only after an ok reply; on an error nothing happens, so the file stays on
 * disk for a later attempt.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.net.HttpClient;

import java.io.File;

public class PictureUploadHttpCall extends HttpCall<OsBaseResult> {
    private final File picture;
    private final String sku;

    public PictureUploadHttpCall(File picture, final String sku) {
        this.picture = picture;
        this.sku = sku;
    }

    @Override
    public void execute() {
        String serial = Middleware.getInstance().getDeviceSerial();
        HttpClient.uploadPicture(sku, serial, picture.getPath(), false, httpRequestCallback);
    }

    @Override
    public void onResponse(OsBaseResult result) {
        picture.delete();
    }

    @Override
    public void onError(HttpError httpError) {
    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }
}
