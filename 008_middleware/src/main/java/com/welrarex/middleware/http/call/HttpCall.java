/*
 * Base for the middleware's server calls. A subclass sends its request in execute with the shared
 * httpRequestCallback, which parses the reply into the class from getClassT and routes it to
 * onResponse or onError. The token and its expiry live in PreferenceStore under TOKEN and
 * TOKEN_TIME; a stale token or a token-expired reply starts a TokenHttpCall with this call as its
 * next. Calls chained with setNext run one at a time: the next call's execute runs only after an
 * ok reply and onResponse, so a failure stops the chain.
 */
package com.welrarex.middleware.http.call;

import android.text.TextUtils;

import com.welrarex.middleware.prefs.PreferenceStore;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.net.HttpClient;
import com.welrarex.middleware.net.RequestError;
import com.welrarex.middleware.net.ResponseCallback;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.RequestType;

import java.util.Map;

import okhttp3.RequestBody;

public abstract class HttpCall<T extends OsBaseResult> {
    public enum HttpError {
        JsonSyntax,
        NotOk,
        Network,
        Token,
        Inconsistent,//类型不一致
    }

    public interface HttpCallback {
        void onDeviceResult(OsDeviceResult deviceResult);

        void onFailure(HttpError httpError);

        void onResult(boolean success, int code);

        void onCode(int errorCode);
    }

    protected HttpCallback callback;
    protected HttpCall<?> next;

    public abstract void execute();

    public abstract void onResponse(T result);

    public abstract void onError(HttpError httpError);

    public abstract Class<T> getClassT();

    public final void post(String url, RequestBody requestBody) {
        HttpClient.getInstance().post(url, requestBody, httpRequestCallback, null);
    }

    public void setHttpCallback(HttpCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns this so a call can be configured in one expression.
     */
    public HttpCall<?> setNext(HttpCall<?> next) {
        this.next = next;
        return this;
    }

    protected final String getToken() {
        return PreferenceStore.getString("TOKEN");
    }

    /**
     * A token past TOKEN_TIME (compared with currentTimeMillis, so milliseconds since the epoch)
     * is removed and replaced, and an empty or missing token is also replaced. On false the caller
     * must not send its request; this call is queued as the token call's next so it can run once a
     * new token arrives.
     */
    protected boolean checkToken() {
        boolean needToken = false;
        if (System.currentTimeMillis() > PreferenceStore.getLong("TOKEN_TIME")) {
            PreferenceStore.remove("TOKEN");
            needToken = true;
        } else if (TextUtils.isEmpty(PreferenceStore.getString("TOKEN"))) {
            needToken = true;
        }
        if (needToken) {
            TokenHttpCall tokenHttpCall = new TokenHttpCall();
            tokenHttpCall.setNext(this);
            tokenHttpCall.execute();
            //先不执行此任务，待换完token再执行
            return false;
        }
        return true;
    }

    protected final ResponseCallback<String> httpRequestCallback = new ResponseCallback<String>() {
        @Override
        public void onFailure(String url, RequestType action, RequestError errorReason) {
            onError(HttpError.Network);
            // the query string may carry the token, so it is left out of the log
            String loggedUrl = url == null ? null : url.split("\\?", 2)[0];
            LogcatManager.printLogcat("%s Failure url=%s, action=%s", HttpCall.this.getClass().getSimpleName(), loggedUrl, action);
        }

        @Override
        public void onSuccess(String result, RequestType action, Map errorBody) {
            handleResponse(result, action);
        }

        protected void handleResponse(String result, RequestType action) {
            LogcatManager.printLogcat("%s %s, action=%s", HttpCall.this.getClass().getSimpleName(), result, action);
            // A null parse result counts as a JSON syntax error. An ok-false reply is split by its
            // msg: the token-expired text refreshes the token and retries this call without
            // calling onError, the type-mismatch text maps to Inconsistent, and any other text
            // maps to NotOk.
            T response = JsonUtil.fromJson(result, getClassT());
            if (response == null) {
                onError(HttpError.JsonSyntax);
            } else if (!response.ok) {
                if ("token过期".equals(response.msg)) {
                    TokenHttpCall tokenHttpCall = new TokenHttpCall();
                    tokenHttpCall.setNext(HttpCall.this);
                    tokenHttpCall.execute();
                }
                else if (!TextUtils.isEmpty(response.msg) && response.msg.contains("类型不一致")) {
                    onError(HttpError.Inconsistent);
                } else {
                    onError(HttpError.NotOk);
                }
            } else {
                onResponse(response);
                // The field is read after onResponse, so a next set during onResponse also runs.
                HttpCall<?> next = HttpCall.this.next;
                if (next != null) {
                    next.execute();
                }
            }
        }
    };
}
