/*
 * Collects files from the app's external "AI_log" directory, zips them and posts the archive as a
 * multipart form to the log service, with the document number in the path and the token in the
 * query. The date given to the constructor picks the files: an empty or null date takes every
 * file, otherwise only names containing the date. The archive is kept in a field so that
 * onResponse and onError both delete it after the request. Nothing runs if the token check fails.
 */
package com.welrarex.middleware.http.call;

import android.text.TextUtils;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UploadLogCall extends HttpCall<OsBaseResult, Object> {

    private final String logDate;
    private final String docNumber;
    /**
     * Set only inside execute; both callbacks use it to delete the archive.
     */
    private File zipFile;

    public UploadLogCall(String logDate, String docNumber) {
        this.logDate = logDate;
        this.docNumber = docNumber;
    }

    @Override
    public void execute() {

        if (this.checkToken()) {

            MiddlewareImpl core = (MiddlewareImpl) Middleware.getInstance();

            /*压缩log文件*/
            File logDir = core.getContext().getExternalFilesDir("AI_log");
            // listFiles returns null if the directory cannot be listed, which leaves the list
            // empty.
            File[] logFiles = logDir.listFiles();

            List<File> fileList = new ArrayList<>();

            if (logFiles != null) {
                if (TextUtils.isEmpty(this.logDate)) {
                    fileList.addAll(Arrays.asList(logFiles));
                } else {
                    for (File logFile : logFiles) {
                        if (logFile.getName().contains(this.logDate)) {
                            fileList.add(logFile);
                        }
                    }
                }
            }

            try {
                // The archive is named after the date, for example "2x.zip" for date "2x"; an
                // empty date gives ".zip" and a null date gives "null.zip".
                this.zipFile = new File(logDir, this.logDate + ".zip");
                /*有待上传的log文件，压缩到log文件带压缩包中*/
                if (!fileList.isEmpty()) {
                    ZipUtils.zip(fileList, this.zipFile);
                }
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                // When nothing matched, no zip is written here, so whether a file is sent depends
                // only on whether a file of that name already exists.
                if (this.zipFile.exists()) {
                    builder.addFormDataPart("file", this.zipFile.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), this.zipFile));
                } else {
                    // Keeps the "file" field present, with an empty value, when there is no
                    // archive.
                    builder.addFormDataPart("file", "");
                }
                /*{djbh}?token={token}*/
                String url = String.format("http://api.logservice.example/ososapi/index.php/api/lgtk/up/%s?token=%s", this.docNumber, this.getToken());
                this.post(url, builder.build());
            } catch (Exception e) {
                LogcatManager.printLogcat(e);
            }
        }

    }

    @Override
    public void onResponse(OsBaseResult result) {
        LogcatManager.printLogcat("LogcatHttCall %s", result.msg);
        this.zipFile.delete();
    }

    @Override
    public void onError(HttpCall.ErrorType errorType) {
        LogcatManager.printLogcat("LogcatHttCall %s", errorType.name());
        this.zipFile.delete();
    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }
}
