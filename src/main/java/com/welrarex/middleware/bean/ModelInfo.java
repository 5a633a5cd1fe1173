package com.welrarex.middleware.bean;

/**
 * The newest model the server offers: its version, file url and MD5 (uppercase hex, as the file
 * MD5 is compared).
 */
public class ModelInfo {
    public String md5;
    public String url;
    public int version;

    public void parse(OsDeviceResult result) {
        if (result == null || result.data == null) {
            return;
        }
        md5 = result.data.model_md5 == null ? null : result.data.model_md5.toUpperCase();
        url = result.data.model_url;
        version = result.data.model_ver;
    }
}
