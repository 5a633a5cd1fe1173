/*
 * Base for typed API calls whose JSON replies extend OsBaseResult. A subclass implements execute,
 * usually by calling post, and gets parsed results through onResponse or onError. The shared
 * httpRequestCallback parses the reply. On a token error it runs a TokenHttpCall that has this
 * call as its next, so a successful refresh re-runs this call. next also lets calls be chained,
 * with each one started only after the previous one succeeds.
 */
package com.welrarex.middleware.http.call;

import android.os.Looper;
import android.text.TextUtils;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.http.HttpException;
import com.welrarex.middleware.http.HttpRequestCallback;
import com.welrarex.middleware.http.HttpRequestUtil;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.Map;

import okhttp3.RequestBody;

public abstract class HttpCall<Result extends OsBaseResult, Callback> {

    public enum Error {
        JsonSyntax, NotOk, Network, Token, Inconsistent
    }

    protected boolean print = true;
    protected Callback callback;
    /**
     * Call to execute after this one succeeds. TokenHttpCall uses it to re-run the request that
     * needed a token.
     */
    protected HttpCall<?, ?> next;
    /**
     * Allows one automatic token refresh when the server reports a token error.
     */
    protected boolean tryToken = true;

    public abstract void execute();

    public abstract void onResponse(Result result);

    public abstract void onError(Error error);

    public abstract Class<Result> getClassT();

    public final void post(String url, RequestBody body) {
        HttpRequestUtil.getInstance().postRequest(url, body, httpRequestCallback, null);
    }

    public void setHttpCallback(Callback httpCallback) {
        this.callback = httpCallback;
    }

    public HttpCall<?, ?> setNext(HttpCall<?, ?> call) {
        this.next = call;
        return this;
    }

    protected final String getToken() {
        return PreferenceConfig.decodeString("TOKEN");
    }

    /**
     * token 过期后重新获取token
     *
     * @return true : token 有效
     */
    protected boolean checkToken() {
        // TOKEN_TIME is in milliseconds. TokenHttpCall stores expires_time times 1000, so
        // expires_time 3600 is stored as 3600000 and compared with currentTimeMillis.
        boolean getToken = false;
        if (System.currentTimeMillis() > PreferenceConfig.decodeLong("TOKEN_TIME")) {
            //过期删除Token值
            PreferenceConfig.remove("TOKEN");
            getToken = true;
        } else if (TextUtils.isEmpty(PreferenceConfig.decodeString("TOKEN"))) {
            getToken = true;
        }
        if (getToken) {
            TokenHttpCall httpCall = new TokenHttpCall();
            httpCall.setNext(this);
            httpCall.execute();
            // Returning false tells the caller to stop. This call is re-run as the token call's
            // next once a new token is saved.
            return false;
        }
        return true;
    }

    protected final HttpRequestCallback<String> httpRequestCallback = new HttpRequestCallback<String>() {

        @Override
        public void onResponse(String response, Map map) {
            LogcatManager.printLogcat("%s %s,", HttpCall.this.getClass().getSimpleName(), response);

            // A null parse result is reported as JsonSyntax.
            Result result = JsonUtil.fromJson(response, getClassT());

            if (result == null) {
                HttpCall.this.onError(Error.JsonSyntax);
                return;
            }
            if (!result.ok) {
                //token相关的错误
                if (tryToken && ("token过期".equals(result.msg)
                        || (result.msg != null && TextUtils.indexOf(result.msg, "设备号不一致") >= 0)
                )) {
                    // tryToken is cleared before the refresh. If the re-run call gets a token
                    // error again, it falls through to NotOk instead of refreshing forever.
                    tryToken = false;
                    TokenHttpCall httpCall = new TokenHttpCall();
                    httpCall.setNext(HttpCall.this);
                    httpCall.execute();
                    return;
                }
                // Checked only after the token cases, so a message matching both is handled as a
                // token error.
                if (!TextUtils.isEmpty(result.msg) && result.msg.contains("类型不一致")) {
                    HttpCall.this.onError(Error.Inconsistent);
                    return;
                }

                HttpCall.this.onError(Error.NotOk);
            } else {
                HttpCall.this.onResponse(result);
                //有连锁请求的话
                if (HttpCall.this.next != null) {
                    // Replies arrive on the main thread through HttpRequestUtil's Handler, so the
                    // next call is moved off that thread before it starts.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        ThreadPoolExecutorUtils.executeOnOther(() -> {
                            HttpCall.this.next.execute();
                        });
                    } else {
                        HttpCall.this.next.execute();
                    }
                }
            }
        }

        @Override
        public void onFailure(String url, HttpException e) {
            // Any transport failure or non-200 status is reported only as Network. The
            // HttpException details are used only for logging the URL.
            HttpCall.this.onError(Error.Network);
            LogcatManager.printLogcat("%s Failure url=%s", HttpCall.this.getClass().getSimpleName(), url);
        }
    };

}
