/*
 * Runs a JSON request through HttpClient: post or a subclass's execute sends it, and the shared
 * httpRequestCallback parses the reply into getClassT and routes it to onResponse or onError.
 * Calls chain through next, which runs only after a successful response. checkToken and the
 * token-expiry branch put a TokenHttpCall in front of this call, so this call is re-executed once
 * a new token is saved in TokenStore.
 */
package com.welrarex.middleware.http.call;

import android.os.Looper;
import android.text.TextUtils;

import com.welrarex.middleware.store.TokenStore;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.result.HttpClient;
import com.welrarex.middleware.result.ResponseError;
import com.welrarex.middleware.result.ResultCallback;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.Map;

import okhttp3.RequestBody;

public abstract class HttpCall<Result extends OsBaseResult, Callback> {

    public  enum CallError {
        JsonSyntax,
        NotOk,
        Network,
        Token,
        //返回的类型不一致
        Inconsistent,
    }

    protected boolean print = true;
    /**
     * Allows at most one token-refresh retry per instance.
     */
    protected boolean tryToken = true;

    public abstract void execute();

    public abstract void onResponse(Result response);

    public abstract void onError(CallError error);

    public final void post(String url, RequestBody body) {
        HttpClient.getInstance().request(url, body, httpRequestCallback, null);
    }

    /**
     * json返回对象
     */
    public abstract Class<Result> getClassT();


    protected Callback callback;

    /**
     * Call that runs after this one succeeds; TokenHttpCall also uses it to re-run, or fail, the
     * call that needed the token.
     */
    protected HttpCall<?, ?> next;

    public void setHttpCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns this, not next, so the caller keeps the head of the chain.
     */
    public HttpCall<?, ?> setNext(HttpCall<?, ?> next) {
        this.next = next;
        return this;
    }

    protected final String getToken(){
        return TokenStore.getString("TOKEN");
    }

    /**
     * Returns true only when a token is stored and TOKEN_TIME, in milliseconds, is still ahead.
     * Otherwise it starts a TokenHttpCall that re-executes this call on success and returns false,
     * so the caller must not send now.
     */
    protected boolean checkToken(){
      boolean getToken = false;
      //终止时间
      long expire = TokenStore.getLong("TOKEN_TIME");
      if(System.currentTimeMillis()> expire){
          getToken = true;
          TokenStore.remove("TOKEN");
      }else if(TextUtils.isEmpty(TokenStore.getString("TOKEN"))){
          getToken = true;
      }
      if(getToken) {
          TokenHttpCall tokenHttpCall = new TokenHttpCall();
          tokenHttpCall.setNext(this);
          tokenHttpCall.execute();
      }
         return !getToken;
    }

    protected final ResultCallback<String> httpRequestCallback = new ResultCallback<String>() {

        @Override
        public void onFailure(String url, ResponseError error) {
            onError(CallError.Network);
            LogcatManager.printLogcat("%s Failure url=%s", HttpCall.this.getClass().getSimpleName(), url);
        }

        @Override
        public void onSuccess(String response, Map extras) {
           handleResponse(response);
        }

        private void  handleResponse(String response){
            // token响应不写入日志
            Object logged = HttpCall.this instanceof TokenHttpCall ? "<token response>" : response;
            LogcatManager.printLogcat("%s %s,", HttpCall.this.getClass().getSimpleName(), logged);
            // A null result is reported as JsonSyntax; an ok-false reply is classified by msg,
            // first as token expiry or device mismatch, then as type mismatch.
            Result bean = JsonUtil.fromJson(response, getClassT());
            if (bean == null) {
                onError(CallError.JsonSyntax);
            } else if (!bean.ok) {
                //返回message:TOKEN过期 需要重试token
                if (tryToken && ("token过期".equals(bean.msg) || (bean.msg != null && TextUtils.indexOf(bean.msg, "设备号不一致") >= 0))) {
                    // Cleared first so that when the token call re-executes this instance, a
                    // second such reply falls through to NotOk instead of looping.
                    tryToken = false;
                    TokenHttpCall tokenHttpCall = new TokenHttpCall();
                    tokenHttpCall.setNext(HttpCall.this);
                    tokenHttpCall.execute();
                } else if(!TextUtils.isEmpty(bean.msg) && bean.msg.contains("类型不一致")){
                    onError(CallError.Inconsistent);
                } else {
                    onError(CallError.NotOk);
                }
            } else {
                onResponse(bean);
                if (null != next) {
                    // From the main thread, next is handed to a worker thread; on any other thread
                    // it runs inline on the callback thread.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        ThreadPoolExecutorUtils.executeOnOther(() -> next.execute());
                    }else{
                        next.execute();
                    }

                }
            }
        }
    };



}
