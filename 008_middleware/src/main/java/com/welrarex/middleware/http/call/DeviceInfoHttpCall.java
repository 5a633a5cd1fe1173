/*
 * Requests the device info for a serial number, version, vid and pid with the stored token and the
 * DEVICE request type. A parsed result goes to the callback's onDeviceResult and an error to its
 * onFailure. When the token must be refreshed first, execute sends nothing and relies on
 * checkToken to run the call again once a new token is fetched.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.RequestType;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.net.HttpClient;

public class DeviceInfoHttpCall extends HttpCall<OsDeviceResult> {
    private final String serialNumber;
    private final String version;//版本
    private final String vid;
    private final String pid;

    public DeviceInfoHttpCall(String serialNumber, String version, String vid, String pid) {
        this.serialNumber = serialNumber;
        this.version = version;
        this.vid = vid;
        this.pid = pid;
    }

    @Override
    public void execute() {
        if (checkToken()) {
            HttpClient.requestDeviceInfo(getToken(), serialNumber, version, vid, pid, RequestType.DEVICE, httpRequestCallback);
        }
    }

    @Override
    public void onResponse(OsDeviceResult result) {
        deliverDeviceResult(result);
    }

    @Override
    public void onError(HttpError httpError) {
        if (callback != null) {
            callback.onFailure(httpError);
        }
    }

    @Override
    public Class<OsDeviceResult> getClassT() {
        return OsDeviceResult.class;
    }

    /**
     * Does nothing when no callback has been set, the same as onError.
     */
    public void deliverDeviceResult(OsDeviceResult result) {
        if (callback != null) {
            callback.onDeviceResult(result);
        }
    }
}
