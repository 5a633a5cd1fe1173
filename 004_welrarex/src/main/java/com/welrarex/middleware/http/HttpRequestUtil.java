/*
 * Sends GET and POST requests through one shared OkHttpClient and delivers the results on the
 * Android main thread. Each request method builds a Request and enqueues it with a Callback from
 * getCallback. That Callback calls onStart at once, reads the body on OkHttp's worker thread, and
 * wraps the outcome in an HttpResult. It then posts an HttpHandler runnable to the main-looper
 * Handler. The runnable calls onFinish first and then either onResponse or onFailure.
 */
package com.welrarex.middleware.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welrarex.middleware.utils.TimeUtil;
import com.welrarex.middleware.utils.Tool;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequestUtil {
    public static boolean DEBUG = false;
    private static HttpRequestUtil instance;
    /**
     * Static, but the constructor reassigns it, so creating another HttpRequestUtil replaces the
     * client that all instances use.
     */
    private static OkHttpClient okHttpClient;
    private Handler httpHandler;

    /**
     * The method is synchronized, so the inner block runs under the class lock that is already
     * held.
     */
    public static synchronized HttpRequestUtil getInstance() {
        if (instance == null) {
            synchronized (HttpRequestUtil.class) {
                instance = new HttpRequestUtil();
            }
        }
        return instance;
    }

    /**
     * Only the connect timeout is set. Read and write timeouts stay at OkHttp's defaults.
     */
    public HttpRequestUtil() {
        okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .build();
        // Bound to the main looper, so every posted HttpHandler runs its callback methods on the
        // UI thread.
        httpHandler = new Handler(Looper.getMainLooper());
    }

    public void getRequest(String url, String HeaderName, String HeaderValue, final HttpRequestCallback callback) {
        Request request = new Request.Builder().url(url).addHeader(HeaderName, HeaderValue).get().build();
        //读取返回信息
        Call call = okHttpClient.newCall(request);
        //回调中的方法是在子线程，若要在主线程中执行回调中的方法，请使用HttpHandler+run()
        call.enqueue(getCallback(callback, null, url));
    }

    public void getRequest(String url, final HttpRequestCallback callback) {
        Request request = new Request.Builder().url(url).get().build();
        //读取返回信息
        Call call = okHttpClient.newCall(request);
        //回调中的方法是在子线程，若要在主线程中执行回调中的方法，请使用HttpHandler+run()
        call.enqueue(getCallback(callback, null, url));
    }

    /**
     * The two arrays are matched by index. HeaderValue must be at least as long as HeaderName or
     * the loop throws ArrayIndexOutOfBoundsException. Extra values are ignored.
     */
    public void getRequest(String url, String HeaderName[], String HeaderValue[], final HttpRequestCallback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        for (int i = 0; i < HeaderName.length; i++) {
            builder.addHeader(HeaderName[i], HeaderValue[i]);
        }
        //读取返回信息
        Call call = okHttpClient.newCall(builder.get().build());
        //回调中的方法是在子线程，若要在主线程中执行回调中的方法，请使用HttpHandler+run()
        call.enqueue(getCallback(callback, null, url));
    }

    /**
     * The code query parameter is Tool.md5 applied to the serial joined with today's date as
     * yyyyMMdd. For example, serial "A1" on a day formatted "20240101" hashes "A120240101".
     */
    public static void getToken(String sn, HttpRequestCallback callback) {
        String time = TimeUtil.getTime("yyyyMMdd");
        String md5 = Tool.md5(sn + time);
        String url = String.format("https://api.vendor.example/ososapi/index.php/api/token/get/%s?code=%s", sn, md5);
        getInstance().getRequest(url, callback);
    }

    /**
     * The map is not sent. It is handed back unchanged to callback.onResponse or onFailure so the
     * caller can link the reply to its request.
     */
    public void postRequest(String url, RequestBody params, HttpRequestCallback callback, Map map) {
        try {
            Request request = new Request.Builder().url(url).post(params).build();
            //读取返回信息
            Call call = okHttpClient.newCall(request);
            //回调中的方法是在子线程，若要在主线程中执行回调中的方法，请使用HttpHandler+run()
            call.enqueue(getCallback(callback, map, url));
        } catch (Exception e) {
            e.printStackTrace();
            // This path is reached when building the request throws, for example on a malformed
            // URL. onFailure then runs at once on the calling thread, and onStart and onFinish are
            // not called.
            if (callback != null)
                callback.onFailure(url, new HttpException(e));
        }
    }

    public void postRequest(String url, RequestBody params, HttpRequestCallback callback) {
        postRequest(url, params, callback, null);
    }

    public void postRequest(String url, RequestBody params, HttpRequestCallback callback, String headkey, String headvalue) {
        Request request = new Request.Builder().url(url).post(params).addHeader(headkey, headvalue).build();
        //读取返回信息
        Call call = okHttpClient.newCall(request);
        //回调中的方法是在子线程，若要在主线程中执行回调中的方法，请使用HttpHandler+run()
        call.enqueue(getCallback(callback, null, url));
    }

    /**
     * The returned Callback is called on an OkHttp worker thread. Everything that reaches the
     * caller is moved to the main thread through httpHandler.post.
     */
    private Callback getCallback(final HttpRequestCallback callback, final Map map, final String url) {
        // Runs on the thread that builds the request, before it is enqueued, not on the main
        // thread.
        if (callback != null)
            callback.onStart();
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures such as refused connections or timeouts arrive here. They are
                // wrapped so HttpException.getMessage can pick the matching text.
                if (callback != null) {
                    HttpResult httpResult = new HttpResult(HttpHandler.HTTP_FAILURE);
                    httpResult.callback = callback;
                    httpResult.exception = new HttpException(e);
                    httpResult.call = call;
                    httpHandler.post(new HttpHandler(httpResult, url, map));
                }
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null) {
                    // Only status 200 counts as success. Any other code, including other 2xx
                    // codes, is sent to onFailure.
                    if (response.code() == 200) {
                        HttpResult httpResult = new HttpResult(HttpHandler.HTTP_SUCCESS);
                        httpResult.callback = callback;
                        // The body is read here on the worker thread because it can be consumed
                        // only once. The main-thread runnable gets the bytes or string already
                        // read.
                        if (callback.returnBytes()) {
                            httpResult.response = response.body().bytes();
                        } else {
                            httpResult.response = response.body().string();
                        }
                        httpResult.call = call;
                        httpHandler.post(new HttpHandler(httpResult, url, map));
                    } else {
                        HttpResult httpResult = new HttpResult(HttpHandler.HTTP_FAILURE);
                        httpResult.callback = callback;
                        httpResult.call = call;
                        // The status code becomes the exception's result, and the error body is
                        // kept so callers can read it through getBody.
                        httpResult.exception = new HttpException(response.code());
                        httpResult.exception.setBody(response.body().string());
                        httpHandler.post(new HttpHandler(httpResult, url, map));

                    }
                } else {
                    // The body is still read and logged when no callback was given.
                    Log.e("HttpRequestCallback", "onResponse " + response.body().string());
                }
            }
        };
    }

    /**
     * Holds one finished request's outcome as it passes from the worker thread to the main thread.
     * what is HTTP_SUCCESS or HTTP_FAILURE.
     */
    class HttpResult {
        private Object response;
        private HttpRequestCallback callback;
        private HttpException exception;
        private Call call;
        private int what;
        private Message msg = new Message();

        public HttpResult(int what) {
            this.what = what;
        }

        /**
         * Reuses one Message per result, setting what and pointing obj back at this HttpResult.
         */
        public Message getMessage() {
            msg.what = what;
            msg.obj = this;
            return msg;
        }


    }

    /**
     * Runnable posted to the main Handler. It sends the stored outcome to the callback along with
     * the URL and caller map.
     */
    class HttpHandler implements Runnable {
        public static final int HTTP_SUCCESS = 1;
        public static final int HTTP_FAILURE = 2;
        private HttpResult httpResult;
        private String url;
        private Map map;

        public HttpHandler(HttpResult httpResult, String url, Map map) {
            this.httpResult = httpResult;
            this.url = url;
            this.map = map;
        }

        @Override
        public void run() {
            if (httpResult.callback == null) {

                return;
            }
            // onFinish is always called before onResponse or onFailure, not after.
            httpResult.callback.onFinish();
            if (httpResult.what == HTTP_SUCCESS) {
                httpResult.callback.onResponse(httpResult.response, map);
            } else {
                // A failure result without an exception still reaches onFailure, as a
                // NetworkFailure code.
                HttpException httpException = null;
                if (httpResult.exception == null)
                    httpException = new HttpException(HttpException.NetworkFailure);
                else
                    httpException = httpResult.exception;
                httpResult.callback.onFailure(url, httpException);
            }

        }
    }
}
