/*
 * Base for one JSON request. A subclass builds a body and calls post, and the shared
 * httpRequestCallback parses the reply into the type from getClassT. The reply then goes to
 * onResponse or to onError with a CallError. A successful call can start the call held in next.
 * Both checkToken and the reply handler put a TokenHttpCall in front of this call, with this call
 * as its next, when the stored token has lapsed or the server rejects it.
 */
package com.welrarex.middleware.http.call;

import android.os.Looper;
import android.text.TextUtils;

import com.welrarex.middleware.RequestTag;
import com.welrarex.middleware.prefs.PreferenceStore;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.net.HttpCallback;
import com.welrarex.middleware.net.HttpFailure;
import com.welrarex.middleware.net.HttpRequester;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.Map;

import okhttp3.RequestBody;

public abstract class HttpCall<Result extends OsBaseResult, Callback> {

    public abstract Class<Result> getClassT();

    // 请求成功
    public abstract void onResponse(Result rst);

    // 请求失败
    public abstract void onError(CallError error);

    /**
     * Passes the shared callback and a null tag, so the reply reaches handleSuccess or onFailure
     * below.
     */
    public final void post(String url, RequestBody body) {
        HttpRequester.getInstance().request(url, body, httpRequestCallback, null);
    }

    public enum CallError {
        // JSON 解析失败
        JsonSyntax,
        // 业务失败
        NotOk,
        // HTTP 报错
        Network,
        Token, // 如果请求结果是token 过期
        Inconsistent // 类型不一致
    }

    protected Callback callback;
    /**
     * Call to run after this one succeeds; setNext returns this, so a chain can be built in one
     * expression.
     */
    protected HttpCall<?, ?> next;
    protected boolean print = true;
    /**
     * Allows one token refresh when a reply rejects the token; it is cleared on the first refresh,
     * so a second rejection ends in onError.
     */
    protected boolean tryToken = true;

    public void setHttpCallback(Callback httpCallback) {
        this.callback = httpCallback;
    }

    public HttpCall<?, ?> setNext(HttpCall<?, ?> next) {
        this.next = next;
        return this;
    }

    public abstract void execute();

    protected final String getToken() {
        return PreferenceStore.getString("TOKEN");
    }

    /**
     * Returns true only when a token is stored and TOKEN_TIME is still in the future. If
     * TOKEN_TIME is past, the token is removed and the result is false. If it is in time but TOKEN
     * is empty, the result is also false. On false a token call is started with this call as its
     * next, so the caller should just return.
     */
    protected boolean checkToken() {
        boolean isTimeout = System.currentTimeMillis() > PreferenceStore.getLong("TOKEN_TIME");
        if (!isTimeout) {
            isTimeout = TextUtils.isEmpty(PreferenceStore.getString("TOKEN"));
        } else {
            PreferenceStore.remove("TOKEN");
        }
        if (isTimeout) {
            final TokenHttpCall call = new TokenHttpCall();
            call.setNext(this);
            call.execute();
        }
        return !isTimeout;
    }

    // http 回调
    protected final HttpCallback<String> httpRequestCallback = new HttpCallback<String>() {

        public void handleSuccess(String json, RequestTag action) {
            LogcatManager.printLogcat(
                    "%s %s, action=%s", HttpCall.this.getClass().getSimpleName(), json.length() > 100 ? json.substring(0, 100) : json, action);
            // A null parse result is reported as JsonSyntax.
            final Result rst = JsonUtil.fromJson(json, getClassT());
            if (rst == null)
                onError(CallError.JsonSyntax);
            else if (!rst.ok) {
                // The exact token-expired text, or any message containing the
                // device-number-mismatch text, starts a refresh; the null check protects indexOf.
                if (tryToken && ("token过期".equals(rst.msg) || (rst.msg != null && TextUtils.indexOf(rst.msg, "设备号不一致") >= 0))) {
                    tryToken = false; // 防止死循环
                    TokenHttpCall call = new TokenHttpCall();
                    call.setNext(HttpCall.this);
                    call.execute();
                } else if (!TextUtils.isEmpty(rst.msg) && rst.msg.contains("类型不一致")) {
                    onError(CallError.Inconsistent);
                } else {
                    onError(CallError.NotOk);
                }
            } else {
                onResponse(rst);
                if (next != null) {
                    // On the main thread the next call is handed to
                    // ThreadPoolExecutorUtils.executeOnOther; on any other thread it runs inline.
                    if (Looper.myLooper() == Looper.getMainLooper())
                        ThreadPoolExecutorUtils.executeOnOther(() -> next.execute());
                    else
                        next.execute();
                }
            }
        }

        @Override
        public void onFailure(String url, RequestTag action, HttpFailure failure) {
            // Every transport failure maps to Network; only the url and tag are logged.
            onError(CallError.Network);
            LogcatManager.printLogcat("%s Failure url=%s, action=%s", HttpCall.this.getClass().getSimpleName(), url, action);
        }

        @Override
        public void onSuccess(String json, RequestTag action, Map map) {
            handleSuccess(json, action);
        }

    };

}
