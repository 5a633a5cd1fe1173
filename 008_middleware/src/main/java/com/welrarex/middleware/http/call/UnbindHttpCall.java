/*
 * Unbinds the device with a request whose URL carries the token as a query parameter, then
 * refreshes the device info. Once the refresh ends, the outer callback gets onResult(true, 0),
 * whether or not the refresh succeeded. A failure of the unbind itself becomes onResult(false,
 * code).
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.RequestType;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.net.HttpClient;

public class UnbindHttpCall extends HttpCall<OsBaseResult> {

    private final String serialNumber;
    /**
     * version, vid and pid are used only for the device-info refresh after the unbind succeeds.
     */
    private final String version;
    private final String vid;
    private final String pid;

    public UnbindHttpCall(String serialNumber, String version, String vid, String pid) {
        this.serialNumber = serialNumber;
        this.version = version;
        this.vid = vid;
        this.pid = pid;
    }

    @Override
    public void execute() {
        if (checkToken()) {
            final String url = String.format("http://api.service.example/ososapi/index.php/api/sb_app/jb?token=%s", getToken());
            HttpClient.getInstance().request(url, httpRequestCallback, RequestType.UNBIND);
        }
    }

    @Override
    public void onResponse(OsBaseResult result) {
        DeviceInfoHttpCall deviceInfoHttpCall = new DeviceInfoHttpCall(serialNumber, version, vid, pid);
        deviceInfoHttpCall.setHttpCallback(deviceInfoCallback);
        deviceInfoHttpCall.execute();
    }

    /**
     * Forwards the device-info outcome to the outer callback. DeviceInfoHttpCall calls only
     * onDeviceResult and onFailure, so the other two methods are left empty.
     */
    private final HttpCallback deviceInfoCallback = new HttpCallback() {
        @Override
        public void onDeviceResult(OsDeviceResult deviceResult) {
            callback.onResult(true, 0);
        }

        @Override
        public void onFailure(HttpError httpError) {
            callback.onResult(true, 0);
        }

        @Override
        public void onResult(boolean success, int errorCode) {

        }

        @Override
        public void onCode(int errorCode) {

        }
    };

    @Override
    public void onError(HttpError httpError) {
        // Error codes: network 4, token 12, type mismatch 13, and a not-ok reply, bad JSON or
        // anything else 5.
        switch (httpError) {
            case Network:
                callback.onResult(false, 4);
                break;
            case Token:
                callback.onResult(false, 12);
                break;
            case Inconsistent:
                callback.onResult(false, 13);
                break;
            case NotOk:
            case JsonSyntax:
            default:
                callback.onResult(false, 5);
                break;
        }
    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }
}
