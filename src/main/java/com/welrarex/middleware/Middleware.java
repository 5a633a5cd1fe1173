package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对外api
 */
public abstract class Middleware {
    /**
     * Set by the first initialize and cleared only by release; every static accessor reads it.
     */
    private static Middleware instance = null;

    public static Middleware initialize(Context context, String vid) {
        return initialize(context, vid, null);
    }

    public static Middleware initialize(Context context, String vid, MiddlewareEventCallback callback) {
        // 40064 is also the value build() falls back to for an invalid port.
        return initialize(context, vid, 40064, callback);
    }

    public static Middleware initialize(Context context, String vid, int syncPort, MiddlewareEventCallback callback) {
        // A null path is replaced in build() by the app's external files directory.
        return initialize(context, vid, null, syncPort, callback);
    }

    public static Middleware initialize(Context context, String vid, String picSdcardPath, int syncPort, MiddlewareEventCallback callback) {
        // The short overloads always open the camera. A builder used directly leaves openCamera
        // false unless setOpenCamera(true) is called.
        return initialize(context, vid, picSdcardPath, "03", syncPort,true, callback );
    }

    public static Middleware initialize(Context context, String vid, String picSdcardPath, String pid, int syncPort, boolean openCamera, MiddlewareEventCallback callback) {
        return initialize(new ConfigBuilder().setContext(context).setVid(vid).setPath(picSdcardPath).setPid(pid).setSyncPort(syncPort).setOpenCamera(openCamera).setCallback(callback).build());
    }

    /**
     * Only the first call uses the config: it builds the single instance from it. Later calls
     * ignore every field except the callback. This overload does not call build(), so callers must
     * call it first or the defaults and null checks are never applied.
     */
    public static Middleware initialize(ConfigBuilder builder) {
        if (instance == null) {
            instance = new MiddlewareImpl(builder.config);
        } else {
            // An instance already exists, so this config's context, vid, pid, path, port and
            // camera flag are dropped, and only its callback is registered. A null callback from
            // the shorter overloads is passed through as is.
            instance.addMiddlewareEventCallback(builder.config.callback);
        }
        return instance;
    }

    /**
     * 获取单例
     *
     * @return 单例
     */
    public static Middleware getInstance() {
        // Null before the first initialize and after release.
        return instance;
    }

    /**
     * False when no instance exists, so callers can test this before getInstance without a null
     * check.
     */
    public static boolean isReady() {
        return instance != null && instance.isInitialized();
    }

    /**
     * 获取当前Context
     *
     * @return 当前Context
     */
    public abstract Context getContext();

    /**
     * 激活设备，其余三个参数都传空字符串
     *
     * @param subdomain 子域名，（企业域名）
     */
    public void activationDevice(String subdomain) {
        // The agent key, activation code and extra data are all passed as empty strings.
        activationDevice(subdomain, "", "", "");
    }

    /**
     * 激活设备
     *
     * @param subdomain          子域名，（企业域名）
     * @param agentActivationKey 代理商key，无特殊需求，请传入空字符串
     * @param activationCode     激活码
     * @param exData             扩展字段
     */
    public abstract void activationDevice(String subdomain, String agentActivationKey, String activationCode, String exData);

    /**
     * 注册监听器
     *
     * @param callback MiddlewareEventCallback的实现类
     */
    public abstract void addMiddlewareEventCallback(MiddlewareEventCallback callback);

    /**
     * 删除监听器
     *
     * @param callback MiddlewareEventCallback的实现类
     */
    public abstract void removeMiddlewareEventCallback(MiddlewareEventCallback callback);

    /**
     * 获取设备序列号
     *
     * @return 设备序列号
     */
    public abstract String getDeviceSerial();

    /**
     * 设置相机亮度
     *
     * @param brightness 亮度值
     */
    public abstract void setCameraBrightness(int brightness);

    /**
     * 获取相机亮度
     *
     * @return 相机亮度
     */
    public abstract int getCameraBrightness();

    /**
     * 放大相机视角
     */
    public abstract void zoomCamera();

    /**
     * 缩小相机视角
     */
    public abstract void shrinkCamera();

    /**
     * 获取相机缩放的最大级别
     *
     * @return 最大级别
     */
    public abstract int getCameraMaxZoom();

    /**
     * 配置自定义规则来选择设备的相机
     *
     * @param rule 自定义规则
     * @return 是否成功
     */
    public abstract boolean setCameraSelectionRule(CameraManager.SelectionRule rule);

    /**
     * 配置原始UsbDevice的相机
     *
     * @param usbDevice UsbDevice
     * @return 是否成功
     */
    public abstract boolean setCameraDevice(UsbDevice usbDevice);

    /**
     * SDK服务有效期验证
     */
    public abstract void getDeviceExpireTime();

    /**
     * 判定sdk是否已初始化完成
     *
     * @return 是否已初始化完成
     */
    protected abstract boolean isInitialized();

    /**
     * 识别结账
     *
     * @return 识别结果
     */
    public String[] recognize() {
        // Same as recognize(config) with RecognizeConfig.DEFAULT.
        return recognize(RecognizeConfig.DEFAULT);
    }

    public abstract String[] recognize(RecognizeConfig config);

    /**
     * 从图片识别
     *
     * @param bitmap 产品图片
     * @return 识别结果
     */
    public String[] recognizeBitmap(Bitmap bitmap) {
        // Same as recognizeBitmap(bitmap, config) with RecognizeConfig.DEFAULT.
        return recognizeBitmap(bitmap, RecognizeConfig.DEFAULT);
    }

    /**
     * 从图片识别
     *
     * @param bitmap 产品图片
     * @return 识别结果
     */
    public abstract String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config);

    /**
     * 从图片识别
     *
     * @param picPath 图片路径
     * @return 识别结果
     */
    public String[] recognizeFile(String picPath) {
        // Same as recognizeFile(picPath, config) with RecognizeConfig.DEFAULT.
        return recognizeFile(picPath, RecognizeConfig.DEFAULT);
    }

    /**
     * 从图片识别
     *
     * @param picPath 图片路径
     * @return 识别结果
     */
    public abstract String[] recognizeFile(String picPath, RecognizeConfig config);


    public abstract String[] getResults();

    /**
     * 保存上一次拍摄照片为图片文件，如果不需要保存则不用调用
     *
     * @param picPath 需要保存的文件路径
     * @return 是否成功
     */
    public abstract boolean saveRecognizedPicture(String picPath);

    /**
     * 修订,传入原有图片路径,可以不传，新追加一张图片
     *
     * @param oldPicPath 原有图片路径，可传null
     */
    public void update(String oldPicPath) {
        // A null new path means no new picture is passed on.
        update(oldPicPath, null);
    }

    /**
     * 图片修订
     *
     * @param oldPicPath 原有图片路径，可传null
     * @param newPicPath 新图片路径，可传null
     */
    public abstract void update(String oldPicPath, String newPicPath);

    /**
     * 获取特征库中的所有产品条码
     *
     * @return 产品条码
     */
    public abstract Set<String> getSkuList();

    /**
     * 学习
     *
     * @param sku        产品的条码
     * @param pictureDir 图片所在的文件夹
     * @param isPreLearn 是否为预学习
     * @return 是否学习成功
     */
    public abstract boolean learnPicture(String sku, File pictureDir, boolean isPreLearn);

    /**
     * 从Bitmap学习
     *
     * @param sku        产品的条码
     * @param bitmap     bitmap
     * @param isPreLearn 是否为预学习
     * @return 是否学习成功
     */
    public abstract boolean learnBitmap(String sku, Bitmap bitmap, boolean isPreLearn);

    /**
     * 启动批量操作
     */
    public abstract void batchLearn();

    /**
     * 预学习
     *
     * @param products 产品信息
     */
    public abstract void preLearn(List<Product> products);

    /**
     * 批量添加数据，需要提前调用 preLearn
     */
    public abstract void batchLearnByPicture();

    /**
     * 按条码删除
     *
     * @param sku 条码
     */
    public abstract void delete(String sku);

    /**
     * 条码矫正
     *
     * @param newSku 新条码
     * @param oldSku 原有条码
     * @return 成功与否
     */
    public abstract boolean reviseSku(String newSku, String oldSku);

    /**
     * 设置裁切区域
     *
     * @param cropArea 裁切区域的相对定位
     */
    public abstract boolean setCorpArea(CropArea cropArea);

    /**
     * 获取裁切区域
     */
    public abstract CropArea getCorpArea();


    /**
     * 获取中间件信息
     *
     * @return 中间件信息
     */
    public abstract MiddlewareInfo getMiddlewareInfo();

    /**
     * 清除特征库反馈录入的图片
     *
     * @param metaData 数据
     * @return 是否成功
     */
    public abstract boolean revoke(String metaData);

    /**
     * 数据提交
     */
    public abstract void complete();

    /**
     * 获取模型版本号
     *
     * @return 模型版本号
     */
    public abstract String getModelVersion();

    /**
     * 设备快照
     *
     * @return 快照
     */
    public abstract Bitmap snapshot();

    public abstract Map<String, Boolean> getDistinctMap();

    /**
     * 设备快照
     *
     * @return 是否成功
     */
    public abstract boolean snapshot(Bitmap bitmap);

    /**
     * 设置预览显示容器
     *
     * @param surface 设置预览显示容器
     * @return 是否成功
     */
    public abstract boolean setPreviewDisplay(Surface surface);

    /**
     * 摄像头是否已开启
     *
     * @return 摄像头是否已开启
     */
    public abstract boolean isCameraOpen();

    public abstract void clearFeature();

    /**
     * 特征文件打包
     *
     * @return 打包文件
     */
    public abstract File packFile();

    /**
     * 特征文件解包
     *
     * @param file 需要解包的文件
     * @return 状态
     */
    public abstract int unpack(File file);

    /**
     * 对特征进行打包
     *
     * @param outputFile 输出文件
     * @return 状态
     */
    public abstract boolean packFeature(File outputFile);

    /**
     * 对特征文件进行解压
     *
     * @param feature    特征文件
     * @param cancelOldConfig 是否取缔原有的特征包配置
     * @return 状态
     */
    public abstract int unpackFeature(File feature, boolean cancelOldConfig);

    /**
     * 触发尝试升级模型
     *
     * @return 是否成功触发升级
     */
    public abstract boolean upgradeModel();

    /**
     * 代理商二维码
     */
    public abstract Bitmap getAgentQRCode();

    /**
     * 企业码
     */
    public abstract Bitmap getUserQRCode();

    /**
     * 释放设备
     * 调用此方法后，设备需要重新进行激活操作。
     */
    public abstract void unbind();

    public abstract StoreInfo getStoreInfo();

    /**
     * 开启http服务
     */
    public abstract void startServer(boolean wifi);

    /**
     * 关闭http服务
     */
    public abstract void stopServer();

    /**
     * 服务是否已经开启
     */
    public abstract boolean isServerStartup();

    /**
     * 获取条码下对应特征列表
     * @param sku 商品条码
     */
    public abstract List<FeatureInfo> getSkuFeature(String sku);

    /**
     * 删除特征
     * @param feature 特征信息
     */
    public abstract void deleteFeature(FeatureInfo feature);

    /**
     * 获取预学习列表
     */
    public abstract List<String> getFastLearnList();

    /**
     * 删除预学习
     * @param url 预学习条目
     */
    public abstract void deleteFastLearn(String url);

    /**
     * 配置模型, true开启, false关闭
     */
    public abstract void configureModel(boolean isEffect);

    /**
     * 设置店家信息
     */
    public abstract int setStoreInfo(String storeName, String branchNum, String address);

    /**
     * Here only the static reference is cleared. The next initialize therefore builds a fresh
     * instance from its own config instead of only adding a callback.
     */
    public void release() {
        instance = null;
    }

    public static class ConfigBuilder {
        /**
         * Each builder owns one Config, and it is the same object initialize hands to the new
         * instance.
         */
        private final Config config = new Config();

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

        public ConfigBuilder setPath(String picSdcardPath) {
            config.path = picSdcardPath;
           return this;
        }

        public ConfigBuilder setOpenCamera(boolean isOpenCamera) {
            config.openCamera = isOpenCamera;
            return this;
        }

        public ConfigBuilder setCallback(MiddlewareEventCallback callback) {
            config.callback = callback;
            return this;
        }

        public ConfigBuilder setSyncPort(int syncPort) {
            config.syncPort = syncPort;
            return this;
        }

        /**
         * Checks and fills the config in place and returns the same builder, so calling it again
         * is harmless. Setters called after build() are not checked until build() runs again.
         */
        public ConfigBuilder build() {
            if (config.context == null) {
                throw new NullPointerException("context is null");
            }
            // TextUtils.isEmpty treats "" like null, so an empty vid also throws
            // NullPointerException.
            if (TextUtils.isEmpty(config.vid)) {
                throw new NullPointerException("vid is null");
            }
            // A null or empty pid becomes "03", the same value the short overloads pass in.
            if (TextUtils.isEmpty(config.pid)) {
                config.pid = "03";
            }
            // Only null gets the default; an empty path is kept as given. The default is the
            // app-specific external files directory.
            if (config.path == null) {
                config.path = config.context.getExternalFilesDir(null).toString();
            }
            // Ports outside 1..65535 fall back to 40064, including 0, which is what an unset
            // builder holds. For example, setSyncPort(70000) gives 40064.
            if (config.syncPort < 1 || config.syncPort > 65535) {
                config.syncPort = 40064;
            }
            return this;
        }
    }

    public static class Config {
        public Context context;
        public String vid;
        public String pid;
        public String path;
        public boolean openCamera;
        public int syncPort;
        public MiddlewareEventCallback callback;

        /**
         * Protected, so outside the package and subclasses a Config can only be obtained through
         * ConfigBuilder.
         */
        protected Config() {
        }

        /**
         * The branch number setStoreInfo stores; empty until it was set.
         */
        public String getStoreCode() {
            return PreferenceConfig.decodeString("BRANCH_NUM", "");
        }
    }
}
