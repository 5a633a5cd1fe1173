/*
 * Implements the Middleware API on top of an Osai instance and the CameraManager singleton,
 * turning caller requests into osai calls and passing results to the registered
 * MiddlewareEventCallback set. The constructor optionally unpacks native libraries, works out the
 * device serial from PreferenceConfig and hardware MACs, optionally opens the camera on a worker
 * thread, and builds the OsaiImp whose load-progress callback drives start-up. getDeviceExpireTime
 * runs osaiInit when osai reports state -3 and checks activation; a success code is held back
 * through loadLock, loadSuccess and callInit until loading reaches 100. Recognition methods parse
 * the returned JSON and keep the first ranked SKU list in skuCache, which getResults, update and
 * complete read or clear. Many gallery, activation and store operations run on
 * ThreadPoolExecutorUtils pools and report through callbacks instead of return values.
 */
package com.welrarex.middleware.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.BuildConfig;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.ObjectRunnable;
import com.welrarex.middleware.Osai;
import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.bean.FastResult;
import com.welrarex.middleware.bean.RecognitionResult;
import com.welrarex.middleware.callback.ActiveCallback;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.image.BitmapImageData;
import com.welrarex.middleware.utils.DeviceUtil;
import com.welrarex.middleware.utils.FileUtil;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.TimeUtil;
import com.welrarex.middleware.utils.Tool;
import com.welrarex.middleware.utils.ZipUnit;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.ProtocolType;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;
import com.welrarex.middlewareInterface.bean.XYWHArea;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 该类实现了中台接口，与SDK进行交互
 */
public final class MiddlewareImp extends Middleware {

    private static final String TAG = "Middleware";

    /**
     * Always an application-level context when an Activity was passed in, so this long-lived
     * object does not hold on to the Activity.
     */
    private final Context context;
    /**
     * Fixed once in the constructor after the serial fallback rules run; later reads by
     * getDeviceSerial and getMiddlewareInfo never recompute it.
     */
    private final String DeviceSerial;
    /**
     * Consulted only when activation state is 2 in getDeviceExpireTime, where it decides whether a
     * trial permission is requested or the code 1 is reported.
     */
    private final boolean enableProbation; // 是否允许使用试用权限
    /**
     * A copy-on-write set, so callbacks can be added or removed while worker threads iterate it,
     * and adding the same callback twice keeps one entry.
     */
    private final Set<MiddlewareEventCallback> callbacks = new CopyOnWriteArraySet<>();
    private final Osai osai;
    /**
     * Port handed to osai.startShareData, both from startServer and from the auto-start path in
     * getDeviceExpireTime.
     */
    private final int port;
    /**
     * The SKUs of the last result, read and written only in methods synchronized on this.
     */
    private final ArrayList<String> skuCache = new ArrayList<>();

    /**
     * Used only as a monitor; it makes the check of loadSuccess and the setting or clearing of
     * callInit a single step, so a success report is sent exactly once whether loading or
     * activation finishes first.
     */
    private final byte[] loadLock = new byte[0];
    /**
     * Set to true by the load-progress callback once progress reaches 100.
     */
    private boolean loadSuccess;
    /**
     * True while a successful activation check is waiting for loading to finish; the load callback
     * delivers onInit(0) and clears it.
     */
    private boolean callInit;


    /**
     * Steps run in a fixed order: the context and callback are set first, native libraries are
     * prepared before anything native is called, and PreferenceConfig.init must come before the
     * first preference read or write.
     */
    public MiddlewareImp(MiddlewareConfig builder) {
        if (builder.context instanceof Activity) {
            this.context = builder.context.getApplicationContext();
        } else {
            this.context = builder.context;
        }
        this.enableProbation = builder.probation;
        this.port = builder.port;
        if (builder.callback != null) callbacks.add(builder.callback);
        if (builder.externalSo)  externalSo();

        PreferenceConfig.init(this.context, builder.path);
        LogcatManager.printLogcat("==== Middleware ====");
        // The ".c" file in the app's external files directory is read once through native code,
        // then deleted, and its value moved into preferences; later launches fall back to the
        // stored value, or "0" if none was stored.
        File timeFile = new File(this.context.getExternalFilesDir(null).getPath(), ".c");
        String expireTime;
        if (timeFile.exists()) {
            // 将激活时间文件取出转存到内部缓存
            expireTime = OSNN.NativeGetExpireTime(timeFile.getPath());
            boolean delRet = timeFile.delete();
            LogcatManager.printLogcat("del time file %s", delRet);
            PreferenceConfig.encode(" EXPIRE_TIME", expireTime);
        } else {
            expireTime = PreferenceConfig.decodeString(" EXPIRE_TIME", "0");
        }
        // The serial is the product id followed by the Tool serial for builder.vid, unless
        // DeviceUtil.useOldSerial says the older rule (no product id prefix) applies for this
        // expire time.
        String sn;
        // 是否使用旧的设备序列号规则
        if (DeviceUtil.useOldSerial(context, expireTime)) {
            sn = Tool.getDeviceSerial(context, builder.vid);
        } else {
            sn = builder.pid + Tool.getDeviceSerial(context, builder.vid);
        }
        // 检查序列号是否与激活时保存的一致
        if (!sn.equals(PreferenceConfig.decodeString("ACTIVATION_SERIAL", sn))) {
            // Reached only when a serial was saved at activation and differs from the one just
            // computed; the default passed to decodeString is sn itself, so a device that was
            // never activated always matches.
            String bluetoothMac = DeviceUtil.getBluetoothMac(context);
            String wlanMac = DeviceUtil.getWlanMac();

            LogcatManager.printLogcat("sn不一致 %s %s", bluetoothMac, wlanMac);
            // The saved activation serial is restored if the Bluetooth MAC matches the stored one,
            // otherwise if the WLAN MAC matches, otherwise if neither MAC can be read; if none of
            // these holds, the freshly computed serial is kept.
            if (bluetoothMac != null && TextUtils.equals(bluetoothMac, PreferenceConfig.decodeString("BLUETOOTH_MAC"))) {
                LogcatManager.printLogcat("条件1符合");
                // 条件1
                sn = PreferenceConfig.decodeString("ACTIVATION_SERIAL");
            } else if (wlanMac != null && TextUtils.equals(wlanMac, PreferenceConfig.decodeString("WLAN0_MAC"))) {
                // 条件2
                LogcatManager.printLogcat("条件2符合");
                sn = PreferenceConfig.decodeString("ACTIVATION_SERIAL");
            } else if (bluetoothMac == null && wlanMac == null) {
                // 条件3
                LogcatManager.printLogcat("条件3符合");
                sn = PreferenceConfig.decodeString("ACTIVATION_SERIAL");
            }
            // Runs whether or not a fallback applied: a serial of 26 characters or more turns off
            // the old serial rule for this package.
            if (sn.length() >= 26) {
                DeviceUtil.disableUseOldSerial(context.getPackageName());
            }
        }
        this.DeviceSerial = sn;
        // With openCamera set, the selection rule comes from the builder or else from the saved
        // CAMERA_TYPE (AUTO by default), and brightness from the saved BRIGHTNESS, 50 if unset.
        if (builder.openCamera) {
            if (builder.rule == null) {
                CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(PreferenceConfig.decodeInt("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.m)));
            } else {
                CameraManager.getInstance().setRule(builder.rule);
            }
            CameraManager.getInstance().setBrightness(PreferenceConfig.decodeInt("BRIGHTNESS", 50));
            // 6.0以上动态申请权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && builder.context instanceof Activity) {
                // A runtime camera permission request is possible only when the caller passed an
                // Activity on Android 6.0 or later; with a plain Context no request is made.
                Activity activity = (Activity) builder.context;
                if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_DENIED) {
                    activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
                }
            }
            // 在子线程里打开相机，否则会卡住主线程
            ThreadPoolExecutorUtils.executeOnOther(() -> CameraManager.getInstance().open(context,
                    builder.cameraVid > 0 ? builder.cameraVid : PreferenceConfig.decodeInt("CAMERA_VID", -1),
                    builder.cameraPid > 0 ? builder.cameraPid : PreferenceConfig.decodeInt("CAMERA_PID", -1),
                    builder.cameraFace));
        }
        // The InitCallback passes every progress value on to all callbacks, tagged with
        // progressType.
        this.osai = new OsaiImp(this.context, DeviceSerial, builder.pictureDirPath, builder.pid, builder.vid, new InitCallback() {
            @Override
            public void onInit(int progress) {
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onLoadProgressChange(progress, progressType);
                }
                // onInit(100)调用后可以进行识别操作
                if (progress == 100) {
                    // If getDeviceExpireTime already found the device active and set callInit,
                    // this is where that deferred onInit(0) is sent; one callback throwing is
                    // logged and does not stop the others.
                    loadSuccess = true;
                    synchronized (loadLock) {
                        if (callInit) {
                            for (MiddlewareEventCallback callback : callbacks) {
                                try {
                                    callback.onInit(0);
                                } catch (Exception e) {
                                    LogcatManager.printLogcat(e);
                                }
                            }
                            callInit = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies native libraries from the assets folders of both ABIs into the app's files directory
     * under OSAI/<abi>, then loads them with System.load from the first ABI for which every load
     * succeeds.
     */
    private void externalSo() {
        String[] abis = new String[]{
                "armeabi-v7a",
                "arm64-v8a"
        };
        // Becomes false after the first ABI whose five libraries all load, so the second ABI is
        // still copied but not loaded; if a load throws UnsatisfiedLinkError, for instance because
        // the ABI does not match the process, the next ABI is tried and libraries already loaded
        // stay loaded.
        boolean load = true;
        for (int i = 0; i < abis.length; i++) {
            File dir = new File(context.getFilesDir().getPath(), "OSAI/"+abis[i]);
            if (!dir.exists()) dir.mkdirs();
            File libcSo = new File(dir, "libc++_shared.so");
            FileUtil.assets2Sd(context, abis[i] + "/libc++_shared.so", libcSo.getPath());
            File rknnSo = new File(dir, "librknnrt.so");
            // libc++_shared is copied on every call. Each of the other libraries is copied only
            // when the file is missing or its MD5 differs from the value listed for that ABI;
            // otherwise the file on disk is kept. The first value of each pair applies to armeabi-v7a and
            // the second to arm64-v8a.
            if (!rknnSo.exists() || !TextUtils.equals(Tool.getFileMD5String(rknnSo).toUpperCase(), i == 0 ? BuildConfig.rknnV7aMd5 : BuildConfig.rknnV8aMd5)) {
                // Copies over a missing or mismatched library so that the MD5 check on the next
                // start compares against the packaged copy.
                FileUtil.assets2Sd(context, abis[i] + "/librknnrt.so", new File(dir, "librknnrt.so").getPath());
            }
            File cryptoSo = new File(dir, "libcrypto.so");
            if (!cryptoSo.exists() || !TextUtils.equals(Tool.getFileMD5String(cryptoSo).toUpperCase(), i == 0 ? BuildConfig.cryptoV7aMd5 : BuildConfig.cryptoV8aMd5)) {
                FileUtil.assets2Sd(context, abis[i] + "/libcrypto.so", new File(dir, "libcrypto.so").getPath());
            }
            File sslSo = new File(dir, "libssl.so");
            if (!sslSo.exists() || !TextUtils.equals(Tool.getFileMD5String(sslSo).toUpperCase(), i == 0 ? BuildConfig.sslV7aMd5 : BuildConfig.sslV8aMd5)) {
                FileUtil.assets2Sd(context, abis[i] + "/libssl.so", new File(dir, "libssl.so").getPath());
            }
            File opencvSo = new File(dir, "libopencv_java4.so");
            if (!opencvSo.exists() || !TextUtils.equals(Tool.getFileMD5String(opencvSo).toUpperCase(), i == 0 ? BuildConfig.opencvV7aMd5 : BuildConfig.opencvV8aMd5)) {
                FileUtil.assets2Sd(context, abis[i] + "/libopencv_java4.so", new File(dir, "libopencv_java4.so").getPath());
            }
            if (load) {
                // 只加载第一组能成功加载的库
                try {
                    // Loaded in this order, starting with libc++_shared; the first failing load
                    // skips the rest for this ABI.
                    System.load(libcSo.getPath());
                    System.load(rknnSo.getPath());
                    System.load(cryptoSo.getPath());
                    System.load(sslSo.getPath());
                    System.load(opencvSo.getPath());
                    Log.e("MiddlewareImp", "load so success");
                    load = false;
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * @param json osai返回的识别json字符串解析
     * @return 第一组识别结果
     */
    private synchronized String[] returnResult(String json) {
        // The cache is cleared only for non-empty JSON: an empty or null string returns an empty
        // array and leaves the previous SKUs in place, while JSON that does not parse into a
        // usable first group clears the cache and returns an empty array.
        if (!TextUtils.isEmpty(json)) {
            // 结果筛选
            skuCache.clear();
            RecognitionResult recognitionResult = JsonUtil.fromJson(json, RecognitionResult.class);
            // Only the first entry of ai is used; for example a rank of {"A","B"} is copied into
            // skuCache and that same array is returned.
            if (recognitionResult != null && recognitionResult.ai != null && recognitionResult.ai.size() > 0 && recognitionResult.ai.get(0).rank != null) {
                // 默认取第一组结果
                skuCache.addAll(Arrays.asList(recognitionResult.ai.get(0).rank));
                return recognitionResult.ai.get(0).rank;
            }
        }
        return new String[]{};
    }

    /**
     * 阻塞识别,返回识别结果
     *
     * @param config 识别配置，为空时使用默认值
     */
    @Override
    public synchronized String[] recognize(RecognizeConfig config) {
        // With no config, topK is 5 and sv is true. When sv is true the second argument to
        // aiRecognition is 0, otherwise it equals topK: config top_k 3 with sv false gives (data,
        // 3, 3), the default gives (data, 0, 5).
        boolean sv = true;
        int topK = 5;
        if (config != null) {
            topK = config.getTop_k();
            sv = config.isSv();
        }
        return returnResult(osai.aiRecognition(osai.getCameraImageData(), sv ? 0 : topK, topK));
    }

    /**
     * 非阻塞识别，识别结果通过RecognitionCallback返回
     */
    @Override
    public void recognize(IsReadyStateArg stateArg) {
        // Returns at once; results arrive through recognitionCallback, which osai receives in
        // getDeviceExpireTime, and are parsed and cached by returnResult.
        osai.isReadyState(stateArg);
    }

    /**
     * 识别图片，返回识别结果
     */
    @Override
    public String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config) {
        // Same argument rules as recognize(RecognizeConfig), but on the given bitmap; this method
        // is not synchronized itself, although returnResult is, so updating the cache is still
        // serialized.
        boolean sv = true;
        int topK = 5;
        if (config != null) {
            topK = config.getTop_k();
            sv = config.isSv();
        }
        return returnResult(osai.aiRecognition(osai.getBitmapImageData(bitmap), sv ? 0 : topK, topK));
    }

    /**
     * Returns a copy of skuCache, so callers cannot change the cache through the array.
     */
    @Override
    public synchronized String[] getResults() {
        return skuCache.toArray(new String[]{});
    }

    /**
     * Writes the bytes from osai.visRecImg(false, null) to the path; returns false when osai gives
     * no data, otherwise the result of FileUtil.write.
     */
    @Override
    public boolean saveRecognizedPicture(String path) {
        byte[] data = osai.visRecImg(false, null);
        if (data != null) {
            return FileUtil.write(path, data);
        }
        return false;
    }

    /**
     * Runs on the core pool. The plu's position in the last results is sent as a rank, and a plu
     * not in the results is sent as 0: with results [A, B, C], "C" gives 2 and "X" gives 0.
     */
    @Override
    public void update(String plu, boolean state, String name) {
        ThreadPoolExecutorUtils.executeOnCore(() -> {
            int index = Arrays.asList(getResults()).indexOf(plu);
            osai.aiGalleryLearn(plu, name, state, Math.max(index, 0));
        });
    }

    /**
     * 预录入
     */
    @Override
    public void preLearn(List<Product> products) {
        // Both early exits still notify every callback: 0 for a null or empty list, -1 when osai
        // is not ready.
        if (products == null || products.isEmpty()) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onPreLearn(0);
            }
            return;
        }
        if (!ready()) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onPreLearn(-1);
            }
            return;
        }
        ObjectRunnable<?> runnable = new ObjectRunnable<List<Product>>(products) {
            @Override
            public void run() {
                int count = osai.aiGalleryPreLearn(products.toArray(new Product[]{}), 0);
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onPreLearn(count);
                }
            }
        };
        // 不允许在主线程执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPoolExecutorUtils.executeOnOther(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public boolean preLearn(String json, String userData) {
        return osai.aiGalleryPreLearn(json, userData);
    }

    /**
     * With checkExist, the bitmap is fast-recognized and the sku is bound to the id of the first
     * fast match, returning false when nothing matched. Without it, a full recognition (arguments
     * 0 and 1) runs and aiGalleryLearn(sku, 0) follows only if JSON came back. Neither path
     * touches skuCache.
     */
    @Override
    public boolean learnBitmap(String sku, Bitmap bitmap, boolean checkExist) {
        if (checkExist) {
            String result = osai.aiFastRecognition(new BitmapImageData(bitmap));
            FastResult fastResult = JsonUtil.fromJson(result, FastResult.class);
            if (fastResult != null && fastResult.result != null && fastResult.result.length > 0) {
                return osai.aiGalleryFastLearn(sku, "", new int[]{fastResult.result[0].id});
            }
        } else {
            String jsonResult = osai.aiRecognition(osai.getBitmapImageData(bitmap), 0, 1);
            if (!TextUtils.isEmpty(jsonResult)) {
                return osai.aiGalleryLearn(sku, 0);
            }
        }
        return false;
    }

    /**
     * Runs on the core pool. A successful activation clears the PROBATION flag and reports 0; a
     * failure reports 4 when osai's last error code is 6001 and 7 otherwise. The code goes to the
     * given callback only, or, when none is given, to onInit of every registered callback.
     */
    @Override
    public void activationDevice(String deviceNum, String storeName, String storePerson, String phoneNumber, ActiveCallback callback) {
        ThreadPoolExecutorUtils.executeOnCore(() -> {
            boolean result = osai.deviceActivate(deviceNum, storeName, storePerson, phoneNumber);
            if (result) {
                PreferenceConfig.encode("PROBATION", false);
            }
            int errorCode;
            if (result) {
                errorCode = 0;
            } else {
                if (osai.getLastErrorCode() == 6001) {
                    errorCode = 4;
                } else {
                    errorCode = 7;
                }
            }
            if (callback != null) {
                callback.onActive(errorCode);
            } else {
                for (MiddlewareEventCallback middlewareEventCallback : callbacks) {
                    middlewareEventCallback.onInit(errorCode);
                }
            }
        });
    }

    @Override
    public void removeMiddlewareEventCallback(MiddlewareEventCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public String getDeviceSerial() {
        return DeviceSerial;
    }

    /**
     * 修改摄像头的亮度
     */
    @Override
    public void setCameraBrightness(int brightness) {
        osai.setCameraBrightness(brightness);
    }

    /**
     * 获取摄像头亮度
     */
    @Override
    public int getCameraBrightness() {
        return osai.getCameraBrightness();
    }

    /**
     * 获取当前相机的预览尺寸
     */
    @Override
    public Size getPreviewSize() {
        return osai.getPreviewSize();
    }

    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule selectionRule) {
        return osai.setCameraSelectionRule(selectionRule);
    }

    @Override
    public boolean setCameraDevice(UsbDevice usbDevice) {
        return osai.setCameraDevice(usbDevice);
    }

    // 在线程池中进行SDK初始化并检查激活状态
    @Override
    public void getDeviceExpireTime() {
        // State -3 from deviceIsActivated leads to a full osaiInit. The ready-state callback is
        // registered whether or not init succeeds, and data sharing restarts when startServer
        // stored persist as true. State codes are then mapped to results: 1 gives 0; -1, 0 and 3
        // give 1; 2 gives 0 only with probation allowed and a granted trial request, otherwise 1;
        // -4 gives 4; anything else, or a failed init, gives 5.
        ThreadPoolExecutorUtils.executeOnCore(() -> {
            int code = 0;
            if (osai.deviceIsActivated() == -3) {
                boolean initResult = osai.osaiInit();
                osai.regIsReadyStateCallback(recognitionCallback);
                if (initResult) {
                    if (PreferenceConfig.decodeBoolean("AUTO_START_SYNC", false)) {
                        osai.startShareData(port);
                    }
                    switch (osai.deviceIsActivated()) {
                        case -1:
                        case 0:
                        case 3:
                            code = 1;
                            break;
                        case 1:
                            code = 0;
                            break;
                        case 2:
                            if (enableProbation) {
                                if (osai.requestTrialPermission()) {
                                    code = 0;
                                } else {
                                    code = 1;
                                }
                            } else {
                                code = 1;
                            }
                            break;
                        case -4:
                            code = 4;
                            break;
                        default:
                            code = 5;
                    }
                    if (code == 0) {
                        DeviceInfo info = osai.getDeviceInfo();
                        PreferenceConfig.encode("STORE_NAME", info.getShop_name());
                        PreferenceConfig.encode("USER_NAME", info.getShop_contact());
                        PreferenceConfig.encode("PHONE_NUMBER", info.getShop_phone());
                        PreferenceConfig.encode("EXTRA_THEME", info.getTheme());
                        // deviceIsActivated is asked again here, after any trial request, so
                        // PROBATION is true only when the device is still in state 2.
                        PreferenceConfig.encode("PROBATION", osai.deviceIsActivated() == 2);
                    }
                } else {
                    code = 5;
                }
            } else {
                // For any other state the stored device info is used instead. Only activated value
                // 1 gives 0 and saves store details; 2 and -4 fall into the default here and give
                // 5, unlike the branch above, and neither theme nor PROBATION is written.
                DeviceInfo info = osai.getDeviceInfo();
                switch (info.getActivated()) {
                    case -1:
                    case 0:
                    case 3:
                        code = 1;
                        break;
                    case 1:
                        PreferenceConfig.encode("STORE_NAME", info.getShop_name());
                        PreferenceConfig.encode("USER_NAME", info.getShop_contact());
                        PreferenceConfig.encode("PHONE_NUMBER", info.getShop_phone());
                        code = 0;
                        break;
                    default:
                        code = 5;
                }
            }
            // A success code waits for loading: if progress 100 was already seen, onInit(0) is
            // sent now, otherwise callInit is set and the load callback sends it. Failure codes go
            // out at once, without waiting for loading.
            if (code == 0) {
                synchronized (loadLock) {
                    if (loadSuccess) {
                        for (MiddlewareEventCallback callback : callbacks) {
                            try {
                                callback.onInit(code);
                            } catch (Exception e) {
                                LogcatManager.printLogcat(e);
                            }
                        }
                    } else {
                        callInit = true;
                    }
                }
            } else {
                for (MiddlewareEventCallback callback : callbacks) {
                    try {
                        callback.onInit(code);
                    } catch (Exception e) {
                        LogcatManager.printLogcat(e);
                    }
                }
            }
        });
    }

   /**
    * Checked by preLearn, startServer and both matchPicture methods before they call osai.
    */
   @Override
    protected boolean ready() {
        return osai.isReady();
    }

    @Override
    public void addMiddlewareEventCallback(MiddlewareEventCallback callback) {
        if (callback == null) return;
        callbacks.add(callback);
    }

    @Override
    public void delete(String plu) {
        // A null or empty plu is ignored; otherwise deletion runs on the core pool with second
        // argument 0, and no callback reports the outcome.
        if (TextUtils.isEmpty(plu)) return;
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                osai.aiGalleryDeleteSku(plu, 0);
            }
        });
    }

    @Override
    public boolean reviseSku(String newPlu, String oldPlu) {
        // Arguments are swapped on the way through: osai takes the old plu first, then the new
        // one.
        return osai.aiGalleryRenameSku(oldPlu, newPlu);
    }

    @Override
    public boolean setCorpArea(CropArea area) {
        return osai.setCameraArea(area);
    }

    @Override
    public CropArea getCorpArea() {
        // A null or empty area from osai comes back as null rather than as an empty CropArea.
        XYWHArea area = osai.getCameraArea();
        if (area == null || area.isEmpty()) {
            return null;
        }
        return new CropArea(area);
    }

    @Override
    public MiddlewareInfo getMiddlewareInfo() {
        // Version, serial, SDK level, firmware and probation flag are always filled in; the expire
        // time depends on the saved device info and the current activation state.
        MiddlewareInfo info = new MiddlewareInfo();
        info.setVer(osai.getSdkVersion());
        info.setDeviceSerial(DeviceSerial);
        info.setSdk(String.valueOf(Build.VERSION.SDK_INT));
        info.setFirmware(Build.DISPLAY);
        info.setProbation(PreferenceConfig.decodeBoolean("PROBATION", false));
        DeviceInfo deviceInfo = osai.getHistoryDeviceInfo();
        if (deviceInfo != null) {
            int state = osai.deviceIsActivated();
            // States 1, -1 and 2 use the parsed deadline, or the fixed constant when the deadline
            // is empty. State 0, or no saved device info, gives 0; any other state leaves the
            // expire time unset.
            if (state == 1 || state == -1 || state == 2) {
                if (TextUtils.isEmpty(deviceInfo.getDeadline())) {
                    info.setExpireTime(7258089600000L);
                } else {
                    info.setExpireTime(TimeUtil.toMillis(deviceInfo.getDeadline()));
                }
            } else if (state == 0) {
                info.setExpireTime(0);
            }
        } else {
            info.setExpireTime(0);
        }
        return info;
    }

    /**
     * 删除学习过的sku
     */
    @Override
    public synchronized boolean revoke(String sku) {
        // Differs from delete in passing 1 instead of 0 as the second argument and in running on
        // the caller's thread under this object's lock.
        return osai.aiGalleryDeleteSku(sku, 1);
    }

    /**
     * 清除缓存
     */
    @Override
    public synchronized void complete() {
        // Shares this object's lock with returnResult and getResults, so a clear cannot land in
        // the middle of a cache update.
        skuCache.clear();
    }

    /**
     * 摄像头拍照
     *
     * @return 拍照的原生尺寸
     */
    @Override
    public Bitmap snapshot() {
        // Goes straight to CameraManager, so it does not depend on osai being initialized.
        return CameraManager.getInstance().snapshot();
    }

    @Override
    public String getModelVersion() {
        return osai.getModelVersion();
    }

    @Override
    public boolean snapshot(Bitmap des) {
        return CameraManager.getInstance().snapshot(des);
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

    /**
     * 清理当前识别库
     */
    @Override
    public void clearFeature() {
        // "*" with 0 is passed to aiGalleryDeleteSku, the same call unpackFeature makes when
        // append is false; onClearFeature is sent afterwards from the core pool.
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                osai.aiGalleryDeleteSku("*", 0);
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onClearFeature();
                }
            }
        });
    }

    /**
     * 打包特征库
     */
    @Override
    public boolean packFeature(File zipFile) {
        // An existing file is deleted first, so the final exists check reports only whether this
        // export produced a file; the result of exportFeature itself is not used.
        if (zipFile == null || TextUtils.isEmpty(zipFile.getPath())) {
            return false;
        }
        if (zipFile.exists()) {
            zipFile.delete();
        }
        osai.exportFeature(zipFile.getPath());
        return zipFile.exists();
    }

    /**
     * 解压函数
     *
     * @param zip    特征库的Zip文件或数据库文件
     * @param append 是否保留原有特征库
     * @return 小于0，解压失败
     */
    @Override
    public int unpackFeature(File zip, boolean append) {
        // Returns -2 for a null file, a zip without middleware.db, or a database that cannot be
        // opened; -3 when unzipping throws; 0 for an empty FRESH table; -4 when no stored version
        // equals getModelVersion(); otherwise the number of rows read. Files that are not the
        // database format go to osai.loadFeature instead.
        if (zip == null) {
            return -2;
        }
        // The gallery is cleared before the file is checked, so with append false it is cleared
        // even when the import then fails.
        if (!append) {
            osai.aiGalleryDeleteSku("*", 0);
        }
        //如果是数据库的方式
        if (ZipUnit.hasKeyword(zip, "middleware.db") || TextUtils.equals("middleware.db", zip.getName())) {
            // The extension includes the dot: "feat.zip" gives ".zip" and is unpacked, while a
            // file named middleware.db gives ".db" and is opened directly, leaving file and dir
            // null.
            String ext = zip.getName().lastIndexOf(".") == -1 ? null : zip.getName().substring(zip.getName().lastIndexOf("."));
            File file = null;
            File dir = null;
            if (TextUtils.equals(".zip", ext)) {
                // The zip is copied to a timestamped file in external storage and unpacked into a
                // timestamped folder beside it; both are removed on every exit from this branch.
                file = new File(getContext().getExternalFilesDir(null), System.currentTimeMillis() + ".zip");
                FileUtil.copyFile(zip.getPath(), file.getPath());
                dir = new File(file.getParent(), String.valueOf(System.currentTimeMillis()));
                dir.mkdir();
                try {
                    // 解压zip
                    ZipUnit.unzipFileByKeyword(file, dir);
                } catch (IOException e) {
                    e.printStackTrace();
                    FileUtil.deleteDir(dir);
                    file.delete();
                    // 解压失败
                    return -3;
                }
                zip = new File(dir,"middleware.db");
                if (!zip.exists()) {
                    FileUtil.deleteDir(dir);
                    file.delete();
                    return -2;
                }
            }
            SQLiteDatabase sqLiteDatabase;
            try {
                sqLiteDatabase = SQLiteDatabase.openDatabase(zip.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            } catch (Exception e) {
                FileUtil.deleteDir(dir);
                FileUtil.deleteFile(file);
                return -2;
            }

            // GROUP BY yields each distinct VERSION once; an empty table counts as a valid import
            // and returns 0.
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT VERSION FROM FRESH GROUP BY VERSION", null);
            if (cursor.getCount() == 0) {
                //空的数据库也允许导入
                cursor.close();
                sqLiteDatabase.close();
                FileUtil.deleteDir(dir);
                FileUtil.deleteFile(file);
                return 0;
            }

            cursor.moveToFirst();
            boolean canUnpack = false;
            while (!cursor.isAfterLast()) {
                String version = cursor.getString(0);
                if (TextUtils.equals(version, getModelVersion())) {
                    canUnpack = true;
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();
            if (!canUnpack) {
                sqLiteDatabase.close();
                FileUtil.deleteDir(dir);
                FileUtil.deleteFile(file);
                return -4;
            }

            int count = 0;
            // The left join gives one row per linked picture, or a single row with a null path
            // when there is none, so a feature with several pictures is added and counted once per
            // picture.
            cursor = sqLiteDatabase.rawQuery("SELECT F.CATEGORY,F.FEATURE,F.ID,F.SCORES,F.TYPE,P.PATH,F.VERSION FROM FRESH AS F " +
                    "LEFT OUTER JOIN PIC P ON P.FID = F.ID WHERE VERSION = ? ORDER BY F.ID ", new String[]{getModelVersion()});

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String category = cursor.getString(0);
                String feature = cursor.getString(1);
                String id = cursor.getString(2);
                float[] floatArray = Tool.toFloatArray(feature);
                // count grows for every row, including rows whose feature string Tool.toFloatArray
                // cannot turn into an array and which are therefore skipped.
                if (floatArray != null) {
                    int scores;
                    int type = cursor.getInt(4);
                    // A TYPE of 0 maps to 0 when SCORES is 0 and to 1 otherwise, so SCORES 37
                    // gives 1; any non-zero TYPE maps to 2. The value goes to native code as a
                    // string.
                    if (type == 0) {
                        scores = cursor.getInt(3) == 0 ? 0 : 1;
                    } else {
                        scores = 2;
                    }
                    Log.e("OsaiImp", "添加" + category);
                    OSNN.NativeAddFeature(floatArray, id, category, cursor.getString(5), String.valueOf(scores), cursor.getString(6));
                }
                count++;
                cursor.moveToNext();
            }
            cursor.close();
            sqLiteDatabase.close();
            FileUtil.deleteDir(dir);
            FileUtil.deleteFile(file);
            return count;
        } else{
            return osai.loadFeature(zip.getPath());
        }
    }

    @Override
    public boolean downloadNewModel() {
        return false;
    }

    @Override
    public boolean hasNewModel() {
        // Only a result of exactly 1 counts as an available model.
        return osai.checkNewModelUpgrade() == 1;
    }

    @Override
    public Bitmap getAgentQRCode() {
        // Returns null when osai has no data; BitmapFactory also returns null when the bytes are
        // not a decodable image.
        byte[] data = osai.getQRCode("agent");
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;
    }

    @Override
    public Bitmap getUserQRCode() {
        byte[] data = osai.getQRCode("user");
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;
    }

    @Override
    public void unbind() {
        // Runs on the core pool and reports osai's boolean result with a fixed second argument of
        // 0.
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                boolean unbind = osai.unbind();
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onUnbindDevice(unbind, 0);
                }
            }
        });
    }

    @Override
    public StoreInfo getStoreInfo() {
        // Reads the values cached by getDeviceExpireTime and setStoreInfo, with empty strings for
        // keys never written; osai is not queried.
        return new StoreInfo(PreferenceConfig.decodeString("STORE_NAME", ""),
                PreferenceConfig.decodeString("USER_NAME", ""), PreferenceConfig.decodeString("PHONE_NUMBER", ""));
    }

    @Override
    public void startServer(boolean persist) {
        // Does nothing, not even save persist, while osai is not ready. persist is kept under
        // AUTO_START_SYNC so the next getDeviceExpireTime init starts sharing again.
        if (!ready()) return;
        PreferenceConfig.encode("AUTO_START_SYNC", persist);
        osai.startShareData(port);
    }

    @Override
    public void stopServer() {
        // Clears the persisted flag as well, so sharing does not restart on the next init.
        PreferenceConfig.encode("AUTO_START_SYNC", false);
        osai.closeShareData();
    }

    @Override
    public boolean isServerStartup() {
        return osai.shareDataStatus();
    }

    @Override
    public boolean syncData(String json) {
        return osai.syncData(json);
    }

    @Override
    public List<FeatureInfo> getFastLearnFeature(String sku) {
        // Wraps the array in a new ArrayList, so the returned list can be changed without
        // affecting osai's array.
        FeatureInfo[] info = osai.getGalleryFastInfo(sku);
        return new ArrayList<>(Arrays.asList(info));
    }

    @Override
    public void clearFastLearnFeature(String sku) {
        osai.clearGalleryFastInfo(sku);
    }

    @Override
    public List<String> getFastLearnList() {
        return osai.aiGalleryFastList();
    }

    @Override
    public Set<String> getSkuList() {
        // A null or empty list string gives an empty set; the comma-separated names go into a set,
        // so duplicates appear once.
        Set<String> skus = new HashSet<>();
        String galleryList = osai.aiGalleryList();
        if (!TextUtils.isEmpty(galleryList)) {
            Collections.addAll(skus, galleryList.split(","));
        }
        return skus;
    }

    @Override
    public void deleteFastLearn(FeatureInfo feat) {
        osai.deleteGalleryFastInfo(feat.id);
    }

    @Override
    public void configureModel(boolean useNew) {}

    @Override
    public boolean upgradeModel() {
        return osai.upgradeModel() == 1;
    }

    /**
     * 获得Activation的额外信息
     */
    @Override
    public Object getExtra(String key, Class clazz) {
        // Matches only the primitive class tokens such as int.class; boxed types like
        // Integer.class, or any other type, return null.
        if (clazz == int.class) {
            return PreferenceConfig.decodeInt(key);
        } else if (clazz == String.class) {
            return PreferenceConfig.decodeString(key);
        } else if (clazz == long.class) {
            return PreferenceConfig.decodeLong(key);
        } else if (clazz == double.class) {
            return PreferenceConfig.decodeDouble(key, 0);
        } else if (clazz == boolean.class) {
            return PreferenceConfig.decodeBoolean(key, false);
        }
        return null;
    }

    /**
     * 设置门店信息
     *
     * @return 0 已提交；-1、-2、-3 分别表示门店名、联系人、电话为空
     */
    @Override
    public int setStoreInfo(String storeName, String contactPerson, String contactTel) {
        // Checked in order, so with several empty fields only the first one's code is returned. 0
        // means only that the request was queued; the real result arrives through
        // onUpdateStoreInfoResult, and the cached preferences change only when osai accepts it.
        if (TextUtils.isEmpty(storeName)) {
            return -1;
        }
        if (TextUtils.isEmpty(contactPerson)) {
            return -2;
        }
        if (TextUtils.isEmpty(contactTel)) {
            return -3;
        }
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                boolean ret = osai.setShopInfo(storeName, contactPerson, contactTel);
                if (ret) {
                    PreferenceConfig.encode("STORE_NAME", storeName);
                    PreferenceConfig.encode("USER_NAME", contactPerson);
                    PreferenceConfig.encode("PHONE_NUMBER", contactTel);
                }
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onUpdateStoreInfoResult(ret);
                }

            }
        });
        return 0;
    }

    /**
     * thumb by name
     */
    @Override
    public String[] matchPicture(String name, String lang, boolean first) {
        // Returns null when osai is not ready, when name or lang is empty, or when osai returns
        // nothing; otherwise the ";"-separated paths for the name.
        if (!ready()) {
            return null;
        }
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(lang)) {
            return null;
        }
        String result = osai.thmbyMultiName(name, lang);
        if (result != null && !TextUtils.isEmpty(result)) {
            return result.split(";");
        } else {
            return null;
        }
    }

    @Override
    public Map<String, String> matchPicture(List<String> names, String lang, boolean first) {
        HashMap<String, String> map = new HashMap<>();
        if (!ready()) {
            return map;
        }
        if (names == null || names.size() == 0 || TextUtils.isEmpty(lang)) {
            return map;
        }
        // Each name is followed by "|", so ["a","b"] is sent as "a|b|"; the answer is split on "|"
        // and matched to names by position.
        StringBuilder stringBuilder = new StringBuilder();
        for (String name : names) {
            stringBuilder.append(name).append("|");
        }
        String answer = osai.thmbyMultiName(stringBuilder.toString(), lang);
        LogcatManager.printLogcat("thmbyMultiName %s ", answer);
        if (answer != null) {
            // String.split drops trailing empty segments, so names at the end with no match may be
            // missing from the map instead of mapped to null.
            String[] split = answer.split("\\|");
            for (int i = 0; i < split.length; i++) {
                String path = null;
                // A name with one path maps to it. With several paths it maps to the first only
                // when first is false, and with first true it maps to null; an empty segment also
                // maps to null.
                if (!TextUtils.isEmpty(split[i])) {
                    String[] paths = split[i].split(";");
                    if (paths.length == 1) {
                        path = paths[0];
                    } else if (paths.length > 1 && !first) {
                        path = paths[0];
                    }
                }
                map.put(names.get(i), path);
            }
        }
        return map;
    }

    @Override
    public boolean openSerial(String dev, int baud, int parity, int size, int stop, ProtocolType protocolType) {
        return osai.openSerial(dev, baud, parity, size, stop, protocolType);
    }

    @Override
    public boolean closeSerial() {
        return osai.closeSerial();
    }

    @Override
    public boolean asyncReadSerialData(SerialDataCallback callback) {
        return osai.asyncReadSerialData(callback);
    }

    @Override
    public boolean exitAsyncReadSerialData() {
        return osai.exitAsyncReadSerialData();
    }

    @Override
    public void release() {
        // osai is uninitialized before the base class releases its own state.
        osai.osaiUnInit();
        super.release();
    }

    /**
     * Field initializers run before the constructor body, so this callback already exists when
     * getDeviceExpireTime registers it. Each JSON result is parsed again for every callback, and
     * each pass also refreshes skuCache.
     */
    private final RecognitionCallback recognitionCallback = new RecognitionCallback() {
        @Override
        public void onRecognitionCallback(String resultJson) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onRecognition(returnResult(resultJson));
            }
        }
    };

    /**
     * Private and never reassigned in this class, so every progress report sent from the
     * constructor's InitCallback carries 0.
     */
    private int progressType = 0;
}
