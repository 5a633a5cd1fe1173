/*
 * Chooses the model file path and fetches newer models. applyDeviceResult supplies the server's
 * model details. prepareModel takes a stored newer file, a matching earlier download, or the
 * bundled asset, in that order. updateModel applies a matching file already on disk or starts a
 * download. The constructor registers the download callback once, and it checks the file's MD5 and
 * answers through ModelCallback. The path and version persist under MODEL_PATH and
 * MODEL_LATEST_VERSION.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.ModelInfo;
import com.welrarex.middleware.bean.OsDeviceResult;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.Tool;

import java.io.File;

public class ModelManager {
    private final DownloadManager.DownloadCallback downloadCallback;
    private final ModelInfo modelInfo;
    private static ModelManager instance;
    private ModelCallback callback;
    /**
     * Set only by prepareModel. updateModel and the download callback persist a new path but leave
     * this field as it is.
     */
    private String modelPath;

    public interface ModelCallback {
        void onResult(boolean isUpgrade, String path, int errorCode);
    }

    private ModelManager() {
        modelInfo = new ModelInfo();
        // Only "MODEL" downloads are handled. A file is accepted only when its MD5 equals
        // modelInfo.md5, and the path and version are persisted before the callback fires. 11 is
        // reported on an MD5 mismatch and 10 on a failed download. setCallback must already hold a
        // ModelCallback.
        downloadCallback = new DownloadManager.DownloadCallback() {
            @Override
            public void onDownloadFile(boolean status, String path, String tag) {
                int errCode = 0;
                if (TextUtils.equals("MODEL", tag)) {
                    if (status) {
                        String fileMd5 = Tool.getFileMD5String(path);
                        if (TextUtils.equals(fileMd5, modelInfo.md5)) {
                            String oldModelPath = PreferenceConfig.decodeString("MODEL_PATH");
                            Log.e("ModelManager", "new model:" + path + ", old model:" + oldModelPath);
                            PreferenceConfig.encode("MODEL_PATH", path);
                            PreferenceConfig.encode("MODEL_LATEST_VERSION", modelInfo.version);
                            callback.onResult(true, path, errCode);
                            return;
                        } else {
                            errCode = 11;
                            Log.e("ModelManager", "md5不匹配, fileMd5 : " + fileMd5 + ", serverMd5:" + modelInfo.md5);
                        }
                    } else {
                        errCode = 10;
                        Log.e("ModelManager", "下载失败");
                    }
                    callback.onResult(false, null, errCode);
                }
            }

            @Override
            public void onEstimatedTimeChange(String tag, long timeSpent) {

            }
        };
        DownloadManager.getInstance().addDownloadCallback(downloadCallback);
    }

    public static ModelManager getInstance() {
        if (instance == null) {
            instance = new ModelManager();
        }
        return instance;
    }

    /**
     * An existing stored file is used only when its stored version is above OSNN.version();
     * otherwise control goes to the asset. Only when no stored file exists are server details
     * checked. The candidate is middleware_model/<last url segment>, so a url ending in /m2.mnn
     * gives m2.mnn, and it is used only if its MD5 matches.
     */
    public void prepareModel(Context context) {
        File file = new File(PreferenceConfig.decodeString("MODEL_PATH", ""));
        if(file.exists()){
            int latestVersion = PreferenceConfig.decodeInt("MODEL_LATEST_VERSION", 0);
            if(latestVersion > OSNN.version()) {
                this.modelPath = file.getPath();
                return;
            }
        } else if(!TextUtils.isEmpty(modelInfo.md5) && modelInfo.version > OSNN.version()) {
            File urlFile = new File(modelInfo.url);
            File downFile = new File(context.getExternalFilesDir("middleware_model"), urlFile.getName());
            if (downFile.exists()) {
                String fileMd5 = Tool.getFileMD5String(downFile);
                if (TextUtils.equals(fileMd5, modelInfo.md5)) {
                    modelPath = downFile.getPath();
                    PreferenceConfig.encode("MODEL_PATH", modelPath);
                    PreferenceConfig.encode("MODEL_LATEST_VERSION", modelInfo.version);
                    return;
                }
            }
        }
        // The asset is recorded with the built-in version, so a later updateModel compares the
        // server version against OSNN.version().
        modelPath = FileUtils.extractAsset(context, "retrieval_v0423.mnn");
        PreferenceConfig.encode("MODEL_PATH", modelPath);
        PreferenceConfig.encode("MODEL_LATEST_VERSION", OSNN.version());
    }

    /**
     * Returns false with no server MD5, when the current model's MD5 already matches, or when the
     * server version is not above the stored one. For example, stored 3 against server 4 with a
     * different MD5 proceeds. Otherwise it returns true, either after applying a matching file
     * already on disk or after starting a download. callback must be set first.
     */
    public boolean updateModel(Context context) {
        if(TextUtils.isEmpty(modelInfo.md5)){
            return false;
        }
        String fileMd5 = Tool.getFileMD5String(modelPath);
        int latestVersion = PreferenceConfig.decodeInt("MODEL_LATEST_VERSION", 0);
        if (!TextUtils.equals(modelInfo.md5, fileMd5) && modelInfo.version > latestVersion) {
            File urlFile = new File(modelInfo.url);
            File downFile = new File(context.getExternalFilesDir("middleware_model"), urlFile.getName());
            if (downFile.exists()) {
                fileMd5 = Tool.getFileMD5String(downFile.getPath());
                if (TextUtils.equals(fileMd5, modelInfo.md5)) {
                    PreferenceConfig.encode("MODEL_PATH", downFile.getPath());
                    PreferenceConfig.encode("MODEL_LATEST_VERSION", modelInfo.version);
                    callback.onResult(true, downFile.getPath(), 0);
                    return true;
                }
            }
            // The download callback filters on the tag MODEL.
            DownloadManager.getInstance().downloadFile(modelInfo.url, downFile.getPath(), "MODEL");
            return true;
        }
        return false;
    }

    /**
     * Fills modelInfo, which prepareModel and updateModel read; both skip the server path while
     * its md5 is empty.
     */
    public void applyDeviceResult(OsDeviceResult osDeviceResult) {
        modelInfo.parse(osDeviceResult);
    }

    public String getModelPath() {
        return modelPath;
    }

    public void setCallback(ModelCallback callback) {
        this.callback = callback;
    }

    public ModelInfo getModelInfo() {
        return modelInfo;
    }
}
