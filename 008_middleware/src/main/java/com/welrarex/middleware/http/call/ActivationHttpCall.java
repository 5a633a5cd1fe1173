/*
 * Activates a device on the server and then loads its device info. execute sends the serial,
 * activation code, store, contact phone and person with the stored token. An ok reply hands the
 * same callback to a new DeviceInfoHttpCall, so the caller learns the final outcome through that
 * follow-up call and not from activation itself.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.net.HttpClient;

public class ActivationHttpCall extends HttpCall<OsBaseResult> {

    private final String serialNumber;
    private final String activationCode;
    private final String store;
    private final String contactTel;
    private final String person;
    /**
     * version, pid and vid are not sent with activation; they are kept only to build the
     * device-info request after an ok reply.
     */
    private final String version;//版本
    private final String pid;
    private final String vid;

    public ActivationHttpCall(String serialNumber, String activationCode, String store, String contactTel, String person, String version, String pid, String vid) {
        this.serialNumber = serialNumber;
        this.activationCode = activationCode;
        this.store = store;
        this.contactTel = contactTel;
        this.person = person;
        this.version = version;
        this.pid = pid;
        this.vid = vid;
    }

    @Override
    public void execute() {
        if (checkToken()) {
            HttpClient.activate(getToken(), serialNumber, activationCode, store, contactTel, person, httpRequestCallback);
        }
    }

    @Override
    public void onResponse(OsBaseResult result) {
        DeviceInfoHttpCall deviceInfoHttpCall = new DeviceInfoHttpCall(serialNumber, version, vid, pid);
        deviceInfoHttpCall.setHttpCallback(callback);
        deviceInfoHttpCall.execute();
    }

    @Override
    public void onError(HttpError httpError) {
        // Server-side failures (a not-ok reply, unparsable JSON or a type mismatch) report code 7;
        // network, token and any other error report code 4.
        switch (httpError) {
            case NotOk:
            case JsonSyntax:
            case Inconsistent:
                callback.onCode(7);
                break;
            case Token:
            case Network:
            default:
                callback.onCode(4);
                break;
        }
    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }
}
