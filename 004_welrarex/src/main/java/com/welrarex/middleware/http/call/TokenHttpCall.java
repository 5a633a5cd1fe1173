/*
 * Fetches a fresh token for the device serial and saves it together with its expiry in
 * milliseconds. It is used by HttpCall to refresh a token, with the waiting call as next. The base
 * callback re-runs that call after a save. If the fetch fails, the waiting call receives
 * Error.Token instead.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.OsTokenResult;
import com.welrarex.middleware.http.HttpRequestUtil;

public class TokenHttpCall extends HttpCall<OsTokenResult, Object> {

    public TokenHttpCall() {
        //防止死循环
        tryToken = false;
    }

    @Override
    public void execute() {
        HttpRequestUtil.getToken(Middleware.getInstance().getDeviceSerial(), httpRequestCallback);
    }

    @Override
    public void onResponse(OsTokenResult result) {
        PreferenceConfig.encode("TOKEN", result.token);
        // The server value is scaled by 1000 so checkToken can compare it directly with
        // System.currentTimeMillis.
        PreferenceConfig.encode("TOKEN_TIME", result.expires_time * 1000L);
    }

    @Override
    public void onError(Error error) {
        // Clearing the token makes the next checkToken call try to fetch it again.
        PreferenceConfig.remove("TOKEN");
        if (next != null) {
            next.onError(Error.Token);
        }
    }

    @Override
    public Class<OsTokenResult> getClassT() {
        return OsTokenResult.class;
    }

}
