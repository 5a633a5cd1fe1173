/*
 * Implements the middleware facade by handing recognition, gallery learning, device activation,
 * camera and data-sharing calls to an Osai engine built in the constructor, while PreferenceStore
 * keeps settings such as the expiry time, serial, camera choice and sync flag. The constructor
 * must run first: it initialises PreferenceStore, settles the device serial, optionally opens the
 * camera and then creates the engine, whose load progress goes to the registered callbacks.
 * Recognition calls pass their JSON reply through parseResults, which caches the rank list that
 * getResults and update read later. Activation, expiry checks, deletion, store info, unbind and
 * upgrade run on thread-pool executors and report back through the shared callback set.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.Osai;
import com.welrarex.middleware.ValueTask;
import com.welrarex.middleware.prefs.PreferenceStore;
import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.bean.FastResult;
import com.welrarex.middleware.bean.RecognitionResult;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.utils.DeviceIdUtil;
import com.welrarex.middleware.utils.DeviceInfo2;
import com.welrarex.middleware.utils.FileUtil;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.TimeUtil;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class MiddlewareImpl extends Middleware {

   /**
    * Engine behind nearly every call; it is created last in the constructor so it receives the
    * final serial.
    */
   private final Osai osai;

    private final Context context;

    /**
     * When true, getDeviceExpireTime asks the engine for trial permission if the device reports
     * state 2.
     */
    private final boolean probation;

    /**
     * Port handed to startShareData, both by startServer and when auto-sync is restored in
     * getDeviceExpireTime.
     */
    private final int port;

    /**
     * Serial settled once in the constructor and reported by getDeviceSerial and
     * getMiddlewareInfo.
     */
    private final String deviceSerial;

    /**
     * Copy-on-write, so listeners can be added or removed while worker threads iterate it; as a
     * set, adding the same callback twice registers it once.
     */
    private final Set<MiddlewareEventCallback> callbacks = new CopyOnWriteArraySet<>();

    /**
     * Holds the rank list of the most recent recognition that returned a non-empty response;
     * update() looks up indices here. It is read and written only in methods synchronized on this.
     */
    private final ArrayList<String> results = new ArrayList<>();

    /**
     * The order of steps matters: PreferenceStore.init runs before any preference read, the serial
     * is settled before the camera opens, and the engine is created last with that serial.
     */
    public MiddlewareImpl(MiddlewareConfig config) {
        new Handler(Looper.getMainLooper());

        context = config.context;
        probation = config.probation;
        port = config.port;
        if (config.callback != null) callbacks.add(config.callback);
        PreferenceStore.init(config.context, config.path);
        LogcatManager.printLogcat("==== Middleware ====");
        String sn;
        // A .c file in the app's external files directory carries a new expiry time; once read,
        // the file is deleted and the value persisted, otherwise the last persisted value is used,
        // with "0" as the default.
        File t = new File(config.context.getExternalFilesDir(null).getPath(), ".c");
        String time;
        if (t.exists()) {
            time = NativeBridge.NativeGetExpireTime(t.getPath());
            LogcatManager.printLogcat("del time file %s", t.delete());
            PreferenceStore.putString(" EXPIRE_TIME", time);
        } else {
            time = PreferenceStore.getString(" EXPIRE_TIME", "0");
        }
        // Depending on the expiry check, the serial is either the bare device serial or that
        // serial prefixed by config.pid, e.g. pid "P" and serial "123" give "P123".
        if (DeviceInfo2.checkExpireTime(config.context, time)) {
            sn = DeviceIdUtil.getSerial();
        } else {
            sn = config.pid + DeviceIdUtil.getSerial();
        }
        // The stored serial differs: reuse it when the device's MAC addresses still match
        if (!sn.equals(PreferenceStore.getString("ACTIVATION_SERIAL", sn))) {
            // Reaching this block needs a stored serial, since an absent one defaults to sn and
            // compares equal. The stored serial replaces sn when the Bluetooth MAC matches, else
            // when the WLAN MAC matches, else when neither MAC can be read; otherwise sn keeps its
            // new value.
            String s1 = DeviceInfo2.getBluetoothMac(config.context);
            String s2 = DeviceInfo2.getWlanMac();
            LogcatManager.printLogcat("sn不一致 %s %s", s1, s2);
            if (s1 != null && TextUtils.equals(s1, PreferenceStore.getString("BLUETOOTH_MAC"))) {
                LogcatManager.printLogcat("条件1符合");
                sn = PreferenceStore.getString("ACTIVATION_SERIAL");
            } else if (s2 != null && TextUtils.equals(s2, PreferenceStore.getString("WLAN0_MAC"))) {
                LogcatManager.printLogcat("条件2符合");
                sn = PreferenceStore.getString("ACTIVATION_SERIAL");
            } else if (s1 == null && s2 == null) {
                LogcatManager.printLogcat("条件3符合");
                sn = PreferenceStore.getString("ACTIVATION_SERIAL");
            }
            // The package-name check runs only for a serial of 26 or more characters, whichever
            // serial was chosen above.
            if (sn.length() >= 26) {
                DeviceInfo2.checkPackageName(config.context.getPackageName());
            }
        }
        deviceSerial = sn;
        // The camera rule comes from config if set, else from the stored CAMERA_TYPE with AUTO as
        // default; VID and PID use config values only when positive, else stored ones, else -1.
        if (config.openCamera) {
            if (config.rule == null) {
                CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(PreferenceStore.getInt("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.value)));
            } else {
                CameraManager.getInstance().setRule(config.rule);
            }
            CameraManager.getInstance().setBrightness(PreferenceStore.getInt("BRIGHTNESS", 50));
            CameraManager.getInstance().open(config.context, config.cameraVid > 0 ? config.cameraVid : PreferenceStore.getInt("CAMERA_VID", -1), config.cameraPid > 0 ? config.cameraPid : PreferenceStore.getInt("CAMERA_PID", -1));
        }
        // Each engine init progress step goes to every callback as onLoadProgressChange(progress,
        // 0).
        osai = new OsaiImpl(config.context, sn, config.pid, config.vid, new InitCallback() {
            @Override
            public void onInit(int progress) {
                for (MiddlewareEventCallback c : callbacks) c.onLoadProgressChange(progress, 0);
            }
        });
    }

    /**
     * On a non-empty reply the cache is cleared before parsing, so when the JSON fails to parse,
     * has no ai entries or has a null rank, the cache stays empty and an empty array is returned.
     * Otherwise the first ai entry's rank array is both cached and returned.
     */
    private synchronized String[] parseResults(String res) {
        if (!TextUtils.isEmpty(res)) {
            results.clear();
            RecognitionResult result = JsonUtil.fromJson(res, RecognitionResult.class);
            if (result != null && result.ai != null && result.ai.size() > 0 && result.ai.get(0).rank != null) {
                results.addAll(Arrays.asList(result.ai.get(0).rank));
                return result.ai.get(0).rank;
            }
        }
        return new String[0];
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public synchronized String[] recognize(RecognizeConfig recognizeConfig) {
        int topK, max;
        boolean sv;
        if (recognizeConfig == null) {
            topK = max = 5;
            sv = true;
        } else {
            topK = recognizeConfig.getTop_k();
            sv = recognizeConfig.isSv();
            max = topK;
        }
        return parseResults(osai.aiRecognition(sv ? 0 : topK, max));
    }

    @Override
    public String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig recognizeConfig) {
        int topK, max;
        boolean sv;
        if (recognizeConfig == null) {
            topK = max = 5;
            sv = true;
        } else {
            topK = recognizeConfig.getTop_k();
            sv = recognizeConfig.isSv();
            max = topK;
        }
        return parseResults(osai.aiRecognitionBitmap(bitmap, sv ? 0 : topK, max));
    }

    @Override
    public String[] recognizeFile(String path, RecognizeConfig recognizeConfig) {
        int topK, max;
        boolean sv;
        if (recognizeConfig == null) {
            topK = max = 5;
            sv = true;
        } else {
            topK = recognizeConfig.getTop_k();
            sv = recognizeConfig.isSv();
            max = topK;
        }
        return parseResults(osai.aiRecognitionFile(path, sv ? 0 : topK, max));
    }

    @Override
    public synchronized String[] getResults() {
        return results.toArray(new String[0]);
    }

    @Override
    public boolean saveRecognizedPicture(String path) {
        byte[] bmp = osai.visRecImg();
        if (bmp != null) return FileUtil.writeBytes(path, bmp);
        return false;
    }

    @Override
    public void update(String result, String commodityInfo) {
        int index = Arrays.asList(getResults()).indexOf(result);
        osai.aiGalleryLearn(result, Math.max(index, 0), commodityInfo);
    }

    @Override
    public void preLearn(List<Product> products) {
        if (products == null || products.isEmpty()) {
            for (MiddlewareEventCallback c : callbacks) c.onPreLearn(0);
            return;
        } else if (!ready()) {
            for (MiddlewareEventCallback c : callbacks) c.onPreLearn(-1);
            return;
        }
        ValueTask<List<Product>> runnable = new ValueTask<List<Product>>(products) {
            @Override
            public void run() {
                int ret = osai.aiGalleryPreLearn(products.toArray(new Product[0]), 0);
                for (MiddlewareEventCallback c : callbacks) {
                    c.onPreLearn(ret);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPoolExecutorUtils.executeOnOther(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public boolean learnPicture(String sku, File pic, boolean same) {
        if (same) {
            String result = osai.aiFastRecognitionFile(pic);
            FastResult fastResult = JsonUtil.fromJson(result, FastResult.class);
            if ((fastResult != null) && (fastResult.result != null) && (fastResult.result.length > 0)) {
                return osai.aiGalleryFastLearn(sku, "", new int[]{fastResult.result[0].id});
            }
        } else {
            String ai = osai.aiRecognitionFile(pic.getPath(), 0, 1);
            if (!TextUtils.isEmpty(ai)) return osai.aiGalleryLearn(sku, 0);
        }
        return false;
    }

    @Override
    public boolean learnBitmap(String sku, Bitmap bitmap, boolean same) {
        if (same) {
            String result = osai.aiFastRecognitionBitmap(bitmap);
            FastResult fastResult = JsonUtil.fromJson(result, FastResult.class);
            if ((fastResult != null) && (fastResult.result != null) && (fastResult.result.length > 0)) {
                return osai.aiGalleryFastLearn(sku, "", new int[]{fastResult.result[0].id});

            }
        } else {
            String ai = osai.aiRecognitionBitmap(bitmap, 0, 1);
            if (!TextUtils.isEmpty(ai)) return osai.aiGalleryLearn(sku, 0);
        }
        return false;
    }

    @Override
    public void activationDevice(String code, String storeName, String user, String phone) {
        ThreadPoolExecutorUtils.executeOnCore(() -> {
            int ret = osai.deviceActivate(code, storeName, user, phone) ? 0 : 7;
            for (MiddlewareEventCallback c : callbacks) c.onInit(ret);
        });
    }

    @Override
    public void removeMiddlewareEventCallback(MiddlewareEventCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public String getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public void setCameraBrightness(int brightness) {
        osai.setCameraBrightness(brightness);
    }

    @Override
    public int getCameraBrightness() {
        return osai.getCameraBrightness();
    }

    @Override
    public Size getPreviewSize() {
        return osai.getPreviewSize();
    }

    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule rule) {
        return osai.setCameraSelectionRule(rule);
    }

    @Override
    public boolean setCameraDevice(UsbDevice usbDevice) {
        return osai.setCameraDevice(usbDevice);
    }

    @Override
    public void getDeviceExpireTime() {
        ThreadPoolExecutorUtils.executeOnCore(() -> {
            int ret;
            if (osai.deviceIsActivated() == -3) {
                if (osai.osaiInit()) {
                    if (PreferenceStore.getBoolean("AUTO_START_SYNC", false)) {
                        osai.startShareData(port);
                    }
                    switch (osai.deviceIsActivated()) {
                        case -1:
                        case 0:
                        case 3:
                            ret = 1;
                            break;
                        // State 2 counts as usable only when probation is on and trial permission
                        // is granted.
                        case 2:
                            if (probation) {
                                if (osai.requestTrialPermission()) {
                                    ret = 0;
                                } else {
                                    ret = 1;
                                }
                            } else {
                                ret = 1;
                            }
                            break;
                        case -4:
                            ret = 4;
                            break;
                        case 1:
                            ret = 0;
                            break;
                        default:
                            ret = 5;
                            break;
                    }
                    // On success the PROBATION flag records whether the state, queried again after
                    // any trial request, is 2; getMiddlewareInfo reads this flag.
                    if (ret == 0)
                        PreferenceStore.putBoolean("PROBATION", osai.deviceIsActivated() == 2);
                } else {
                    ret = 5;
                }
            } else {
                // Without state -3 the engine's device info decides: -1 and 0 map to 1, 1 maps to
                // 0, and anything else to 5.
                DeviceInfo info = osai.getDeviceInfo();
                switch (info.getActivated()) {
                    case -1:
                    case 0:
                        ret = 1;
                        break;
                    case 1:
                        ret = 0;
                        break;
                    default:
                        ret = 5;
                        break;
                }
            }
            // Each callback is guarded so one throwing listener doesn't stop the rest or end the
            // pool task.
            for (MiddlewareEventCallback c : callbacks) {
                try {
                    c.onInit(ret);
                } catch (Exception e) {
                    LogcatManager.printLogcat(e);
                }
            }
        });
    }

    @Override
    protected boolean ready() {
        return osai.isReady();
    }

    @Override
    public void addMiddlewareEventCallback(MiddlewareEventCallback callback) {
        if (callback != null) callbacks.add(callback);
    }

    @Override
    public void delete(String sku) {
        // A null or empty sku is ignored; deletion runs on the core pool with mode 0 and reports
        // nothing back.
        if (!TextUtils.isEmpty(sku)) ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                osai.aiGalleryDeleteSku(sku, 0);
            }
        });
        return;
    }

    @Override
    public boolean reviseSku(String newSku, String oldSku) {
        // Note the argument order: the engine takes the old sku first, then the new one.
        return osai.aiGalleryRenameSku(oldSku, newSku);

    }

    @Override
    public boolean setCorpArea(CropArea area) {
        return osai.setCameraArea(area);
    }

    @Override
    public CropArea getCorpArea() {
        return osai.getCameraArea();
    }

    @Override
    public MiddlewareInfo getMiddlewareInfo() {
        MiddlewareInfo info = new MiddlewareInfo();
        info.setVer(osai.getSdkVersion());
        info.setDeviceSerial(deviceSerial);
        info.setSdk(String.valueOf(Build.VERSION.SDK_INT));
        info.setFirmware(Build.DISPLAY);
        info.setProbation(PreferenceStore.getBoolean("PROBATION", false));
        DeviceInfo deviceInfo = osai.getHistoryDeviceInfo();
        if (deviceInfo != null) {
            switch (osai.deviceIsActivated()) {
                case -1:
                case 1:
                case 2:
                    if (TextUtils.isEmpty(deviceInfo.getDeadline())) {
                        // No deadline: treat as never expiring
                        info.setExpireTime(7258089600000L);
                    } else {
                        info.setExpireTime(TimeUtil.toMillis(deviceInfo.getDeadline()));
                    }
                    break;
                case 0:
                    info.setExpireTime(0);
                    break;
            }
        } else {
            info.setExpireTime(0);
        }
        return info;
    }

    @Override
    public synchronized boolean revoke(String sku) {
        return osai.aiGalleryDeleteSku(sku, 1);
    }

    @Override
    public void complete() {
    }

    @Override
    public Bitmap snapshot() {
        return CameraManager.getInstance().snapshot();
    }

    @Override
    public String getModelVersion() {
        return osai.getModelVersion();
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
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                osai.aiGalleryDeleteSku("*", 0);
                for (MiddlewareEventCallback c : callbacks) c.onClearFeature();
            }
        });
    }

    @Override
    public boolean packFeature(File out) {
        if (out == null || TextUtils.isEmpty(out.getPath()))
            return false;
        if (out.exists()) out.delete();
        osai.exportFeature(out.getPath());
        return out.exists();
    }

    @Override
    public int unpackFeature(File in, boolean append) {
        if (in == null) return -2;
        if (!append) osai.aiGalleryDeleteSku("*", 0);
        return osai.unpackFeature(in.getPath());
    }

    @Override
    public boolean hasNewModel() {
        return osai.checkNewModelUpgrade() == 1;
    }

    @Override
    public boolean downloadNewModel() {
        return false;
    }

    @Override
    public void configureModel(boolean automatic) {
    }

    @Override
    public void upgradeModel() {
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                osai.upgradeModel();
            }
        });
    }

    @Override
    public Bitmap getAgentQRCode() {
        byte[] bytes = osai.getQRCode("agent");
        if (bytes != null) return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return null;
    }

    @Override
    public Bitmap getUserQRCode() {
        byte[] bytes = osai.getQRCode("user");
        if (bytes != null) return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return null;
    }

    @Override
    public void unbind() {
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                boolean unbind = osai.unbind();
                for (MiddlewareEventCallback c : callbacks) {
                    c.onUnbindDevice(unbind, 0);
                }
            }
        });
    }

    @Override
    public StoreInfo getStoreInfo() {
        // Built only from stored values, with empty strings for absent ones; no engine call is
        // made.
        return new StoreInfo(PreferenceStore.getString("STORE_NAME", ""), PreferenceStore.getString("USER_NAME", ""), PreferenceStore.getString("PHONE_NUMBER", ""));
    }

    @Override
    public void startServer(boolean autoRestart) {
        if (!ready()) return;
        PreferenceStore.putBoolean("AUTO_START_SYNC", autoRestart);
        osai.startShareData(port);
    }

    @Override
    public void stopServer() {
        PreferenceStore.putBoolean("AUTO_START_SYNC", false);
        osai.closeShareData();
    }

    @Override
    public boolean isServerStartup() {
        return osai.isServerStartup();
    }

    @Override
    public List<FeatureInfo> getFastLearnFeature(String sku) {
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
        String list = osai.aiGalleryList();
        Set<String> set = new HashSet<>();
        if (!TextUtils.isEmpty(list)) Collections.addAll(set, list.split(","));
        return set;
    }

    @Override
    public void deleteFastLearn(FeatureInfo info) {
        osai.deleteGalleryFastInfo(info.id);
    }

    @Override
    public Object getExtra(String key, Class clazz) {
        if (clazz == int.class) return PreferenceStore.getInt(key);
        if (clazz == String.class) return PreferenceStore.getString(key);
        if (clazz == long.class) return PreferenceStore.getLong(key);
        if (clazz == double.class) return PreferenceStore.getDouble(key, 0);
        if (clazz == boolean.class) return PreferenceStore.getBoolean(key, false);
        return null;
    }

    @Override
    public int setStoreInfo(String storeName, String user, String phone) {
        if (TextUtils.isEmpty(storeName)) return -1;
        if (TextUtils.isEmpty(user)) return -2;
        if (TextUtils.isEmpty(phone)) return -3;
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                boolean ret = osai.setShopInfo(storeName, user, phone);
                for (MiddlewareEventCallback c : callbacks) {
                    c.onUpdateStoreInfoResult(ret);
                }
            }
        });
        return 0;
    }

    @Override
    public void release() {
        osai.osaiUnInit();
        super.release();
    }
}
