/*
 * Exposes the Osai API as a thin Java layer over static OSNN_2 native calls, adding argument
 * checks and null-to-empty replacement, and drives the camera through the CameraManager singleton.
 * A constructor does the one-time setup: it may extract and load native libraries, resolves the
 * device serial, opens the camera when configured, and registers the init-progress dispatcher and
 * the camera-frame supplier with OSNN_2. osaiInit must run afterwards. It migrates a legacy
 * middleware.db and model when both exist, prepares files under the external OSAI directory, and
 * hands the serial and paths to NativeOsaiInit. Callbacks added later through addInitCallback go
 * into the same list the registered dispatcher walks.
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

import com.welrarex.middleware.Osai;
import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.image.CameraImageData;
import com.welrarex.middleware.image.ImageData;
import com.welrarex.middleware.utils.d;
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

/**
 * Every field is final and set once by a constructor; gallery, recognition, sharing and
 * serial-port work is passed on to OSNN_2 calls without local state.
 */
public class OsaiImpl extends Osai {
    /**
     * The public constructor stores the application context in place of an Activity; the
     * package-private constructor stores whatever context it is given.
     */
    private final Context context;
    /**
     * pid and vid are passed unchanged to NativeOsaiInit; the public constructor also uses vid to
     * build the serial and may prefix the serial with pid.
     */
    private final String pid;
    private final String vid;
    /**
     * When this is non-empty, osaiInit appends it after a '|' to the OSAI directory path.
     */
    private final String pictureDirPath;
    /**
     * Fixed at construction and sent as the first argument of NativeOsaiInit in osaiInit.
     */
    private final String deviceSerial;
    /**
     * Copy-on-write, so addInitCallback and removeInitCallback can run on other threads while the
     * dispatcher below iterates, without a ConcurrentModificationException.
     */
    private final List<InitCallback> initCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Forwards native init progress to every registered callback. An exception from one callback
     * stops delivery of that progress to the callbacks after it. The list is copied on write, so
     * it may change during dispatch.
     */
    private final InitCallback initCallbackDispatcher = progress -> {
        try {
            for (InitCallback callback : initCallbacks) {
                callback.onInit(progress);
            }
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
    };

    /**
     * Lighter setup that takes the serial as given: no library loading, no expiry or
     * activation-serial checks and no camera opening, only the first utils call and the two native
     * registrations.
     */
    OsaiImpl(Context context, String deviceSerial, String externalPictureDir, String pid, String vid, InitCallback initCallback) {
        this.context = context;
        this.deviceSerial = deviceSerial;
        this.pid = pid;
        this.vid = vid;
        this.pictureDirPath = externalPictureDir;

        com.welrarex.middleware.utils.OSNN_2.OSNN().OSNN(context);
        initCallbacks.add(initCallback);
        // The dispatcher is registered, not the caller's callback, so callbacks added or removed
        // later still receive native progress.
        OSNN_2.NativeSetInitCallback(initCallbackDispatcher);
        // Called when OSNN_2 needs a frame: a new CameraImageData is built for each call, and null
        // is returned in place of an object whose getData() is null.
        OSNN_2.NativeRegGetCameraImageData(() -> {
            CameraImageData imageData = new CameraImageData();
            if (imageData.getData() == null) {
                return null;
            }
            return imageData;
        });
    }

    /**
     * Public entry point: unlike the package-private constructor, it derives the device serial
     * itself and can open the camera.
     */
    public OsaiImpl(OsaiConfig config) {
        if (config.context instanceof Activity) {
            this.context = config.context.getApplicationContext();
        } else {
            this.context = config.context;
        }

        pid = config.pid;
        vid = config.vid;
        pictureDirPath = config.pictureDirPath;

        // Runs before the first OSNN_2 call below, so those calls can use the libraries extracted
        // here.
        if (config.externalSo) {
            loadNativeLibraries();
        }
        LogcatManager.printLogcat("==== Osai ====");

        com.welrarex.middleware.utils.OSNN_2.OSNN().OSNN(context);
        com.welrarex.middleware.OSNn.OSNN_2.OSNN(context, config.mmkvPath);

        // If a ".c" file exists in the external files directory, NativeGetExpireTime reads it
        // once, the file is deleted and the result is passed to OSNn under " EXPIRE_TIME"; the key
        // includes its leading space. Without the file, the time comes from OSNN with that key and
        // "0".
        File timeFile = new File(context.getExternalFilesDir(null).getPath(), ".c");
        String time;
        if (timeFile.exists()) {
            time = OSNN_2.NativeGetExpireTime(timeFile.getPath());
            boolean success = timeFile.delete();
            LogcatManager.printLogcat("del time file %s", success);
            com.welrarex.middleware.OSNn.OSNN_2.OSNn(" EXPIRE_TIME", time);
        } else {
            time = com.welrarex.middleware.OSNn.OSNN_2.OSNN(" EXPIRE_TIME", "0");
        }
        // When a.OSNN(context, time) returns false, pid is put in front of the serial; for example
        // pid "P1" and serial "ABC" give "P1ABC".
        String sn = d.OSNN(context, config.vid);
        boolean isTimeExpired = com.welrarex.middleware.utils.a.OSNN(context, time);
        if (!isTimeExpired)
            sn = config.pid + sn;

        // A mismatch starts the checks below in order: a Bluetooth MAC equal to BLUETOOTH_MAC
        // first, then a wlan0 MAC equal to WLAN0_MAC, then both MACs null. The first match
        // replaces sn with OSnn("ACTIVATION_SERIAL"); if none matches, sn keeps the value built
        // above.
        String actSn = com.welrarex.middleware.OSNn.OSNN_2.OSNN("ACTIVATION_SERIAL", sn);
        if (!sn.equals(actSn)) {
            String btMac = com.welrarex.middleware.utils.a.OSNN(context);
            String wlan0Mac = com.welrarex.middleware.utils.a.OSNN();
            LogcatManager.printLogcat("sn不一致 %s %s", btMac, wlan0Mac);
            if (btMac != null && TextUtils.equals(btMac, com.welrarex.middleware.OSNn.OSNN_2.OSnn("BLUETOOTH_MAC"))) {
                LogcatManager.printLogcat("条件1符合");
                sn = com.welrarex.middleware.OSNn.OSNN_2.OSnn("ACTIVATION_SERIAL");
            } else if (wlan0Mac != null && TextUtils.equals(wlan0Mac, com.welrarex.middleware.OSNn.OSNN_2.OSnn("WLAN0_MAC"))) {
                LogcatManager.printLogcat("条件2符合");
                sn = com.welrarex.middleware.OSNn.OSNN_2.OSnn("ACTIVATION_SERIAL");
            } else if (btMac == null && wlan0Mac == null) {
                LogcatManager.printLogcat("条件3符合");
                sn = com.welrarex.middleware.OSNn.OSNN_2.OSnn("ACTIVATION_SERIAL");
            }
            // Checked only after a mismatch, on whichever serial came out of the checks above; a
            // length of 26 or more leads to the a.OSNN call with the package name.
            int newOldSn = sn.length();
            if (newOldSn >= 26) {
                com.welrarex.middleware.utils.a.OSNN(context.getPackageName());
            }
        }
        // This is the serial osaiInit later hands to NativeOsaiInit.
        this.deviceSerial = sn;
        Log.e("OsaiImp", "DeviceSerial " + sn);

        if (config.openCamera) {
            // The width and height go into the static fields of camera.d before CameraManager.open
            // is called below.
            if (config.cameraPreviewSize != null) {
                com.welrarex.middleware.camera.d.OSNN = config.cameraPreviewSize.width;
                com.welrarex.middleware.camera.d.OSNn = config.cameraPreviewSize.height;
            }

            // An explicit config.rule wins. Otherwise the CAMERA_TYPE entry, read with AUTO's code
            // as second argument, is mapped back through SelectionRule.from.
            // setCameraSelectionRule writes that same key.
            if (config.rule == null) {
                int value = com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.m);
                CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(value));
            } else {
                CameraManager.getInstance().setRule(config.rule);
            }
            // BRIGHTNESS is read with 50 as second argument; setCameraBrightness writes the same
            // key.
            CameraManager.getInstance().setBrightness(com.welrarex.middleware.OSNn.OSNN_2.OSNn("BRIGHTNESS", 50));

            // requestPermissions is asynchronous, so the open call below goes ahead without
            // waiting for the user's answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && config.context instanceof Activity) {
                Activity activity = (Activity) config.context;
                if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
                }
            }
            // Config IDs are used only when greater than zero; for example cameraVid 0 falls back
            // to the CAMERA_VID entry read with -1. setCameraDevice writes those keys.
            CameraManager.getInstance().open(context,
                    config.cameraVid > 0 ? config.cameraVid : com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_VID", -1),
                    config.cameraPid > 0 ? config.cameraPid : com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_PID", -1),
                    config.cameraFace);
        }

        // Registered last, after the serial is set and the camera is opened.
        OSNN_2.NativeSetInitCallback(initCallbackDispatcher);
        OSNN_2.NativeRegGetCameraImageData(() -> {
            CameraImageData imageData = new CameraImageData();
            if (imageData.getData() == null) {
                return null;
            }
            return imageData;
        });

    }

    /**
     * Goes through armeabi-v7a and then arm64-v8a, putting each ABI's five libraries under
     * filesDir/OSAI/<abi>. Files for both ABIs are prepared even after the first set loads.
     * libc++_shared.so is passed to b.OSNN on every run without a digest check.
     */
    private void loadNativeLibraries() {
        String[] abis = {"armeabi-v7a", "arm64-v8a"};
        boolean loading = true;

        for (int i = 0; i < abis.length; i++) {
            File abiDir = new File(context.getFilesDir().getPath(), "OSAI/" + abis[i]);
            if (!abiDir.exists()) {
                abiDir.mkdirs();
            }

            File libCppShared = new File(abiDir, "libc++_shared.so");
            com.welrarex.middleware.utils.b.OSNN(context, abis[i] + "/libc++_shared.so", libCppShared.getPath());

            // Each library is copied from assets unless it already exists with the expected MD5
            boolean ignore = false;
            File libRknnrt = new File(abiDir, "librknnrt.so");
            // The do/while runs its body once, since ignore stays false; it exists so that break
            // can skip the copy step.
            do {
                if (libRknnrt.exists()) {
                    String md5 = d.OSNn(libRknnrt).toUpperCase();
                    // The expected digest depends on the loop index: index 0 is armeabi-v7a and
                    // index 1 is arm64-v8a.
                    String expectedMd5 = i == 0 ? "62E80BB6EEB3C04E6D0E50879BC02523" : "716525E82144D2B09AD8A1D8C4874D49";
                    if (TextUtils.equals(md5, expectedMd5)) {
                        break;
                    }
                }
                com.welrarex.middleware.utils.b.OSNN(context, abis[i] + "/librknnrt.so", new File(abiDir, "librknnrt.so").getPath());
            } while (ignore);

            File libCrypto = new File(abiDir, "libcrypto.so");
            do {
                if (libCrypto.exists()) {
                    String md5 = d.OSNn(libCrypto).toUpperCase();
                    String expectedMd5 = i == 0 ? "62E80BB6EEB3C04E6D0E50879BC02523" : "716525E82144D2B09AD8A1D8C4874D49";
                    if (TextUtils.equals(md5, expectedMd5)) {
                        break;
                    }
                }
                com.welrarex.middleware.utils.b.OSNN(context, abis[i] + "/libcrypto.so", new File(abiDir, "libcrypto.so").getPath());
            } while (ignore);

            File libSsl = new File(abiDir, "libssl.so");
            do {
                if (libSsl.exists()) {
                    String md5 = d.OSNn(libSsl).toUpperCase();
                    String expectedMd5 = i == 0 ? "62E80BB6EEB3C04E6D0E50879BC02523" : "716525E82144D2B09AD8A1D8C4874D49";
                    if (TextUtils.equals(md5, expectedMd5)) {
                        break;
                    }
                }
                com.welrarex.middleware.utils.b.OSNN(context, abis[i] + "/libssl.so", new File(abiDir, "libssl.so").getPath());
            } while (ignore);

            File libOpencv = new File(abiDir, "libopencv_java4.so");
            do {
                if (libOpencv.exists()) {
                    String md5 = d.OSNn(libOpencv).toUpperCase();
                    String expectedMd5 = i == 0 ? "4A53AC686A43A5431E084E1614FC6DF5" : "D9866A541DFF21CA8597A34F8B60090F";
                    if (TextUtils.equals(md5, expectedMd5)) {
                        break;
                    }
                }
                com.welrarex.middleware.utils.b.OSNN(context, abis[i] + "/libopencv_java4.so", new File(abiDir, "libopencv_java4.so").getPath());
            } while (ignore);

            // loading stays true until all five libraries load together. If System.load throws
            // UnsatisfiedLinkError for the first ABI, for example in a process of the other
            // architecture, the second ABI is tried. Libraries that loaded before the failure stay
            // loaded.
            if (loading) {
                try {
                    System.load(libCppShared.getPath());
                    System.load(libRknnrt.getPath());
                    System.load(libCrypto.getPath());
                    System.load(libSsl.getPath());
                    System.load(libOpencv.getPath());
                    Log.e("OsaiImp", "load so success");
                    loading = false;
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads FRESH in pages of 20 by ascending ID and passes each row to NativeAddFeature. It then
     * deletes the page and repeats until a query comes back empty. At that point the database file
     * is renamed to middleware_backup.db in the same folder and closed. An exception is logged and
     * ends the migration. Pages deleted so far stay deleted, and the rest stay in FRESH.
     */
    private void convertLegacyFeatures(SQLiteDatabase db, File databaseFile) {
        try {
            LogcatManager.printLogcat("转换旧特征值");
            while (true) {
                Cursor cursor;
                int version = db.getVersion();
                // Databases older than version 10 have no TYPE column, so a constant 0 takes its
                // place and every row maps to type 0 or 1.
                if (version < 10) {
                    // GROUP BY F.ID keeps one row for each feature, so a feature with several PIC
                    // rows supplies only one PATH; a feature with none gets a null PATH.
                    cursor = db.rawQuery("SELECT F.CATEGORY,F.FEATURE,F.ID,F.SCORES,0 as TYPE,P.PATH,F.VERSION FROM (SELECT * FROM FRESH ORDER BY ID LIMIT ?) AS F LEFT OUTER JOIN PIC P ON P.FID = F.ID GROUP BY F.ID ORDER BY F.ID", new String[]{"20"});
                } else {
                    cursor = db.rawQuery("SELECT F.CATEGORY,F.FEATURE,F.ID,F.SCORES,F.TYPE,P.PATH,F.VERSION FROM (SELECT * FROM FRESH ORDER BY ID LIMIT ?) AS F LEFT OUTER JOIN PIC P ON P.FID = F.ID GROUP BY F.ID ORDER BY F.ID", new String[]{"20"});
                }
                if (!cursor.moveToFirst()) {
                    databaseFile.renameTo(new File(databaseFile.getParent(), "middleware_backup.db"));
                    db.close();
                    return;
                }
                while (!cursor.isAfterLast()) {
                    String category = cursor.getString(0);
                    String featureStr = cursor.getString(1);
                    String id = cursor.getString(2);
                    // Rows whose FEATURE string gives null from d.OSnn are skipped here, but the
                    // DELETE below still removes them.
                    float[] floats = d.OSnn(featureStr);
                    if (floats != null) {
                        int type;
                        // Type mapping: TYPE 0 with SCORES 0 gives 0, TYPE 0 with any other SCORES
                        // gives 1, and any non-zero TYPE gives 2. For example TYPE 0 and SCORES 5
                        // give 1.
                        if (cursor.getInt(4) == 0) {
                            type = cursor.getInt(3) == 0 ? 0 : 1;
                        } else {
                            type = 2;
                        }
                        Log.e("OsaiImp", "添加" + category);
                        OSNN_2.NativeAddFeature(floats, id, category, cursor.getString(5), String.valueOf(type), cursor.getString(6));
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                // This deletes exactly the IDs the query just read, because both statements take
                // the same first 20 FRESH ids, one row each.
                db.execSQL("DELETE FROM FRESH WHERE id IN (SELECT id FROM FRESH  ORDER BY id LIMIT ?)", new Object[]{20});
            }
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
    }

    private String getAppVersion(Context context) {
        String packageName = context.getPackageName();
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                return info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return "5.1.3.1";
    }

    @Override
    public String getSdkVersion() {
        return OSNN_2.NativeGetSdkVersion();
    }

    @Override
    public String getModelVersion() {
        return OSNN_2.NativeGetModelVersion();
    }

    /**
     * Must run after construction, since it uses the serial and the registrations made there; its
     * result is NativeOsaiInit's result.
     */
    @Override
    public boolean osaiInit() {
        File extendPath = context.getExternalFilesDir("OSAI");
        // The model path comes from MODEL_PATH read with "". If no file exists there, the first
        // "middleware_model" in the path is replaced with "AI_model" and that path is checked.
        File prevModel = new File(com.welrarex.middleware.OSNn.OSNN_2.OSNN("MODEL_PATH", ""));
        if (!prevModel.exists()) {
            prevModel = new File(prevModel.getPath().replaceFirst("middleware_model", "AI_model"));
        }
        File dataBase = context.getDatabasePath("middleware.db");
        // Migration happens only when both the old model file and middleware.db exist.
        boolean converting = prevModel.exists() && dataBase != null && dataBase.exists();
        LogcatManager.printLogcat("mode %s , file %s , conversion %s", prevModel.getPath(), String.valueOf(dataBase), converting);
        if (converting) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dataBase.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            // COUNT makes this an aggregate, so there is always one row; VERSION is taken from a
            // FRESH row, and it is read only when the count is non-zero.
            Cursor cursor = db.rawQuery("SELECT COUNT(ID),VERSION FROM FRESH LIMIT 1", null);
            if (cursor.moveToFirst() && cursor.getInt(0) != 0) {
                int version = cursor.getInt(1);
                // Known database versions get the matching asset pair
                // retrieval_v<version>.aik/.ai, written as retrieval.aik and retrieval.ai.
                if (version == 231221) {
                    LogcatManager.printLogcat("复制231221模型");
                    com.welrarex.middleware.utils.b.OSNN(context, "retrieval_v231221.aik", new File(extendPath, "retrieval.aik").getPath());
                    com.welrarex.middleware.utils.b.OSNN(context, "retrieval_v231221.ai", new File(extendPath, "retrieval.ai").getPath());
                } else if (version == 231026) {
                    LogcatManager.printLogcat("复制231026模型");
                    com.welrarex.middleware.utils.b.OSNN(context, "retrieval_v231026.aik", new File(extendPath, "retrieval.aik").getPath());
                    com.welrarex.middleware.utils.b.OSNN(context, "retrieval_v231026.ai", new File(extendPath, "retrieval.ai").getPath());
                } else if (version == 230708) {
                    LogcatManager.printLogcat("复制230708模型");
                    com.welrarex.middleware.utils.b.OSNN(context, "retrieval_v230708.aik", new File(extendPath, "retrieval.aik").getPath());
                    com.welrarex.middleware.utils.b.OSNN(context, "retrieval_v230708.ai", new File(extendPath, "retrieval.ai").getPath());
                } else {
                    // Any other version copies the old model file itself, keeping everything after
                    // its first dot; for example "model.v2.ai" gives index 5 and the target
                    // "retrieval.v2.ai".
                    int i = prevModel.getName().indexOf(".");
                    com.welrarex.middleware.utils.b.OSNN(prevModel.getPath(), new File(extendPath, "retrieval." + prevModel.getName().substring(i + 1)).getPath());
                }
            }
            cursor.close();
            // Runs even when FRESH was empty. The first page query then finds nothing and the
            // database file is renamed to the backup name.
            convertLegacyFeatures(db, dataBase);
            db.close();
        }

        com.welrarex.middleware.utils.b.OSNN(context, extendPath.getPath());
        File predb = new File(extendPath, "prelearned.db");
        String predbHash = d.OSNn(predb);
        // When d.OSNn's digest of prelearned.db differs from the fixed value, the asset "pre.db"
        // is copied over it again.
        if (!TextUtils.equals(predbHash, "8BDEF4E515670E87627260D99857D284")) {
            com.welrarex.middleware.utils.b.OSNN(context, "pre.db", predb.getPath());
        }

        // The picture directory argument is the OSAI directory path, or "<OSAI
        // path>|<pictureDirPath>" when a picture directory was configured.
        String _pictureDirPath = extendPath.getPath();
        if (!TextUtils.isEmpty(pictureDirPath)) {
            _pictureDirPath = _pictureDirPath.concat("|").concat(pictureDirPath);
        }

        return OSNN_2.NativeOsaiInit(deviceSerial, _pictureDirPath, vid, pid, getAppVersion(context));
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

    /**
     * Null arguments become empty strings, so OSNN_2 always receives three non-null strings.
     */
    @Override
    public boolean setShopInfo(String name, String company, String phone) {
        if (name == null) {
            name = "";
        }
        if (company == null) {
            company = "";
        }
        if (phone == null) {
            phone = "";
        }
        return OSNN_2.NativeSetShopInfo(name, company, phone);
    }

    @Override
    public int checkNewModelUpgrade() {
        return OSNN_2.NativeCheckNewModelUpgrade();
    }

    @Override
    public int upgradeModel() {
        return OSNN_2.NativeUpgradeModel();
    }

    /**
     * A null or empty auth code returns false without calling OSNN_2; the other null arguments
     * become empty strings.
     */
    @Override
    public boolean deviceActivate(String authCode, String name, String company, String phone) {
        if (TextUtils.isEmpty(authCode)) {
            return false;
        }
        if (name == null) {
            name = "";
        }
        if (company == null) {
            company = "";
        }
        if (phone == null) {
            phone = "";
        }
        return OSNN_2.NativeDeviceActivate(authCode, name, company, phone);
    }

    @Override
    public int deviceIsActivated() {
        return OSNN_2.NativeDeviceIsActivated();
    }

    /**
     * A null or empty product type returns null without a native call.
     */
    @Override
    public byte[] getQRCode(String productType) {
        if (TextUtils.isEmpty(productType)) {
            return null;
        }
        return OSNN_2.NativeGetQRCode(productType);
    }

    @Override
    public boolean requestTrialPermission() {
        return OSNN_2.NativeRequestTrialPermission();
    }

    @Override
    public boolean unbind() {
        return OSNN_2.NativeUnbind();
    }

    /**
     * With a null area, the full frame is used: a CropArea built from the same two camera values
     * getPreviewSize returns, or 640 and 480 when no camera exists, plus 0 and 0.
     */
    @Override
    public boolean setCameraArea(XYWHArea xyWHArea) {
        com.welrarex.middleware.camera.d cam = CameraManager.getInstance().getCamera();
        if (xyWHArea == null) {
            if (cam != null) {
                xyWHArea = new CropArea(cam.oSNN(), cam.Osnn(), 0, 0);
            } else {
                xyWHArea = new CropArea(640, 480, 0, 0);
            }
        }
        return OSNN_2.NativeSetCameraArea(xyWHArea);
    }

    @Override
    public Bitmap getCameraCurFrame() {
        // Returns null when the camera is closed; otherwise the result is whatever
        // CameraManager.snapshot gives.
        if (CameraManager.getInstance().isOpen()) {
            return CameraManager.getInstance().snapshot();
        }
        return null;
    }

    @Override
    public void addInitCallback(InitCallback initCallback) {
        // Null is ignored. The same callback can be added twice, and it then receives each
        // progress value twice.
        if (initCallback != null) {
            initCallbacks.add(initCallback);
        }
    }

    @Override
    public void removeInitCallback(InitCallback initCallback) {
        // List.remove takes out only the first occurrence of a callback that was added twice.
        initCallbacks.remove(initCallback);
    }

    @Override
    public XYWHArea getCameraArea() {
        return OSNN_2.NativeGetCameraArea();
    }

    @Override
    public byte[] visRecImg(boolean drawSku, String custom) {
        return OSNN_2.NativeVisRecImg(drawSku, custom);
    }

    @Override
    public String aiRecognition(ImageData imgData, int segParams, int num) {
        // Returns null without calling OSNN_2 when the image or its data is null.
        if (imgData == null) {
            return null;
        }
        byte[] data = imgData.getData();
        return data != null ? OSNN_2.NativeAiRecognition(segParams, num, imgData.getData(), imgData.getWidth(), imgData.getHeight(), imgData.getDataType(), imgData.getColorType()) : null;
    }

    @Override
    public boolean aiGalleryLearn(String itemId, String remark, boolean saveImage, int storageType) {
        // A null itemId returns false and a null remark becomes ""; the native call always gets 0
        // as its second argument.
        if (itemId == null) {
            return false;
        }
        if (remark == null) {
            remark = "";
        }
        return OSNN_2.NativeAiGalleryLearn(itemId, 0, remark, saveImage);
    }

    @Override
    public String aiFastRecognition(ImageData imgData) {
        if (imgData == null) {
            return null;
        }
        byte[] data = imgData.getData();
        return data != null ? OSNN_2.NativeAiFastRecognition(imgData.getData(), imgData.getWidth(), imgData.getHeight(), imgData.getDataType(), imgData.getColorType()) : null;
    }

    /**
     * Sends products in batches of 2000; for example 4500 products go as 2000, 2000 and 500. A
     * negative batch result is returned at once, and the earlier batches have already been sent.
     * Otherwise the batch results are added up. An empty array returns 0 without any native call.
     * synchronized keeps two callers' batches from interleaving.
     */
    @Override
    public synchronized int aiGalleryPreLearn(Product[] products, int test) {
        int result = 0;
        int batch = 0;
        int batchSize = 2000;
        int totalSize = products.length;
        while (batch < totalSize) {
            int nextBatch = Math.min(totalSize, batch + batchSize);
            Product[] subList = new Product[nextBatch - batch];
            System.arraycopy(products, batch, subList, 0, nextBatch - batch);
            int res = OSNN_2.NativeAiGalleryPreLearn(subList, test);
            if (res < 0) {
                return res;
            }
            result += res;
            batch = nextBatch;
        }
        return result;
    }

    @Override
    public boolean aiGalleryPreLearn(String folder, String delimiters) {
        // folder must be non-null and delimiters non-empty; otherwise the result is false.
        if (folder != null && !TextUtils.isEmpty(delimiters)) {
            return OSNN_2.NativePreLearn(folder, delimiters);
        }
        return false;
    }

    @Override
    public boolean aiGalleryFastLearn(String itemId, String remark, int[] ids) {
        // Requires a non-null itemId and at least one id; a null remark becomes "".
        if (itemId == null || ids == null || ids.length == 0) {
            return false;
        }
        if (remark == null) {
            remark = "";
        }
        return OSNN_2.NativeAiGalleryFastLearn(itemId, remark, ids);
    }


    @Override
    public String aiGalleryList() {
        return OSNN_2.NativeAiGalleryList();
    }

    @Override
    public boolean aiGalleryBatchLearn(String rootPath, int depth) {
        // A null or empty root path returns false. Progress of a started batch learn is read
        // through aiGalleryBatchLearnProgress.
        if (TextUtils.isEmpty(rootPath)) {
            return false;
        }
        return OSNN_2.NativeAiGalleryBatchLearn(rootPath, depth);
    }

    @Override
    public int aiGalleryBatchLearnProgress() {
        return OSNN_2.AiGalleryBatchLearnProgress();
    }

    @Override
    public boolean aiGalleryDeleteSku(String itemId, int depth) {
        if (itemId == null) {
            return false;
        }
        return OSNN_2.NativeAiGalleryDeleteSku(itemId, depth);
    }

    @Override
    public boolean aiGalleryFilterSkus(String[] skus, int num) {
        // A null or empty SKU array returns false before the native call.
        if (skus == null || skus.length == 0) {
            return false;
        }
        return OSNN_2.NativeAiGalleryFilterSkus(skus, num);
    }

    @Override
    public String exportFeature(String exportFeaturePath) {
        // Both exportFeature overloads return null for any null argument instead of calling
        // OSNN_2.
        if (exportFeaturePath == null) {
            return null;
        }
        return OSNN_2.NativeExportFeature(exportFeaturePath);
    }

    @Override
    public String exportFeature(String targetPath, String itemId) {
        if (targetPath == null || itemId == null) {
            return null;
        }
        return OSNN_2.NativeExportSkuFeature(targetPath, itemId);
    }

    @Override
    public int loadFeature(String featureFilePath) {
        // Each check returns -2: an empty path, a missing file, a directory or an unreadable file.
        // Only a readable regular file reaches NativeUnpackFeature.
        if (TextUtils.isEmpty(featureFilePath)) {
            return -2;
        }
        File file = new File(featureFilePath);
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
        return OSNN_2.NativeUnpackFeature(featureFilePath);
    }

    @Override
    public String uploadFeature() {
        return OSNN_2.NativeUploadFeature();
    }

    @Override
    public int downloadFeature(String fetchCode) {
        // A null fetch code returns -1 without a native call.
        if (fetchCode == null) {
            return -1;
        }
        return OSNN_2.NativeDownloadFeature(fetchCode);
    }

    @Override
    public boolean syncData(String server) {
        return OSNN_2.NativeSyncData(server);
    }

    @Override
    public boolean startShareData(int port) {
        return OSNN_2.NativeStartShareData(port);
    }

    @Override
    public boolean closeShareData() {
        return OSNN_2.NativeCloseShareData();
    }

    /**
     * Writes the value under BRIGHTNESS, which the constructor reads back, and applies it to the
     * camera at once; getCameraBrightness reads it back from CameraManager.
     */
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
        // Returns null when CameraManager has no camera object.
        com.welrarex.middleware.camera.d cam = CameraManager.getInstance().getCamera();
        if (cam != null) {
            return new Size(cam.oSNN(), cam.Osnn());
        }
        return null;
    }

    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule rule) {
        // Returns false only when the rule is unchanged and the camera is already open. Otherwise
        // the rule is written under CAMERA_TYPE, and the camera is closed and reopened with the
        // IDs read from CAMERA_VID and CAMERA_PID. Unlike the constructor, this open call passes
        // no camera face. The result is true whatever the reopen does.
        if (CameraManager.getInstance().getRule() == rule && CameraManager.getInstance().isOpen()) {
            return false;
        }
        com.welrarex.middleware.OSNn.OSNN_2.OSNN("CAMERA_TYPE", (long) rule.m);
        CameraManager.getInstance().setRule(rule);
        CameraManager.getInstance().close();
        CameraManager.getInstance().open(
                context,
                com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_VID", -1),
                com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_PID", -1));
        return true;
    }

    @Override
    public boolean setCameraDevice(UsbDevice device) {
        // A null device removes both stored IDs and counts as a change only when both were set,
        // that is, not -1. A device whose vendor or product ID differs is written and counts as a
        // change. When the camera changes it is closed and reopened with the new values; the
        // result reports the change.
        int curDevicePid = com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_PID", -1);
        int curVendorVid = com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_VID", -1);
        boolean changed;
        if (device == null) {
            com.welrarex.middleware.OSNn.OSNN_2.Osnn("CAMERA_PID");
            com.welrarex.middleware.OSNn.OSNN_2.Osnn("CAMERA_VID");
            changed = curDevicePid != -1 && curVendorVid != -1;
        } else if (device.getVendorId() != curVendorVid || device.getProductId() != curDevicePid) {
            com.welrarex.middleware.OSNn.OSNN_2.OSNN("CAMERA_PID", (long) device.getProductId());
            com.welrarex.middleware.OSNn.OSNN_2.OSNN("CAMERA_VID", (long) device.getVendorId());
            changed = true;
        } else {
            changed = false;
        }
        Log.e("OsaiImp", "change = " + changed);
        if (changed) {
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(context,
                    com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_VID", -1),
                    com.welrarex.middleware.OSNn.OSNN_2.OSNn("CAMERA_PID", -1));
        }
        return changed;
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
        // Activation status 1 or 2 means ready; any other status, including error codes, gives
        // false.
        int status = OSNN_2.NativeDeviceIsActivated();
        return status == 1 || status == 2;
    }


    @Override
    public FeatureInfo[] getGalleryFastInfo(String itemId) {
        // Never returns null: an empty ID or a null native result gives an empty array.
        if (!TextUtils.isEmpty(itemId)) {
            FeatureInfo[] res = OSNN_2.NativeGetGalleryFastInfo(itemId);
            if (res != null) {
                return res;
            }
        }
        return new FeatureInfo[0];
    }

    @Override
    public boolean deleteGalleryFastInfo(String feature) {
        // deleteGalleryFastInfo and clearGalleryFastInfo both return false for a null or empty
        // argument without a native call.
        if (TextUtils.isEmpty(feature)) {
            return false;
        }
        return OSNN_2.NativeDeleteGalleryFastInfo(feature);
    }

    @Override
    public boolean clearGalleryFastInfo(String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return false;
        }
        return OSNN_2.NativeClearGalleryFastInfo(itemId);
    }

    @Override
    public boolean shareDataStatus() {
        // The status of sharing started by startShareData is read from NativeSyncRunning.
        return OSNN_2.NativeSyncRunning();
    }

    @Override
    public boolean aiGalleryRenameSku(String oldSku, String newSku) {
        return OSNN_2.NativeRename(oldSku, newSku);
    }

    @Override
    public List<String> aiGalleryFastList() {
        // Gives a new mutable list each time, which is empty when the native call returns null.
        String[] res = OSNN_2.NativeGetFastLearnData();
        if (res != null) {
            return new ArrayList<>(Arrays.asList(res));
        }
        return new ArrayList<>(0);
    }

    @Override
    public String thmbyMultiName(String names, String names_lang) {
        // Returns null unless both names and the language string are non-empty.
        if (TextUtils.isEmpty(names_lang) || TextUtils.isEmpty(names)) {
            return null;
        }
        return OSNN_2.NativeThmbyMultiName(names, names_lang);
    }

    @Override
    public boolean isReadyState(IsReadyStateArg arg) {
        return OSNN_2.NativeIsReadyState(arg);
    }

    @Override
    public String findOnlineDevices(String mode) {
        // A null mode becomes "" before the native lookup.
        if (mode == null) {
            mode = "";
        }
        return OSNN_2.NativeFindonlineDevices(mode);
    }

    @Override
    public boolean enableEmptyPanDetection() {
        return OSNN_2.NativeEnableEmptyPanDetection();
    }

    @Override
    public void regIsReadyStateCallback(RecognitionCallback recCallback) {
        OSNN_2.NativeRegIsReadyStateCallback(recCallback);
    }

    // 串口开关
    @Override
    public boolean openSerial(String dev_name, int baudrate, int parity, int byte_size, int stop_bits, ProtocolType protocol_type) {
        // A null protocol or device name returns false; the protocol's type code is passed to
        // OSNN_2.
        if (protocol_type == null) {
            return false;
        }
        if (dev_name == null) {
            return false;
        }
        return OSNN_2.NativeOpenSerial(dev_name, baudrate, parity, byte_size, stop_bits, protocol_type.type);
    }

    @Override
    public boolean closeSerial() {
        return OSNN_2.NativeCloseSerial();
    }

    @Override
    public boolean asyncReadSerialData(SerialDataCallback callback) {
        // A new SerialData is passed with the callback on each call; exitAsyncReadSerialData ends
        // the read.
        return OSNN_2.NativeAsyncReadSerialData(callback, new SerialData());
    }

    @Override
    public boolean exitAsyncReadSerialData() {
        return OSNN_2.NativeExitAsyncReadSerialData();
    }

    @Override
    public int getLastErrorCode() {
        // Returns the code of the last error that the native side recorded.
        return OSNN_2.NativeGetLastError();
    }
}
