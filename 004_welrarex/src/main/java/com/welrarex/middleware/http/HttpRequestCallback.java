/*
 * Hooks that a request reports to, all no-ops by default. HttpRequestUtil calls onStart on the
 * caller's thread and the rest on the main thread.
 */
package com.welrarex.middleware.http;

import java.util.Map;

public abstract class HttpRequestCallback<T> {

    //返回的不是string,例如byte[];
    public boolean returnBytes() {
        return false;
    }

    public void onStart() {

    }

    public void onResponse(T response, Map map) {

    }

    public void onFailure(String url, HttpException e) {

    }

    public void  onFinish(){

    }

}
