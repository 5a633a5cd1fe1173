package com.welrarex.middleware.net;

import com.welrarex.middleware.RequestAction;

import java.util.Map;

/**
 * Every hook has an empty default, so subclasses override only what they need.
 */
public abstract class RequestCallback<T> {

    /**
     * 是否需要重新请求接口,默认不重新请求
     */
    public boolean shouldRetry() {
        // Defaults to false, so retrying is opt-in per callback.
        return false;
    }

    /**
     * 请求开始
     */
    public void onStart() {}

    /**
     * 请求完成
     */
    public void onFinish() {}

    /**
     * 请求成功
     *
     * @param data 解析的实体类
     */
    public void onResult(T data, RequestAction requestAction) {}

    /**
     * 请求成功
     *
     * @param data 解析的实体类
     * @param params 请求所带的参数
     */
    public void onResult(T data, RequestAction requestAction, Map params) {}

    /**
     * 请求失败
     */
    public void onFailure(String url, RequestAction requestAction, NetError error) {}


}
