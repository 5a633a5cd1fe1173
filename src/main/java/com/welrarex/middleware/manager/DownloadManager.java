/*
 * Runs downloads through one shared OkHttp client and reports each outcome to the registered
 * callbacks. init must be called once before getInstance returns anything. downloadFile builds a
 * GET request, copies a successful body to destPath plus ".part", then moves that file over
 * destPath. finish then gives every callback the elapsed time, followed by the status. A malformed
 * url ends at once, on the caller's thread, with status false.
 */
package com.welrarex.middleware.manager;

import android.content.Context;

import com.welrarex.middleware.core.LogcatManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads files in the background and tells every registered callback how each one ended.
 */
public class DownloadManager {

    public interface DownloadCallback {
        /**
         * status is true when the whole file was written to path; tag is the one the download was
         * started with.
         */
        void onDownloadFile(boolean status, String path, String tag);

        /**
         * timeSpent is the milliseconds from the downloadFile call to the end, whether it
         * succeeded or not, and it comes just before onDownloadFile for the same callback.
         */
        void onEstimatedTimeChange(String tag, long timeSpent);
    }

    private static DownloadManager instance;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Copy-on-write, so a callback can be added while finish iterates on a network thread.
     * addDownloadCallback skips a callback already present by equals.
     */
    private final List<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();

    private DownloadManager() {
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DownloadManager();
        }
    }

    /**
     * Null until init has run.
     */
    public static DownloadManager getInstance() {
        return instance;
    }

    public void addDownloadCallback(DownloadCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * The file is written under a temporary name and renamed once complete.
     */
    public void downloadFile(String url, String destPath, String tag) {
        long start = System.currentTimeMillis();
        Request request;
        try {
            // OkHttp's url rejects a string that is not an http or https URL with
            // IllegalArgumentException, so that case is reported as a failure without any network
            // call.
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            LogcatManager.printLogcat(e);
            finish(false, destPath, tag, start);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogcatManager.printLogcat(e);
                finish(false, destPath, tag, start);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean ok = false;
                File dest = new File(destPath);
                File part = new File(destPath + ".part");
                // Try-with-resources closes the body stream and the response on both the success
                // and the exception path.
                try (Response r = response; InputStream in = r.body().byteStream()) {
                    // Any non-2xx answer writes nothing, reports false and leaves an existing dest
                    // file as it was.
                    if (r.isSuccessful()) {
                        Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        ok = true;
                    }
                } catch (IOException e) {
                    // An IO error in the copy or the move deletes the partial file, and dest is
                    // only replaced if the move itself completed.
                    LogcatManager.printLogcat(e);
                    part.delete();
                }
                finish(ok, destPath, tag, start);
            }
        });
    }

    /**
     * Runs on OkHttp's thread for network outcomes, and each callback's elapsed time is measured
     * at the moment it is told.
     */
    private void finish(boolean status, String path, String tag, long start) {
        for (DownloadCallback callback : callbacks) {
            callback.onEstimatedTimeChange(tag, System.currentTimeMillis() - start);
            callback.onDownloadFile(status, path, tag);
        }
    }
}
