/*
 * Both constructors and parseBody have empty bodies, so an instance carries no error data.
 */
package com.welrarex.middleware.net;

public class NetError {

    /**
     * 网络请求错误
     */
    public NetError(Exception e) {
    }


    /**
     * 请求失败的状态码
     */
    public NetError(int code) {
    }

    /**
     * 解析返回的body
     */
    public void parseBody(String body) {
    }

}
