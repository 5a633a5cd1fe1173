/*
 * Implements the middleware: it binds a device serial to a license, starts the native recognition
 * engine and the feature index, and then serves recognition, learning, camera and sync requests.
 * The constructor works out the serial, opens the camera and gives the Activator a callback. An
 * activation result drives initialize, which builds the engine and loads the index on a pool
 * thread, then reports through notifyInitResult to every registered listener. Most calls first
 * check engine and featureDatabase.isLoaded() and return null, false or nothing until both are
 * ready. recognize and search fill recognizedSkus, which update later reads to count hits and to
 * decide whether to learn. Learned pictures go to a per-SKU folder under middleware_picture, and
 * packFile and unpack move that folder between devices.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.Feature;
import com.welrarex.middleware.bean.Picture;
import com.welrarex.middleware.callback.MiddlewareCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.database.DatabaseManager;
import com.welrarex.middleware.manager.DownloadManager;
import com.welrarex.middleware.net.ReportClient;
import com.welrarex.middleware.utils.DeviceUtil;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.Tool;
import com.welrarex.middleware.utils.ZipUtils;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import fi.iki.elonen.NanoHTTPD;

/**
 * Passes itself to featureDatabase.load, so rebuild progress comes back through updateProgress,
 * which turns it into a percentage for the listeners.
 */
public final class MiddlewareImpl extends Middleware implements MiddlewareCallback {

    /**
     * Fixed once in the constructor and then used for the license, the QR codes, the reports and
     * getMiddlewareInfo.
     */
    private final String deviceSerial;

    /**
     * In-memory index of the learned features per SKU. Its isLoaded state gates recognition,
     * learning and editing together with engine.
     */
    private final FeatureSearch featureDatabase = new FeatureSearch();

    private Context context;

    /**
     * Null until initialize's pool task creates it. It is set back to null after unInit when a
     * load fails, and on unbind and release, so every null check on it means "not initialised".
     */
    private OSNN engine;

    /**
     * A copy-on-write set, so listeners can be added or removed while a notification loop runs
     * over a snapshot; adding the same listener twice keeps one entry.
     */
    private Set<MiddlewareEventCallback> callbacks = new CopyOnWriteArraySet<>();

    private Activator licenseManager;

    private final Middleware.Config config;

    /**
     * The sync service startServer runs; null while it is stopped.
     */
    private NanoHTTPD syncServer;

    /**
     * Holds the SKUs from the last successful recognize; update uses their order. It is read and
     * written only in synchronized methods.
     */
    private List<String> recognizedSkus = new ArrayList<>();

    /**
     * On a real upgrade it re-inits the engine with the new model path and rebuilds the index
     * through runBatchLearn before it records the version.
     */
    private final ModelManager.ModelCallback upgradeCallback = new ModelManager.ModelCallback() {
        @Override
        public void onResult(boolean isUpgrade, String path, int errorCode) {
            if (isUpgrade) {
                engine.init(path);
                runBatchLearn();
                // Multiplying by 1.0 stores a double, because initialize reads MODEL_VERSION with
                // decodeDouble and compares it against MODEL_LATEST_VERSION.
                PreferenceConfig.encode("MODEL_VERSION", ModelManager.getInstance().getModelInfo().version * 1.0);
            }
            // Listeners hear the outcome even when no upgrade happened, with the errorCode that
            // ModelManager passed.
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUpgradeModel(isUpgrade, errorCode);
            }
        }
    };

    /**
     * Code 0 stores both MACs and the serial, so a later constructor can recognise this hardware,
     * and then initializes. For 2, 3 and 4 the locally kept expiry decides: none stored reports
     * the code unchanged, a past expiry reports 1, and a future one initializes anyway. Any other
     * code is reported as it is.
     */
    private final Activator.ActivationCallback activationCallback = new Activator.ActivationCallback() {
        @Override
        public void onResult(int err_code) {
            Log.e("Middleware", "err_code = " + err_code);
            switch (err_code) {
                case 0: {
                    PreferenceConfig.encode("BLUETOOTH_MAC", DeviceUtil.getBluetoothMac(context));
                    PreferenceConfig.encode("WLAN0_MAC", DeviceUtil.getWlanMac());
                    PreferenceConfig.encode("ACTIVATION_SERIAL", deviceSerial);
                    initialize();
                }
                break;
                case 2:
                case 3:
                case 4:
                    // Example: with an expiry one day ahead, code 3 still leads to initialize.
                    // With the expiry an hour past, listeners get onInit(1).
                    long expireTime = OSNN.getExpireTime();
                    if (expireTime == 0) {
                        notifyInitResult(err_code);
                        return;
                    }
                    if (System.currentTimeMillis() > expireTime) {
                        notifyInitResult(1);
                        return;
                    }
                    initialize();
                    break;
                default:
                    notifyInitResult(err_code);
                    break;
            }
        }
    };

    /**
     * The order matters. Logging and PreferenceConfig must be ready before the stored serial, MACs
     * and camera settings are read, and the serial must be fixed before the Activator is built
     * from it. Nothing is activated here; the activation result reaching activationCallback is
     * what calls initialize.
     */
    public MiddlewareImpl(Middleware.Config config) {
        this.config = config;
        context = config.context;
        LogcatManager.getInstance().init(context);
        LogcatManager.getInstance().setSaveToFile(true);
        LogcatManager.getInstance().printLogcat("====== Middleware =======");
        PreferenceConfig.init(context, config.path);

        // An activated device keeps the bare serial, and any other device gets the pid in
        // front. If the serial stored by an earlier activation differs, it is reused when the
        // current Bluetooth or wlan0 MAC matches the stored one, so the license stays bound to
        // this hardware.
        String deviceSerial;
        // Example: with pid "P1" and a device serial "ABC", a device that does not use the old
        // serial gets "P1ABC".
        if (DeviceUtil.useOldSerial(context, String.valueOf(OSNN.getExpireTime()))) {
            deviceSerial = Tool.getDeviceSerial(context, config.vid);
        } else {
            deviceSerial = config.pid + Tool.getDeviceSerial(context, config.vid);
        }
        // Using the computed serial as the default makes a first run, with nothing stored, count
        // as a match, so the MAC comparison is skipped.
        if (!deviceSerial.equals(PreferenceConfig.decodeString("ACTIVATION_SERIAL", deviceSerial))) {
            String bluetoothMac = DeviceUtil.getBluetoothMac(config.context);
            String wlan0Mac = DeviceUtil.getWlanMac();
            // The null checks stop an unreadable MAC from matching an unstored one, since
            // TextUtils.equals(null, null) is true.
            if (bluetoothMac != null && TextUtils.equals(bluetoothMac, PreferenceConfig.decodeString("BLUETOOTH_MAC"))) {
                deviceSerial = PreferenceConfig.decodeString("ACTIVATION_SERIAL");
            } else if (wlan0Mac != null && TextUtils.equals(wlan0Mac, PreferenceConfig.decodeString("WLAN0_MAC"))) {
                deviceSerial = PreferenceConfig.decodeString("ACTIVATION_SERIAL");
            }
        }
        this.deviceSerial = deviceSerial;
        Log.e("Middleware", deviceSerial);

        DownloadManager.init(context);
        DatabaseManager.init(context);

        // Creates the picture root that learnPicture, learnBitmap, update tasks and delete all
        // work under.
        FileUtils.createDir(new File(context.getExternalFilesDir(null), "middleware_picture").getPath());

        // The camera opens only when the config asks for it. Rule, brightness and USB ids come
        // back from preferences, and -1 means no USB device was chosen.
        if (config.openCamera) {
            CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(PreferenceConfig.decodeInt("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.value)));
            CameraManager.getInstance().setBrightness(PreferenceConfig.decodeInt("BRIGHTNESS", 50));
            CameraManager.getInstance().open(context, PreferenceConfig.decodeInt("CAMERA_VID", -1), PreferenceConfig.decodeInt("CAMERA_PID", -1));
        }
        // Registered before activation starts, so config.callback can receive the first onInit; a
        // null callback is ignored.
        addMiddlewareEventCallback(config.callback);

        licenseManager = new Activator(config.context, deviceSerial, config.vid, config.pid);
        licenseManager.setCallback(activationCallback);
    }

    /**
     * Reports 6 below API 21 and 1 when the license has expired. A missing engine is built on a
     * pool thread. An existing engine only reloads the index if it is not loaded yet (9 on
     * failure, 0 otherwise). Results always reach listeners through notifyInitResult, never as a
     * return value.
     */
    void initialize() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notifyInitResult(6);
            return;
        }

        // With no expiry stored, getExpireTime is 0 here, so any current time counts as overdue
        // and the result is 1.
        boolean overdue = System.currentTimeMillis() > OSNN.getExpireTime();
        LogcatManager.getInstance().printLogcat("init > expire = %s", overdue);

        if (!overdue) {
            if (engine == null) {
                // The engine field is assigned as soon as the task starts, before init has
                // succeeded. When init fails (code 8), engine stays non-null, so a later
                // initialize goes to the reload branch.
                ThreadPoolExecutorUtils.executeOnCore(() -> {
                    engine = new OSNN();
                    ModelManager.getInstance().prepareModel(context);
                    int ret = engine.init(ModelManager.getInstance().getModelPath());
                    if (ret == 0) {
                        // These are the same writes as after a successful activation, so a device
                        // that starts offline also keeps its MACs and serial bound.
                        PreferenceConfig.encode("BLUETOOTH_MAC", DeviceUtil.getBluetoothMac(context));
                        PreferenceConfig.encode("WLAN0_MAC", DeviceUtil.getWlanMac());
                        PreferenceConfig.encode("ACTIVATION_SERIAL", deviceSerial);
                        boolean isReConstruct = false;
                        // On a first run MODEL_VERSION is missing, so old is -1, it never equals
                        // the latest version, and the index is rebuilt. Example: old 230423.0
                        // against latest 230423 means no rebuild.
                        double modelLatestVersion = PreferenceConfig.decodeInt("MODEL_LATEST_VERSION");
                        double old = PreferenceConfig.decodeDouble("MODEL_VERSION", -1);
                        // the legacy version value 6 is compared as 230423
                        if (old == 6.0) {
                            old = 230423.0;
                        }
                        if (modelLatestVersion != old) {
                            isReConstruct = true;
                        }
                        Log.e("Middleware", String.format("old=%f,cur=%f,update=%s", old, modelLatestVersion, isReConstruct));
                        // The crop is restored now that engine exists, so setCorpArea validates it
                        // and applies it to the engine, not just to preferences.
                        setCorpArea(CropArea.parse(PreferenceConfig.decodeString("CROP")));
                        featureDatabase.loadConfig(context);
                        // load's result replaces the flag, and MODEL_VERSION is written only on
                        // success, so a failed rebuild is tried again on the next init. engine is
                        // released and cleared so that the next initialize starts over.
                        isReConstruct = featureDatabase.load(isReConstruct, 0, this);
                        if (isReConstruct) {
                            PreferenceConfig.encode("MODEL_VERSION", modelLatestVersion);
                            notifyInitResult(0);
                        } else {
                            engine.unInit();
                            engine = null;
                            notifyInitResult(5);
                        }
                    } else {
                        notifyInitResult(8);
                    }
                });
            } else if (!featureDatabase.isLoaded() && !featureDatabase.load(false, 0, this)) {
                notifyInitResult(9);
            } else {
                notifyInitResult(0);
            }
        } else {
            notifyInitResult(1);
        }
    }

    /**
     * Every result triggers a record upload. Each listener runs in its own try/catch so that one
     * throwing listener does not stop the others. A successful start restarts the sync service
     * when startServer asked for it.
     */
    void notifyInitResult(int code) {
        LogcatManager.getInstance().printLogcat("InitCallback code = %d", code);
        DatabaseManager.getInstance().uploadRecord();
        if (code == 0 && PreferenceConfig.decodeBool("AUTO_START_SYNC", false)) {
            // startServer checks isInitialized itself, so this only starts the server once the
            // engine and the index are both ready.
            startServer(true);
        }
        for (MiddlewareEventCallback callback : callbacks) {
            try {
                callback.onInit(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The info is logged after the listeners run, so it shows the feature count as it stands
        // at the end of initialisation.
        LogcatManager.getInstance().printMiddlewareInfo(getMiddlewareInfo());
    }

    public Context getContext() {
        return context;
    }

    @Override
    public synchronized String[] recognize(RecognizeConfig config) {
        if (engine == null) {//engine invalid
            LogcatManager.getInstance().printLogcat("算法未激活");
            return null;
        }
        if (!CameraManager.getInstance().isOpen()) {
            LogcatManager.getInstance().printLogcat("摄像头未开启");
            return null;
        }
        long currentTimeMillis = System.currentTimeMillis();
        byte[] data;
        int topK;
        int isSv;
        boolean accurate;
        if (config == null) {
            topK = 5;
            isSv = 1;
            accurate = false;
        } else {
            topK = config.getTop_k();
            isSv = config.isSv() ? 1 : 0;
            accurate = config.isAccurate();
        }
        // In accurate mode, frames are read until opticalFlow passes on two frames in a row. A
        // failing frame resets the count and waits 40 ms. Example: pass, fail, pass, pass ends on
        // the fourth frame.
        if (accurate) {
            boolean passed = false;
            int count = 0;
            do {
                data = CameraManager.getInstance().getByteBuffer();
                passed = engine.opticalFlow(data);
                if (passed) {
                    count++;
                } else {
                    count = 0;
                    ThreadPoolExecutorUtils.sleep(40L);
                }
            } while (count < 2);
            engine.resetOpticalFlow();
        } else {
            data = CameraManager.getInstance().getByteBuffer();
        }
        // Frames are taken as 640x480, the same size that setCorpArea's bounds and learnBitmap's
        // size check use.
        final int code = engine.getFeature(data, 640, 480);
        if (code == OSNN.ERR_CAMERA) {//摄像头数据无效
            // An invalid camera frame triggers a reconnect. This call then finds no result,
            // because search runs only on SUCCESS.
            CameraManager.getInstance().reconnect();
        }
        LogcatManager.getInstance().printLogcat("get feature ret = %d, time=%dms", code, System.currentTimeMillis() - currentTimeMillis);
        String[] result = null;
        if (code == OSNN.SUCCESS) {
            // engine.getCache() holds the feature that getFeature just computed. update later
            // learns that same cached feature.
            result = search(engine.getCache(), topK, isSv == 1);
        }
        LogcatManager.getInstance().printLogcat("search time : %dms", System.currentTimeMillis() - currentTimeMillis);
        // Null means the engine or the camera is not ready. Any other failure, including an empty
        // search, gives an empty array.
        return result == null ? new String[0] : result;
    }

    /**
     * Replaces the last results with the SKUs found for the feature, at most topK of them; null
     * when none is found.
     */
    private String[] search(float[] featureCache, int topK, boolean sv) {
        // Called only from the synchronized recognize and recognizeFile. The old results are
        // cleared even when nothing is found, so getResults is then empty. Example: topK 5 with 3
        // matches gives 3 entries, and topK 2 gives the first 2.
        List<String> listResult = null;
        String[] result = null;
        this.recognizedSkus.clear();
        if (featureCache != null) {
            listResult = featureDatabase.search(featureCache, sv);
        }
        if (listResult != null && !listResult.isEmpty()) {
            result = new String[Math.min(topK, listResult.size())];
            for (int i = 0; i < result.length; i++) {
                result[i] = listResult.get(i);
                this.recognizedSkus.add(result[i]);
            }
        }
        return result;
    }

    /**
     * Like recognize, from the picture's feature: null without an engine, an empty array when
     * the picture can't be read or nothing is found.
     */
    @Override
    public synchronized String[] recognizeFile(String picPath, RecognizeConfig config) {
        if (engine == null) {
            LogcatManager.getInstance().printLogcat("算法未激活");
            return null;
        }
        // A 1024-float buffer is what getPhotoFeature fills, and learnPicture and learnBitmap use
        // the same size.
        float[] feature = new float[1024];
        if (!extractFeature(feature, picPath)) {
            return new String[0];
        }
        // A null config gives the same defaults as recognize: top 5, with sv on.
        String[] result = search(feature, config == null ? 5 : config.getTop_k(), config == null || config.isSv());
        return result == null ? new String[0] : result;
    }

    /**
     * The bitmap is saved to a picture file first, as learnBitmap does, and recognized from it.
     */
    @Override
    public String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config) {
        // A missing engine returns null. A null or recycled bitmap returns an empty array,
        // matching recognizeFile's split between "not ready" and "nothing found".
        if (engine == null || bitmap == null || bitmap.isRecycled()) {
            return engine == null ? null : new String[0];
        }
        File picture = new File(context.getCacheDir(), "recognize.png");
        FileUtils.saveBitmap(bitmap, picture.getPath());
        String[] result = recognizeFile(picture.getPath(), config);
        // The temporary picture is deleted whatever the recognition returned.
        picture.delete();
        return result;
    }

    @Override
    public synchronized String[] getResults() {
        // Returns a copy, so a caller cannot change the list that update reads.
        return recognizedSkus.toArray(new String[0]);
    }

    @Override
    public boolean saveRecognizedPicture(String path) {
        // A null cache means the engine has not processed a frame yet, so there is nothing to
        // save.
        if (engine == null || engine.getCache() == null) {
            return false;
        }
        return savePhoto(path);
    }

    @Override
    public String getModelVersion() {
        // Reports -1 when no latest model version has been stored.
        return String.valueOf(PreferenceConfig.decodeInt("MODEL_LATEST_VERSION", -1));
    }

    public int getTrueRecognizeCount() {
        return PreferenceConfig.decodeInt("TRC");
    }

    public int getTrueSkuRecognizeCount() {
        return PreferenceConfig.decodeInt("TSRC");
    }

    /**
     * The SKU the last recognition was confirmed as; a second argument forces the frame to be
     * learned.
     */
    @Override
    public void update(String sku, String force) {
        update(sku, force != null);
    }

    /**
     * Counts a hit in TRC when the SKU is known, and in TSRC when it was among the last results. A
     * new sample is learned when forced, when the SKU was not top-1 (which includes being absent,
     * index -1), or when canAddToSku allows it. Example: after [A, B, C], confirming B learns and
     * collects; confirming A learns only if canAddToSku allows it, and collects either way.
     */
    public synchronized void update(String sku, boolean force) {
        if (engine == null || !featureDatabase.isLoaded()) {
            LogcatManager.getInstance().printLogcat("update fail");
            return;
        }

        if (TextUtils.isEmpty(sku)) {
            return;
        }

        if (featureDatabase.hasSku(sku)) {
            PreferenceConfig.encode("TRC", getTrueRecognizeCount() + 1);
            DatabaseManager.getInstance().recordCall();
        }

        if (recognizedSkus.contains(sku)) {
            PreferenceConfig.encode("TSRC", getTrueSkuRecognizeCount() + 1);
            DatabaseManager.getInstance().recordSuccess();
        }

        int top = recognizedSkus.indexOf(sku);
        // Samples are collected only when there were at least two candidates and the confirmed SKU
        // is one of them.
        boolean shouldCollect = recognizedSkus.size() >= 2 && top >= 0;
        if (force || top != 0 || featureDatabase.canAddToSku(sku)) {
            if (shouldCollect) {
                featureDatabase.collectSamples(sku);
            }
            LogcatManager.getInstance().printLogcat("update sku=%s", sku);
            FeatureUpdateTask task = new FeatureUpdateTask();
            // The task takes the engine's current cached feature, so update must follow the
            // recognize whose frame it confirms.
            task.setFeatures(getFeatureCache());
            task.setRootDir(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture");
            task.setSku(sku);
            ThreadPoolExecutorUtils.executeOnCore(task);
        } else {
            if (shouldCollect) {
                featureDatabase.collectSamples(sku);
            }
            LogcatManager.getInstance().printLogcat("top1 no update");
        }
    }

    @Override
    public Set<String> getSkuList() {
        // Null, rather than an empty set, signals that the index is not loaded.
        return featureDatabase.isLoaded() ? featureDatabase.getSkus() : null;
    }

    @Override
    public void batchLearn() {
        runBatchLearn();
    }

    /**
     * Same as runBatchLearn but loads with mode 1 instead of 0. Listeners are told on the pool
     * thread once the load has returned.
     */
    @Override
    public void batchLearnByPicture() {
        if (engine == null || !featureDatabase.isLoaded()) {
            return;
        }
        ThreadPoolExecutorUtils.executeOnOther(() -> {
            if (featureDatabase.isLoaded()) {
                featureDatabase.clear();
            }
            featureDatabase.load(true, 1, this);
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onBatchLearn();
            }
        });
    }

    @Override
    public boolean learnPicture(String sku, File file, boolean priority) {
        if (engine == null || !featureDatabase.isLoaded()) {
            return false;
        }
        long time = System.currentTimeMillis();
        final float[] feature = new float[1024];
        if (!extractFeature(feature, file.getPath())) {
            LogcatManager.getInstance().printLogcat("learn fail");
            return false;
        }
        File pictureRoot = new File(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture");
        // Rejects any sku whose canonical path leaves the picture root, such as one containing
        // "..", before anything is written.
        if (!isWithinDir(pictureRoot, new File(pictureRoot, sku))) {
            LogcatManager.getInstance().printLogcat("learn fail");
            return false;
        }
        String picturePath = new File(pictureRoot, sku).getPath();
        // Pictures are named by time, plus "_HQ" for priority samples, for example
        // 1700000000000_HQ.png.
        String updatePicturePath = new File(picturePath, String.format("%d%s.png", time, priority ? "_HQ" : "")).getPath();
        FileUtils.createDir(picturePath);
        StringBuilder featureString = new StringBuilder();
        for (int i = 0; i < feature.length; i++) {
            if (i > 0) {
                featureString.append(",");
            }
            // Rounds to six decimals before the value is both stored as text and kept in memory,
            // so the two copies hold the same numbers. Example: 0.12345678 becomes 0.123457.
            feature[i] = Math.round(feature[i] * 1000000) / 1000000f;
            featureString.append(feature[i]);
        }
        long id = DatabaseManager.getInstance().addFeature(sku, updatePicturePath, featureString.toString(), priority ? 1 : 0);
        final Feature vector = new Feature(sku, feature, String.valueOf(id));
        featureDatabase.addFeature(vector, priority);
        FileUtils.copyFile(file.getPath(), updatePicturePath);

        ReportClient.report(sku, getDeviceSerial(), updatePicturePath, true);

        LogcatManager.getInstance().printLogcat("update path=%s, time = %dms", updatePicturePath, System.currentTimeMillis() - time);
        return true;
    }

    @Override
    public boolean learnBitmap(String sku, Bitmap bitmap, boolean priority) {
        if (engine == null || !featureDatabase.isLoaded()) {
            return false;
        }
        if (bitmap.isRecycled() || bitmap.getWidth() != 640 || bitmap.getHeight() != 480) {
            return false;
        }
        final float[] feature = new float[1024];
        File pictureRoot = new File(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture");
        if (!isWithinDir(pictureRoot, new File(pictureRoot, sku))) {
            return false;
        }
        String picturePath = new File(pictureRoot, sku).getPath();
        String updatePicturePath = new File(picturePath, String.format("%d%s.png", System.currentTimeMillis(), priority ? "_HQ" : "")).getPath();
        FileUtils.createDir(picturePath);
        FileUtils.saveBitmap(bitmap, updatePicturePath);
        boolean ret = extractFeature(feature, updatePicturePath);
        if (ret) {
            StringBuilder featureString = new StringBuilder();
            for (int i = 0; i < feature.length; i++) {
                if (i > 0) {
                    featureString.append(",");
                }
                feature[i] = Math.round(feature[i] * 1000000) / 1000000f;
                featureString.append(feature[i]);
            }

            long id = DatabaseManager.getInstance().addFeature(sku, updatePicturePath, featureString.toString(), priority ? 1 : 0);
            final Feature vector = new Feature(sku, feature, String.valueOf(id));
            featureDatabase.addFeature(vector, priority);

            ReportClient.report(sku, getDeviceSerial(), updatePicturePath, true);

        } else {
            // A picture whose feature could not be extracted is deleted, so no picture stays
            // without a database row.
            FileUtils.deleteFile(updatePicturePath);//delete wrong pic
        }
        return ret;
    }

    @Override
    public void activationDevice(String subdomain, String agentActivationKey, String activationCode, String exData) {
        LogcatManager.getInstance().printLogcat("activation device code = %s", activationCode);
        // The outcome arrives later at activationCallback, which may go on to initialize.
        licenseManager.activate(activationCode);
    }

    @Override
    public void addMiddlewareEventCallback(MiddlewareEventCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    @Override
    public void removeMiddlewareEventCallback(MiddlewareEventCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public Map<String, Boolean> getDistinctMap() {
        return DatabaseManager.getInstance().getPictureResults();
    }

    @Override
    public String getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public Bitmap snapshot() {
        return CameraManager.getInstance().snapshot();
    }

    @Override
    public boolean snapshot(Bitmap bitmap) {
        return CameraManager.getInstance().snapshot(bitmap);
    }

    @Override
    public void setCameraBrightness(int value) {
        // The value is saved so the constructor restores it the next time the camera opens.
        PreferenceConfig.encode("BRIGHTNESS", value);
        CameraManager.getInstance().setBrightness(value);
    }

    @Override
    public boolean setPreviewDisplay(Surface surface) {
        return CameraManager.getInstance().setPreviewDisplay(surface);
    }

    @Override
    public boolean isCameraOpen() {
        return CameraManager.getInstance().isOpen();
    }

    @Override
    public int getCameraBrightness() {
        return CameraManager.getInstance().getBrightness();
    }

    /**
     * One zoom step in, up to the camera's maximum.
     */
    @Override
    public void zoomCamera() {
        CameraManager camera = CameraManager.getInstance();
        camera.setZoom(Math.min(camera.getZoom() + 1, camera.getMaxZoom()));
    }

    /**
     * One zoom step out, down to 0.
     */
    @Override
    public void shrinkCamera() {
        CameraManager camera = CameraManager.getInstance();
        camera.setZoom(Math.max(camera.getZoom() - 1, 0));
    }

    @Override
    public int getCameraMaxZoom() {
        return CameraManager.getInstance().getMaxZoom();
    }

    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule rule) {
        if (CameraManager.getInstance().getRule() != rule) {
            PreferenceConfig.encode("CAMERA_TYPE", rule.value);
            CameraManager.getInstance().setRule(rule);
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(context, PreferenceConfig.decodeInt("CAMERA_VID", -1), PreferenceConfig.decodeInt("CAMERA_PID", -1));
            return true;
        }
        return false;
    }

    @Override
    public boolean setCameraDevice(UsbDevice usbDevice) {
        int pid = PreferenceConfig.decodeInt("CAMERA_PID", -1);
        int vid = PreferenceConfig.decodeInt("CAMERA_VID", -1);
        boolean change;
        if (usbDevice == null) {
            PreferenceConfig.remove("CAMERA_PID");
            PreferenceConfig.remove("CAMERA_VID");
            change = pid != -1 && vid != -1;
        } else if (usbDevice.getVendorId() != vid || usbDevice.getProductId() != pid) {
            PreferenceConfig.encode("CAMERA_PID", usbDevice.getProductId());
            PreferenceConfig.encode("CAMERA_VID", usbDevice.getVendorId());
            change = true;
        } else {
            change = false;
        }
        change &= CameraManager.getInstance().getRule() != CameraManager.SelectionRule.ANDROID;
        Log.e("Middleware", "change = " + change);
        if (change) {
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(context, PreferenceConfig.decodeInt("CAMERA_VID", -1), PreferenceConfig.decodeInt("CAMERA_PID", -1));
        }
        return change;
    }

    @Override
    public boolean upgradeModel() {
        if (!isInitialized()) {
            return false;
        }
        ModelManager.getInstance().setCallback(upgradeCallback);
        return ModelManager.getInstance().updateModel(context);
    }

    @Override
    protected boolean isInitialized() {
        return engine != null && featureDatabase.isLoaded();
    }

    /**
     * Tells the server, then forgets the token and the expiry and stops the engine at once, so
     * the device must activate again.
     */
    @Override
    public void unbind() {
        ReportClient.unbind(PreferenceConfig.decodeString("TOKEN"));
        PreferenceConfig.remove("TOKEN");
        PreferenceConfig.remove("TOKEN_TIME");
        // With the expiry cleared, a later initialize sees it as 0 and reports 1 until the device
        // is activated again.
        OSNN.clearExpireTime();
        if (engine != null) {
            engine.unInit();
            engine = null;
        }
    }

    @Override
    public void getDeviceExpireTime() {
        licenseManager.requestToken();
    }

    /**
     * Both helpers dereference engine, so callers must check it first, as all the callers shown
     * here do.
     */
    float[] getFeatureCache() {
        return engine.getCache();
    }

    boolean extractFeature(float[] feature, String path) {
        return engine.getPhotoFeature(path, feature) == OSNN.SUCCESS;
    }

    public FeatureSearch getFeatureDatabase() {
        return featureDatabase;
    }

    public boolean savePhoto(String path) {
        return engine != null && engine.savePhoto(path);
    }

    @Override
    public void clearFeature() {
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                LogcatManager.getInstance().printLogcat("start clear feature");
                if (featureDatabase.isLoaded()) {
                    featureDatabase.clear();
                }
                DatabaseManager.getInstance().clearAll();
                LogcatManager.getInstance().printLogcat("clear feature finish");
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onClearFeature();
                }
            }
        });
    }

    @Override
    public void delete(String sku) {
        if (!TextUtils.isEmpty(sku)) {
            ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
                @Override
                public void run() {
                    featureDatabase.removeSku(sku);
                    DatabaseManager.getInstance().deleteByCategory(sku);
                    File pictureRoot = new File(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture");
                    if (isWithinDir(pictureRoot, new File(pictureRoot, sku))) {
                        FileUtils.deleteDir(context.getExternalFilesDir(null).getPath() + "/" + "middleware_picture" + "/" + sku);
                    }
                }
            });
        }
    }

    @Override
    public boolean reviseSku(String newSku, String old) {
        // A rename is refused while the index is not loaded.
        return featureDatabase.isLoaded() && featureDatabase.renameSku(newSku, old);
    }

    @Override
    public boolean setCorpArea(CropArea area) {
        if (area == null) {
            LogcatManager.getInstance().printLogcat("set corp area : null");
            PreferenceConfig.remove("CROP");
            if (engine != null) {
                return engine.setCropArea(0, 0, 640, 480);
            }
        } else {
            LogcatManager.getInstance().printLogcat("set corp area : %s", area.toString());
            if (engine != null) {
                if (area.getX() < 0 || area.getY() < 0 || area.getW() < 0 || area.getH() < 0) {
                    return false;
                }
                if (area.getX() + area.getW() > 640 || area.getY() + area.getH() > 480 || area.getX() + area.getW() < 0 || area.getY() + area.getH() < 0) {
                    return false;
                }
                PreferenceConfig.encode("CROP", area.toString());
                return engine.setCropArea(area.getX(), area.getY(), area.getW(), area.getH());
            } else {
                PreferenceConfig.encode("CROP", area.toString());
            }
        }
        return true;
    }

    @Override
    public CropArea getCorpArea() {
        LogcatManager.getInstance().printLogcat("get corp area");
        // Reads back only what was stored, so an area the engine rejected is not returned.
        return CropArea.parse(PreferenceConfig.decodeString("CROP"));
    }

    @Override
    public MiddlewareInfo getMiddlewareInfo() {
        MiddlewareInfo middlewareInfo = new MiddlewareInfo();
        middlewareInfo.setVer(String.valueOf(7));
        middlewareInfo.setExpireTime(OSNN.getExpireTime());
        middlewareInfo.setDeviceSerial(deviceSerial);
        middlewareInfo.setSdk(String.valueOf(Build.VERSION.SDK_INT));
        middlewareInfo.setCpuArch(Tool.getABIS());
        middlewareInfo.setFirmware(Build.DISPLAY);
        middlewareInfo.setFeatureCount(String.valueOf(featureDatabase.getFeatureCount()));
        return middlewareInfo;
    }

    @Override
    public synchronized boolean revoke(String sku) {
        return featureDatabase.isLoaded() && featureDatabase.removeFeatureById(sku);
    }

    @Override
    public void complete() {
        if (engine != null) {
            engine.recycle();
        }
    }

    @Override
    public void release() {
        if (engine != null) {
            engine.unInit();
            engine = null;
        }
        LogcatManager.getInstance().saveLogcat();
        if (syncServer != null) {
            syncServer.stop();
            syncServer = null;
        }
        if (CameraManager.getInstance().isOpen()) {
            CameraManager.getInstance().release();
        }
        super.release();
    }

    public void reportLoadProgress(int pos, int totalSize) {
        for (MiddlewareEventCallback callback : callbacks) {
            // Example: 3 of 4 gives 75. With a total of 0, 3/0f is Infinity, its int cast is
            // Integer.MAX_VALUE and the result is capped at 100; 0/0f is NaN, which casts to 0.
            callback.onLoadProgressChange(Math.min((int) (pos * 1.0f / totalSize * 100), 100), MiddlewareEventCallback.PROGRESS_LOAD);
        }
    }

    @Override
    public void updateProgress(int totalReady, int totalWork) {
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onLoadProgressChange(Math.min((int)(totalReady * 1.0f / totalWork * 100), 100), MiddlewareEventCallback.PROGRESS_LEARN);
        }
    }

    @Override
    public File packFile() {
        if (!Middleware.isReady()) {
            return null;
        }

        if (featureDatabase.getFeatureCount() == 0) {
            return null;
        }

        try {
            File zipFile = new File(context.getExternalFilesDir(null), System.currentTimeMillis() + ".zip");
            File distinctMapFile = new File(context.getExternalFilesDir(null), "distinctMap.txt");
            Tool.write(distinctMapFile, JsonUtil.toJson(getDistinctMap()));
            ZipUtils.zip(Arrays.asList(distinctMapFile, context.getExternalFilesDir("middleware_picture")), zipFile);
            distinctMapFile.delete();
            return zipFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int unpack(File file) {
        if (!Middleware.isReady()) {
            return -1;
        }

        if (file == null || !file.exists()) {
            return -2;
        }

        File unzipDir = new File(context.getExternalFilesDir(null), String.valueOf(System.currentTimeMillis()));

        FileUtils.createDir(context.getExternalFilesDir("middleware_picture").getPath());

        try {
            ZipUtils.unzip(file, unzipDir);
        } catch (IOException e) {
            e.printStackTrace();
            return -3;
        }

        Map<String, Boolean> pictureMap = null;

        // Without a readable distinctMap.txt every picture is learned as a normal sample. The map
        // is keyed by picture file name.
        File distinctMapFile = new File(unzipDir, "distinctMap.txt");
        if (distinctMapFile.exists()) {
            String text = Tool.readText(distinctMapFile);
            if (!TextUtils.isEmpty(text)) {
                pictureMap = JsonUtil.fromJson(text, new TypeToken<Map<String, Boolean>>() {
                }.getType());
            }
        }

        int learnCount = 0;

        // Expects the layout packFile writes: middleware_picture, then one folder per SKU, then
        // its pictures. Each picture goes through learnPicture, which gives it a new time-based
        // name.
        File pictureDir = new File(unzipDir, "middleware_picture");

        File[] skuDirs = pictureDir.listFiles();

        if (skuDirs != null) {
            for (File skuDir : skuDirs) {
                File[] picFiles = skuDir.listFiles();
                if (picFiles != null) {
                    for (File picFile : picFiles) {
                        if (learnPicture(skuDir.getName(), picFile, pictureMap != null && Boolean.TRUE.equals(pictureMap.get(picFile.getName())))) {
                            learnCount++;
                        }
                    }
                }
            }
        }

        FileUtils.deleteDir(unzipDir.getPath());

        return learnCount;
    }

    /**
     * The separator is appended so that neither the root itself nor a sibling such as
     * middleware_picture2 counts as inside. Paths that cannot be resolved count as outside.
     */
    private static boolean isWithinDir(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void runBatchLearn() {
        // Does nothing unless the engine is ready and the index is loaded, so an upgrade that
        // reaches this early skips the rebuild.
        if (engine == null || !featureDatabase.isLoaded()) {
            return;
        }
        ThreadPoolExecutorUtils.executeOnOther(() -> {
            if (featureDatabase.isLoaded()) {
                featureDatabase.clear();
            }
            featureDatabase.load(true, 0, this);
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onBatchLearn();
            }
        });
    }

    public Middleware.Config getConfig() {
        return config;
    }

    public String getAppVersion() {
        return licenseManager.getAppVersion();
    }

    public String getSdkVersion() {
        return BuildConfig.VersionName;
    }

    /**
     * Writes the pack packFile makes to outputFile; false when there is nothing to pack.
     */
    @Override
    public boolean packFeature(File outputFile) {
        File pack = packFile();
        if (pack == null) {
            return false;
        }
        boolean copied = FileUtils.copyFile(pack.getPath(), outputFile.getPath());
        // The temporary pack is deleted whether or not the copy succeeded.
        pack.delete();
        return copied;
    }

    /**
     * Learns a pack like unpack. With cancelOldConfig the stored features are cleared first, once
     * the pack is there to replace them.
     */
    @Override
    public int unpackFeature(File feature, boolean cancelOldConfig) {
        // The old features are cleared only when the unpack will pass its own ready and file
        // checks, so a missing file leaves them in place.
        if (cancelOldConfig && Middleware.isReady() && feature != null && feature.exists()) {
            featureDatabase.clear();
            DatabaseManager.getInstance().clearAll();
        }
        return unpack(feature);
    }

    /**
     * One entry per stored sample of the sku: its id and picture.
     */
    @Override
    public List<FeatureInfo> getSkuFeature(String sku) {
        // An empty sku gives an empty list without querying the database.
        List<FeatureInfo> infos = new ArrayList<>();
        if (!TextUtils.isEmpty(sku)) {
            for (Feature feature : DatabaseManager.getInstance().getFeatureInfo(sku).features) {
                String id = feature.getFeatureId();
                infos.add(new FeatureInfo(sku, id, DatabaseManager.getInstance().getPicturePath(id)));
            }
        }
        return infos;
    }

    /**
     * Removes the sample from the index, the database and its picture.
     */
    @Override
    public void deleteFeature(FeatureInfo feature) {
        if (feature == null || !featureDatabase.isLoaded()) {
            return;
        }
        // The picture path is looked up before the row is deleted, because that lookup needs the
        // row.
        featureDatabase.removeFeature(feature.sku, feature.id);
        FileUtils.deleteFile(DatabaseManager.getInstance().getPicturePath(feature.id));
        DatabaseManager.getInstance().deleteById(feature.id);
    }

    /**
     * Learns each product's picture as a pre-learned ("_HQ") sample.
     */
    @Override
    public void preLearn(List<Product> products) {
        for (Product product : products) {
            // Each product's url is used as a local file path.
            learnPicture(product.getSku(), new File(product.getUrl()), true);
        }
    }

    /**
     * The pictures of the pre-learned samples.
     */
    @Override
    public List<String> getFastLearnList() {
        List<String> paths = new ArrayList<>();
        for (Picture picture : DatabaseManager.getInstance().getPictures()) {
            if (picture.getScore() != 0) {
                paths.add(picture.getPath());
            }
        }
        return paths;
    }

    @Override
    public void deleteFastLearn(String url) {
        // Only the first sample whose picture path equals url is deleted.
        for (Feature feature : DatabaseManager.getInstance().getFeatureInfo(null).features) {
            if (TextUtils.equals(url, DatabaseManager.getInstance().getPicturePath(feature.getFeatureId()))) {
                deleteFeature(new FeatureInfo(feature.getPlu(), feature.getFeatureId(), url));
                return;
            }
        }
    }

    @Override
    public StoreInfo getStoreInfo() {
        return new StoreInfo(PreferenceConfig.decodeString("STORE_NAME", ""), PreferenceConfig.decodeString("BRANCH_NUM", ""),
                PreferenceConfig.decodeString("ADDRESS", ""));
    }

    /**
     * -1, -2 and -3 name the first empty field; 0 when stored. The store name is sent with an
     * activation, the branch number with the daily records.
     */
    @Override
    public int setStoreInfo(String storeName, String branchNum, String address) {
        if (TextUtils.isEmpty(storeName)) return -1;
        if (TextUtils.isEmpty(branchNum)) return -2;
        if (TextUtils.isEmpty(address)) return -3;
        PreferenceConfig.encode("STORE_NAME", storeName);
        PreferenceConfig.encode("BRANCH_NUM", branchNum);
        PreferenceConfig.encode("ADDRESS", address);
        return 0;
    }

    @Override
    public Bitmap getAgentQRCode() {
        return qrCode("agent");
    }

    @Override
    public Bitmap getUserQRCode() {
        return qrCode("user");
    }

    /**
     * A QR code of "party:device serial".
     */
    private Bitmap qrCode(String party) {
        try {
            // Encodes a 256x256 QR code and copies it row by row into ARGB pixels, black for set
            // modules. Returns null if encoding fails.
            BitMatrix matrix = new QRCodeWriter().encode(party + ":" + deviceSerial, BarcodeFormat.QR_CODE, 256, 256);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            LogcatManager.printLogcat(e);
            return null;
        }
    }

    /**
     * Serves this device's feature pack (packFile) over HTTP on the sync port, for another device
     * to unpack. Does nothing while not ready; autoStart starts it again after the next
     * successful initialisation.
     */
    @Override
    public synchronized void startServer(boolean autoStart) {
        if (!isInitialized()) {
            return;
        }
        PreferenceConfig.encode("AUTO_START_SYNC", autoStart);
        if (isServerStartup()) {
            return;
        }
        syncServer = new NanoHTTPD(config.syncPort) {
            @Override
            public Response serve(IHTTPSession session) {
                File pack = packFile();
                if (pack == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no features");
                }
                try {
                    return newFixedLengthResponse(Response.Status.OK, "application/zip", new FileInputStream(pack), pack.length());
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
                } finally {
                    pack.delete();
                }
            }
        };
        try {
            // The server is not started as a daemon. If start fails, syncServer is cleared so
            // isServerStartup reports false.
            syncServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        } catch (IOException e) {
            LogcatManager.printLogcat(e);
            syncServer = null;
        }
    }

    @Override
    public synchronized void stopServer() {
        // Clearing the flag keeps notifyInitResult from restarting the server after the next
        // successful init.
        PreferenceConfig.encode("AUTO_START_SYNC", false);
        if (syncServer != null) {
            syncServer.stop();
            syncServer = null;
        }
    }

    @Override
    public synchronized boolean isServerStartup() {
        return syncServer != null && syncServer.isAlive();
    }

    /**
     * Without effect, as in every earlier version.
     */
    @Override
    public void configureModel(boolean isEffect) {
    }
}
