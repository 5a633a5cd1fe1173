/*
 * OsaiImpl implements the Osai API mostly by forwarding each call to a static native method on
 * OSNN_2, after argument checks that either replace a null string with "" or return a failure
 * value early. The public constructor works out the device serial, can open the camera through the
 * CameraManager singleton, and registers the init-callback dispatcher and an image-data interface
 * with native code. osaiInit is meant to run after construction: it moves a legacy middleware.db
 * into native storage, prepares the OSAI files directory, and hands the serial, paths, vid, pid
 * and app version to NativeOsaiInit. The camera methods read and write values under the
 * CAMERA_VID, CAMERA_PID, CAMERA_TYPE and BRIGHTNESS keys through OSNn.OSNN_2, and reopen the
 * camera when those values change.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.Osai;
import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.callback.GetImageDataInterface;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.e;
import com.welrarex.middleware.image.ImageData;
import com.welrarex.middleware.utils.a;
import com.welrarex.middleware.utils.b;
import com.welrarex.middleware.utils.d;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.XYWHArea;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OsaiImpl extends Osai {
    private final Context context;
    /**
     * Assigned exactly once, in a constructor, and later passed as the first argument to
     * NativeOsaiInit.
     */
    private final String deviceSerial;
    private final String pid;
    private final String vid;

    /**
     * When this is non-empty, osaiInit appends it to the OSAI root path after a "|" separator.
     */
    private final String pictureDirPath;
    /**
     * A CopyOnWriteArrayList lets the dispatcher iterate over the callbacks while other threads
     * add or remove them, without a ConcurrentModificationException.
     */
    private final List<InitCallback> initCallbacks = new CopyOnWriteArrayList<>();

    // Forwards native init progress to every registered callback
    private final InitCallback initCallbackDispatcher = progress -> {
        // A single try wraps the whole loop, so if one callback throws, the callbacks after it
        // miss that progress value.
        try {
            for (InitCallback callback : initCallbacks) {
                callback.onInit(progress);
            }
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
    };

    /**
     * This constructor takes the serial exactly as given. It neither opens the camera nor
     * registers the image-data interface.
     */
    OsaiImpl(Context context, String deviceSerial, String pictureDirPath, String pid, String vid, InitCallback initCallback) {
        this.context = context;
        this.deviceSerial = deviceSerial;
        this.pid = pid;
        this.vid = vid;
        this.pictureDirPath = pictureDirPath;
        com.welrarex.middleware.utils.OSNN_2.OSNN().OSNN(context);
        initCallbacks.add(initCallback);
        // Native code holds the dispatcher rather than the caller's callback, so callbacks added
        // later through addInitCallback still receive progress.
        OSNN_2.NativeSetInitCallback(initCallbackDispatcher);
    }

    /**
     * The order of steps is context setup, the key-value store opened with config.mmkvPath, the
     * expire time, the serial, the camera, and finally the native registrations.
     */
    public OsaiImpl(OsaiConfig config) {
        context = config.context;
        pid = config.pid;
        vid = config.vid;
        pictureDirPath = config.pictureDirPath;
        LogcatManager.printLogcat("==== Osai ====");
        com.welrarex.middleware.utils.OSNN_2.OSNN().OSNN(config.context);
        com.welrarex.middleware.OSNn.OSNN_2.OSNN(config.context, config.mmkvPath);

        String expireTime;
        // The ".c" file is consumed once. Its expire time is read natively, the file is deleted,
        // and the value is passed on under the " EXPIRE_TIME" key, whose name starts with a space.
        // Later runs read that key instead.
        File timeFile = new File(config.context.getExternalFilesDir(null).getPath(), ".c");
        if (timeFile.exists()) {
            expireTime = OSNN_2.NativeGetExpireTime(timeFile.getPath());
            boolean ret = timeFile.delete();
            LogcatManager.printLogcat("del time file %s", ret);

            com.welrarex.middleware.OSNn.OSNN_2.OSNn(" EXPIRE_TIME", expireTime);
        } else {
            // With no ".c" file present, the value comes from the " EXPIRE_TIME" key, with "0"
            // passed as the second argument.
            expireTime = com.welrarex.middleware.OSNn.OSNN_2.OSNN(" EXPIRE_TIME", "0");
        }

        String tempSerial;
        // The result of a.OSNN decides whether the pid prefix is left off. For example, with pid
        // "P1" and d.OSnn() returning "X", a false result gives "P1X".
        if (a.OSNN(config.context, expireTime)) {
            tempSerial = d.OSnn();
        } else {
            tempSerial = config.pid + d.OSnn();
        }
        // A stored serial that differs is only reused when the device's MAC addresses still match
        if (!tempSerial.equals(com.welrarex.middleware.OSNn.OSNN_2.OSNN("ACTIVATION_SERIAL", tempSerial))) {
            // bm is compared with the BLUETOOTH_MAC value and wm with the WLAN0_MAC value. The
            // stored serial is also reused when both bm and wm are null. When none of the three
            // branches applies, tempSerial keeps the freshly built value.
            String bm = a.OSNN(config.context);
            String wm = a.OSNN();
            LogcatManager.printLogcat("sn不一致 %s %s", bm, wm);
            if (bm != null && TextUtils.equals(bm, com.welrarex.middleware.OSNn.OSNN_2.OSnn("BLUETOOTH_MAC"))) {
                LogcatManager.printLogcat("条件1符合");
                tempSerial = com.welrarex.middleware.OSNn.OSNN_2.OSnn("ACTIVATION_SERIAL");
            } else if (wm != null && TextUtils.equals(wm, com.welrarex.middleware.OSNn.OSNN_2.OSnn("WLAN0_MAC"))) {
                LogcatManager.printLogcat("条件2符合");
                tempSerial = com.welrarex.middleware.OSNn.OSNN_2.OSnn("ACTIVATION_SERIAL");
            } else if (bm == null && wm == null) {
                LogcatManager.printLogcat("条件3符合");
                tempSerial = com.welrarex.middleware.OSNn.OSNN_2.OSnn("ACTIVATION_SERIAL");
            }
            // This check runs on whichever serial was chosen above, whether it was reused or
            // freshly built.
            if (tempSerial.length() >= 26) {
                a.OSNN(config.context.getPackageName());
            }
        }
        deviceSerial = tempSerial;


        // The camera opens only when config.openCamera is set. The preview size is written into
        // e's static fields before open is called.
        if (config.openCamera) {
            if (config.cameraPreviewSize != null) {
                e.OSNN = config.cameraPreviewSize.width;
                e.OSNn = config.cameraPreviewSize.height;
            }
            // With no rule supplied, the rule is rebuilt from the CAMERA_TYPE value, with AUTO.m
            // as the fallback argument. setCameraSelectionRule writes that key.
            if (config.rule == null) {
                CameraManager.getInstance().setRule(CameraManager.SelectionRule
                        .from(com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.m)));
            } else {
                CameraManager.getInstance().setRule(config.rule);
            }
            CameraManager.getInstance().setBrightness(com.welrarex.middleware.OSNn.OSNN_2.OSNn("BRIGHTNESS", 50));
            // Config ids are used only when they are greater than 0. Otherwise the CAMERA_VID and
            // CAMERA_PID values are read with -1 as the fallback argument. For example, cameraVid
            // 0 with a stored 1234 opens with vid 1234. setCameraDevice writes these keys.
            CameraManager.getInstance().open(config.context, config.cameraVid > 0 ? config.cameraVid : com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_VID", -1), config.cameraPid > 0 ? config.cameraPid : com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_PID", -1));
        }
        OSNN_2.NativeSetInitCallback(initCallbackDispatcher);
        // The anonymous GetImageDataInterface overrides nothing and is registered as it is.
        OSNN_2.NativeRegGetCameraImageData(new GetImageDataInterface() {
        });

    }


    /**
     * The method falls back to "5.0.0" when the package name is empty or the package lookup throws
     * NameNotFoundException. Its result is the last argument to NativeOsaiInit.
     */
    private String getVersionName(Context context) {
        String version = "5.0.0";
        String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
                version = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    @Override
    public String getSdkVersion() {
        return OSNN_2.NativeGetSdkVersion();
    }

    @Override
    public String getModelVersion() {
        return OSNN_2.NativeGetModelVersion();
    }

    @Override
    public boolean osaiInit() {
        File root = context.getExternalFilesDir("OSAI");
        // The legacy model path is the MODEL_PATH value with its first "middleware_model" replaced
        // by "AI_model". The migration below runs only when both that file and middleware.db
        // exist.
        File model = new File(com.welrarex.middleware.OSNn.OSNN_2.OSNN("MODEL_PATH", "").replaceFirst("middleware_model", "AI_model"));
        File dbFile = context.getDatabasePath("middleware.db");
        boolean needConvert = model.exists() && dbFile != null && dbFile.exists();
        LogcatManager.printLogcat("mode %s , file %s , conversion %s", model.getPath(), String.valueOf(dbFile), needConvert);
        if (needConvert) {

            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            Cursor cursor = db.rawQuery("SELECT COUNT(ID) FROM FRESH", null);
            // A COUNT query returns one row even for an empty table, so the count itself is read.
            if (cursor.moveToFirst() && cursor.getInt(0) != 0) {
                // The retrieval name keeps everything after the model name's first dot. For
                // example, "m.tar.gz" gives index 1 and "retrieval.tar.gz". A name with no dot
                // gives index -1, substring(0) returns the whole name, and the result is
                // "retrieval.m".
                int index = model.getName().indexOf(".");
                b.OSNN(model.getPath(),
                        new File(root, "retrieval." + model.getName().substring(index + 1)).getPath());
            }
            cursor.close();

            // convertOldFeatures drains FRESH and, on success, renames the file to
            // middleware_backup.db. The next osaiInit then finds no dbFile and skips the
            // migration.
            convertOldFeatures(db, dbFile);

            db.close();
        }

        // This call runs on every osaiInit, whether or not a migration happened.
        b.OSNN(context, root.getPath());
        File prelearned = new File(root, "prelearned.db");
        // The value d.OSNn returns for prelearned.db is compared with a fixed string. Only when
        // they differ is b.OSNN called with the "pre.db" name and the prelearned.db path.
        String preDbMd5 = d.OSNn(prelearned);
        if (!TextUtils.equals(preDbMd5, "8BDEF4E515670E87627260D99857D284")) {
            b.OSNN(context, "pre.db", prelearned.getPath());
        }
        // The native side receives either the root path alone or "root|pictureDirPath", for
        // example ".../files/OSAI|/sdcard/pics".
        String path = root.getPath();
        if (!TextUtils.isEmpty(pictureDirPath)) {
            path = path.concat("|").concat(pictureDirPath);
        }
        return OSNN_2.NativeOsaiInit(deviceSerial, path, vid, pid, getVersionName(context));
    }

    @Override
    public boolean osaiUnInit() {
        return OSNN_2.NativeOsaiUnInit();
    }


    @Override
    public DeviceInfo getDeviceInfo() {
        return OSNN_2.NativeGetDeviceInfo();
    }

    @Override
    public DeviceInfo getHistoryDeviceInfo() {
        return OSNN_2.NativeGetHistoryDeviceInfo();
    }

    @Override
    public boolean setShopInfo(String storeName, String contactPerson, String contactTel) {
        if (storeName == null) {
            storeName = "";
        }
        if (contactPerson == null) {
            contactPerson = "";
        }
        if (contactTel == null) {
            contactTel = "";
        }
        return OSNN_2.NativeSetShopInfo(storeName, contactPerson, contactTel);
    }

    @Override
    public int checkNewModelUpgrade() {
        return OSNN_2.NativeCheckNewModelUpgrade();
    }


    @Override
    public int upgradeModel() {
        return OSNN_2.NativeUpgradeModel();
    }

    @Override
    public boolean deviceActivate(String code, String storeName, String contactPerson, String contactTel) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        if (storeName == null) {
            storeName = "";
        }
        if (contactPerson == null) {
            contactPerson = "";
        }
        if (contactTel == null) {
            contactTel = "";
        }
        return OSNN_2.NativeDeviceActivate(code, storeName, contactPerson, contactTel);
    }

    @Override
    public int deviceIsActivated() {
        return OSNN_2.NativeDeviceIsActivated();
    }

    @Override
    public byte[] getQRCode(String user_type) {
        if (TextUtils.isEmpty(user_type)) {
            return null;
        }
        return OSNN_2.NativeGetQRCode(user_type);
    }

    @Override
    public boolean requestTrialPermission() {
        return OSNN_2.NativeRequestTrialPermission();
    }

    @Override
    public boolean unbind() {
        return OSNN_2.NativeUnbind();
    }

    @Override
    public boolean setCameraArea(XYWHArea area) {
        e camera = CameraManager.getInstance().getCamera();
        if (area == null) {
            if (camera != null) {
                area = new CropArea(camera.oSNN(), camera.Osnn(), 0, 0);
            } else {
                area = new CropArea(640, 480, 0, 0);
            }
        }
        if (camera != null) {
            area.setAreaWidth(camera.oSNN());
            area.setAreaHeight(camera.Osnn());
        } else {
            area.setAreaWidth(640);
            area.setAreaHeight(480);
        }
        return OSNN_2.NativeSetCameraArea(area);
    }


    @Override
    public Bitmap getCameraCurFrame() {
        if (CameraManager.getInstance().isOpen()) {
            return CameraManager.getInstance().snapshot();
        } else {
            return null;
        }
    }

    @Override
    public void addInitCallback(InitCallback callback) {
        if (callback != null) {
            initCallbacks.add(callback);
        }
    }

    @Override
    public void removeInitCallback(InitCallback callback) {

        initCallbacks.remove(callback);
    }

    @Override
    public XYWHArea getCameraArea() {
        XYWHArea area = OSNN_2.NativeGetCameraArea();
        if (area.getH() == 0 && area.getW() == 0) {
            Size size = getPreviewSize();
            if (size == null) {
                area.setW(640);
                area.setH(480);
            } else {
                area.setW(size.width);
                area.setH(size.height);
            }
        }
        return area;
    }

    @Override
    public byte[] visRecImg(boolean bbox, String skus) {
        return OSNN_2.NativeVisRecImg(bbox, skus);
    }

    @Override
    public String aiRecognition(ImageData imageData, int mode, int max) {
        if (imageData == null) {
            return null;
        }
        byte[] bytes = imageData.getData();
        if (bytes == null) {
            return null;
        }
        return OSNN_2.NativeAiRecognition(mode, max, imageData.getData(),
                imageData.getWidth(), imageData.getHeight(), imageData.getDataType(), imageData.getColorType());
    }

    @Override
    public boolean aiGalleryLearn(String sku, String name, boolean is_learn, int index) {
        if (sku == null) {
            return false;
        }
        if (name == null) {
            name = "";
        }
        return OSNN_2.NativeAiGalleryLearn(sku, 0, name, is_learn);
    }

    @Override
    public String aiFastRecognition(ImageData imageData) {
        if (imageData == null) {
            return null;
        }
        byte[] bytes = imageData.getData();
        if (bytes == null) {
            return null;
        }
        return OSNN_2.NativeAiFastRecognition(imageData.getData(),
                imageData.getWidth(), imageData.getHeight(), imageData.getDataType(), imageData.getColorType());
    }

    @Override
    public synchronized int aiGalleryPreLearn(Product[] products, int rule) {
        // Products are handed to native code in batches of 2000
        int step = 2000;
        final int size = products.length;
        int count = 0;
        for (int head = 0; head < size; head += step) {
            int end = Math.min(size, head + step);
            Product[] data = new Product[end - head];
            System.arraycopy(products, head, data, 0, end - head);
            int ret = OSNN_2.NativeAiGalleryPreLearn(data, rule);
            if (ret < 0) {
                return ret;
            }
            count = count + ret;
        }
        return count;

    }

    @Override
    public boolean aiGalleryPreLearn(String conditions, String sku) {
        if (conditions == null || TextUtils.isEmpty(sku)) {
            return false;
        }
        return OSNN_2.NativePreLearn(conditions, sku);
    }

    @Override
    public boolean aiGalleryFastLearn(String sku, String name, int[] ids) {
        if (sku == null
                || ids == null
                || ids.length == 0) {
            return false;
        }
        if (name == null) {
            name = "";
        }
        return OSNN_2.NativeAiGalleryFastLearn(sku, name, ids);
    }

    @Override
    public String aiGalleryList() {
        return OSNN_2.NativeAiGalleryList();
    }

    @Override
    public boolean aiGalleryBatchLearn(String dirPath, int count) {
        if (TextUtils.isEmpty(dirPath)) {
            return false;
        } else {
            return OSNN_2.NativeAiGalleryBatchLearn(dirPath, count);
        }
    }

    @Override
    public int aiGalleryBatchLearnProgress() {
        return OSNN_2.AiGalleryBatchLearnProgress();
    }

    @Override
    public boolean aiGalleryDeleteSku(String sku, int count) {
        if (sku == null) {
            return false;
        } else {
            return OSNN_2.NativeAiGalleryDeleteSku(sku, count);
        }
    }

    @Override
    public boolean aiGalleryFilterSkus(String[] keepSkuArray, int count) {
        if (keepSkuArray == null || keepSkuArray.length == 0) {
            return false;
        } else {
            return OSNN_2.NativeAiGalleryFilterSkus(keepSkuArray, count);
        }
    }


    @Override
    public String exportFeature(String path) {
        if (path == null) {
            return null;
        }
        return OSNN_2.NativeExportFeature(path);
    }

    @Override
    public int loadFeature(String path) {
        if (TextUtils.isEmpty(path)) {
            return -2;
        }
        File file = new File(path);
        if (!file.exists()) {
            LogcatManager.printLogcat("文件不存在%s", file.getPath());
            return -2;
        }
        if (!file.isFile()) {
            LogcatManager.printLogcat("%s不是文件", file.getPath());
            return -2;
        }
        if (!file.canRead()) {
            LogcatManager.printLogcat("%s无权限访问", file.getPath());
            return -2;
        }
        return OSNN_2.NativeUnpackFeature(path);
    }

    @Override
    public String uploadFeature() {
        return OSNN_2.NativeUploadFeature();
    }

    @Override
    public int downloadFeature(String pwd) {
        if (pwd == null) {
            return -1;
        }
        return OSNN_2.NativeDownloadFeature(pwd);
    }

    @Override
    public boolean syncData(String ip) {
        return OSNN_2.NativeSyncData(ip);
    }

    @Override
    public boolean startShareData(int port) {
        return OSNN_2.NativeStartShareData(port);
    }

    @Override
    public boolean closeShareData() {
        return OSNN_2.NativeCloseShareData();
    }

    @Override
    public void setCameraBrightness(int brightness) {
        com.welrarex.middleware.OSNn.OSNN_2.OSNN("BRIGHTNESS", (long) brightness);
        CameraManager.getInstance().setBrightness(brightness);

    }

    @Override
    public int getCameraBrightness() {
        return CameraManager.getInstance().getBrightness();
    }

    @Override
    public Size getPreviewSize() {
        e camera = CameraManager.getInstance().getCamera();
        if (camera != null) {
            return new Size(camera.oSNN(), camera.Osnn());
        }
        return null;

    }

    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule selectionRule) {
        if (CameraManager.getInstance().getRule() == selectionRule
                && CameraManager.getInstance().isOpen()) {
            return false;
        }
        com.welrarex.middleware.OSNn.OSNN_2.OSNN("CAMERA_TYPE", (long) selectionRule.m);
        CameraManager.getInstance().setRule(selectionRule);
        CameraManager.getInstance().close();
        CameraManager.getInstance().open(context, com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_VID", -1), com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_PID", -1));
        return true;
    }

    @Override
    public boolean setCameraDevice(UsbDevice usbDevice) {
        boolean change = false;
        int pid = com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_PID", -1);
        int vid = com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_VID", -1);
        if (usbDevice == null) {
            com.welrarex.middleware.OSNn.OSNN_2.Osnn("CAMERA_PID");
            com.welrarex.middleware.OSNn.OSNN_2.Osnn("CAMERA_VID");
            if (pid != -1 && vid != -1) {
                change = true;
            }
        } else {
            if (usbDevice.getVendorId() != vid || usbDevice.getProductId() != pid) {
                change = true;
                com.welrarex.middleware.OSNn.OSNN_2.OSNN("CAMERA_PID", (long) usbDevice.getProductId());
                com.welrarex.middleware.OSNn.OSNN_2.OSNN("CAMERA_VID", (long) usbDevice.getVendorId());
            }
        }
        Log.e("OsaiImp", "change = " + change);
        if (change) {
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(context, com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_VID", -1), com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_PID", -1));
        }
        return change;
    }

    @Override
    public boolean setPreviewDisplay(Surface surface) {
        return CameraManager.getInstance().setPreviewDisplay(surface);
    }

    @Override
    public void removePreviewDisplay(Surface surface) {
        CameraManager.getInstance().removePreviewDisplay(surface);
    }

    @Override
    public boolean isCameraOpen() {
        return CameraManager.getInstance().isOpen();
    }

    @Override
    public boolean isReady() {
        int isActivated = OSNN_2.NativeDeviceIsActivated();
        return isActivated == 1 || isActivated == 2;

    }

    @Override
    public FeatureInfo[] getGalleryFastInfo(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return new FeatureInfo[0];
        }
        FeatureInfo[] infos = OSNN_2.NativeGetGalleryFastInfo(sku);
        return infos != null ? infos : new FeatureInfo[0];
    }

    @Override
    public boolean deleteGalleryFastInfo(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        return OSNN_2.NativeDeleteGalleryFastInfo(id);
    }

    @Override
    public boolean clearGalleryFastInfo(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return false;
        }
        return OSNN_2.NativeClearGalleryFastInfo(sku);
    }

    @Override
    public boolean shareDataStatus() {
        return OSNN_2.NativeSyncRunning();
    }

    @Override
    public boolean aiGalleryRenameSku(String oldSku, String newSku) {
        return OSNN_2.NativeRename(oldSku, newSku);
    }

    @Override
    public List<String> aiGalleryFastList() {
        String[] ids = OSNN_2.NativeGetFastLearnData();
        if (ids != null) {
            return new ArrayList<>(Arrays.asList(ids));
        } else {
            return new ArrayList<>(0);
        }
    }

    @Override
    public String thmbyMultiName(String names, String lang) {
        if (TextUtils.isEmpty(lang) || TextUtils.isEmpty(names)) {
            return null;
        }
        return OSNN_2.NativeThmbyMultiName(names, lang);
    }

    @Override
    public boolean isReadyState(float weight, boolean isSteady, boolean rec_after_steady, boolean start_from_zero, RecognitionCallback callback, int max_check_time, int min_rec_weight) {
        return OSNN_2.NativeIsReadyState(weight, isSteady, rec_after_steady, start_from_zero, callback, max_check_time, min_rec_weight);
    }

    @Override
    public String findOnlineDevices(String type) {
        if (type == null) {
            type = "";
        }
        return OSNN_2.NativeFindonlineDevices(type);
    }

    @Override
    public boolean enableEmptyPanDetection() {
        return OSNN_2.NativeEnableEmptyPanDetection();
    }

    // Moves old features from the legacy database into native storage, 20 rows at a time,
    // then renames the emptied database to a backup
    private void convertOldFeatures(SQLiteDatabase db, File dbFile) {
        try {
            LogcatManager.printLogcat("转换旧特征值");
            while (true) {
                // Each pass reads the 20 lowest IDs, one row each, and then deletes the 20 lowest
                // IDs, so the loop advances by deletion, not by offset.
                Cursor cursor = db.rawQuery("SELECT F.CATEGORY,F.FEATURE,F.ID,F.SCORES,F.TYPE,P.PATH,F.VERSION FROM (SELECT * FROM FRESH ORDER BY ID LIMIT ?) AS F LEFT OUTER JOIN PIC P ON P.FID = F.ID GROUP BY F.ID ORDER BY F.ID"
                        , new String[]{"20"});
                // An empty result is the only normal exit. The file is renamed to
                // middleware_backup.db in the same directory and the database is closed.
                if (!cursor.moveToFirst()) {
                    dbFile.renameTo(new File(dbFile.getParent(), "middleware_backup.db"));
                    db.close();
                    break;
                }
                while (!cursor.isAfterLast()) {
                    String category = cursor.getString(0);
                    String feature = cursor.getString(1);
                    String id = cursor.getString(2);
                    // A row whose feature string gives null is skipped but is still deleted by the
                    // DELETE below, so it is not retried.
                    float[] values = d.OSnn(feature);
                    if (values != null) {
                        int type;
                        // The type comes from TYPE and SCORES: a nonzero TYPE gives 2, and TYPE 0
                        // gives 0 when SCORES is 0 and 1 otherwise. For example, TYPE 0 and SCORES
                        // 3 give "1".
                        if (cursor.getInt(4) == 0) {
                            if (cursor.getInt(3) == 0) {
                                type = 0;
                            } else {
                                type = 1;
                            }
                        } else {
                            type = 2;
                        }
                        Log.e("OsaiImp", "添加" + category);
                        // GROUP BY F.ID yields one row per feature. PATH comes from the LEFT OUTER
                        // JOIN and is null when no PIC row matches.
                        OSNN_2.NativeAddFeature(values, id, category, cursor.getString(5), String.valueOf(type), cursor.getString(6));
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                // The DELETE uses the same ORDER BY id LIMIT 20 as the SELECT, so it removes the
                // rows just read as long as nothing else writes to FRESH in between.
                db.execSQL("DELETE FROM FRESH WHERE id IN (SELECT id FROM FRESH  ORDER BY id LIMIT ?)", new Object[]{20});
            }
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
    }
}
