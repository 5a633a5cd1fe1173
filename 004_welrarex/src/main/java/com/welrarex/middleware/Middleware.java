/*
 * Defines the public entry point of the recognition middleware as an abstract class whose single
 * live instance is kept in a static field. Callers describe the setup through ConfigBuilder, whose
 * build step checks the context and vid and fills defaults for pid, storage path and sync port.
 * Every initialize overload ends in initialize(MiddlewareConfig), which creates the MiddlewareImp
 * on the first call and on later calls only registers the extra event callback. After that,
 * getInstance and isReady reach the instance, the abstract methods carry activation, camera,
 * recognition, learning, feature, sync-server and serial-port work, and release drops the static
 * reference.
 */
package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.callback.ActiveCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middleware.camera.AutoCamera;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.CameraManager.SelectionRule;
import com.welrarex.middleware.camera.ICamera;
import com.welrarex.middleware.camera.UsbCamera;
import com.welrarex.middleware.core.MiddlewareImp;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.ProtocolType;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Behaviour lives in a subclass; the few non-abstract methods here only supply default arguments
 * to abstract overloads or read shared state from CameraManager and PreferenceConfig.
 */
public abstract class Middleware {

    /**
     * Shared singleton that is null until the first initialize call and again after release, so
     * getInstance can return null.
     */
    private static Middleware middleware;

    /**
     * Plain holder filled by ConfigBuilder and handed to MiddlewareImp. Fields left unset keep
     * Java defaults (0, false, null), except probation and cameraFace, which start as true and the
     * back-facing camera.
     */
    protected static class MiddlewareConfig {
        public Context context;
        public String vid;
        public String pid;
        public String path;
        public int port;
        public boolean openCamera;
        public MiddlewareEventCallback callback;
        public boolean probation = true;
        public int cameraVid;
        public int cameraPid;
        public int cameraFace = Camera.CameraInfo.CAMERA_FACING_BACK;
        public int cameraApi;
        public SelectionRule rule;
        public boolean externalSo;
        public String pictureDirPath;
    }

    /**
     * Each builder owns one config object, and build returns that same object after editing it in
     * place. Setters called after build therefore still change the returned config, and a second
     * build call finds the defaults already filled.
     */
    public static class ConfigBuilder {

        private final MiddlewareConfig config;

        public ConfigBuilder() {
            config = new MiddlewareConfig();
        }

        public ConfigBuilder setContext(Context context) {
            config.context = context;
            return this;
        }

        public ConfigBuilder setVid(String vid) {
            config.vid = vid;
            return this;
        }

        public ConfigBuilder setPid(String pid) {
            config.pid = pid;
            return this;
        }

        public ConfigBuilder setPath(String path) {
            config.path = path;
            return this;
        }

        public ConfigBuilder setOpenCamera(boolean openCamera) {
            config.openCamera = openCamera;
            return this;
        }

        public ConfigBuilder setCallback(MiddlewareEventCallback callback) {
            config.callback = callback;
            return this;
        }

        public ConfigBuilder setSyncPort(int port) {
            config.port = port;
            return this;
        }

        public ConfigBuilder setCameraApi(int cameraApi) {
            config.cameraApi = cameraApi;
            return this;
        }

        public ConfigBuilder setCameraSelectionRule(SelectionRule rule) {
            config.rule = rule;
            return this;
        }

        public ConfigBuilder setCameraVid(int cameraVid) {
            config.cameraVid = cameraVid;
            return this;
        }

        public ConfigBuilder setCameraPid(int cameraPid) {
            config.cameraPid = cameraPid;
            return this;
        }

        public ConfigBuilder setCameraFace(int cameraFace) {
            config.cameraFace = cameraFace;
            return this;
        }

        public ConfigBuilder enableProbation(boolean probation) {
            config.probation = probation;
            return this;
        }

        public ConfigBuilder setExternalSo(boolean externalSo) {
            config.externalSo = externalSo;
            return this;
        }

        public ConfigBuilder setPictureDirPath(String pictureDirPath) {
            config.pictureDirPath = pictureDirPath;
            return this;
        }

        /**
         * The context check comes first because the path default further down is read from the
         * context.
         */
        public MiddlewareConfig build() {
            if (config.context == null) {
                throw new NullPointerException("context is null");
            }
            // An empty vid is rejected just like a null one, and both throw NullPointerException.
            if (TextUtils.isEmpty(config.vid)) {
                throw new NullPointerException("vid is null");
            }
            // An empty or null pid falls back to BuildConfig.pid.
            if (TextUtils.isEmpty(config.pid)) {
                config.pid = BuildConfig.pid;
            }
            // Only null triggers the default, which is the app's external files directory; an
            // empty string path is kept as given.
            if (config.path == null) {
                config.path = config.context.getExternalFilesDir(null).toString();
            }
            // Out-of-range ports, including the unset default 0, become 40064. For example,
            // setSyncPort(70000) and no call at all both yield 40064, while 8080 is kept.
            if (config.port < 1 || config.port > 65535) {
                config.port = 40064;
            }
            return config;
        }
    }

    /**
     * Shortest form with no callback. Following the chain below, it ends with port 40064, the
     * default path, BuildConfig.pid and camera opening enabled.
     */
    public static Middleware initialize(Context context, String vid) {
        return initialize(context, vid, null);
    }

    public static Middleware initialize(Context context, String vid, MiddlewareEventCallback callback) {
        return initialize(context, vid, 40064, callback);
    }

    /**
     * Passing null for the path makes build fill in the external files directory.
     */
    public static Middleware initialize(Context context, String vid, int port, MiddlewareEventCallback callback) {
        return initialize(context, vid, null, port, callback);
    }

    public static Middleware initialize(Context context, String vid, String path, int port, MiddlewareEventCallback callback) {
        // Takes the pid from BuildConfig and turns camera opening on.
        return initialize(context, vid, path, BuildConfig.pid, port, true, callback);
    }

    /**
     * Builds the config from the positional arguments, so probation keeps its true default. The
     * camera vid, pid, face, API, selection rule, externalSo and picture path stay at their
     * defaults because this route cannot set them.
     */
    public static Middleware initialize(Context context, String vid, String path, String pid, int port, boolean enableCamera, MiddlewareEventCallback callback) {
        return initialize(new ConfigBuilder()
                .setContext(context)
                .setVid(vid)
                .setPath(path)
                .setPid(pid)
                .setSyncPort(port)
                .setOpenCamera(enableCamera)
                .setCallback(callback)
                .build());
    }

    /**
     * Only the first call uses the config. Later calls ignore every field except callback, which
     * is added to the existing instance, so a second call cannot change vid, path or port.
     */
    public static Middleware initialize(MiddlewareConfig config) {
        if (middleware == null) {
            middleware = new MiddlewareImp(config);
        } else {
            middleware.addMiddlewareEventCallback(config.callback);
        }
        return middleware;
    }

    /**
     * Returns null before initialize has run or after release.
     */
    public static Middleware getInstance() {
        return middleware;
    }

    public abstract Context getContext();

    /**
     * 激活正式版
     *
     * @param code 激活码
     */
    public void activationDevice(String code) {
        activationDevice(code, "", "", "");
    }

    /**
     * 激活正式版
     *
     * @param code          激活码
     * @param storeName     店铺名称
     * @param contactPerson 联系人
     * @param contactTel    联系电话
     */
    public void activationDevice(String code, String storeName, String contactPerson, String contactTel) {
        activationDevice(code, storeName, contactPerson, contactTel, null);
    }

    /**
     * 激活正式版
     * @param code 激活码
     * @param storeName  店铺名称
     * @param contactPerson  联系人
     * @param contactTel    联系电话
     * @param callback 激活回调
     */
    public abstract void activationDevice(String code, String storeName, String contactPerson, String contactTel, ActiveCallback callback);

    public abstract void addMiddlewareEventCallback(MiddlewareEventCallback middlewareEventCallback);

    public abstract void removeMiddlewareEventCallback(MiddlewareEventCallback middlewareEventCallback);

    /**
     * 获取device序列号
     * @return  device序列号
     */
    public abstract String getDeviceSerial();

    /**
     * 设置相机亮度（中间件使用）
     * @param brightness 亮度值
     */
    public abstract void setCameraBrightness(int brightness);

    /**
     * 获取相机亮度（中间件使用）
     * @return  亮度值
     */
    public abstract int getCameraBrightness();

    /**
     * 获取预览尺寸
     * @return size
     */
    public abstract Size getPreviewSize();

    /**
     * 设置摄像头选择规则
     * @param rule  选择规则
     * @return  设置是否成功
     */
    public abstract boolean setCameraSelectionRule(SelectionRule rule);

    /**
     * 切换摄像头
     * @param device 摄像头设备
     * @return  切换是否成功
     */
    public abstract boolean setCameraDevice(UsbDevice device);

    /**
     * 获取过期时间
     *
     */
    public abstract void getDeviceExpireTime();
    /**
     * 检查中间件是否初始化完成
     *
     * @return true:中间件已初始化完成, false:未完成
     */
    protected abstract boolean ready();

    /**
     * Static check that is false when no instance exists, so callers can poll it before using
     * getInstance; otherwise it defers to the subclass's ready.
     */
    public static boolean isReady() {
        return middleware != null && middleware.ready();
    }

    /**
     * 从摄像头预览图中识别商品
     *
     * @return 返回归一化的商品坐标信息 [x0,y0,x1,y1,x2,y2,...,sku]
     */
    public String[] recognize() {
        // Delegates to the abstract overload with RecognizeConfig.DEFAULT.
        return recognize(RecognizeConfig.DEFAULT);
    }

    public abstract String[] recognize(RecognizeConfig config);


    /**
     * Applies the same default config as recognize(), but to a caller-supplied bitmap instead of
     * the camera preview.
     */
    public String[] recognizeBitmap(Bitmap bitmap) {
        return recognizeBitmap(bitmap, RecognizeConfig.DEFAULT);
    }

    public abstract String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config);

    public abstract void recognize(IsReadyStateArg arg);

    /**
     * （优化识别）获取识别结果
     *
     * @return [0]: sku; [1]: name; [2]: totalCount(总识别次数)
     */
    public abstract String[] getResults();

    /**
     * 保存当前摄像头的识别图像，不画框
     */
    public abstract boolean saveRecognizedPicture(String skuDirName);

    /**
     * 最后一次识别的图像是否上传到服务器
     *
     * @param right true: (优化识别)真正识别到了; false: 只获取结果，还未识别。仅当getResults接口调用才会使用此方法
     */
    public void update(String sku) {
        // Treats the result as a confirmed recognition (right = true) and attaches no name.
        update(sku, true, null);
    }

    public abstract void update(String sku, boolean right, String name);

    /**
     * 使用图片学习
     *
     * @param sku   商品码
     * @param image 图片
     */
    public abstract boolean learnBitmap(String sku, Bitmap image, boolean share);

    public abstract void preLearn(List<Product> productList);

    public abstract boolean preLearn(String sku, String path);

    /**
     * 删除特征
     *
     * @param sku 需要删除的特征标识
     */
    public abstract void delete(String sku);

    /**
     * 修改商品码
     *
     * @param newSku 新商品码
     * @param oldSku 旧商品码
     */
    public abstract boolean reviseSku(String newSku, String oldSku);

    public abstract boolean setCorpArea(CropArea cropArea);

    public abstract CropArea getCorpArea();

    public abstract MiddlewareInfo getMiddlewareInfo();

    /**
     * 撤销识别
     * @param sku   撤销数据
     */
    public abstract boolean revoke(String sku);

    /**
     * 释放中间件资源
     */
    public abstract void complete();

    public abstract String getModelVersion();

    /**
     * 拍照
     */
    public abstract Bitmap snapshot();

    /**
     * 拍照
     * @param bitmap 图片
     * @return  是否拍照成功
     */
    public abstract boolean snapshot(Bitmap bitmap);

    public abstract boolean setPreviewDisplay(Surface surface);

    public abstract void removePreviewDisplay(Surface surface);

    /**
     * 检查摄像头打开是否成功
     *
     * @return true:打开相机成功 false:打开相机失败
     */
    public abstract boolean isCameraOpen();

    public abstract void clearFeature();

    public abstract boolean packFeature(File file);

    public abstract int unpackFeature(File file, boolean overwrite);

    public abstract boolean downloadNewModel();

    public abstract boolean hasNewModel();

    public abstract boolean upgradeModel();

    /**
     * 获取额外保存字段.
     *
     * @param key   字段
     * @param clazz 转换类型
     * @return 字段值
     */
    public abstract Object getExtra(String key, Class clazz);


    /**
     * 获取中间件代理二维码
     *
     * @return 二维码bitmap
     */
    public abstract Bitmap getAgentQRCode();

    /**
     * 获取中间件用户二维码
     *
     * @return 二维码bitmap
     */
    public abstract Bitmap getUserQRCode();

    /**
     * 获取sdk内部保存的摄像头类
     * @return  摄像头类
     */
    public UsbDevice getCamera() {
        // Asks the shared CameraManager for its current camera and returns null when none is held.
        ICamera camera = CameraManager.getInstance().getCamera();
        if (camera == null) return null;
        // AutoCamera wraps another camera, so the wrapped camera is unwrapped and checked instead.
        if (camera instanceof AutoCamera) {
            return getCamera(((AutoCamera) camera).getCamera());
        } else {
            return getCamera(camera);
        }
    }

    /**
     * Only a UsbCamera can yield a device; any other camera type gives null.
     */
    private UsbDevice getCamera(ICamera camera) {
        if (camera instanceof UsbCamera) {
            int pid = ((UsbCamera) camera).pid;
            int vid = ((UsbCamera) camera).vid;
            // No device is returned only when both ids are -1. If just one of them is -1, the
            // camera's device is still returned.
            if (pid == -1 && vid == -1) return null;
            return ((UsbCamera) camera).getUsbDevice();
        } else {
            return null;
        }
    }

    /**
     * 解绑中间件
     */
    public abstract void unbind();

    /**
     * 获取中间件的代理信息
     *
     * @return 中间件的代理信息
     */
    public abstract StoreInfo getStoreInfo();

    public abstract void startServer(boolean network);

    public abstract void stopServer();

    public abstract boolean isServerStartup();

    public abstract boolean syncData(String json);


    public abstract List<FeatureInfo> getFastLearnFeature(String sku);

    public abstract void clearFastLearnFeature(String sku);

    public abstract List<String> getFastLearnList();

    public abstract Set<String> getSkuList();

    public abstract void deleteFastLearn(FeatureInfo featureInfo);

    /**
     * 配置英雄版模型
     *
     * @param isMnn: true 使用mnn加载模型; false 使用rknn加载模型
     */
    public abstract void configureModel(boolean isMnn);

    /**
     * 更新服务器中商店信息
     *
     * @param storeName       商店名称
     * @param phoneNumber     电话
     * @param agentPersonName 联系人
     * @return 200:成功，其他失败
     */
    public abstract int setStoreInfo(String storeName, String phoneNumber, String agentPersonName);

    /**
     * 是否是试用版
     *
     * @return true:试用版
     */
    public final boolean isProbation() {
        // Reads the PROBATION flag from PreferenceConfig and defaults to false when it was never
        // written. It does not look at the probation field of the config.
        return PreferenceConfig.decodeBoolean("PROBATION", false);
    }

    /**
     * 从数据库匹配出来的相似图片
     *
     * @param imagePath 图片目录
     * @param rectArea  裁剪区域(传空默认为全图大小)
     * @param overwrite 是否覆盖增强
     * @return [0]: sku, [1]: score, [2]: 图片路径
     */
    public abstract String[] matchPicture(String imagePath, String rectArea, boolean overwrite);

    /**
     * 从数据库匹配出来的相似图片
     *
     * @param imagePathList 图片路径列表
     * @param rectArea      裁剪区域(传空默认为全图大小)
     * @param overwrite     是否覆盖增强
     * @return Map集合. key:图片路径，value: "sku,score"
     */
    public abstract Map<String, String> matchPicture(List<String> imagePathList, String rectArea, boolean overwrite);

    public boolean openSerial(String path, int baudrate, ProtocolType protocolType) {
        // Uses common serial framing: parity 0, 8 data bits and 1 stop bit.
        return openSerial(path, baudrate, 0, 8, 1, protocolType);
    }

    public abstract boolean openSerial(String path, int baudrate, int parity, int dataBits, int stopBits, ProtocolType protocolType);

    public abstract boolean closeSerial();

    public abstract boolean asyncReadSerialData(SerialDataCallback callback);

    public abstract boolean exitAsyncReadSerialData();

    /**
     * Only clears the static reference and does not call complete on the instance. After this, the
     * next initialize builds a fresh MiddlewareImp.
     */
    public void release(){
        middleware = null;
    }
}
