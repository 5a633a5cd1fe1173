package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.OsaiImpl;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.Product;

import java.io.File;
import java.util.List;

/**
 * Second entry point with its own singleton, kept apart from Middleware.
 */
public abstract class Osai {

    /**
     * Unlike MiddlewareConfig, it has no callback and no probation flag, and its storage location
     * is mmkvPath.
     */
    protected static class OsaiConfig {
        public Context context;
        public String vid;
        public String pid;
        public String mmkvPath;
        public int port;
        public boolean openCamera;
        public int cameraApi;
        public int cameraVid;
        public int cameraPid;
        public CameraManager.SelectionRule rule;
    }

    /**
     * Setters change one shared config object, so build() returns the same instance on every call.
     */
    public static class ConfigBuilder {
        private final OsaiConfig config = new OsaiConfig();

        public ConfigBuilder setContext(Context context) {
            this.config.context = context;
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

        public ConfigBuilder setMmkvPath(String mmkvPath) {
            this.config.mmkvPath = mmkvPath;
            return this;
        }

        public ConfigBuilder setPid(String pid) {
            this.config.pid = pid;
            return this;
        }

        public ConfigBuilder setVid(String vid) {
            this.config.vid = vid;
            return this;
        }

        /**
         * Checks differ from Middleware.build(). Only a null vid throws, so an empty vid is
         * accepted. An empty or null mmkvPath falls back to the app's external files directory,
         * where Middleware replaces only a null path.
         */
        public OsaiConfig build() {
            if (this.config.context == null)
                throw new NullPointerException("context is null");
            if (this.config.vid == null)
                throw new NullPointerException("vid is null");
            // Out-of-range ports, including the unset 0, become 40064, the same port that
            // startShareData() uses by default.
            if (this.config.port < 1 || this.config.port > 65535)
                this.config.port = 40064;
            if (TextUtils.isEmpty(this.config.mmkvPath))
                this.config.mmkvPath = this.config.context.getExternalFilesDir(null).getPath();
            if (TextUtils.isEmpty(this.config.pid))
                this.config.pid = "03";
            return this.config;
        }

    }

    /**
     * Null until the first initialize(); nothing in this class sets it back to null.
     */
    private static Osai osai;

    /**
     * 获取 Osai 单例
     *
     * @return
     */
    public static Osai getInstance() {
        return osai;
    }

    /**
     * build() runs only on the first call. Later calls return the existing instance without
     * building. A later builder with a null context or vid therefore does not throw, and its
     * settings are dropped.
     */
    public static Osai initialize(Osai.ConfigBuilder builder) {
        if (osai == null)
            osai = new OsaiImpl(builder.build());
        return osai;
    }

    /**
     * 获取SDK 版本
     *
     * @return
     */
    public abstract String getSdkVersion();

    /**
     * 获取算法模型版本
     *
     * @return
     */
    public abstract String getModelVersion();

    /**
     * SDK 初始化
     *
     * @return
     */
    public abstract boolean osaiInit();

    /**
     * SDK 反初始化
     *
     * @return
     */
    public abstract boolean osaiUnInit();

    /**
     * 获取设备信息
     *
     * @return
     */
    public abstract DeviceInfo getDeviceInfo();

    /**
     * 获取历史激活设备信息
     *
     * @return
     */
    public abstract DeviceInfo getHistoryDeviceInfo();

    /**
     * 设置门店信息
     *
     * @param gln
     * @param retais
     * @param shopName
     * @return
     */
    public abstract boolean setShopInfo(String gln, String retais, String shopName);

    /**
     * 检查算法模型升级
     *
     * @return
     */
    public abstract int checkNewModelUpgrade();

    /**
     * 升级算法模型
     *
     * @return
     */
    public abstract int upgradeModel();

    /**
     * 激活设备
     *
     * @param deviceKey
     * @param gln
     * @param retais
     * @param shopName
     * @return
     */
    public abstract boolean deviceActivate(String deviceKey, String gln, String retais, String shopName);

    /**
     * 设备是否已激活
     *
     * @return
     */
    public abstract int deviceIsActivated();

    /**
     * 获取二维码
     *
     * @param qrContent
     * @return
     */
    public abstract byte[] getQRCode(String qrContent);

    /**
     * 获取离线试用权限
     *
     * @return
     */
    public abstract boolean requestTrialPermission();

    /**
     * 解绑设备
     *
     * @return
     */
    public abstract boolean unbind();

    /**
     * 设置摄像头取景区域
     *
     * @param cropArea
     * @return
     */
    public abstract boolean setCameraArea(CropArea cropArea);

    /**
     * 获取摄像头图像区域
     *
     * @return
     */
    public abstract CropArea getCameraArea();

    /**
     * 获取经可视识别计算的商品包围盒信息
     *
     * @return
     */
    public abstract byte[] visRecImg();

    /**
     * 需要识别的图像，来源为相机
     * 识别执行完成后会进行商品的学习
     *
     * @param unlimitedTime 无限时间结果（0：表示有时间限制，1：表示无时间限制）
     * @param unlimitedNum  无限返回结果（0:表示只返回1个结果，1：表示返回多结果）
     * @return
     */
    public abstract String aiRecognition(int unlimitedTime, int unlimitedNum);

    /**
     * bitmap 识别
     *
     * @param bitmap
     * @param unlimitedTime 无限时间结果（0：表示有时间限制，1：表示无时间限制）
     * @param unlimitedNum  无限返回结果（0:表示只返回1个结果，1：表示返回多结果）
     * @return
     */
    public abstract String aiRecognitionBitmap(Bitmap bitmap, int unlimitedTime, int unlimitedNum);

    /**
     * AI 识别本地图片文件
     *
     * @param imgPath 图片绝对路径
     * @param unlimitedTime 无限时间结果（0：表示有时间限制，1：表示无时间限制）
     * @param unlimitedNum  无限返回结果（0:表示只返回1个结果，1：表示返回多结果）
     * @return
     */
    public abstract String aiRecognitionFile(String imgPath, int unlimitedTime, int unlimitedNum);

    /**
     * AI 学习，不指定商品自定义名称
     *
     * @param sku
     * @param index
     * @return
     */
    public boolean aiGalleryLearn(String sku, int index) {
        // Forwards with a null label, so no custom name is passed.
        return aiGalleryLearn(sku, index, null);
    }

    /**
     * AI 学习
     *
     * @param sku
     * @param index
     * @param label         商品自定义名称，不限制前缀，例：默认命名sku名称：6900202411558_name
     * @return
     */
    public abstract boolean aiGalleryLearn(String sku, int index, String label);

    /**
     * AI 快速识别
     *
     * @return
     */
    public abstract String aiFastRecognition();

    /**
     * bitmap 快速识别
     *
     * @param bitmap
     * @return
     */
    public abstract String aiFastRecognitionBitmap(Bitmap bitmap);

    /**
     * AI 快速识别本地图片文件
     *
     * @param imgPath 图片文件
     * @return
     */
    public abstract String aiFastRecognitionFile(File imgPath);

    /**
     * 相册快速训练模式
     *
     * @param path  目录绝对路径
     * @param label 商品自定义名称
     * @return
     */
    public abstract boolean aiGalleryFastLearn(String path, String label, int[] rect);

    /**
     * 查询所有相册快速训练列表
     *
     * @return
     */
    public abstract String aiGalleryList();

    /**
     * 相册批量训练（包括快速训练）
     *
     * @param path       目录绝对路径
     * @param batchCount 线程数量
     * @return
     */
    public abstract boolean aiGalleryBatchLearn(String path, int batchCount);

    /**
     * 查询批量学习/快速学习进度
     *
     * @return
     */
    public abstract int aiGalleryBatchLearnProcess();

    /**
     * 批量删除商品
     *
     * @param delPath 删除目录绝对路径
     * @param type    1表示skuId，2表示label
     * @return
     */
    public abstract boolean aiGalleryDeleteSku(String delPath, int type);

    /**
     * 商品预学习
     *
     * @param products
     * @param mode
     * @return
     */
    public abstract int aiGalleryPreLearn(Product[] products, int mode);

    /**
     * 过滤商品
     *
     * @param skus
     * @param type
     * @return
     */
    public abstract boolean aiGalleryFilterSkus(String[] skus, int type);

    /**
     * 快速学习结果导出成 zip 标准格式
     *
     * @param path 需要导出包绝对路径
     * @return
     */
    public abstract String exportFeature(String path);

    /**
     * 快速学习结果导入到 本库 中
     *
     * @param path 导入路径
     * @return
     */
    public abstract int unpackFeature(String path);

    /**
     * 特征上传
     *
     * @return
     */
    public abstract String uploadFeature();

    /**
     * 特征下载
     *
     * @param path 路径
     * @return
     */
    public abstract int downloadFeature(String path);

    /**
     * 数据同步
     *
     * @param ip
     * @return
     */
    public abstract boolean syncData(String ip);

    /**
     * 开启数据分享
     *
     * @param port 端口号
     * @return
     */
    public abstract boolean startShareData(int port);

    /**
     * 开启数据分享
     *
     * @return
     */
    public boolean startShareData() {
        // Always uses 40064, matching the default in ConfigBuilder.build(). A port set on the
        // builder is not used here.
        return (startShareData(40064));
    }

    /**
     * 关闭数据分享
     *
     * @return
     */
    public abstract boolean closeShareData();

    /**
     * server是否开启
     *
     * @return
     */
    public abstract boolean isServerStartup();


    /**
     * 设置相机预览亮度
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
     * 用于判断是否初始化完成 即模型准备成功
     * Middleware 即可用
     *
     * @return
     */
    public abstract boolean isReady();

    /**
     * 获取快速训练结果二进制
     *
     * @param fileName 文件路径
     * @return
     */
    public abstract FeatureInfo[] getGalleryFastInfo(String fileName);

    /**
     * 删除快速学习数据文件
     *
     * @param fileName
     * @return
     */
    public abstract boolean deleteGalleryFastInfo(String fileName);

    /**
     * 清除快速学习数据
     *
     * @param fileName
     * @return
     */
    public abstract boolean clearGalleryFastInfo(String fileName);

    /**
     * 相册快速训练商品重命名
     *
     * @param oldSku
     * @param newSku
     * @return
     */
    public abstract boolean aiGalleryRenameSku(String oldSku, String newSku);

    /**
     * 获取快速学习列表
     *
     * @return
     */
    public abstract List<String> aiGalleryFastList();

}
