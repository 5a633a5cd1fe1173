/*
 * Base for asynchronous result handlers: subclasses must handle success and failure, while start,
 * finish and retry default to doing nothing or false.
 */
package com.welrarex.middleware.result;

import java.util.Map;

public abstract class ResultCallback<T> {
    public abstract void onFailure(String message, ResponseError responseError);
    public abstract void onSuccess(T result, Map responseHeaders);

    public boolean isRetryable() {
        return false;
    }

    public void onStart() {}
    public void onFinish() {}
}
