/*
 * Describes a failed request, made either from an int code or from an exception, as a message for
 * the user. describe checks for an exception before the code, and toString returns the same text.
 */
package com.welrarex.middleware.result;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class ResponseError {
    private int code;
    private Exception exception;

    public ResponseError(int code) {
        this.code = code;
    }

    public ResponseError(Exception exception) {
        code = 0;

        this.exception = exception;
    }

    public void setBody(String body) {

    }

    public void setCode(int code) {
        this.code = code;
    }

    public String describe() {
        if (exception != null) {
            // Connection and timeout failures map to fixed Chinese messages that tell the user to
            // check the network or to retry later.
            if (exception instanceof ConnectException) {
                return "无法连接服务器，请检查网络设置";
            }

            if (exception instanceof SocketTimeoutException) {
                return "服务器连接超时，请稍后再试";
            }

            // Any other exception sets code to -3 on every describe or toString call and returns
            // the exception's message, which may be null.
            setCode(-3);
            return exception.getMessage();
        }

        // A nonzero code with no exception is reported as "result = " plus the code, e.g. "result
        // = 404".
        if (code != 0) {
            return "result = " + code;
        }

        return "网络无效";
    }


    @Override
    public String toString() {
        return describe();
    }
}
