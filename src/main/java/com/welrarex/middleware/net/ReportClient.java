/*
 * Builds requests for the server at baseUrl and sends them through one static OkHttp client with a
 * 15 s connect timeout. GET requests carry their data in the query string. post turns alternating
 * name and value arguments into a form body and keeps the same pairs in a map for the callback.
 * send calls onStart on the caller's thread, then the result or failure calls and onFinish on
 * OkHttp's thread. unbind and report pass no callback, so their outcome is only logged when an IO
 * error occurs.
 */
package com.welrarex.middleware.net;

import com.welrarex.middleware.RequestAction;
import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.utils.TimeUtil;
import com.welrarex.middleware.utils.Tool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The vendor server's requests: token, device report, activation, unbind, picture report and
 * daily record upload. Requests run asynchronously; the answer's body goes to both onResult
 * overloads with the request's fields, any HTTP code but 200 or an IO error to onFailure.
 */
public class ReportClient {

    private static final OkHttpClient client = new OkHttpClient().newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS).build();

    /**
     * volatile, so a base set by setBaseUrl on one thread is seen by requests built on others.
     */
    private static volatile String baseUrl = "https://api.vendor.example/ososapi/index.php/api/";

    /**
     * The server every request goes to, ending in '/'.
     */
    public static void setBaseUrl(String url) {
        // For example, a base without a final slash gets one, so suffixes such as "token/get/"
        // join to it as path segments.
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The code is the MD5 of the serial and today's date (yyyyMMdd).
     */
    public static void requestToken(String serial, RequestAction action, RequestCallback<String> callback) {
        // The serial is joined into the URL string before parsing, so it lands in the path, while
        // the code goes in the query.
        HttpUrl url = HttpUrl.get(baseUrl + "token/get/" + serial).newBuilder()
                .addQueryParameter("code", Tool.md5(serial + TimeUtil.getTime("yyyyMMdd"))).build();
        // The token request has no form fields, so the map overload of onResult gets an empty map.
        send(new Request.Builder().url(url).get().build(), action, new HashMap<>(), callback);
    }

    public static void reportDevice(String token, String serial, String appVersion, String vid, String pid, RequestCallback<String> callback) {
        // Arguments after the callback go in pairs, name then value, and a null value is sent as
        // an empty string.
        post("device/info", RequestAction.DEVICE, callback, "token", token, "sn", serial, "app_version", appVersion, "vid", vid, "pid", pid);
    }

    public static void reportActivation(String token, String serial, String activationCode, String storeName, String phone, String userName, RequestCallback<String> callback) {
        post("device/activate", RequestAction.ACTIVATION, callback, "token", token, "sn", serial, "code", activationCode,
                "store_name", storeName, "phone", phone, "user_name", userName);
    }

    public static void unbind(String token) {
        HttpUrl url = HttpUrl.get(baseUrl + "sb_app/jb").newBuilder().addQueryParameter("token", token).build();
        // With no callback the answer is read and dropped, and only an IO failure is logged.
        send(new Request.Builder().url(url).get().build(), RequestAction.UNBIND, new HashMap<>(), null);
    }

    /**
     * Sends a learned picture (fire and forget); the picture stays where it is.
     */
    public static void report(String sku, String serial, String picturePath, boolean priority) {
        File picture = new File(picturePath);
        // A path that is not an existing regular file sends nothing and gives no signal.
        if (!picture.isFile()) {
            return;
        }
        HttpUrl url = HttpUrl.get(baseUrl + "picture/upload").newBuilder().addQueryParameter("sku", sku)
                .addQueryParameter("sn", serial).addQueryParameter("hq", priority ? "1" : "0").build();
        // The file is sent as the body with type image/png. The hq query value is "1" for priority
        // pictures and "0" otherwise.
        RequestBody body = RequestBody.create(MediaType.parse("image/png"), picture);
        send(new Request.Builder().url(url).post(body).build(), RequestAction.REPORT_PICTURE, new HashMap<>(), null);
    }

    /**
     * The day goes back to the callback's fields under "TIME".
     */
    public static void uploadRecord(String token, String day, String serial, String storeCode, String appVersion,
                                    String sdkVersion, int count, int success, RequestCallback callback) {
        post("record/upload", RequestAction.UPLOAD_RECORD, callback, "token", token, "TIME", day, "sn", serial,
                "store_code", storeCode, "app_version", appVersion, "sdk_version", sdkVersion,
                "count", String.valueOf(count), "success", String.valueOf(success));
    }

    private static void post(String path, RequestAction action, RequestCallback callback, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        Map<String, String> params = new HashMap<>();
        // Names sit at even indexes with their values right after them, and the same value goes
        // into both the form and params, so the callback sees exactly what was sent.
        for (int i = 0; i < fields.length; i += 2) {
            String value = fields[i + 1] == null ? "" : fields[i + 1];
            form.add(fields[i], value);
            params.put(fields[i], value);
        }
        send(new Request.Builder().url(baseUrl + path).post(form.build()).build(), action, params, callback);
    }

    @SuppressWarnings("unchecked")
    private static void send(Request request, RequestAction action, Map<String, String> params, RequestCallback callback) {
        if (callback != null) {
            // onStart runs synchronously on the calling thread, before the request is queued.
            callback.onStart();
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogcatManager.printLogcat("%s %s", request.url(), e);
                if (callback != null) {
                    // For IO errors NetError wraps the exception, and onFinish follows onFailure
                    // just as it follows a response.
                    callback.onFailure(request.url().toString(), action, new NetError(e));
                    callback.onFinish();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully into a string before the response is closed, because it
                // can't be read after close. code is still read from the closed response below.
                String body = response.body() == null ? null : response.body().string();
                response.close();
                if (callback == null) {
                    return;
                }
                if (response.code() == 200) {
                    callback.onResult(body, action);
                    callback.onResult(body, action, params);
                } else {
                    NetError error = new NetError(response.code());
                    // For any code but 200, NetError keeps the status code and parses the body,
                    // which may be null.
                    error.parseBody(body);
                    callback.onFailure(request.url().toString(), action, error);
                }
                // onFinish comes after the result or failure call, on OkHttp's worker thread
                // rather than the caller's.
                callback.onFinish();
            }
        });
    }
}
