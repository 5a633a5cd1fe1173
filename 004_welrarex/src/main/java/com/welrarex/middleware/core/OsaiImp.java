/*
 * Implements the Osai API. Most methods check arguments, turn nulls into defaults and then call
 * the matching native OSNN method; camera and preference handling is added around some of those
 * calls. The public constructor prepares the process: it can extract native libraries, sets up
 * preferences, works out the device serial from stored activation data and hardware addresses, and
 * opens the camera. Both constructors register a progress fan-out and a camera frame supplier with
 * the native side. osaiInit must run after construction: it migrates a legacy feature database
 * when one exists, copies model and pre-learned data into the external OSAI directory, and then
 * starts the native engine.
 */
package com.welrarex.middleware.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.Osai;
import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.ICamera;
import com.welrarex.middleware.image.CameraImageData;
import com.welrarex.middleware.image.ImageData;
import com.welrarex.middleware.utils.CrashHandler;
import com.welrarex.middleware.utils.DeviceUtil;
import com.welrarex.middleware.utils.FileUtil;
import com.welrarex.middleware.utils.Tool;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.ProtocolType;
import com.welrarex.middlewareInterface.bean.SerialData;
import com.welrarex.middlewareInterface.bean.XYWHArea;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OsaiImp extends Osai {

    /**
     * osaiInit copies this database into the external OSAI directory, replacing it from the
     * "pre.db" asset whenever its MD5 does not equal BuildConfig.preLearnMd5.
     */
    public final static String PRELEARN_DB = "prelearned.db";
    /**
     * Used both as the external files subdirectory for models and data and as the internal files
     * subdirectory that holds extracted native libraries.
     */
    public final static String ROOT_DIR = "OSAI";

    private final String TAG = "OsaiImp";

    private final Context context;

    /**
     * Fixed once construction ends and passed to NativeOsaiInit by osaiInit.
     */
    private final String DeviceSerial;
    private final String pid;
    private final String vid;
    private final String pictureDirPath;
    /**
     * Copy-on-write, so the native progress callback can iterate while other threads add or remove
     * listeners without a ConcurrentModificationException.
     */
    private final List<InitCallback> initCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Takes the serial exactly as given and skips the library extraction, preference setup, serial
     * resolution and camera opening that the public constructor performs.
     */
    OsaiImp(Context context, String deviceSerial, String pictureDirPath, String pid, String vid, InitCallback initCallback) {
        this.context = context;
        this.DeviceSerial = deviceSerial;
        this.pid = pid;
        this.vid = vid;
        this.pictureDirPath = pictureDirPath;
        CrashHandler.getInstance().init(context);
        initCallbacks.add(initCallback);

        // Field initializers run before the constructor body, so the initCallback field is already
        // set when it is handed to native code here.
        OSNN.NativeSetInitCallback(this.initCallback);
        // Each native frame request builds a fresh CameraImageData and returns null when it holds
        // no data, so the native side never gets an empty frame object.
        OSNN.NativeRegGetCameraImageData(() -> {
            CameraImageData cameraImageData = new CameraImageData();
            if (cameraImageData.getData() == null) return null;
            return cameraImageData;
        });
    }

    public OsaiImp(OsaiConfig config) {
        // An Activity is swapped for its application context so the stored context does not keep
        // the Activity alive; config.context itself is still used further down for the permission
        // request.
        this.context = config.context instanceof Activity ? config.context.getApplicationContext() : config.context;
        this.pid = config.pid;
        this.vid = config.vid;
        this.pictureDirPath = config.pictureDirPath;
        // Runs before any OSNN call in this constructor, so the extracted libraries are in place
        // first.
        if (config.externalSo) externalSo();

        LogcatManager.printLogcat("==== Osai ====");
        CrashHandler.getInstance().init(context);
        // Has to come before every PreferenceConfig encode or decode below.
        PreferenceConfig.init(context, config.mmkvPath);
        String DeviceSerial;
        String expire_time;
        // When a ".c" file exists, the native side reads the expire time from it, the file is
        // deleted, and the value is saved under the " EXPIRE_TIME" key with its leading space as
        // written. Later starts read that stored value, which defaults to "0".
        File file = new File(context.getExternalFilesDir(null).getPath(), ".c");
        if (file.exists()) {
            expire_time = OSNN.NativeGetExpireTime(file.getPath());
            boolean delRet = file.delete();
            LogcatManager.printLogcat("del time file %s", delRet);
            PreferenceConfig.encode(" EXPIRE_TIME", expire_time);
        } else {
            expire_time = PreferenceConfig.decodeString(" EXPIRE_TIME", "0");
        }
        // The serial gets the pid prefix unless DeviceUtil.useOldSerial keeps the old form; for
        // example pid "P1" and serial "ABC" give "P1ABC".
        DeviceSerial = Tool.getDeviceSerial(context, config.vid);
        if (!DeviceUtil.useOldSerial(context, expire_time)) DeviceSerial = config.pid + DeviceSerial;
        // The default is the serial just computed, so when no activation serial is stored the two
        // are equal and the block below is skipped.
        String spSerial = PreferenceConfig.decodeString("ACTIVATION_SERIAL", DeviceSerial);

        // Serial differs from the activated one: keep the stored serial if this still looks like the same device
        if (!DeviceSerial.equals(spSerial)) {
            // The checks run in order: the Bluetooth MAC matches the stored one, else the WLAN MAC
            // matches, else both are unavailable. The first match adopts the stored
            // ACTIVATION_SERIAL; with no match the computed serial stays.
            String t1 = DeviceUtil.getBluetoothMac(context);
            String t2 = DeviceUtil.getWlanMac();
            LogcatManager.printLogcat("sn不一致 %s %s", t1, t2);
            if (t1 != null && TextUtils.equals(t1, PreferenceConfig.decodeString("BLUETOOTH_MAC"))) {
                LogcatManager.printLogcat("条件1符合");
                DeviceSerial = PreferenceConfig.decodeString("ACTIVATION_SERIAL");
            } else if (t2 != null && TextUtils.equals(t2, PreferenceConfig.decodeString("WLAN0_MAC"))) {
                LogcatManager.printLogcat("条件2符合");
                DeviceSerial = PreferenceConfig.decodeString("ACTIVATION_SERIAL");
            } else if (t1 == null && t2 == null) {
                LogcatManager.printLogcat("条件3符合");
                DeviceSerial = PreferenceConfig.decodeString("ACTIVATION_SERIAL");
            }
            // Tests whichever serial was chosen above. At 26 or more characters it calls
            // disableUseOldSerial for this package; a 24-character serial, for example, leaves it
            // alone.
            if (DeviceSerial.length() >= 26) {
                DeviceUtil.disableUseOldSerial(context.getPackageName());
            }
        }

        this.DeviceSerial = DeviceSerial;
        Log.e(TAG, "DeviceSerial " + DeviceSerial);

        if (config.openCamera) {
            if (config.cameraPreviewSize != null) {
                // These are static fields, so the new defaults apply to every camera opened later
                // in the process.
                ICamera.DEFAULT_WIDTH = config.cameraPreviewSize.width;
                ICamera.DEFAULT_HEIGHT = config.cameraPreviewSize.height;
            }
            // An explicit rule in the config wins; otherwise the saved CAMERA_TYPE is used,
            // falling back to AUTO's code.
            if (config.rule == null) {
                CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(PreferenceConfig.decodeInt("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.m)));
            } else {
                CameraManager.getInstance().setRule(config.rule);
            }
            // setCameraBrightness writes this same key, so the last value set is restored here,
            // with 50 when none is stored.
            CameraManager.getInstance().setBrightness(PreferenceConfig.decodeInt("BRIGHTNESS", 50));

            // Only asks on API 23 or later with an Activity context. The request is asynchronous,
            // so the open call below goes ahead without waiting for the user's answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && config.context instanceof Activity) {
                Activity activity = (Activity) config.context;
                int permissionCam = activity.checkSelfPermission(Manifest.permission.CAMERA);
                if (permissionCam == PackageManager.PERMISSION_DENIED) {
                    activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
                }
            }
            // Positive vid and pid from the config win; otherwise the saved values are used, or -1
            // when none is saved.
            CameraManager.getInstance().open(context, config.cameraVid > 0 ? config.cameraVid : PreferenceConfig.decodeInt("CAMERA_VID", -1),
                    config.cameraPid > 0 ? config.cameraPid : PreferenceConfig.decodeInt("CAMERA_PID", -1), config.cameraFace);
        }
        OSNN.NativeSetInitCallback(initCallback);
        OSNN.NativeRegGetCameraImageData(() -> {
            CameraImageData cameraImageData = new CameraImageData();
            if (cameraImageData.getData() == null) return null;
            return cameraImageData;
        });
    }

    // Copies the bundled native libraries out of assets (when missing or changed) and loads them once
    private void externalSo(){
        // Both ABIs are processed. libc++_shared is copied every time; each of the other four
        // libraries is copied only when it is missing or its uppercased MD5 differs from the
        // BuildConfig value for that ABI (index 0 uses the v7a value, index 1 the v8a value).
        String[] abis = {"armeabi-v7a", "arm64-v8a"};
        boolean bFirst = true;
        for (int i = 0; i < abis.length;i++){
            File destDir = new File(context.getFilesDir().getPath(), ROOT_DIR + "/" + abis[i]);
            if (!destDir.exists()) destDir.mkdirs();
            File libcSo = new File(destDir,"libc++_shared.so");
            FileUtil.assets2Sd(context, abis[i] + "/" + libcSo.getName(), libcSo.getPath());

            File rknnSo = new File(destDir,"librknnrt.so");
            if (!rknnSo.exists() || !TextUtils.equals(Tool.getFileMD5String(rknnSo).toUpperCase(), i == 0 ? BuildConfig.rknnV7aMd5 : BuildConfig.rknnV8aMd5)) {
                FileUtil.assets2Sd(context, abis[i] + "/" + rknnSo.getName(), new File(destDir,"librknnrt.so").getPath());
            }

            File cryptoSo = new File(destDir,"libcrypto.so");
            if (!cryptoSo.exists() || !TextUtils.equals(Tool.getFileMD5String(cryptoSo).toUpperCase(), i == 0 ? BuildConfig.cryptoV7aMd5 : BuildConfig.cryptoV8aMd5)) {
                FileUtil.assets2Sd(context, abis[i] + "/" + cryptoSo.getName(), new File(destDir,"libcrypto.so").getPath());
            }

            File sslSo = new File(destDir,"libssl.so");
            if (!sslSo.exists() || !TextUtils.equals(Tool.getFileMD5String(sslSo).toUpperCase(), i == 0 ? BuildConfig.sslV7aMd5 : BuildConfig.sslV8aMd5)) {
                FileUtil.assets2Sd(context, abis[i] + "/" + sslSo.getName(), new File(destDir,"libssl.so").getPath());
            }

            File opencvSo = new File(destDir,"libopencv_java4.so");
            if (!opencvSo.exists() || !TextUtils.equals(Tool.getFileMD5String(opencvSo).toUpperCase(), i == 0 ? BuildConfig.opencvV7aMd5 : BuildConfig.opencvV8aMd5)) {
                FileUtil.assets2Sd(context, abis[i] + "/" + opencvSo.getName(), new File(destDir,"libopencv_java4.so").getPath());
            }
            // Loading is tried for each ABI in turn until all five loads succeed once. An
            // UnsatisfiedLinkError, for example from a library built for the other ABI, is caught,
            // so the next ABI's copies are tried.
            if (bFirst){
                try {
                    System.load(libcSo.getPath());
                    System.load(rknnSo.getPath());
                    System.load(cryptoSo.getPath());
                    System.load(sslSo.getPath());
                    System.load(opencvSo.getPath());
                    Log.e(TAG, "load so success");
                    bFirst = false;
                }catch (UnsatisfiedLinkError e){
                    e.printStackTrace();
                }
            }
        }
    }

    // Moves old features from the legacy database into the native store in batches, then renames the old database
    private void dbConversion(SQLiteDatabase db, File tModel, File file) {
        try {
            LogcatManager.printLogcat("转换旧特征值");
            // Each pass reads the first 20 features in ID order, one row each with one of its
            // pictures, then deletes those 20 ids. The loop moves forward by deleting. When a query returns no rows, the file is renamed to
            // middleware_backup.db and the loop ends.
            int size = 20;
            do {
                // The LEFT OUTER JOIN keeps features that have no picture, with a null PATH.
                // Columns 0 to 6 are read below by position in the order selected.
                Cursor cursor = db.rawQuery("SELECT F.CATEGORY,F.FEATURE,F.ID,F.SCORES,F.TYPE,P.PATH,F.VERSION FROM (SELECT * FROM FRESH ORDER BY ID LIMIT ?) AS F LEFT OUTER JOIN PIC P ON P.FID = F.ID GROUP BY F.ID ORDER BY F.ID", new String[]{String.valueOf(size)});
                if (!cursor.moveToFirst()) {
                    file.renameTo(new File(file.getParent(), "middleware_backup.db"));
                    break;
                }
                while (!cursor.isAfterLast()) {
                    String sku = cursor.getString(0);
                    String featureStr = cursor.getString(1);
                    String id = cursor.getString(2);
                    // When the feature text cannot be parsed, the break skips only the native add.
                    // The row is still deleted with its batch, so that feature is dropped.
                    float[] feature = Tool.toFloatArray(featureStr);
                    do {
                        if (feature == null) {
                            break;
                        }
                        int score = cursor.getInt(3);
                        int type = cursor.getInt(4);
                        int intType;
                        // Type 0 with score 0 maps to 0, type 0 with any other score maps to 1,
                        // and any nonzero type maps to 2; for example type 0 with score 85 gives
                        // "1".
                        if (type == 0) {
                            intType = (score == 0) ? 0 : 1;
                        } else {
                            intType = 2;
                        }
                        Log.e(TAG, "添加" + sku);
                        OSNN.NativeAddFeature(feature, id, sku, cursor.getString(5), String.valueOf(intType), cursor.getString(6));
                    } while (false);
                    cursor.moveToNext();
                }
                cursor.close();
                // Removes the same first 20 ids the query read. If an exception stops the loop,
                // earlier batches have already moved and the remaining rows stay in the database.
                db.execSQL("DELETE FROM FRESH WHERE id IN (SELECT id FROM FRESH  ORDER BY id LIMIT ?)", new Object[]{size});
            } while (true);
            db.close();
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
    }

    /**
     * Passes each progress value to every registered listener. An exception from one listener is
     * logged and skips the listeners after it for that value instead of reaching native code.
     */
    private final InitCallback initCallback = progress -> {
        try {
            for (InitCallback callback : initCallbacks) {
                callback.onInit(progress);
            }
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
    };

    @Override
    public String getSdkVersion() {
        return OSNN.NativeGetSdkVersion();
    }

    @Override
    public String getModelVersion() {
        return OSNN.NativeGetModelVersion();
    }

    /**
     * Returns the host app's versionName from PackageManager; BuildConfig.VersionName is used only
     * when the package name is empty or the lookup fails.
     */
    private String getVersion(Context context) {
        String version = BuildConfig.VersionName;
        String pkName = context.getPackageName();
        if (!TextUtils.isEmpty(pkName)) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                return info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    @Override
    public boolean osaiInit() {

        File externalFilesDir = context.getExternalFilesDir(ROOT_DIR);
        // Replaces the first "middleware_model" in the stored MODEL_PATH with "AI_model". With no
        // stored path the empty File does not exist, so conversion needs both a stored model and
        // the legacy middleware.db.
        File tModel = new File(PreferenceConfig.decodeString("MODEL_PATH", "").replaceFirst("middleware_model", "AI_model"));
        File file = context.getDatabasePath("middleware.db");
        boolean isConversion = tModel.exists() && file != null && file.exists();
        LogcatManager.printLogcat("mode %s , file %s , conversion %s", tModel.getPath(), String.valueOf(file), isConversion);
        if (isConversion) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            Cursor countCursor = db.rawQuery("SELECT COUNT(ID),VERSION FROM FRESH LIMIT 1", null);
            // A nonzero count picks the retrieval model. Version 231221 copies the bundled
            // retrieval_v231221 pair. Any other version copies the old model and keeps everything
            // after its first dot: "x.ai" becomes "retrieval.ai", and a name without a dot such as
            // "model" becomes "retrieval.model".
            if (countCursor.moveToFirst() && countCursor.getInt(0) != 0) {
                int version = countCursor.getInt(1);
                if (version == 231221) {
                    FileUtil.assets2Sd(context, "retrieval_v231221.aik", new File(externalFilesDir, "retrieval.aik").getPath());
                    FileUtil.assets2Sd(context, "retrieval_v231221.ai", new File(externalFilesDir, "retrieval.ai").getPath());
                } else {
                    int index = tModel.getName().indexOf(".");
                    FileUtil.copyFile(tModel.getPath(), new File(externalFilesDir, "retrieval." + tModel.getName().substring(index + 1)).getPath());
                }
            }
            countCursor.close();
            // Still runs when the count is zero; it then finds no rows and renames the database to
            // the backup name.
            dbConversion(db, tModel, file);
            db.close();
        }
        // Model files and pre-learned data are placed before native init, which reads them from
        // this directory.
        FileUtil.copyModel(context, externalFilesDir.getPath());
        File destFile = new File(externalFilesDir, PRELEARN_DB);
        String fileMd5 = Tool.getFileMD5String(destFile);
        if (!TextUtils.equals(fileMd5, BuildConfig.preLearnMd5)) {
            FileUtil.assets2Sd(context, "pre.db", destFile.getPath());
        }

        // When a picture directory is set it is appended after a pipe, giving a string such as
        // "dirA|dirB"; otherwise only the external OSAI path is passed.
        String path = externalFilesDir.getPath();
        if (!TextUtils.isEmpty(pictureDirPath)) {
            path = path.concat("|").concat(pictureDirPath);
        }
        return OSNN.NativeOsaiInit(DeviceSerial, path, vid, pid, getVersion(context));
    }

    @Override
    public boolean osaiUnInit() {
        return OSNN.NativeOsaiUnInit();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return OSNN.NativeGetDeviceInfo();
    }

    @Override
    public DeviceInfo getHistoryDeviceInfo() {
        return OSNN.NativeGetHistoryDeviceInfo();
    }

    @Override
    public boolean setShopInfo(String shopName, String manager, String phone) {
        // Null fields become empty strings so native code always gets non-null text.
        if (shopName == null) shopName = "";
        if (manager == null) manager = "";
        if (phone == null) phone = "";
        return OSNN.NativeSetShopInfo(shopName, manager, phone);
    }

    @Override
    public int checkNewModelUpgrade() {
        return OSNN.NativeCheckNewModelUpgrade();
    }

    @Override
    public int upgradeModel() {
        return OSNN.NativeUpgradeModel();
    }

    @Override
    public boolean deviceActivate(String activationCode, String shopName, String manager, String phone) {
        // An empty activation code fails here without any native call; null shop fields are sent
        // as empty strings.
        if (TextUtils.isEmpty(activationCode)) {
            return false;
        }
        if (shopName == null) shopName = "";
        if (manager == null) manager = "";
        if (phone == null) phone = "";
        return OSNN.NativeDeviceActivate(activationCode, shopName, manager, phone);
    }

    @Override
    public int deviceIsActivated() {
        return OSNN.NativeDeviceIsActivated();
    }

    @Override
    public byte[] getQRCode(String storeName) {
        // Returns null for an empty store name without asking native code.
        if (TextUtils.isEmpty(storeName)) {
            return null;
        }
        return OSNN.NativeGetQRCode(storeName);
    }

    @Override
    public boolean requestTrialPermission() {
        return OSNN.NativeRequestTrialPermission();
    }

    @Override
    public boolean unbind() {
        return OSNN.NativeUnbind();
    }

    @Override
    public boolean setCameraArea(XYWHArea cropArea) {
        ICamera icamera = CameraManager.getInstance().getCamera();
        // A null area defaults to the full preview (its width, height and two zeros), or to 640 by
        // 480 when no camera exists.
        if (cropArea == null) {
            if (icamera != null) {
                cropArea = new CropArea(icamera.getPreviewWidth(), icamera.getPreviewHeight(), 0, 0);
            } else {
                cropArea = new CropArea(640, 480, 0, 0);
            }
        }
        return OSNN.NativeSetCameraArea(cropArea);
    }

    @Override
    public Bitmap getCameraCurFrame() {
        // Returns null whenever the camera is not open.
        if (CameraManager.getInstance().isOpen()) {
            return CameraManager.getInstance().snapshot();
        }
        return null;
    }

    @Override
    public void addInitCallback(InitCallback initCallback) {
        // Null is ignored, but duplicates are kept, so a callback added twice gets each progress
        // value twice. Removal drops one occurrence at a time.
        if (initCallback != null) initCallbacks.add(initCallback);
    }

    @Override
    public void removeInitCallback(InitCallback initCallback) {
        initCallbacks.remove(initCallback);
    }

    @Override
    public XYWHArea getCameraArea() {
        return OSNN.NativeGetCameraArea();
    }

    @Override
    public byte[] visRecImg(boolean isVideo, String language) {
        return OSNN.NativeVisRecImg(isVideo, language);
    }

    @Override
    public String aiRecognition(ImageData imageData, int recommendCnt, int onShelfCnt) {
        // A null image or null pixel data returns null without reaching native code.
        if (imageData == null) {
            return null;
        }
        byte[] data = imageData.getData();
        if (data == null){
            return null;
        }
        return OSNN.NativeAiRecognition(recommendCnt, onShelfCnt, imageData.getData(), imageData.getWidth(), imageData.getHeight(), imageData.getDataType(), imageData.getColorType());
    }

    @Override
    public boolean aiGalleryLearn(String sku, String aliasName, boolean isCoverage, int type) {
        // A null sku fails; a null alias is sent as an empty string.
        if (sku == null) return false;
        if (aliasName == null) {
            aliasName = "";
        }
        return OSNN.NativeAiGalleryLearn(sku,0, aliasName, isCoverage);
    }

    @Override
    public String aiFastRecognition(ImageData imageData) {
        if (imageData == null) {
            return null;
        }
        byte[] data = imageData.getData();
        if (data == null){
            return null;
        }
        return OSNN.NativeAiFastRecognition(imageData.getData(), imageData.getWidth(), imageData.getHeight(), imageData.getDataType(), imageData.getColorType());
    }

    /**
     * Synchronized so batches from two concurrent calls do not interleave. Input goes in chunks of
     * 2000: 4500 products are sent as 2000, 2000 and 500. The first negative count is returned at
     * once and earlier batches stay learned; otherwise the counts are summed.
     */
    @Override
    public synchronized int aiGalleryPreLearn(Product[] prelearnData, int type) {
        final int LIMIT = 2000;
        int total = 0;
        int size = prelearnData.length;
        for (int i = 0; i < size; i += LIMIT) {
            int end = Math.min(size, i + LIMIT);
            Product[] products = new Product[end - i];
            System.arraycopy(prelearnData, i, products, 0, end - i);
            int cnt = OSNN.NativeAiGalleryPreLearn(products, type);
            total += cnt;
            if (cnt < 0){
                return cnt;
            }
        }
        return total;
    }

    @Override
    public boolean aiGalleryPreLearn(String file, String type) {
        // Needs a non-null file and a non-empty type; otherwise it returns false.
        if (file == null || TextUtils.isEmpty(type)) return false;
        return OSNN.NativePreLearn(file, type);
    }

    @Override
    public boolean aiGalleryFastLearn(String sku, String name, int[] fastLearnArray) {
        // A missing sku or an empty index array fails; a null name becomes an empty string.
        if (sku == null || fastLearnArray == null || fastLearnArray.length == 0) return false;
        if (name == null) {
            name = "";
        }
        return OSNN.NativeAiGalleryFastLearn(sku, name, fastLearnArray);
    }

    @Override
    public String aiGalleryList() {
        return OSNN.NativeAiGalleryList();
    }

    @Override
    public boolean aiGalleryBatchLearn(String path, int type) {
        if (TextUtils.isEmpty(path)) return false;
        return OSNN.NativeAiGalleryBatchLearn(path, type);
    }

    @Override
    public int aiGalleryBatchLearnProgress() {
        return OSNN.AiGalleryBatchLearnProgress();
    }

    public int aiGalleryBatchLearnProcess() {
        return OSNN.NativeAiGalleryBatchLearnProcess();
    }

    @Override
    public boolean aiGalleryDeleteSku(String sku, int all) {
        // Returns false for a null sku; the all flag is passed through unchanged.
        if (sku == null) return false;
        return OSNN.NativeAiGalleryDeleteSku(sku, all);
    }

    @Override
    public boolean aiGalleryFilterSkus(String[] skuArray, int all) {
        // A null or empty sku array returns false without a native call.
        if (skuArray == null || skuArray.length == 0) return false;
        return OSNN.NativeAiGalleryFilterSkus(skuArray, all);
    }

    @Override
    public String exportFeature(String path) {
        // The one-argument form exports everything, the two-argument form exports a single sku;
        // both return null on null input.
        if (path == null) return null;
        return OSNN.NativeExportFeature(path);
    }

    @Override
    public String exportFeature(String path, String sku) {
        if (path == null || sku == null) return null;
        return OSNN.NativeExportSkuFeature(path, sku);
    }

    @Override
    public int loadFeature(String path) {
        // Empty paths, missing files, directories and unreadable files all return -2 before the
        // native unpack is attempted.
        if (TextUtils.isEmpty(path)){
            return -2;
        }
        File file = new File(path);
        if (!file.exists()){
            LogcatManager.printLogcat("文件不存在%s", file.getPath());
            return -2;
        }
        if (!file.isFile()){
            LogcatManager.printLogcat("%s不是文件", file.getPath());
            return -2;
        }
        if (!file.canRead()){
            LogcatManager.printLogcat("%s无权限访问", file.getPath());
            return -2;
        }
        return OSNN.NativeUnpackFeature(path);
    }

    @Override
    public String uploadFeature() {
        return OSNN.NativeUploadFeature();
    }

    @Override
    public int downloadFeature(String shpeId) {
        // A null id returns -1 without a native call.
        if (shpeId == null) return -1;
        return OSNN.NativeDownloadFeature(shpeId);
    }

    @Override
    public boolean syncData(String data) {
        return OSNN.NativeSyncData(data);
    }

    @Override
    public boolean startShareData(int port) {
        return OSNN.NativeStartShareData(port);
    }

    @Override
    public boolean closeShareData() {
        return OSNN.NativeCloseShareData();
    }

    @Override
    public void setCameraBrightness(int value) {
        // Saved first so the constructor restores the same brightness on the next start.
        PreferenceConfig.encode("BRIGHTNESS", value);
        CameraManager.getInstance().setBrightness(value);
    }

    @Override
    public int getCameraBrightness() {
        return CameraManager.getInstance().getBrightness();
    }

    @Override
    public Size getPreviewSize() {
        // Returns null when no camera object exists.
        ICamera icamera = CameraManager.getInstance().getCamera();
        if (icamera != null) {
            return new Size(icamera.getPreviewWidth(), icamera.getPreviewHeight());
        }
        return null;
    }

    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule rule) {
        // Returns false only when the rule is unchanged and the camera is already open. Otherwise
        // it saves the rule, reopens the camera with the saved vid and pid (without the face
        // argument the constructor passes), and returns true.
        if (CameraManager.getInstance().getRule() == rule && CameraManager.getInstance().isOpen()) {
            return false;
        }
        PreferenceConfig.encode("CAMERA_TYPE", rule.m);
        CameraManager.getInstance().setRule(rule);
        CameraManager.getInstance().close();
        CameraManager.getInstance().open(context, PreferenceConfig.decodeInt("CAMERA_VID", -1), PreferenceConfig.decodeInt("CAMERA_PID", -1));
        return true;
    }

    @Override
    public boolean setCameraDevice(UsbDevice usbDevice) {
        // Returns whether the camera was reopened. A null device clears the stored ids but counts
        // as a change only if both were stored before; for example stored vid -1 and pid 5 are
        // removed with no reopen. A device that differs in either id saves both and triggers a
        // reopen.
        int pid = PreferenceConfig.decodeInt("CAMERA_PID", -1);
        int vid = PreferenceConfig.decodeInt("CAMERA_VID", -1);
        boolean isChange = false;
        if (null == usbDevice) {
            PreferenceConfig.remove("CAMERA_PID");
            PreferenceConfig.remove("CAMERA_VID");
            if (pid != -1 && vid != -1) {
                isChange = true;
            }
        } else {
            if (usbDevice.getVendorId() != vid || usbDevice.getProductId() != pid){
                isChange = true;
                PreferenceConfig.encode("CAMERA_PID", usbDevice.getProductId());
                PreferenceConfig.encode("CAMERA_VID", usbDevice.getVendorId());
            }
        }
        Log.e(TAG, "change = " + isChange);
        if (isChange) {
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(context, PreferenceConfig.decodeInt("CAMERA_VID", -1), PreferenceConfig.decodeInt("CAMERA_PID", -1));
        }
        return isChange;
    }

    @Override
    public boolean setPreviewDisplay(Surface holder) {
        return CameraManager.getInstance().setPreviewDisplay(holder);
    }

    @Override
    public void removePreviewDisplay(Surface holder) {
        CameraManager.getInstance().removePreviewDisplay(holder);
    }

    @Override
    public boolean isCameraOpen() {
        return CameraManager.getInstance().isOpen();
    }

    @Override
    public boolean isReady() {
        // Only activation states 1 and 2 count as ready; every other value gives false.
        int state = OSNN.NativeDeviceIsActivated();
        return state == 1 || state == 2;
    }

    @Override
    public FeatureInfo[] getGalleryFastInfo(String sku) {
        // Never returns null: an empty sku or a null native result gives an empty array.
        if (!TextUtils.isEmpty(sku)) {
            FeatureInfo[] arr = OSNN.NativeGetGalleryFastInfo(sku);
            if (arr != null) {
                return arr;
            }
        }
        return new FeatureInfo[0];
    }

    @Override
    public boolean deleteGalleryFastInfo(String id) {
        // An empty id or sku returns false before any native call.
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        return OSNN.NativeDeleteGalleryFastInfo(id);
    }

    @Override
    public boolean clearGalleryFastInfo(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return false;
        }
        return OSNN.NativeClearGalleryFastInfo(sku);
    }

    @Override
    public boolean shareDataStatus() {
        return OSNN.NativeSyncRunning();
    }

    @Override
    public boolean aiGalleryRenameSku(String oldSku, String newSku) {
        return OSNN.NativeRename(oldSku, newSku);
    }

    @Override
    public List<String> aiGalleryFastList() {
        // Returns a new mutable list that callers may change; it is empty when native code returns
        // null.
        String[] arr = OSNN.NativeGetFastLearnData();
        if (arr != null){
            return new ArrayList<>(Arrays.asList(arr));
        }
        return new ArrayList<>(0);
    }

    @Override
    public String thmbyMultiName(String sku, String name) {
        // Returns null when either argument is empty.
        if (TextUtils.isEmpty(name)||TextUtils.isEmpty(sku)) return null;
        return OSNN.NativeThmbyMultiName(sku, name);
    }

    @Override
    public boolean isReadyState(IsReadyStateArg arg) {
        return OSNN.NativeIsReadyState(arg);
    }

    @Override
    public String findOnlineDevices(String searchDeviceType) {
        // A null device type is sent as an empty string.
        return OSNN.NativeFindonlineDevices(searchDeviceType == null ? "" : searchDeviceType);
    }

    @Override
    public boolean enableEmptyPanDetection() {
        return OSNN.NativeEnableEmptyPanDetection();
    }

    @Override
    public void regIsReadyStateCallback(RecognitionCallback callback) {
        OSNN.NativeRegIsReadyStateCallback(callback);
    }

    @Override
    public boolean openSerial(String com, int bitRate, int check, int dataBit, int stopBit, ProtocolType protocolType) {
        // A null port name or protocol returns false; only the protocol's type code is passed on.
        if (protocolType == null) return false;
        if (com == null) return false;
        return OSNN.NativeOpenSerial(com, bitRate, check, dataBit, stopBit, protocolType.type);
    }

    @Override
    public boolean closeSerial() {
        return OSNN.NativeCloseSerial();
    }

    @Override
    public boolean asyncReadSerialData(SerialDataCallback callback) {
        // A new SerialData object is created on every call and passed in with the callback.
        return OSNN.NativeAsyncReadSerialData(callback, new SerialData());
    }

    @Override
    public boolean exitAsyncReadSerialData() {
        return OSNN.NativeExitAsyncReadSerialData();
    }

    @Override
    public int getLastErrorCode() {
        return OSNN.NativeGetLastError();
    }
}
