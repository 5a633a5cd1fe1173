/*
 * Builds and runs the middleware on top of an Osai engine, a shared camera manager and a persisted
 * config store, and passes results to the registered event callbacks. The constructor works out
 * the device serial from a stored expire time, stored MACs and the device id. It may open the
 * camera on a worker thread, then creates the engine, whose load progress is forwarded to
 * callbacks. getDeviceExpireTime checks activation on a core thread and reports an init code. A
 * successful code is held back until the engine has reported 100% load; syncLock, initReady and
 * pendingInitNotify make sure onInit fires only once both have happened. Recognition calls parse
 * the engine's JSON into a rank array that is also kept for getResults and update.
 */
package com.welrarex.middleware.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.ArgRunnable;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.Osai;
import com.welrarex.middleware.config.ConfigStore;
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
import com.welrarex.middleware.utils.DeviceIdentityUtil;
import com.welrarex.middleware.utils.DeviceInfo2;
import com.welrarex.middleware.utils.FileCopyUtils;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.TimeUtil;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class MiddlewareImpl extends Middleware {
    /**
     * Set from config.probation; read only in getDeviceExpireTime, where activation state 2 counts
     * as success only if this is true and the engine grants trial permission.
     */
    private final boolean trialAllowed;
    /**
     * Application context when the config supplied an Activity, so this long-lived object does not
     * keep the Activity itself.
     */
    private final Context appContext;
    /**
     * Port passed to startShareData, both from startServer and from the auto-start in
     * getDeviceExpireTime.
     */
    private final int serverPort;
    /**
     * Engine that every recognition, gallery, activation, camera and serial call is delegated to;
     * created last in the constructor, once deviceId is final.
     */
    private final Osai osai;
    /**
     * Serial computed in the constructor, which is also the id handed to the engine; returned by
     * getDeviceSerial and getMiddlewareInfo.
     */
    private final String deviceSerial;
    /**
     * Copy-on-write so worker threads can iterate while callbacks are added or removed elsewhere;
     * adding the same callback twice keeps one entry.
     */
    private final Set<MiddlewareEventCallback> eventCallbacks = new CopyOnWriteArraySet<>();
    /**
     * Holds the rank list of the latest parsed recognition; update() reads it to derive the learn
     * level. It is read and written only in methods synchronized on this.
     */
    private final ArrayList<String> lastResults = new ArrayList<>();
    /**
     * Engine-side recognition listener, registered in getDeviceExpireTime after osaiInit.
     */
    private final RecognitionCallback recognitionCallback = new RecognitionCallback() {
        @Override
        public void onRecognitionCallback(String json) {
            // The JSON is parsed once per registered callback, so with no callbacks lastResults is
            // not refreshed by this path.
            Iterator<MiddlewareEventCallback> iterator = MiddlewareImpl.this.eventCallbacks.iterator();

            while (iterator.hasNext()) {
                MiddlewareEventCallback eventCallback = iterator.next();
                eventCallback.onRecognition(MiddlewareImpl.this.parseRecognitionResults(json));
            }

        }
    };

    /**
     * Set when activation succeeded before the engine reached 100% load; the progress callback
     * then sends the delayed onInit(0) and clears it. Guarded by syncLock.
     */
    private boolean pendingInitNotify;
    /**
     * Set to true once load progress reaches 100; checked under syncLock to decide whether a
     * successful activation can notify right away.
     */
    private boolean initReady;
    /**
     * Lock object for the initReady/pendingInitNotify handshake between the progress callback and
     * getDeviceExpireTime.
     */
    private final byte[] syncLock = new byte[0];

    public MiddlewareImpl(Middleware.MiddlewareConfig config) {
        // An Activity is swapped for its application context; any other context is kept as given.
        if (config.context instanceof Activity) {
            this.appContext = config.context.getApplicationContext();
        } else {
            this.appContext = config.context;
        }

        this.trialAllowed = config.probation;
        this.serverPort = config.port;
        if (config.callback != null) {
            this.eventCallbacks.add(config.callback);
        }

        // Native libraries are loaded from app storage before ConfigStore and the engine are set
        // up, so they are in place before any native call below.
        if (config.externalSo) {
            this.loadNativeLibraries();
        }

        ConfigStore.init(this.appContext, config.path);

        LogcatManager.printLogcat("==== Middleware ====");

        String deviceId;
        //判断有没有时间文件 如果有 先读取时间
        File timeFile = new File(this.appContext.getExternalFilesDir((String) null).getPath(), ".c");
        if (timeFile.exists()) {
            deviceId = NativeBridge.NativeGetExpireTime(timeFile.getPath());
            boolean bRet = timeFile.delete();
            LogcatManager.printLogcat("del time file %s", bRet);
            ConfigStore.setString(" EXPIRE_TIME", deviceId);
        } else {
            deviceId = ConfigStore.getString(" EXPIRE_TIME", "0");
        }

        // When checkExpireTime passes, the serial is the bare device id; otherwise config.pid is
        // put in front of it.
        if (DeviceIdentityUtil.checkExpireTime(this.appContext, deviceId)) {
            deviceId = DeviceInfo2.getDeviceId(this.appContext);
        } else {
            deviceId = config.pid + DeviceInfo2.getDeviceId(this.appContext);
        }

        // The default equals the computed id, so a device with no stored serial takes the branch
        // that keeps the new id.
        String sn = ConfigStore.getString("ACTIVATION_SERIAL", deviceId);
        if (!deviceId.equals(sn)) {
            //MAC 与已保存的一致(或都取不到)时沿用已保存的序列号
            String bt = DeviceIdentityUtil.getBluetoothMac(this.appContext);
            String wm = DeviceIdentityUtil.getWlanMac();
            LogcatManager.printLogcat("sn不一致 %s %s", bt, wm);
            // Only the first matching condition applies. If none matches, the newly computed id is
            // kept.
            if (bt != null && TextUtils.equals(bt, ConfigStore.getString("BLUETOOTH_MAC"))) {
                LogcatManager.printLogcat("条件1符合");
                deviceId = ConfigStore.getString("ACTIVATION_SERIAL");
            } else if (wm != null && TextUtils.equals(wm, ConfigStore.getString("WLAN0_MAC"))) {
                LogcatManager.printLogcat("条件2符合");
                deviceId = ConfigStore.getString("ACTIVATION_SERIAL");
            } else if (bt == null && wm == null) {
                LogcatManager.printLogcat("条件3符合");
                deviceId = ConfigStore.getString("ACTIVATION_SERIAL");
            }

            // Checked against whichever serial was chosen above, stored or new.
            if (deviceId.length() >= 26) {
                DeviceIdentityUtil.resetPackage(this.appContext.getPackageName());
            }
        }

        this.deviceSerial = deviceId;
        if (config.openCamera) {
            if (config.rule == null) {
                // With no rule in the config, the stored CAMERA_TYPE is used, falling back to
                // AUTO's value.
                CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(ConfigStore.getInt("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.m)));
            } else {
                CameraManager.getInstance().setRule(config.rule);
            }

            CameraManager.getInstance().setBrightness(ConfigStore.getInt("BRIGHTNESS", 50));
            // Runtime permission exists only from API 23, and requestPermissions needs an
            // Activity.
            if (Build.VERSION.SDK_INT >= 23) {
                if (config.context instanceof Activity) {
                    Activity activity = (Activity) config.context;
                    if (activity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_DENIED) {
                        activity.requestPermissions(new String[]{"android.permission.CAMERA"}, 0);
                    }
                }
            }

            // Opened on a worker thread so the constructor does not block. A positive vid/pid in
            // the config overrides the stored one, and -1 is the default when neither is set.
            ThreadPoolExecutorUtils.executeOnOther(() -> {
                CameraManager.getInstance().open(this.appContext, config.cameraVid > 0 ? config.cameraVid : ConfigStore.getInt("CAMERA_VID", -1), config.cameraPid > 0 ? config.cameraPid : ConfigStore.getInt("CAMERA_PID", -1));
            });
        }

        // The callback below may run on an engine thread; it only touches eventCallbacks and the
        // syncLock-guarded flags.
        this.osai = new OsaiImpl(this.appContext, deviceId, config.pictureDirPath, config.pid, config.vid, new InitCallback() {
            @Override
            public void onInit(int progress) {
                Iterator<MiddlewareEventCallback> iterator = MiddlewareImpl.this.eventCallbacks.iterator();

                while (iterator.hasNext()) {
                    MiddlewareEventCallback eventCallback = iterator.next();
                    eventCallback.onLoadProgressChange(progress, 0);
                }

                // initReady is set before taking the lock. getDeviceExpireTime reads it under the
                // same lock, so either it sees true and notifies itself, or it sets
                // pendingInitNotify before this block reads it.
                if (progress == 100) {
                    MiddlewareImpl.this.initReady = true;
                    synchronized (MiddlewareImpl.this.syncLock) {
                        if (MiddlewareImpl.this.pendingInitNotify) {
                            iterator = MiddlewareImpl.this.eventCallbacks.iterator();

                            while (iterator.hasNext()) {
                                MiddlewareEventCallback eventCallback = iterator.next();

                                try {
                                    eventCallback.onInit(0);
                                } catch (Exception e) {
                                    LogcatManager.printLogcat(e);
                                }
                            }

                            MiddlewareImpl.this.pendingInitNotify = false;
                        }
                    }


                }

            }
        });
    }

    //从 assets 拷贝 libc++_shared.so 与 librknnrt.so 并加载
    private void loadNativeLibraries() {
        // The index into this array picks the expected MD5 below: 0 for armeabi-v7a, 1 for
        // arm64-v8a.
        String[] abis = new String[]{"armeabi-v7a", "arm64-v8a"};
        boolean needLoad = true;

        for (int i = 0; i < abis.length; ++i) {
            String abi = abis[i];
            File targetDir = new File(this.appContext.getFilesDir().getPath(), "OSAI/" + abi);
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            File libcpp = new File(targetDir, "libc++_shared.so");
            // libc++_shared.so is copied from assets on every pass, whatever is already on disk.
            FileCopyUtils.copyFromAssets(this.appContext, abi + "/libc++_shared.so", libcpp.getPath());
            File rknn = new File(targetDir, "librknnrt.so");
            // librknnrt.so is copied again only when it is missing or its uppercased MD5 differs
            // from the expected digest for this ABI index.
            if (!rknn.exists() || !TextUtils.equals(DeviceInfo2.getFileMd5(rknn).toUpperCase(), i == 0 ? "62E80BB6EEB3C04E6D0E50879BC02523" : "716525E82144D2B09AD8A1D8C4874D49")) {
                FileCopyUtils.copyFromAssets(this.appContext, abi + "/librknnrt.so", (new File(targetDir, "librknnrt.so")).getPath());
            }

            // Both ABIs are always copied, but loading stops after the first ABI whose two
            // libraries both load. If the armeabi-v7a load throws UnsatisfiedLinkError, the
            // arm64-v8a copies are tried next.
            if (needLoad) {
                try {
                    System.load(libcpp.getPath());
                    Log.e("OsaiImp", String.format("load %s success", libcpp.getPath()));
                    System.load(rknn.getPath());
                    Log.e("OsaiImp", String.format("load %s success", rknn.getPath()));
                    needLoad = false;
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Synchronized with getResults, complete and recognize because all of them touch lastResults.
     */
    private synchronized String[] parseRecognitionResults(String jsonString) {
        // Empty input leaves the previous lastResults untouched and returns an empty array.
        // Non-empty input clears them first, so JSON that fails to parse or has no rank leaves
        // lastResults empty.
        if (!TextUtils.isEmpty(jsonString)) {
            this.lastResults.clear();
            RecognitionResult recognitionResult = JsonUtil.fromJson(jsonString, RecognitionResult.class);
            // Only the first ai entry is used; its rank array is both stored and returned.
            if (recognitionResult != null && recognitionResult.ai != null && recognitionResult.ai.size() > 0 && recognitionResult.ai.get(0).rank != null) {
                this.lastResults.addAll(Arrays.asList(recognitionResult.ai.get(0).rank));
                return recognitionResult.ai.get(0).rank;
            }
        }
        return new String[0];
    }

    @Override
    public Context getContext() {
        return this.appContext;
    }

    @Override
    public synchronized String[] recognize(RecognizeConfig config) {
        // Defaults apply when config is null. With sv true the engine gets 0 as its first count,
        // so a null config calls aiRecognition(image, 0, 5); sv false with top_k 3 calls it with
        // (3, 3).
        int topK = 5;
        boolean sv = true;
        if (config != null) {
            topK = config.getTop_k();
            sv = config.isSv();
        }

        // Captures the current camera frame and recognizes it under this object's lock, so
        // concurrent recognize calls run one at a time.
        return this.parseRecognitionResults(this.osai.aiRecognition(this.osai.getCameraImageData(), sv ? 0 : topK, topK));
    }

    @Override
    public void recognize(IsReadyStateArg arg) {
        // Forwards the argument to the engine's ready-state check; results arrive through
        // recognitionCallback rather than a return value.
        this.osai.isReadyState(arg);
    }

    @Override
    public String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config) {
        // Same count rules as recognize(RecognizeConfig), but the bitmap is used instead of a
        // camera frame. This method is not synchronized; only the parse step is.
        int topK = 5;
        boolean sv = true;
        if (config != null) {
            topK = config.getTop_k();
            sv = config.isSv();
        }

        return this.parseRecognitionResults(this.osai.aiRecognition(this.osai.getBitmapImageData(bitmap), sv ? 0 : topK, topK));
    }

    @Override
    public synchronized String[] getResults() {
        // Returns a copy of the latest parsed rank list, so changing the array does not affect
        // lastResults.
        return this.lastResults.toArray(new String[0]);
    }

    @Override
    public boolean saveRecognizedPicture(String filePath) {
        // Writes the engine's image of the last recognition to filePath; returns false if the
        // engine gives no bytes.
        byte[] imageData = this.osai.visRecImg(false, null);
        if (imageData != null) {
            return FileCopyUtils.writeBytesToFile(filePath, imageData);
        }
        return false;
    }

    @Override
    public void update(String plu, boolean deleteOld, String highWeight) {
        // The learn level is where plu sits in the last rank list. With results [A, B, C], plu C
        // gives 2, and plu Z gives -1, which is raised to 0.
        ThreadPoolExecutorUtils.executeOnCore(() -> {
            int learnLevel = Arrays.asList(getResults()).indexOf(plu);
            learnLevel = Math.max(learnLevel, 0);
            this.osai.aiGalleryLearn(plu, highWeight, deleteOld, learnLevel);
        });
    }

    @Override
    public void preLearn(final List<Product> pluImageIds) {
        // A null or empty list reports onPreLearn(0); a list given before the engine is ready
        // reports -1; otherwise the engine's result is reported.
        if (pluImageIds != null && !pluImageIds.isEmpty()) {
            if (!this.ready()) {
                Iterator<MiddlewareEventCallback> iterator = this.eventCallbacks.iterator();

                while (iterator.hasNext()) {
                    MiddlewareEventCallback eventCallback = iterator.next();
                    eventCallback.onPreLearn(-1);
                }

            } else {
                ArgRunnable<List<Product>> runnable = new ArgRunnable<List<Product>>(pluImageIds) {
                    @Override
                    public void run() {
                        int result = MiddlewareImpl.this.osai.aiGalleryPreLearn(pluImageIds.toArray(new Product[0]), 0);
                        Iterator<MiddlewareEventCallback> iterator = MiddlewareImpl.this.eventCallbacks.iterator();

                        while (iterator.hasNext()) {
                            MiddlewareEventCallback eventCallback = iterator.next();
                            eventCallback.onPreLearn(result);
                        }

                    }
                };
                // From the main thread the work moves to a worker. From any other thread it runs
                // inline, so callbacks fire before this method returns.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    ThreadPoolExecutorUtils.executeOnOther(runnable);
                } else {
                    runnable.run();
                }

            }
        } else {
            Iterator<MiddlewareEventCallback> iterator = this.eventCallbacks.iterator();

            while (iterator.hasNext()) {
                MiddlewareEventCallback eventCallback = iterator.next();
                eventCallback.onPreLearn(0);
            }

        }
    }

    @Override
    public boolean preLearn(String highWeightImageIds, String plu) {
        // Synchronous overload that forwards to the engine and returns its result without
        // notifying callbacks.
        return this.osai.aiGalleryPreLearn(highWeightImageIds, plu);
    }

    @Override
    public boolean learnBitmap(String plu, Bitmap bitmap, boolean useFastFeature) {
        // Fast path: only the first fast-recognition id is learned, with an empty high-weight
        // string; it returns false when the JSON does not parse or has no results.
        if (useFastFeature) {
            String fastResultJson = this.osai.aiFastRecognition(new BitmapImageData(bitmap));
            FastResult r = JsonUtil.fromJson(fastResultJson, FastResult.class);
            return r != null && r.result != null && r.result.length > 0 ? this.osai.aiGalleryFastLearn(plu, "", new int[]{r.result[0].id}) : false;
        } else {
            // Slow path: the bitmap is recognized with counts (0, 1) first, and aiGalleryLearn
            // runs only if that produced a non-empty result.
            String jsonResult = this.osai.aiRecognition(this.osai.getBitmapImageData(bitmap), 0, 1);
            if (!TextUtils.isEmpty(jsonResult)) {
                return this.osai.aiGalleryLearn(plu, 0);
            }
            return false;
        }
    }

    @Override
    public void activationDevice(String agent, String store, String user, String phone, final ActiveCallback activeCallback) {
        // Runs on a core thread. On success the persisted PROBATION flag is cleared.
        ThreadPoolExecutorUtils.executeOnCore(() -> {
            boolean status = this.osai.deviceActivate(agent, store, user, phone);
            if (status) {
                ConfigStore.setBoolean("PROBATION", false);
            }

            // Result code: 0 on success, 4 when the engine's last error is 6001, and 7 for any
            // other failure.
            int error = status ? 0 : (this.osai.getLastErrorCode() == 6001 ? 4 : 7);
            // A supplied ActiveCallback gets the code alone; otherwise it goes to every event
            // callback as onInit.
            if (activeCallback != null) {
                activeCallback.onActive(error);
            } else {
                Iterator iterator = this.eventCallbacks.iterator();

                while (iterator.hasNext()) {
                    MiddlewareEventCallback mMiddLewareEventCallback = (MiddlewareEventCallback) iterator.next();
                    mMiddLewareEventCallback.onInit(error);
                }
            }

        });
    }

    @Override
    public void removeMiddlewareEventCallback(MiddlewareEventCallback eventCallback) {
        this.eventCallbacks.remove(eventCallback);
    }

    @Override
    public String getDeviceSerial() {
        return this.deviceSerial;
    }

    @Override
    public void setCameraBrightness(int value) {
        this.osai.setCameraBrightness(value);
    }

    @Override
    public int getCameraBrightness() {
        return this.osai.getCameraBrightness();
    }

    @Override
    public Size getPreviewSize() {
        return this.osai.getPreviewSize();
    }

    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule rule) {
        return this.osai.setCameraSelectionRule(rule);
    }

    @Override
    public boolean setCameraDevice(UsbDevice device) {
        return this.osai.setCameraDevice(device);
    }

    @Override
    public void getDeviceExpireTime() {
        // Runs on a core thread and finishes by reporting an init code through onInit.
        ThreadPoolExecutorUtils.executeOnCore(() -> {
            int code;
            // State -3 sends this call down the full-init path: osaiInit, registering the
            // recognition listener, an optional data-share start, and a fresh state check.
            if (this.osai.deviceIsActivated() == -3) {
                boolean status = this.osai.osaiInit();
                this.osai.regIsReadyStateCallback(this.recognitionCallback);
                if (status) {
                    // AUTO_START_SYNC is written by startServer and stopServer, so a server
                    // started with restart=true comes back after the next init.
                    if (ConfigStore.getBoolean("AUTO_START_SYNC", false)) {
                        this.osai.startShareData(this.serverPort);
                    }

                    // Maps the engine state to a code: -4→4; -1, 0 and 3→1; 1→0; 2→0 only with
                    // trial allowed and granted, else 1; any other state→5.
                    switch (this.osai.deviceIsActivated()) {
                        case -4:
                            code = 4;
                            break;
                        case -1:
                        case 0:
                        case 3:
                            code = 1;
                            break;
                        case 1:
                            code = 0;
                            break;
                        case 2:
                            code = (this.trialAllowed && this.osai.requestTrialPermission()) ? 0 : 1;
                            break;
                        default:
                            code = 5;
                    }

                    // On success, shop details and theme are cached so getStoreInfo works without
                    // the engine. PROBATION records whether the state is 2.
                    if (code == 0) {
                        DeviceInfo mDeviceInfo = this.osai.getDeviceInfo();
                        ConfigStore.setString("STORE_NAME", mDeviceInfo.getShop_name());
                        ConfigStore.setString("USER_NAME", mDeviceInfo.getShop_contact());
                        ConfigStore.setString("PHONE_NUMBER", mDeviceInfo.getShop_phone());
                        ConfigStore.setString("EXTRA_THEME", mDeviceInfo.getTheme());
                        ConfigStore.setBoolean("PROBATION", this.osai.deviceIsActivated() == 2);
                    }
                } else {
                    code = 5;
                }
            } else {
                // When init is not pending, the cached device info decides: activated state 1
                // refreshes the stored shop details and gives code 0. Unlike the branch above,
                // this path does not write the theme or PROBATION.
                DeviceInfo mDeviceInfo = this.osai.getDeviceInfo();
                switch (mDeviceInfo.getActivated()) {
                    case -1:
                    case 0:
                    case 3:
                        code = 1;
                        break;
                    case 1:
                        ConfigStore.setString("STORE_NAME", mDeviceInfo.getShop_name());
                        ConfigStore.setString("USER_NAME", mDeviceInfo.getShop_contact());
                        ConfigStore.setString("PHONE_NUMBER", mDeviceInfo.getShop_phone());
                        code = 0;
                        break;
                    default:
                        code = 5;
                }
            }

            // Success is delivered at once only after the engine reports 100% load; otherwise it
            // is deferred through pendingInitNotify. Failure codes are sent straight away.
            if (code == 0) {
                synchronized (this.syncLock) {
                    if (this.initReady) {
                        Iterator iterator = this.eventCallbacks.iterator();

                        while (iterator.hasNext()) {
                            MiddlewareEventCallback mMiddLewareEventCallback = (MiddlewareEventCallback) iterator.next();

                            // Each listener is wrapped so one throwing callback does not stop the
                            // others or the worker.
                            try {
                                mMiddLewareEventCallback.onInit(code);
                            } catch (Exception e) {
                                LogcatManager.printLogcat(e);
                            }
                        }
                    } else {
                        this.pendingInitNotify = true;
                    }
                }
            } else {
                Iterator iterator = this.eventCallbacks.iterator();

                while (iterator.hasNext()) {
                    MiddlewareEventCallback mMiddLewareEventCallback = (MiddlewareEventCallback) iterator.next();

                    try {
                        mMiddLewareEventCallback.onInit(code);
                    } catch (Exception e) {
                        LogcatManager.printLogcat(e);
                    }
                }
            }

        });
    }

    @Override
    protected boolean ready() {
        // Readiness comes from the engine alone; preLearn, matchPicture and startServer check it.
        return this.osai.isReady();
    }

    @Override
    public void addMiddlewareEventCallback(MiddlewareEventCallback eventCallback) {
        // Null is ignored, so the set never contains null.
        if (eventCallback != null) {
            this.eventCallbacks.add(eventCallback);
        }
    }

    @Override
    public void delete(final String plu) {
        // An empty or null plu is ignored. Deletion runs on a core thread with mode 0, so this
        // returns before it finishes.
        if (!TextUtils.isEmpty(plu)) {
            ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
                @Override
                public void run() {
                    MiddlewareImpl.this.osai.aiGalleryDeleteSku(plu, 0);
                }
            });
        }

    }

    @Override
    public boolean reviseSku(String newPlu, String oldPlu) {
        // The engine takes the old name first, the reverse of this method's parameter order.
        return this.osai.aiGalleryRenameSku(oldPlu, newPlu);
    }

    @Override
    public boolean setCorpArea(CropArea area) {
        return this.osai.setCameraArea(area);
    }

    @Override
    public CropArea getCorpArea() {
        // A null engine area is passed through as null; otherwise it is wrapped in a CropArea.
        XYWHArea xywhArea = this.osai.getCameraArea();
        return xywhArea == null ? null : new CropArea(xywhArea);
    }

    @Override
    public MiddlewareInfo getMiddlewareInfo() {
        MiddlewareInfo mMiddlewareInfo = new MiddlewareInfo();
        mMiddlewareInfo.setVer(this.osai.getSdkVersion());
        mMiddlewareInfo.setDeviceSerial(this.deviceSerial);
        mMiddlewareInfo.setSdk(String.valueOf(Build.VERSION.SDK_INT));
        mMiddlewareInfo.setFirmware(Build.DISPLAY);
        mMiddlewareInfo.setProbation(ConfigStore.getBoolean("PROBATION", false));
        // Expire time depends on the engine state: -1, 1 and 2 use the deadline, or the fixed
        // constant when it is empty; 0 or missing history gives 0; other states leave it unset
        // here.
        DeviceInfo deviceInfo = this.osai.getHistoryDeviceInfo();
        if (deviceInfo != null) {
            switch (this.osai.deviceIsActivated()) {
                case -1:
                case 1:
                case 2:
                    if (TextUtils.isEmpty(deviceInfo.getDeadline())) {
                        mMiddlewareInfo.setExpireTime(7258089600000L);
                    } else {
                        mMiddlewareInfo.setExpireTime(TimeUtil.toMillis(deviceInfo.getDeadline()));
                    }
                    break;
                case 0:
                    mMiddlewareInfo.setExpireTime(0L);
            }
        } else {
            mMiddlewareInfo.setExpireTime(0L);
        }

        return mMiddlewareInfo;
    }

    @Override
    public synchronized boolean revoke(String sku) {
        // Unlike delete, this runs at once under the object's lock and passes mode 1.
        return this.osai.aiGalleryDeleteSku(sku, 1);
    }

    @Override
    public synchronized void complete() {
        // Clears the stored rank list, so a following update uses learn level 0 for any plu.
        this.lastResults.clear();
    }

    @Override
    public Bitmap snapshot() {
        return CameraManager.getInstance().snapshot();
    }

    @Override
    public String getModelVersion() {
        return this.osai.getModelVersion();
    }

    @Override
    public boolean snapshot(Bitmap bitmap) {
        return CameraManager.getInstance().snapshot(bitmap);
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
    public void clearFeature() {
        // Gallery clearing with "*" runs on a core thread; onClearFeature fires after it, whatever
        // the outcome.
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                MiddlewareImpl.this.osai.aiGalleryDeleteSku("*", 0);
                Iterator<MiddlewareEventCallback> iterator = MiddlewareImpl.this.eventCallbacks.iterator();

                while (iterator.hasNext()) {
                    MiddlewareEventCallback eventCallback = iterator.next();
                    eventCallback.onClearFeature();
                }

            }
        });
    }

    @Override
    public boolean packFeature(File featurePackageDir) {
        // A null file or empty path returns false without calling the engine.
        if (featurePackageDir != null && !TextUtils.isEmpty(featurePackageDir.getPath())) {
            // Any existing entry is deleted first, so the existence check after export reflects
            // the new export.
            if (featurePackageDir.exists()) {
                featurePackageDir.delete();
            }

            this.osai.exportFeature(featurePackageDir.getPath());
            return featurePackageDir.exists();
        } else {
            return false;
        }
    }

    @Override
    public int unpackFeature(File featurePackageDir, boolean append) {
        // A null file returns -2. Without append the gallery is cleared with "*" before loading;
        // otherwise the loaded features are added to what is there.
        if (featurePackageDir == null) {
            return -2;
        } else {
            if (!append) {
                this.osai.aiGalleryDeleteSku("*", 0);
            }

            return this.osai.loadFeature(featurePackageDir.getPath());
        }
    }

    @Override
    public boolean downloadNewModel() {
        return false;
    }

    @Override
    public boolean hasNewModel() {
        // Only an engine result of 1 counts as a new model; any other value is false.
        return this.osai.checkNewModelUpgrade() == 1;
    }

    @Override
    public Bitmap getAgentQRCode() {
        // Null bytes give null, and BitmapFactory also returns null for bytes it cannot decode.
        byte[] bytes = this.osai.getQRCode("agent");
        return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
    }

    @Override
    public Bitmap getUserQRCode() {
        byte[] bytes = this.osai.getQRCode("user");
        return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
    }

    @Override
    public void unbind() {
        // Runs on a core thread; each callback gets the engine's boolean result with a second
        // argument of 0.
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                boolean result = MiddlewareImpl.this.osai.unbind();
                Iterator<MiddlewareEventCallback> iterator = MiddlewareImpl.this.eventCallbacks.iterator();

                while (iterator.hasNext()) {
                    MiddlewareEventCallback eventCallback = iterator.next();
                    eventCallback.onUnbindDevice(result, 0);
                }

            }
        });
    }

    @Override
    public StoreInfo getStoreInfo() {
        // Read from the config cache filled by activation checks and setStoreInfo, with empty
        // strings when nothing is stored.
        return new StoreInfo(ConfigStore.getString("STORE_NAME", ""), ConfigStore.getString("USER_NAME", ""), ConfigStore.getString("PHONE_NUMBER", ""));
    }

    @Override
    public void startServer(boolean restart) {
        // Does nothing before the engine is ready. The restart flag is persisted so
        // getDeviceExpireTime restarts sharing after the next init.
        if (this.ready()) {
            ConfigStore.setBoolean("AUTO_START_SYNC", restart);
            this.osai.startShareData(this.serverPort);
        }
    }

    @Override
    public void stopServer() {
        // The flag is cleared before closing, so the next init does not restart sharing.
        ConfigStore.setBoolean("AUTO_START_SYNC", false);
        this.osai.closeShareData();
    }

    @Override
    public boolean isServerStartup() {
        return this.osai.shareDataStatus();
    }

    @Override
    public boolean syncData(String ip) {
        return this.osai.syncData(ip);
    }

    @Override
    public List<FeatureInfo> getFastLearnFeature(String sku) {
        FeatureInfo[] infos = this.osai.getGalleryFastInfo(sku);
        // Copied into an ArrayList so the caller gets a list it can resize.
        return new ArrayList<>(Arrays.asList(infos));
    }

    @Override
    public void clearFastLearnFeature(String sku) {
        this.osai.clearGalleryFastInfo(sku);
    }

    @Override
    public List<String> getFastLearnList() {
        return this.osai.aiGalleryFastList();
    }

    @Override
    public Set<String> getSkuList() {
        Set<String> skuSet = new HashSet<>();
        // The engine returns a comma-separated string; duplicates collapse in the set, and an
        // empty or null string gives an empty set.
        String listStr = this.osai.aiGalleryList();
        if (!TextUtils.isEmpty(listStr)) {
            Collections.addAll(skuSet, listStr.split(","));
        }
        return skuSet;
    }

    @Override
    public void deleteFastLearn(FeatureInfo fastLearn) {
        this.osai.deleteGalleryFastInfo(fastLearn.id);
    }

    @Override
    public void configureModel(boolean settingModel) {
    }

    @Override
    public boolean upgradeModel() {
        return this.osai.upgradeModel() == 1;
    }

    @Override
    public Object getExtra(String key, Class clazz) {
        // Only primitive class tokens match, such as int.class via Integer.TYPE. Passing
        // Integer.class falls through to the final branch and returns null.
        if (clazz == Integer.TYPE) {
            return ConfigStore.getInt(key);
        } else if (clazz == String.class) {
            return ConfigStore.getString(key);
        } else if (clazz == Long.TYPE) {
            return ConfigStore.getLong(key);
        } else if (clazz == Double.TYPE) {
            return ConfigStore.getDouble(key, 0);
        } else {
            return clazz == Boolean.TYPE ? ConfigStore.getBoolean(key, false) : null;
        }
    }

    @Override
    public int setStoreInfo(String shop_name, String contact_user, String contact_phone) {
        // Checks run in order and the first empty field decides: -1 shop, -2 contact, -3 phone. A
        // return of 0 only means the update was queued; the outcome arrives through
        // onUpdateStoreInfoResult.
        if (TextUtils.isEmpty(shop_name)) {
            return -1;
        } else if (TextUtils.isEmpty(contact_user)) {
            return -2;
        } else if (TextUtils.isEmpty(contact_phone)) {
            return -3;
        } else {
            ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
                @Override
                public void run() {
                    boolean result = MiddlewareImpl.this.osai.setShopInfo(shop_name, contact_user, contact_phone);
                    // The local cache is written only after the engine accepts the update, so
                    // getStoreInfo never shows rejected values.
                    if (result) {
                        ConfigStore.setString("STORE_NAME", shop_name);
                        ConfigStore.setString("USER_NAME", contact_user);
                        ConfigStore.setString("PHONE_NUMBER", contact_phone);
                    }

                    Iterator<MiddlewareEventCallback> iterator = MiddlewareImpl.this.eventCallbacks.iterator();

                    while (iterator.hasNext()) {
                        MiddlewareEventCallback eventCallback = iterator.next();
                        eventCallback.onUpdateStoreInfoResult(result);
                    }

                }
            });
            return 0;
        }
    }

    @Override
    public String[] matchPicture(String names, String theme, boolean useMultiImageId) {
        // Returns null when the engine is not ready, when an input is empty, or when the engine
        // returns nothing; otherwise the result is split on ';'.
        if (!this.ready()) {
            return null;
        } else if (!TextUtils.isEmpty(names) && !TextUtils.isEmpty(theme)) {
            String ret = this.osai.thmbyMultiName(names, theme);
            if (ret != null && !TextUtils.isEmpty(ret)) {
                return ret.split(";");
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Map<String, String> matchPicture(List<String> imageIdList, String name, boolean isTop) {
        Map<String, String> matchKVs = new HashMap<>();
        if (!this.ready()) {
            return matchKVs;
        } else if (imageIdList != null && imageIdList.size() != 0 && !TextUtils.isEmpty(name)) {
            StringBuilder builder = new StringBuilder();

            // The loop adds '|' after every id, so ["a","b"] becomes "a|b|".
            for (Iterator<String> iterator = imageIdList.iterator(); iterator.hasNext(); builder.append("|")) {
                String id = iterator.next();
                builder.append(id);
            }

            String ret = this.osai.thmbyMultiName(builder.toString(), name);
            LogcatManager.printLogcat("thmbyMultiName %s ", ret);
            if (ret != null) {
                // Each '|' segment belongs to the id at the same index. One ';' candidate is
                // always taken. With several, the first is taken only when isTop is false, so
                // isTop true maps an ambiguous id to null.
                String[] results = ret.split("\\|");

                for (int i = 0; i < results.length; ++i) {
                    String result = null;
                    if (!TextUtils.isEmpty(results[i])) {
                        String[] split = results[i].split(";");
                        if (split.length == 1) {
                            result = split[0];
                        } else if (split.length > 1 && !isTop) {
                            result = split[0];
                        }
                    }

                    matchKVs.put(imageIdList.get(i), result);
                }
            }

            return matchKVs;
        } else {
            return matchKVs;
        }
    }

    @Override
    public boolean openSerial(String device, int rate, int parity, int size, int stop, ProtocolType protocolType) {
        return this.osai.openSerial(device, rate, parity, size, stop, protocolType);
    }

    @Override
    public boolean closeSerial() {
        return this.osai.closeSerial();
    }

    @Override
    public boolean asyncReadSerialData(SerialDataCallback cb) {
        return this.osai.asyncReadSerialData(cb);
    }

    @Override
    public boolean exitAsyncReadSerialData() {
        return this.osai.exitAsyncReadSerialData();
    }

    @Override
    public void release() {
        // The engine is uninitialized before the base class releases its own state.
        this.osai.osaiUnInit();
        super.release();
    }
}
