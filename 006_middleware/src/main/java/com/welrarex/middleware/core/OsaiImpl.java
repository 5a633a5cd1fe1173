/*
 * Implements the Osai API as a Java layer over NativeBridge calls, the CameraManager singleton and
 * ConfigStore preferences. The public constructor can load native libraries, sets up ConfigStore,
 * builds the device serial from a stored expiry time, the device id and stored MAC and serial
 * entries, and can open a USB camera. Both constructors then register a fan-out init callback and
 * a camera-frame supplier with native code. osaiInit must run after construction: it migrates
 * features from an old SQLite database, copies assets into the OSAI external files directory and
 * passes the serial and paths to native init. Most other methods check or default their arguments
 * and forward them to one native call, while camera methods save their choice in ConfigStore and
 * reopen the camera.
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
import com.welrarex.middleware.config.ConfigStore;
import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.CameraSession;
import com.welrarex.middleware.image.CameraImageData;
import com.welrarex.middleware.image.ImageData;
import com.welrarex.middleware.utils.CommonUtils;
import com.welrarex.middleware.utils.DeviceIdentityUtil;
import com.welrarex.middleware.utils.FileCopyUtils;
import com.welrarex.middleware.utils.MiddlewareInit;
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

public class OsaiImpl extends Osai {
    private final Context context;
    /**
     * Serial passed to NativeOsaiInit. It is fixed once in the constructor.
     */
    private final String deviceSerial;
    /**
     * Optional extra picture directory. When it is non-empty, osaiInit appends it after a '|' to
     * the OSAI path.
     */
    private final String pictureDirPath;
    private final String vid, pid;

    /**
     * Listeners that initDispatcher fans out to. It is changed by addInitCallback and
     * removeInitCallback and read each time the dispatcher runs.
     */
    private final List<InitCallback> initCallbacks = new ArrayList<>();
    /**
     * The single callback handed to native code, which forwards each progress value to every
     * listener in list order. The try wraps the whole loop, so an exception from one listener is
     * logged and the remaining listeners miss that progress value.
     */
    private final InitCallback initDispatcher = (progress) -> {
        try {
            for (InitCallback initCallback : initCallbacks) {
                initCallback.onInit(progress);
            }
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
    };

    /**
     * Package-private constructor that takes the serial as given. It skips ConfigStore setup,
     * library loading, serial derivation and camera opening, and only runs MiddlewareInit and the
     * native registrations.
     */
    OsaiImpl(Context context, String deviceSerial, String pictureDirPath, String pid, String vid, InitCallback initCallback) {
        this.context = context;
        this.deviceSerial = deviceSerial;
        this.pid = pid;
        this.vid = vid;
        this.pictureDirPath = pictureDirPath;
        MiddlewareInit.getInstance().init(context);
        // The first listener is added before NativeSetInitCallback, so it is already in the list
        // if native code reports progress at once. A null here is stored as is, unlike
        // addInitCallback, which ignores null.
        initCallbacks.add(initCallback);
        NativeBridge.NativeSetInitCallback(initDispatcher);
        // Frame supplier called by native code. A new CameraImageData is built on every call, and
        // null is returned instead of an object whose data is null.
        NativeBridge.NativeRegGetCameraImageData(() -> {
            CameraImageData res = new CameraImageData();
            if (null == res.getData()) return null;
            return res;
        });
    }

    /**
     * Main constructor. The order matters: context is assigned before loadNativeLibs uses it, and
     * ConfigStore.init runs before any ConfigStore read below.
     */
    public OsaiImpl(OsaiConfig config) {
        this.context = config.context;
        this.pid = config.pid;
        this.vid = config.vid;
        this.pictureDirPath = config.pictureDirPath;
        // When externalSo is set, libc++_shared and librknnrt are loaded from copies under the
        // app's files directory.
        if (config.externalSo) loadNativeLibs();
        LogcatManager.printLogcat("==== Osai ====");
        MiddlewareInit.getInstance().init(config.context);
        ConfigStore.init(config.context, config.mmkvPath);

        // SN生成逻辑开始
        String sn;
        String expireTime;

        // 读取/sdcard/Android/data/{包名}/files/.c
        File expireTimeFile = new File(config.context.getExternalFilesDir(null).getPath(), ".c");
        // 若上述文件存在,读取文件后将其删除,并将时间存入配置中
        if (expireTimeFile.exists()) {
            // The expiry file is read once by native code and then deleted, so afterwards its
            // value lives only in ConfigStore under the key " EXPIRE_TIME". Later starts read that
            // stored value, or "0" if it was never set.
            expireTime = NativeBridge.NativeGetExpireTime(expireTimeFile.getPath());
            boolean res = expireTimeFile.delete();
            LogcatManager.printLogcat("del time file %s", res);
            ConfigStore.putString(" EXPIRE_TIME", expireTime);
        } else {
            // 否则从配置中读取时间
            expireTime = ConfigStore.getString(" EXPIRE_TIME", "0");
        }
        sn = CommonUtils.getDeviceId(config.context);
        // When checkExpire returns false, the pid is put in front of the device id; for example,
        // pid "P1" and id "ABC" give "P1ABC".
        if (!DeviceIdentityUtil.checkExpire(config.context, expireTime)) {
            sn = config.pid + sn;
        }
        // The default here is sn itself, so when no ACTIVATION_SERIAL is stored this branch is
        // skipped and the freshly built serial is kept.
        if (!sn.equals(ConfigStore.getString("ACTIVATION_SERIAL", sn))) {
            // 上述生成的SN与旧的ACTIVATION_SERIAL不相等
            String btm = DeviceIdentityUtil.getBluetoothMac(config.context);
            String wlan0 = DeviceIdentityUtil.getWlanMac();
            LogcatManager.printLogcat("sn不一致 %s %s", btm, wlan0);

            // The stored activation serial is reused when the Bluetooth MAC matches its stored
            // value, otherwise when the WLAN MAC matches, otherwise when neither MAC can be read.
            // If at least one MAC is readable and none match, the newly built serial stays.
            if (btm == null || !TextUtils.equals(btm, ConfigStore.getString("BLUETOOTH_MAC"))) {
                if (wlan0 == null || !TextUtils.equals(wlan0, ConfigStore.getString("WLAN0_MAC"))) {
                    if (btm == null && wlan0 == null) {
                        // 蓝牙与WLAN的MAC都无法获取
                        LogcatManager.printLogcat("条件3符合");
                        sn = ConfigStore.getString("ACTIVATION_SERIAL");
                    }
                } else {
                    LogcatManager.printLogcat("条件2符合");
                    sn = ConfigStore.getString("ACTIVATION_SERIAL");
                }
            } else {
                LogcatManager.printLogcat("条件1符合");
                sn = ConfigStore.getString("ACTIVATION_SERIAL");
            }
            // This checks whichever serial was chosen above. A serial of 26 or more characters
            // triggers removePackageData for this app's package, and deviceSerial is still
            // assigned afterwards.
            if (sn.length() >= 26) {
                DeviceIdentityUtil.removePackageData(config.context.getPackageName());
            }
        }
        // deviceSerial is final, so it gets this single assignment after all the branches.
        deviceSerial = sn;
        // SN生成逻辑结束
        Log.e("OsaiImp", "DeviceSerial " + sn);

        if (config.openCamera) {
            // The preview size goes into static CameraSession fields, so it applies to sessions
            // opened later in the process, not only to this instance.
            if (config.cameraPreviewSize != null) {
                CameraSession.previewWidth = config.cameraPreviewSize.width;
                CameraSession.previewHeight = config.cameraPreviewSize.height;
            }
            // A rule given in config wins. Otherwise the stored CAMERA_TYPE code is mapped back
            // with SelectionRule.from, with AUTO's code as the default.
            if (config.rule == null) {
                CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(
                        ConfigStore.getInt("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.m)));
            } else CameraManager.getInstance().setRule(config.rule);
            CameraManager.getInstance().setBrightness(ConfigStore.getInt("BRIGHTNESS", 50));
            // A positive VID or PID from config overrides the stored CAMERA_VID or CAMERA_PID.
            // When neither is available, -1 is passed.
            CameraManager.getInstance().open(config.context,
                    config.cameraVid > 0 ? config.cameraVid : ConfigStore.getInt("CAMERA_VID", -1),
                    config.cameraPid > 0 ? config.cameraPid : ConfigStore.getInt("CAMERA_PID", -1));
        }

        NativeBridge.NativeSetInitCallback(initDispatcher);
        NativeBridge.NativeRegGetCameraImageData(() -> {
            CameraImageData res = new CameraImageData();
            if (null == res.getData()) return null;
            return res;
        });
    }

    /**
     * Tries armeabi-v7a and then arm64-v8a. For each ABI it copies both libraries from assets into
     * files/OSAI/<abi>, then loads them until one ABI loads fully. The second ABI's files are
     * still copied after the first ABI has loaded, because needLoad gates only the load step.
     */
    private void loadNativeLibs() {
        String[] abis = new String[]{"armeabi-v7a", "arm64-v8a"};
        boolean needLoad = true;
        for (int i = 0; i < abis.length; i++) {
            File libDir = new File(context.getFilesDir().getPath(), "OSAI/" + abis[i]);
            if (!libDir.exists()) {
                libDir.mkdirs();
            }
            File cppSo = new File(libDir, "libc++_shared.so");
            // libc++_shared.so is copied on every call, with no check for an existing file.
            FileCopyUtils.copyAsset(context, abis[i] + "/libc++_shared.so", cppSo.getPath());
            File rknnSo = new File(libDir, "librknnrt.so");
            // 仅在文件不存在或其MD5与已知版本一致时从assets覆盖
            if (!rknnSo.exists() || TextUtils.equals(CommonUtils.getFileMd5(rknnSo).toUpperCase(),
                    i == 0 ? "62E80BB6EEB3C04E6D0E50879BC02523" : "716525E82144D2B09AD8A1D8C4874D49"))
                FileCopyUtils.copyAsset(context, abis[i] + "/librknnrt.so", new File(libDir, "librknnrt.so").getPath());
            if (needLoad) {
                try {
                    // libc++_shared is loaded first so it is already in the process when librknnrt
                    // loads. If this load succeeds but the next one fails, needLoad stays true and
                    // the next ABI is tried.
                    System.load(cppSo.getPath());
                    Log.e("OsaiImp", String.format("load %s success", cppSo.getPath()));
                    System.load(rknnSo.getPath());
                    Log.e("OsaiImp", String.format("load %s success", rknnSo.getPath()));
                    needLoad = false;
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the versionName of the installed host package. The built-in fallback string is used
     * only when the package name is empty or the lookup throws NameNotFoundException.
     */
    private String getAppVersion(Context context) {
        String version = "5.1.3.1";
        String packageName = context.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return version;
        }
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return version;
        }
    }

    @Override
    public String getSdkVersion() {
        return NativeBridge.NativeGetSdkVersion();
    }

    @Override
    public String getModelVersion() {
        return NativeBridge.NativeGetModelVersion();
    }

    @Override
    public boolean osaiInit() {
        File osaiDir = context.getExternalFilesDir("OSAI");
        // 迁移老特征值到新的数据库
        File oldModelFile = new File(ConfigStore.getString(
                "MODEL_PATH", "").replaceFirst("middleware_model", "AI_model"));
        File dbFile = context.getDatabasePath("middleware.db");
        // Migration needs both the old model file and the old middleware.db to exist.
        boolean isConversion = oldModelFile.exists() && dbFile != null && dbFile.exists();
        LogcatManager.printLogcat("mode %s , file %s , conversion %s",
                oldModelFile.getPath(), String.valueOf(dbFile), isConversion);
        if (isConversion) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0);
            Cursor rawQuery = db.rawQuery("SELECT COUNT(ID) FROM FRESH", null);
            // The old model is copied only if FRESH has rows. Its new name is "retrieval." plus
            // everything after the first dot of its name: "AI_model.v2.bin" becomes
            // "retrieval.v2.bin", and a name with no dot such as "AI_model" gives
            // "retrieval.AI_model".
            if (rawQuery.moveToFirst() && rawQuery.getInt(0) != 0) {
                int pos = oldModelFile.getName().indexOf(".");
                FileCopyUtils.copyFile(oldModelFile.getPath(), new File(osaiDir, "retrieval." +
                        oldModelFile.getName().substring(pos + 1)).getPath());
            }
            rawQuery.close();
            // migrateOldFeatures empties FRESH and then renames the database file to
            // middleware_backup.db. When that rename succeeds, the next start finds no
            // middleware.db and skips this block.
            migrateOldFeatures(db, dbFile);
            db.close();
        }

        // Assets are copied into the OSAI directory on every init.
        FileCopyUtils.copyAssets(context, osaiDir.getPath());
        File preDB = new File(osaiDir, "prelearned.db");
        String md5 = CommonUtils.getFileMd5(preDB);
        // prelearned.db is replaced from the asset pre.db whenever its MD5 differs from the fixed
        // value.
        if (!TextUtils.equals(md5, "8BDEF4E515670E87627260D99857D284")) {
            FileCopyUtils.copyAsset(context, "pre.db", preDB.getPath());
        }
        final String path = osaiDir.getPath();
        // The second argument packs two paths with '|' between them, for example
        // "/x/OSAI|/sdcard/pics" when pictureDirPath is set. Otherwise it is the OSAI path alone.
        return NativeBridge.NativeOsaiInit(deviceSerial,
                TextUtils.isEmpty(pictureDirPath) ? path : path.concat("|").concat(pictureDirPath),
                vid, pid, getAppVersion(context));
    }

    @Override
    public boolean osaiUnInit() {
        return NativeBridge.NativeOsaiUnInit();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return NativeBridge.NativeGetDeviceInfo();
    }

    @Override
    public DeviceInfo getHistoryDeviceInfo() {
        return NativeBridge.NativeGetHistoryDeviceInfo();
    }

    @Override
    public boolean setShopInfo(String storeName, String contactPerson, String contactTel) {
        // Null shop fields become empty strings, so the native call never receives null.
        if (storeName == null) {
            storeName = "";
        }
        if (contactPerson == null) {
            contactPerson = "";
        }
        if (contactTel == null) {
            contactTel = "";
        }
        return NativeBridge.NativeSetShopInfo(storeName, contactPerson, contactTel);
    }

    @Override
    public int checkNewModelUpgrade() {
        return NativeBridge.NativeCheckNewModelUpgrade();
    }

    @Override
    public int upgradeModel() {
        return NativeBridge.NativeUpgradeModel();
    }

    @Override
    public boolean deviceActivate(String code, String storeName, String contactPerson, String contactTel) {
        // A null or empty activation code returns false without calling native code. Null shop
        // fields are replaced with empty strings, as in setShopInfo.
        if (TextUtils.isEmpty(code)) return false;
        if (storeName == null) {
            storeName = "";
        }
        if (contactPerson == null) {
            contactPerson = "";
        }
        if (contactTel == null) {
            contactTel = "";
        }
        return NativeBridge.NativeDeviceActivate(code, storeName, contactPerson, contactTel);
    }

    @Override
    public int deviceIsActivated() {
        return NativeBridge.NativeDeviceIsActivated();
    }

    @Override
    public byte[] getQRCode(String user_type) {
        // A null or empty user type returns null without a native call.
        if (TextUtils.isEmpty(user_type)) return null;
        return NativeBridge.NativeGetQRCode(user_type);
    }

    @Override
    public boolean requestTrialPermission() {
        return NativeBridge.NativeRequestTrialPermission();
    }

    @Override
    public boolean unbind() {
        return NativeBridge.NativeUnbind();
    }

    @Override
    public boolean setCameraArea(XYWHArea area) {
        CameraSession cameraSession = CameraManager.getInstance().getCamera();
        // A null area is replaced by one built from the current preview width and height with zero
        // offsets. If no camera session exists, 640 by 480 is used instead.
        if (area == null)
            if (cameraSession != null) {
                area = new CropArea(
                        cameraSession.getPreviewWidth(), cameraSession.getPreviewHeight(), 0, 0
                );
            } else area = new CropArea(640, 480, 0, 0);
        return NativeBridge.NativeSetCameraArea(area);
    }

    @Override
    public Bitmap getCameraCurFrame() {
        // Returns null when the camera is not open.
        if (CameraManager.getInstance().isOpen()) return CameraManager.getInstance().snapshot();
        return null;
    }

    @Override
    public void addInitCallback(InitCallback callback) {
        // Null listeners are ignored. Duplicates are not checked, so a listener added twice is
        // called twice for each progress value.
        if (callback != null) {
            initCallbacks.add(callback);
        }
    }

    @Override
    public void removeInitCallback(InitCallback callback) {
        // List.remove drops only the first matching entry, so a listener added twice needs two
        // removals.
        initCallbacks.remove(callback);
    }

    @Override
    public XYWHArea getCameraArea() {
        XYWHArea xywhArea = NativeBridge.NativeGetCameraArea();
        // When native code reports an empty area, it is filled in as the full frame: the preview
        // size, or 640 by 480 without a session, with corners from 0,0 to w,h. For example, a 1280
        // by 720 preview gives corners (0,0), (1280,0), (0,720) and (1280,720).
        if (xywhArea.isEmpty()) {
            Size size = getPreviewSize();
            if (size == null) {
                xywhArea.setW(640);
                xywhArea.setH(480);
            } else {
                xywhArea.setW(size.width);
                xywhArea.setH(size.height);
            }
            xywhArea.setTopLeft(0, 0);
            xywhArea.setTopRight(xywhArea.getW(), 0);
            xywhArea.setBottomLeft(0, xywhArea.getH());
            xywhArea.setBottomRight(xywhArea.getW(), xywhArea.getH());
        }
        return xywhArea;
    }

    @Override
    public byte[] visRecImg(boolean bbox, String skus) {
        return NativeBridge.NativeVisRecImg(bbox, skus);
    }

    @Override
    public String aiRecognition(ImageData imageData, int mode, int max) {
        // A null image or null pixel data both return null. Otherwise the buffer, size, data type
        // and colour type go straight to native code.
        if (imageData != null) {
            if (imageData.getData() == null) {
                return null;
            }
            return NativeBridge.NativeAiRecognition(mode, max, imageData.getData(),
                    imageData.getWidth(), imageData.getHeight(), imageData.getDataType(),
                    imageData.getColorType());
        }
        return null;
    }

    @Override
    public boolean aiGalleryLearn(String sku, String name, boolean is_learn, int index) {
        // A null sku fails and a null name becomes an empty string.
        if (sku == null) {
            return false;
        }
        if (name == null) {
            name = "";
        }
        return NativeBridge.NativeAiGalleryLearn(sku, 0, name, is_learn);
    }

    @Override
    public String aiFastRecognition(ImageData imageData) {
        if (imageData != null) {
            if (imageData.getData() == null) {
                return null;
            }
            return NativeBridge.NativeAiFastRecognition(
                    imageData.getData(), imageData.getWidth(), imageData.getHeight(),
                    imageData.getDataType(), imageData.getColorType());
        }
        return null;
    }

    /**
     * Sends products to native code in chunks of at most 2000 and adds up the chunk results; for
     * example, 4500 products go as 2000, 2000 and 500. As soon as the running sum is negative it
     * is returned, and later chunks are not sent. synchronized keeps concurrent calls from
     * interleaving their chunks.
     */
    @Override
    public synchronized int aiGalleryPreLearn(Product[] products, int rule) {
        int offset=0,count=2000;
        int sum=0;
        final int len = products.length;
        while (offset<len){
            int min = Math.min(len, offset + count);
            Product[] chunk=new Product[min- offset];
            System.arraycopy(products,offset,chunk,0, min- offset);
            int result = NativeBridge.NativeAiGalleryPreLearn(chunk,rule);
            offset+=count;
            sum+=result;
            if (sum<0){
                return sum;
            }
        }
        return sum;
    }

    @Override
    public boolean aiGalleryPreLearn(String conditions, String sku) {
        // conditions may be empty but not null, while sku must be non-empty.
        if (null == conditions || TextUtils.isEmpty(sku)) {
            return false;
        }
        return NativeBridge.NativePreLearn(conditions, sku);
    }

    @Override
    public boolean aiGalleryFastLearn(String sku, String name, int[] ids) {
        // Learning needs a sku and at least one id. A null name is sent as an empty string.
        if (sku == null || ids == null || ids.length == 0) {
            return false;
        }
        if (name == null) {
            name = "";
        }
        return NativeBridge.NativeAiGalleryFastLearn(sku, name, ids);
    }

    @Override
    public String aiGalleryList() {
        return NativeBridge.NativeAiGalleryList();
    }

    @Override
    public boolean aiGalleryBatchLearn(String dirPath, int count) {
        if (TextUtils.isEmpty(dirPath)) return false;
        return NativeBridge.NativeAiGalleryBatchLearn(dirPath, count);
    }

    @Override
    public int aiGalleryBatchLearnProgress() {
        return NativeBridge.AiGalleryBatchLearnProgress();
    }

    @Override
    public boolean aiGalleryDeleteSku(String sku, int count) {
        if (sku == null) {
            return false;
        }
        return NativeBridge.NativeAiGalleryDeleteSku(sku, count);
    }

    @Override
    public boolean aiGalleryFilterSkus(String[] keepSkuArray, int count) {
        // An empty keep list fails here and is never passed to native code.
        if (keepSkuArray == null || keepSkuArray.length == 0) {
            return false;
        }
        return NativeBridge.NativeAiGalleryFilterSkus(keepSkuArray, count);
    }

    @Override
    public String exportFeature(String path) {
        if (path == null) {
            return null;
        }
        return NativeBridge.NativeExportFeature(path);
    }

    @Override
    public int loadFeature(String path) {
        // -2 covers every local check: empty path, missing file, a directory, or an unreadable
        // file. Native code is called only for a readable regular file.
        if (TextUtils.isEmpty(path)) return -2;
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
        return NativeBridge.NativeUnpackFeature(path);
    }

    @Override
    public String uploadFeature() {
        return NativeBridge.NativeUploadFeature();
    }

    @Override
    public int downloadFeature(String pwd) {
        // A null password returns -1 without a native call.
        if (pwd == null) {
            return -1;
        }
        return NativeBridge.NativeDownloadFeature(pwd);
    }

    @Override
    public boolean syncData(String ip) {
        return NativeBridge.NativeSyncData(ip);
    }

    @Override
    public boolean startShareData(int port) {
        return NativeBridge.NativeStartShareData(port);
    }

    @Override
    public boolean closeShareData() {
        return NativeBridge.NativeCloseShareData();
    }

    @Override
    public void setCameraBrightness(int brightness) {
        // The value is stored under BRIGHTNESS, and the constructor reads it back (default 50) to
        // restore it on the next start.
        ConfigStore.putLong("BRIGHTNESS", brightness);
        CameraManager.getInstance().setBrightness(brightness);
    }

    @Override
    public int getCameraBrightness() {
        return CameraManager.getInstance().getBrightness();
    }

    @Override
    public Size getPreviewSize() {
        CameraSession cameraSession = CameraManager.getInstance().getCamera();
        // Returns null when no camera session exists. getCameraArea then falls back to 640 by 480.
        return cameraSession != null ? new Size(cameraSession.getPreviewWidth(), cameraSession.getPreviewHeight()) : null;
    }

    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule selectionRule) {
        // Returns false with no change only when the same rule is already active and the camera is
        // open. Otherwise the rule's code is saved under CAMERA_TYPE and the camera is closed and
        // reopened with the stored VID and PID, even when only the camera being closed triggered
        // it.
        if (CameraManager.getInstance().getRule() == selectionRule && CameraManager.getInstance().isOpen())
            return false;
        ConfigStore.putLong("CAMERA_TYPE", selectionRule.m);
        CameraManager.getInstance().setRule(selectionRule);
        CameraManager.getInstance().close();
        CameraManager.getInstance().open(context,
                ConfigStore.getInt("CAMERA_VID", -1), ConfigStore.getInt("CAMERA_PID", -1));
        return true;
    }

    @Override
    public boolean setCameraDevice(UsbDevice usbDevice) {
        // -1 marks an ID that has never been stored.
        int pid = ConfigStore.getInt("CAMERA_PID", -1);
        int vid = ConfigStore.getInt("CAMERA_VID", -1);
        boolean change = false;
        // A null device clears the stored IDs, and counts as a change only when both IDs were
        // stored before. A device whose vendor or product ID differs stores its IDs. The camera is
        // reopened only when something changed.
        if (usbDevice == null) {
            ConfigStore.remove("CAMERA_PID");
            ConfigStore.remove("CAMERA_VID");
            change = pid != -1 && vid != -1;
        } else if (usbDevice.getVendorId() != vid || usbDevice.getProductId() != pid) {
            ConfigStore.putLong("CAMERA_PID", usbDevice.getProductId());
            ConfigStore.putLong("CAMERA_VID", usbDevice.getVendorId());
            change = true;
        }
        Log.e("OsaiImp", "change = " + change);
        if (change) {
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(context,
                    ConfigStore.getInt("CAMERA_VID", -1), ConfigStore.getInt("CAMERA_PID", -1));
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
        final int deviceIsActivated = NativeBridge.NativeDeviceIsActivated();
        // Only activation state codes 1 and 2 count as ready. Any other code returns false.
        return deviceIsActivated == 1 || deviceIsActivated == 2;
    }

    @Override
    public FeatureInfo[] getGalleryFastInfo(String sku) {
        // Never returns null. An empty sku or a null native result gives an empty array.
        if (!TextUtils.isEmpty(sku)) {
            FeatureInfo[] res = NativeBridge.NativeGetGalleryFastInfo(sku);
            if (res != null) return res;
        }
        return new FeatureInfo[0];
    }

    @Override
    public boolean deleteGalleryFastInfo(String id) {
        if (TextUtils.isEmpty(id)) return false;
        return NativeBridge.NativeDeleteGalleryFastInfo(id);
    }

    @Override
    public boolean clearGalleryFastInfo(String sku) {
        if (TextUtils.isEmpty(sku)) return false;
        return NativeBridge.NativeClearGalleryFastInfo(sku);
    }

    @Override
    public boolean shareDataStatus() {
        return NativeBridge.NativeSyncRunning();
    }

    @Override
    public boolean aiGalleryRenameSku(String oldSku, String newSku) {
        return NativeBridge.NativeRename(oldSku, newSku);
    }

    @Override
    public List<String> aiGalleryFastList() {
        String[] strings = NativeBridge.NativeGetFastLearnData();
        // Returns a list the caller can change, copied from the native array. A null array becomes
        // an empty list.
        return strings != null ? new ArrayList<>(Arrays.asList(strings)) : new ArrayList<>(0);
    }

    @Override
    public String thmbyMultiName(String names, String lang) {
        // Both names and lang must be non-empty, or null is returned without a native call.
        if (TextUtils.isEmpty(lang)||TextUtils.isEmpty(names)) return null;
        return NativeBridge.NativeThmbyMultiName(names,lang);
    }

    @Override
    public boolean isReadyState(IsReadyStateArg isReadyStateArg) {
        return NativeBridge.NativeIsReadyState(isReadyStateArg);
    }

    @Override
    public String findOnlineDevices(String type) {
        // A null type is sent as an empty string.
        if (type==null){
            type="";
        }
        return NativeBridge.NativeFindonlineDevices(type);
    }

    @Override
    public boolean enableEmptyPanDetection() {
        return NativeBridge.NativeEnableEmptyPanDetection();
    }

    @Override
    public void regIsReadyStateCallback(RecognitionCallback callback) {
        NativeBridge.NativeRegIsReadyStateCallback(callback);
    }

    @Override
    public boolean openSerial(String dev,
                              int baudrate, int parity, int size, int stop,
                              ProtocolType protocolType) {
        // A missing protocol type or device path fails before any native call. Otherwise the
        // enum's type code is passed on.
        if (protocolType==null) return false;
        if (dev == null) {
            return false;
        }
        return NativeBridge.NativeOpenSerial(dev,baudrate,parity,size,stop,protocolType.type);
    }

    @Override
    public boolean closeSerial() {
        return NativeBridge.NativeCloseSerial();
    }

    @Override
    public boolean asyncReadSerialData(SerialDataCallback callback) {
        // A fresh SerialData object is passed with the callback to native code on each call.
        return NativeBridge.NativeAsyncReadSerialData(callback,new SerialData());
    }

    @Override
    public boolean exitAsyncReadSerialData() {
        return NativeBridge.NativeExitAsyncReadSerialData();
    }

    @Override
    public int getLastErrorCode() {
        return NativeBridge.NativeGetLastError();
    }

    /**
     * 迁移旧特征值数据表数据至新的数据表
     *
     * @param db     旧特征值数据库
     * @param dbFile 旧特征值数据库文件
     */
    private void migrateOldFeatures(SQLiteDatabase db, File dbFile) {
        // Copies features into the native store in batches of 20 in ID order, one row each. Each
        // batch then deletes the 20 lowest FRESH ids, so the loop ends once FRESH is empty. Exceptions are logged and
        // swallowed.
        try {
            LogcatManager.printLogcat("转换旧特征值");
            File dstFile = null;
            for (; ; ) {
                // LIMIT 20 selects the 20 lowest FRESH ids. The LEFT OUTER JOIN with PIC keeps
                // features that have no picture, with PATH then null, and GROUP BY F.ID keeps one
                // row per feature when several pictures exist.
                Cursor cursor = db.rawQuery("SELECT F.CATEGORY,F.FEATURE,F.ID,F.SCORES,F.TYPE,P.PATH,F.VERSION FROM (SELECT * FROM FRESH ORDER BY ID LIMIT ?) AS F LEFT OUTER JOIN PIC P ON P.FID = F.ID GROUP BY F.ID ORDER BY F.ID", new String[]{"20"});
                if (!cursor.moveToFirst()) {
                    break;
                }

                while (!cursor.isAfterLast()) {
                    String category = cursor.getString(0);
                    String feature = cursor.getString(1);
                    String id = cursor.getString(2);
                    // Rows whose FEATURE text does not parse to a float array are skipped, but
                    // they are still deleted with their batch.
                    float[] featuresFloatArray = CommonUtils.parseFloatArray(feature);
                    if (featuresFloatArray != null) {
                        int type = cursor.getInt(4);
                        // Type mapping: TYPE 0 with SCORES 0 gives 0, TYPE 0 with non-zero SCORES
                        // gives 1, and any non-zero TYPE gives 2. For example, TYPE 3 gives 2
                        // whatever SCORES holds.
                        int type_int = 0;
                        if (type == 0) {
                            int scores = cursor.getInt(3);
                            if (scores == 0) {
                                type_int = 0;
                            } else {
                                type_int = 1;
                            }
                        } else {
                            type_int = 2;
                        }

                        Log.e("OsaiImp", "添加" + category);
                        NativeBridge.NativeAddFeature(featuresFloatArray, id, category,
                                cursor.getString(5), String.valueOf(type_int),
                                cursor.getString(6));

                    }
                    cursor.moveToNext();
                }
                cursor.close();
                // Deletes the same 20 lowest ids that were just read, so each pass moves forward.
                // Without it, the loop would reread the same batch forever.
                db.execSQL("DELETE FROM FRESH WHERE id IN (SELECT id FROM FRESH  ORDER BY id LIMIT ?)", new Object[]{20});
            }
            // Reached only once FRESH is empty. Renaming the file stops osaiInit from finding
            // middleware.db again.
            dstFile = new File(dbFile.getParent(), "middleware_backup.db");
            dbFile.renameTo(dstFile);
            db.close();
        } catch (Exception e) {
            // Any exception ends the migration. Rows already deleted stay deleted and the file is
            // not renamed, so the next init continues with the remaining rows.
            LogcatManager.printLogcat(e);
        }
    }

}
