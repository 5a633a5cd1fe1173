package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.preference.PreferenceStore;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.CameraWrapper;
import com.welrarex.middleware.camera.Camera;
import com.welrarex.middleware.camera.UsbCameraDevice;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * 调用 SDK 类
 *
 */
public abstract class Middleware {

    /**
     * Plain holder filled in by ConfigBuilder. probation starts as true, the camera fields start
     * at 0 and rule starts as null when unset. build() fills in defaults only for pid, path and
     * port.
     */
    protected static class MiddlewareConfig {
        public Context context;
        public String vid;
        public String pid;
        public String path;
        public int port;
        public MiddlewareEventCallback callback;
        public boolean probation = true;
        public boolean openCamera;
        public int cameraApi;
        public int cameraVid;
        public int cameraPid;
        public CameraManager.SelectionRule rule;
    }

    /**
     * Each builder owns one config object and every setter changes it in place, so build() returns
     * that same instance on every call, not a copy.
     */
    public static class ConfigBuilder {
        private final MiddlewareConfig config = new MiddlewareConfig();

        public ConfigBuilder setContext(Context context) {
            this.config.context = context;
            return this;
        }

        /**
         * Vid 即 License KEY 个性化 ID，即AI 加持ID
         *
         * @param vid
         * @return
         */
        public ConfigBuilder setVid(String vid) {
            this.config.vid = vid;
            return this;
        }

        /**
         * Pid 使用场景ID（默认：商品陈列识别：03）
         *
         * @param pid
         * @return
         */
        public ConfigBuilder setPid(String pid) {
            this.config.pid = pid;
            return this;
        }

        /**
         * 自定义存储路径
         *
         * @param path
         * @return
         */
        public ConfigBuilder setPath(String path) {
            this.config.path = path;
            return this;
        }

        /**
         * 是否打开摄像头
         *
         * @param open
         * @return
         */
        public ConfigBuilder setOpenCamera(boolean open) {
            this.config.openCamera = open;
            return this;
        }

        /**
         * 统一事件回调
         *
         * @param callback
         * @return
         */
        public ConfigBuilder setCallback(MiddlewareEventCallback callback) {
            this.config.callback = callback;
            return this;
        }

        /**
         * 设置互传端口（默认：40064）
         *
         * @param port
         * @return
         */
        public ConfigBuilder setSyncPort(int port) {
            this.config.port = port;
            return this;
        }

        /**
         * 设置摄像头 Camera api
         *
         * @param api
         * @return
         */
        public ConfigBuilder setCameraApi(int api) {
            this.config.cameraApi = api;
            return this;
        }

        /**
         * 设置相机选择规则
         *
         * @param rule
         * @return
         */
        public ConfigBuilder setCameraSelectionRule(CameraManager.SelectionRule rule) {
            this.config.rule = rule;
            return this;
        }

        /**
         * 设置指定相机 vendorId（仅 Usb Camera）
         *
         * @param cameraVid
         * @return
         */
        public ConfigBuilder setCameraVid(int cameraVid) {
            this.config.cameraVid = cameraVid;
            return this;
        }

        /**
         * 设置指定相机 productId（仅 Usb Camera）
         *
         * @param cameraPid
         * @return
         */
        public ConfigBuilder setCameraPid(int cameraPid) {
            this.config.cameraPid = cameraPid;
            return this;
        }

        /**
         * 启用试用模式
         *
         * @param enable
         * @return
         */
        public ConfigBuilder enableProbation(boolean enable) {
            this.config.probation = enable;
            return this;
        }

        /**
         * Validates the config and fills defaults in place. A null or empty vid both throw
         * NullPointerException. An empty pid becomes "03", the same value as BuildConfig.pid.
         */
        public MiddlewareConfig build() {
            if (this.config.context == null)
                throw new NullPointerException("context is null");
            if (TextUtils.isEmpty(this.config.vid))
                throw new NullPointerException("vid is null");
            if (TextUtils.isEmpty(this.config.pid))
                this.config.pid = "03";
            // Only null is replaced here; an empty path string is kept as it is.
            if (this.config.path == null)
                this.config.path = this.config.context.getExternalFilesDir(null).toString();
            // Any port outside 1..65535, including the unset value 0, falls back to 40064. For
            // example, setSyncPort(70000) yields 40064.
            if (this.config.port < 1 || this.config.port > 65535)
                this.config.port = 40064;
            return this.config;
        }

    }


    /**
     * Process-wide instance. It is null before the first initialize() and again after release().
     */
    private static Middleware middleware;

    /**
     * Shortest form: no callback, port 40064, the default storage path, the pid from BuildConfig
     * and the camera opened.
     */
    public static Middleware initialize(Context context, String vid) {
        return initialize(context, vid, null);
    }

    public static Middleware initialize(Context context, String vid, MiddlewareEventCallback callback) {
        return initialize(context, vid, 40064, callback);
    }

    public static Middleware initialize(Context context, String vid, int port, MiddlewareEventCallback callback) {
        return initialize(context, vid, null, port, callback);
    }

    public static Middleware initialize(Context context,
                                        String vid,
                                        String path,
                                        int port,
                                        MiddlewareEventCallback callback) {
        // Passes true for openCamera. probation keeps its default of true, and the camera API, ids
        // and selection rule stay unset.
        return initialize(context, vid, path, BuildConfig.pid, port, true, callback);
    }

    public static Middleware initialize(Context context,
                                        String vid,
                                        String path,
                                        String pid,
                                        int port,
                                        boolean openCamera,
                                        MiddlewareEventCallback callback) {
        return initialize(new ConfigBuilder()
                .setContext(context)
                .setVid(vid)
                .setPath(path)
                .setPid(pid)
                .setSyncPort(port)
                .setOpenCamera(openCamera)
                .setCallback(callback)
                .build());
    }

    /**
     * Only the first call builds a MiddlewareImpl. Later calls ignore every field of config except
     * callback, which is added to the existing instance even when it is null. A different vid,
     * path or port therefore has no effect until release() clears the instance.
     */
    public static Middleware initialize(MiddlewareConfig config) {
        if (null == middleware) {
            middleware = new MiddlewareImpl(config);
        } else {
            middleware.addMiddlewareEventCallback(config.callback);
        }
        return middleware;
    }

    /**
     * 获取 Middleware 单例
     *
     * @return
     */
    public static Middleware getInstance() {
        return middleware;
    }

    /**
     * 是否可用
     * 当底层服务及模型初始化完毕，可用状态为 true
     *
     */
    public static boolean isReady() {
        // Returns false both when no instance exists and when the instance is not yet ready, so
        // callers need no null check first.
        return middleware != null && middleware.ready();
    }

    public abstract Context getContext();

    /**
     * 添加一个 MiddlewareEventCallback
     *
     * @param callback
     */
    public abstract void addMiddlewareEventCallback(MiddlewareEventCallback callback);

    /**
     * 移除一个 MiddlewareEventCallback
     *
     * @param callback
     */
    public abstract void removeMiddlewareEventCallback(MiddlewareEventCallback callback);

    /**
     * 设备激活
     *
     * @param code
     */
    public void activationDevice(String code) {
        // The code goes in as the first argument, with empty strings for the other three.
        activationDevice(code, "", "", "");
    }

    /**
     * 设备激活
     *
     * @param expireTime
     * @param address
     * @param agent
     * @param user
     */
    public abstract void activationDevice(String expireTime, String address, String agent, String user);

    /**
     * 获取设备序列号
     *
     * @return 有序列号，且已激活返回序列号，否则返回 null
     */
    public abstract String getDeviceSerial();

    /**
     * 获取相机 UsbDevice 对象
     *
     * @return UsbDevice 对象
     */
    public UsbDevice getCamera() {
        // A CameraWrapper is unwrapped one level before the USB check; any other camera is checked
        // as it is.
        Camera camera = CameraManager.getInstance().getCamera();
        if (camera == null)
            return (null);
        if (camera instanceof CameraWrapper) {
            return (getCamera(((CameraWrapper) camera).getWrappedCamera()));
        }
        return (getCamera(camera));
    }

    /**
     * Returns null for a non-USB camera, and for a USB camera whose productId and vendorId are
     * both -1. If only one of them is -1, the device is still returned.
     */
    private UsbDevice getCamera(Camera camera) {
        if (camera instanceof UsbCameraDevice) {
            int pid = ((UsbCameraDevice) camera).productId;
            int vid = ((UsbCameraDevice) camera).vendorId;
            if (pid == -1 && vid == -1)
                return (null);
            return (((UsbCameraDevice) camera).getUsbDevice());
        }
        return (null);
    }

    /**
     * 设置相机预览回调 亮度值及数据
     * 仅 Usb Camera
     *
     * @param brightness
     */
    public abstract void setCameraBrightness(int brightness);

    /**
     * 取当前相机亮度值
     * 仅 Usb Camera
     *
     * @return
     */
    public abstract int getCameraBrightness();

    /**
     * 获取摄像头分辨率
     *
     * @return
     */
    public abstract Size getPreviewSize();

    /**
     * 设置相机选择规则
     * 例如，同时存在摄像头 A、B。A 优先级为 10 、B 优先级为 20。 当选择规则为 SELECTION_PRIORITY 摄像头选用 A。
     * 当选择规则为 SELECTION_REVERSE_PRIORITY 摄像头选用 B。
     * 需要重新选择摄像头
     *
     * @param rule
     * @return 返回true设执行成功，否则设置失败
     */
    public abstract boolean setCameraSelectionRule(CameraManager.SelectionRule rule);

    /**
     * 设置指定相机
     * 需要重新选择摄像头
     *
     * @param usbDevice
     * @return 返回true设执行成功，否则设置失败
     */
    public abstract boolean setCameraDevice(UsbDevice usbDevice);

    /**
     * 获取设备到期时间
     * 异步，结果通过 DeviceExpireTimeCallback.onSuccess() 返回
     * 前提：事件回调接口实现 DeviceExpireTimeCallback
     */
    public abstract void getDeviceExpireTime();

    /**
     * 用于判断是否初始化完成 即模型准备成功
     * Middleware 即可用
     *
     * @return
     */
    protected abstract boolean ready();

    /**
     * 识别当前数据源图像（默认：相机 + 英文）
     * tips：在相机打开情况下执行 getResult()
     *
     * @return 返回识别结果 unique 中的 sku 组成的数组
     */
    public String[] recognize() {
        return recognize(RecognizeConfig.DEFAULT);
    }

    /**
     * 识别当前数据源图像
     *
     * @param config 识别配置 RecognizeConfig
     * @return 返回识别结果 unique 中的 sku 组成的数组
     **/
    public abstract String[] recognize(RecognizeConfig config);

    /**
     * @param bitmap
     * @return 默认：RecognizeConfig.DEFAULT
     */
    public String[] recognizeBitmap(Bitmap bitmap) {
        return recognizeBitmap(bitmap, RecognizeConfig.DEFAULT);
    }

    public abstract String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config);

    public String[] recognizeFile(String path) {
        return recognizeFile(path, RecognizeConfig.DEFAULT);
    }

    public abstract String[] recognizeFile(String path, RecognizeConfig config);

    /**
     * 获取 上次 更新 或 识别 结果
     *
     * @return 返回 结果 缓存 unique 中的 sku
     */
    public abstract String[] getResults();

    /**
     * 保存指定被识别 sku 图片
     *
     * @param fullPath 包含文件名称全路径
     */
    public abstract boolean saveRecognizedPicture(String fullPath);

    public void update(String result) {
        // Forwards with a null name.
        update(result, null);
    }

    /**
     * 更新识别缓存结果
     * 在原结果基础上添加 或 删减 sku
     *
     * @param sku 多个 sku 用空格分隔
     */
    public abstract void update(String sku, String name);

    /**
     * 本地相册学习 图片
     *
     * @param sku       商品唯一标识
     * @param file      图片文件对象
     * @param isExtract 是否抽特征
     * @return 学习成功返回 true，失败返回 false
     */
    public abstract boolean learnPicture(String sku, File file, boolean isExtract);

    /**
     * Bitmap 学习图片
     *
     * @param sku       商品唯一标识
     * @param bitmap    图片文件对象
     * @param isExtract 是否抽特征
     * @return 学习成功返回 true，失败返回 false
     */
    public abstract boolean learnBitmap(String sku, Bitmap bitmap, boolean isExtract);

    /**
     * PreLearn
     * 商品预热
     *
     * @param products
     */
    public abstract void preLearn(List<Product> products);

    /**
     * 删除一个sku所有图片及特征
     *
     * @param sku
     */
    public abstract void delete(String sku);

    /**
     * 修改图片 sku 逻辑
     *
     * @param oldSku
     * @param newSku
     */
    public abstract boolean reviseSku(String oldSku, String newSku);

    /**
     * 设置摄像头显示区域
     *
     * @param area
     */
    public abstract boolean setCorpArea(CropArea area);

    /**
     * 获取当前摄像头显示区域
     *
     * @return
     */
    public abstract CropArea getCorpArea();

    /**
     * 获取中间件选项信息
     *
     * @return
     */
    public abstract MiddlewareInfo getMiddlewareInfo();

    /**
     * 撤销商品学习
     * 学习后10秒内可撤销上一次商品学习。
     * 若 10秒 学习图片数量超过上限则无法撤回。
     *
     * @param type 撤回类型
     * @return 返回 true 则表示执行成功，否则执行失败
     */
    public abstract boolean revoke(String type);

    /**
     * 每次学习后，将学习时的 记忆 保存到模型中
     * 更新识别模型中的特征库等
     */
    public abstract void complete();

    /**
     * 获取模型版本
     *
     * @return
     */
    public abstract String getModelVersion();

    /**
     * 设备当前图像获取
     *
     * @return Bitmap对象
     */
    public abstract Bitmap snapshot();

    /**
     * 销毁 Middleware 公开对象，并释放资源
     * 在其他线程调用 initialize() 可重新创建实例
     * 若设备不再使用，需要调用 unbind() 解绑设备
     *
     */
    public void release() {
        // Only drops the static reference. The next initialize() then builds a new MiddlewareImpl
        // from the config it is given.
        middleware = null;
    }

    /**
     * 设备当前图像获取
     *
     * @param view
     * @return true 成功，false 失败
     */
    public abstract boolean snapshot(Bitmap view);

    /**
     * 设置相机预览 Surface
     * 需要在调用 startServer() 之后调用
     *
     * @param surface
     */
    public abstract boolean setPreviewDisplay(Surface surface);

    /**
     * 移除摄像头 preview 数据渲染
     *
     * @param surface
     */
    public abstract void removePreviewDisplay(Surface surface);

    /**
     * 相机是否打开
     *
     * @return true 打开
     * false 关闭
     */
    public abstract boolean isCameraOpen();

    /**
     * 清楚特征库
     */
    public abstract void clearFeature();

    /**
     * 压缩图片特征库
     *
     * @param file 压缩文件
     */
    public abstract boolean packFeature(File file);

    /**
     * 导入特征压缩包
     *
     * @param file      导入文件
     * @param overwrite 导入时是否全量覆盖 sku（true：全量覆盖，false：非全量覆盖）
     */
    public abstract int unpackFeature(File file, boolean overwrite);

    /**
     * 检查模型是否更新
     *
     * @return
     */
    public abstract boolean hasNewModel();

    /**
     * 下载最新模型
     *
     * @return
     */
    public abstract boolean downloadNewModel();

    /**
     * 升级模型
     */
    public abstract void upgradeModel();

    /**
     * 获取额外信息
     *
     * @return
     */
    public abstract Object getExtra(String key, Class cls);

    /**
     * 获取经销商二维码
     *
     * @return
     */
    public abstract Bitmap getAgentQRCode();

    /**
     * 获取用户二维码
     *
     * @return
     */
    public abstract Bitmap getUserQRCode();

    /**
     * 解绑设备
     */
    public abstract void unbind();

    /**
     * 获取门店信息
     *
     * @return
     */
    public abstract StoreInfo getStoreInfo();

    /**
     * start Sync Server
     * before it, you had better to setPreviewDisplay() first
     *
     * @param open camera
     */
    public abstract void startServer(boolean open);

    /**
     * stop Sync Server
     */
    public abstract void stopServer();

    /**
     * 服务是否开启
     *
     * @return
     */
    public abstract boolean isServerStartup();

    /**
     * 获取快速学习特征列表
     *
     * @return
     */
    public abstract List<FeatureInfo> getFastLearnFeature(String fileName);

    /**
     * 清除快速学习数据
     */
    public abstract void clearFastLearnFeature(String fileName);

    /**
     * 获取快速学习列表
     *
     * @return
     */
    public abstract List<String> getFastLearnList();

    /**
     * 获取商品列表
     *
     * @return
     */
    public abstract Set<String> getSkuList();

    /**
     * 删除快速学习存储的数据
     *
     * @param fileName
     */
    public abstract void deleteFastLearn(FeatureInfo fileName);

    /**
     * configureModel
     * 模型配置
     *
     * @param preLearn 预学习标记（true：启用预学习）
     */
    public abstract void configureModel(boolean preLearn);

    /**
     * setStoreInfo
     *
     * @param gln       商店GLN
     * @param retais    零售商
     * @param shopName  门店名称
     */
    public abstract int setStoreInfo(String gln, String retais, String shopName);

    /**
     * 是否是试用模式
     *
     * @return true 是，否则不是
     */
    public final boolean isProbation() {
        // Reads the stored PROBATION preference, not the probation field of the config. Returns
        // false when that preference was never written.
        return (PreferenceStore.getBoolean("PROBATION", false));
    }

}
