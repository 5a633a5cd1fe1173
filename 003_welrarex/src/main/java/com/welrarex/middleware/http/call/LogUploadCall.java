/*
 * Gathers log files from the app's AI_log external files folder and zips them into date.zip in
 * that folder. It posts the archive as a multipart form, with the device number and the token in
 * the URL. The constructor takes every file when date is empty, otherwise only names containing
 * date. execute goes ahead only when checkToken finds a usable token. The zip is deleted after a
 * reply, after an error, and when building the request throws.
 */
package com.welrarex.middleware.http.call;

import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.FileZipper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class LogUploadCall extends HttpCall<OsBaseResult, Object> {

    private final String date;
    private final String deviceNo;
    private File logDir;
    private List<File> logFiles;
    private File zipFile;

    public LogUploadCall(String date, String deviceNo) {
        this.date = date;
        this.deviceNo = deviceNo;
        // Without a middleware instance logFiles stays null, and execute then does nothing.
        MiddlewareImpl instance = (MiddlewareImpl) Middleware.getInstance();
        if (instance == null)
            return;
        logDir = instance.getContext().getExternalFilesDir("AI_log");
        File[] files = logDir.listFiles();
        // A copy-on-write list, so execute can remove entries while it iterates over the list.
        logFiles = new CopyOnWriteArrayList<>();
        if (files != null) {
            if (TextUtils.isEmpty(date)) {
                logFiles.addAll(Arrays.asList(files));
            } else {
                for (File file : files) {
                    if (file.getName().contains(date)) {
                        logFiles.add(file);
                    }
                }
            }
        }
    }

    @Override
    public void execute() {
        if (logFiles == null)
            return;

        if (checkToken()) {
            for (File logFile : logFiles) {
                // Drops a zip left from an earlier run, so it is not packed into the new archive.
                if (TextUtils.equals(date + ".zip", logFile.getName())) {
                    logFiles.remove(logFile);
                }
            }
            LogcatManager.printLogcat("logcat file size %d", logFiles.size());
            File target = new File(logDir, date + ".zip");
            // date comes from a socket message; a name that resolves outside logDir, such as one
            // with "../", is refused.
            if (!isInsideLogDir(target)) {
                LogcatManager.printLogcat("logcat zip name invalid %s", date);
                return;
            }
            zipFile = target;
            try {
                // With no files nothing is zipped; if no earlier zip exists, the form carries an
                // empty file field instead.
                if (!logFiles.isEmpty())
                    FileZipper.zip(logFiles, zipFile);
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                if (zipFile.exists()) {
                    builder.addFormDataPart("file", zipFile.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), zipFile));
                } else {
                    builder.addFormDataPart("file", "");
                }
                LogcatManager.printLogcat("upload logcat");
                post(String.format("https://api.vendor.example/ososapi/index.php/api/lgtk/up/%s?token=%s", deviceNo, getToken()), builder.build());
            } catch (Exception e) {
                LogcatManager.printLogcat(e);
                if (zipFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    zipFile.delete();
                }
            }
        }
    }

    @Override
    public void onResponse(OsBaseResult rst) {
        LogcatManager.printLogcat("LogcatHttCall %s", rst.msg);
        //noinspection ResultOfMethodCallIgnored
        zipFile.delete();
    }

    @Override
    public void onError(CallError error) {
        LogcatManager.printLogcat("LogcatHttCall %s", error.name());
        //noinspection ResultOfMethodCallIgnored
        zipFile.delete();
    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }

    /**
     * Compares canonical paths against the base plus a trailing separator, so a sibling folder
     * whose name starts with logDir's name does not match. A resolution error counts as outside.
     */
    private boolean isInsideLogDir(File file) {
        try {
            String base = logDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
