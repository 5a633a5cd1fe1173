/*
 * Carries the details of a failed HTTP call: a numeric result code, an optional wrapped exception,
 * an optional action string and the response body. getMessage turns these into text for the user.
 * It checks the wrapped exception first, then a non-zero code, then falls back to a fixed text.
 * toString returns the same text.
 */
package com.welrarex.middleware.http;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class HttpException {
    private int result;
    private Exception exception;
    private String action;

    public final static int NetworkFailure = -3;//联网失败
    public final static int ConnectFailure = -2;//连接失败
    public final static int TimeoutFailure = -1;//服务器连接超时
    /**
     * Not final, and it has the same value as TimeoutFailure, so a code of -1 alone cannot tell
     * the two apart.
     */
    public static int EXCEPTION_DATA = -1;//数据解析异常

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    private String body;

    public HttpException() {
    }

    public HttpException(int result) {
        this.result = result;
    }

    public HttpException(String action) {
        this.action = action;
    }

    public HttpException(Exception e) {
        this.result = 0;
        this.exception = e;
    }

    /**
     * The message is wrapped in a plain Exception, so it is handled by the exception branch of
     * getMessage rather than the result branch.
     */
    public HttpException(int result, String message) {
        this.result = result;
        exception = new Exception(message);
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setCode(int result) {
        this.result = result;
    }

    public int getCode() {
        return result;
    }


    /**
     * Calling this can change the code. For example, new HttpException(500, "x").getMessage()
     * returns "x" and leaves getCode() at NetworkFailure (-3). new HttpException(404).getMessage()
     * returns "result = 404".
     */
    public String getMessage() {
        if (exception != null) {
            if (exception instanceof ConnectException) {
                return "无法连接服务器，请检查网络设置";
            }

            if (exception instanceof SocketTimeoutException) {
                return "服务器连接超时，请稍后再试";
            }
            // Any exception other than a connect or timeout failure is given the NetworkFailure
            // code before its own message is returned.
            setCode(NetworkFailure);
            return exception.getMessage();
        }
        if (this.result != 0) {
            return "result = " + result;
        }
        return "网络无效";
    }

    @Override
    public String toString() {
        return getMessage();
    }

}
