/*
 * Fetches a token for the device serial and stores it with its expiry in TokenStore. It is put in
 * front of another call by setNext; that call then runs after the save, or receives
 * CallError.Token on failure.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.store.TokenStore;
import com.welrarex.middleware.bean.OsTokenResult;
import com.welrarex.middleware.result.HttpClient;

/**
 *
 * 实现获取Token，成功失败
 */
public class TokenHttpCall extends HttpCall<OsTokenResult, Object> {

    public TokenHttpCall() {
        // Stops handleResponse from starting another token call when the token request itself
        // fails.
        this.tryToken = false;
    }

    @Override
    public void execute() {
        HttpClient.fetchToken(Middleware.getInstance().getDeviceSerial(), httpRequestCallback);
    }

    public void saveToken(OsTokenResult result){
        TokenStore.putString("TOKEN", result.token);
        // expires_time is taken as seconds and stored as milliseconds to match checkToken's
        // currentTimeMillis comparison, e.g. 1000 becomes 1000000.
        TokenStore.putLong("TOKEN_TIME", result.expires_time * 1000L);
    }

    @Override
    public Class<OsTokenResult> getClassT() {
        return OsTokenResult.class;
    }

    @Override
    public void onResponse(OsTokenResult response) {
        saveToken(response);
    }

    @Override
    public void onError(CallError error) {
        TokenStore.remove("TOKEN");
        if (null != next) {
            next.onError(CallError.Token);
        }
    }
}
