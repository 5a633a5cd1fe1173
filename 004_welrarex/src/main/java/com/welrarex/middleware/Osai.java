/*
 * Defines a second, lower-level entry point to the recognition engine, again as an abstract class
 * backed by one static instance. A ConfigBuilder collects context, vid, camera, sync-port and
 * storage-path settings. Initialize builds that config and creates an OsaiImp only when no
 * instance exists yet, and getInstance returns that instance. The abstract methods cover SDK init
 * and teardown, activation and device info, model upgrades, recognition over ImageData inputs,
 * gallery learning, feature import and export, data sharing, camera control and serial ports. The
 * few concrete methods just fill default arguments or wrap inputs as ImageData.
 */
package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middleware.camera.CameraManager.SelectionRule;
import com.welrarex.middleware.core.OsaiImp;
import com.welrarex.middleware.image.BitmapImageData;
import com.welrarex.middleware.image.CameraImageData;
import com.welrarex.middleware.image.ImageData;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.ProtocolType;
import com.welrarex.middlewareInterface.bean.XYWHArea;

import java.util.List;

public abstract class Osai {

    /**
     * Assigned only inside initialize and never cleared in this class, so once set it keeps the
     * same instance.
     */
    private static Osai osai;

    /**
     * Returns a new CameraImageData on each call. Because the method is final, subclasses cannot
     * change how camera input is wrapped.
     */
    public final ImageData getCameraImageData() {
        return new CameraImageData();
    }

    /**
     * Wraps the given bitmap in a new BitmapImageData; no null check is made here.
     */
    public final ImageData getBitmapImageData(Bitmap bitmap) {
        return new BitmapImageData(bitmap);
    }

    /**
     * Returns null until initialize has run.
     */
    public static Osai getInstance() {
        return osai;
    }

    /**
     * When an instance already exists, the builder is ignored entirely and build is not called. A
     * builder missing its context or vid therefore throws only on the first call.
     */
    public static Osai initialize(ConfigBuilder builder) {
        if (osai == null) {
            osai = new OsaiImp(builder.build());
        }
        return osai;
    }

    public abstract String getSdkVersion();

    public abstract String getModelVersion();

    /**
     * SDK初始化
     *
     * @return 是否成功
     */
    public abstract boolean osaiInit();

    /**
     * 反初始化sdk
     *
     * @return TRUE:成功    FALSE:失败
     */
    public abstract boolean osaiUnInit();

    /**
     * 返回sdk已经保存的设备信息
     *
     * @return DeviceInfo 设备信息
     */
    public abstract DeviceInfo getDeviceInfo();

    /**
     * 得到历史序列号对应的信息。
     *
     * @return 设备信息
     */
    public abstract DeviceInfo getHistoryDeviceInfo();

    /**
     * 设置店铺信息.
     *
     * @param storeName       店铺名称
     * @param agentPersonName 联系人员
     * @param phoneNumber     联系电话
     * @return 是否成功
     */
    public abstract boolean setShopInfo(String storeName, String agentPersonName, String phoneNumber);

    /**
     * 查询新版本模型
     *
     * @return 0：中间件已为最新版本 1：有新版本，可执行模型升级 其他错误码参考接口错误码
     */
    public abstract int checkNewModelUpgrade();

    /**
     * 升级最新模型
     *
     * @return 0：成功，升级结束；其他错误码参考接口错误码
     *
     */
    public abstract int upgradeModel();

    /**
     * 试用版和正式版都是执行这个方法去激活.
     * <p>
     * code： 为试用码（试用版）或激活码（正式版）
     * storeName： 为店铺名
     * agentPersonName： 为代理商人员姓名
     * phoneNumber： 为代理商电话
     *
     * @return 是否成功
     */
    public abstract boolean deviceActivate(String code, String storeName, String agentPersonName, String phoneNumber);

    /**
     * ∙1：激活成功，并打开相机成功
     * ∙2：激活成功，但打开相机失败（上层提示用户请取下重新插入usb摄像头）
     * ∙-1：未激活
     * ∙200：当前试用码过期（请更换试用码）
     *
     * @return 详见上面。
     */
    public abstract int deviceIsActivated();

    /**
     * @param msg 代理商链接
     * @return 二维码
     */
    public abstract byte[] getQRCode(String msg);

    //申请试用权限
    public abstract boolean requestTrialPermission();

    //解除绑定
    public abstract boolean unbind();

    public abstract boolean setCameraArea(XYWHArea area);

    /**
     * @return 摄像头图片
     */
    public abstract Bitmap getCameraCurFrame();

    public abstract void addInitCallback(InitCallback osaiCallback);

    public abstract void removeInitCallback(InitCallback osaiCallback);

    public abstract XYWHArea getCameraArea();


    public abstract byte[] visRecImg(boolean isMask, String imgPath);

    /**
     * AI识别
     *
     * @param imageData 图片数据
     * @param ai        插件接口
     * @param index     指定的插件索引
     * @return 识别结果
     */
    public abstract String aiRecognition(ImageData imageData, int ai, int index);

    /**
     * AI快速识别
     *
     * @param imageData 图片数据
     * @return 快速识别结果
     */
    public abstract String aiFastRecognition(ImageData imageData);

    /**
     * Learns for the given plugin index with no alias template name and with the virtual alias
     * template image enabled.
     */
    public boolean aiGalleryLearn(String sku, int index) {
        return aiGalleryLearn(sku, null, true, index);
    }

    /**
     * 学习一帧
     *
     * @param sku                       商品码
     * @param aliasName                 模版图zip包名称
     * @param useVirtualAliasTemplateImg 使用虚拟模版图
     * @return 是否成功
     */
    public abstract boolean aiGalleryLearn(String sku, String aliasName, boolean useVirtualAliasTemplateImg, int index);

    /**
     * 快速学习商品
     *
     * @param sku           商品码
     * @param name          商品名称
     * @param aiTypeArray   插件类型
     * @return 是否成功
     */
    public abstract boolean aiGalleryFastLearn(String sku, String name, int[] aiTypeArray);

    /**
     * 专为引导页面提供的，只有Sku的名字
     *
     * @return Sku列表
     */
    public abstract String aiGalleryList();

    /**
     * 批量学习商品
     *
     * @param trainArchivePath 训练档案路径
     * @param overwrite        是否覆盖同名sku（false：不覆盖同名sku，true：覆盖同名sku）
     * @return 是否成功
     */
    public abstract boolean aiGalleryBatchLearn(String trainArchivePath, int overwrite);

    /**
     * 批量学习进度
     *
     * @return 学习进度
     */
    public abstract int aiGalleryBatchLearnProgress();

    /**
     * 删除库中指定商品码的商品数据
     *
     * @param sku   商品码
     * @param reset 是否重学(1：清除已有学习内容并初始化，0：覆盖当前学习内容)
     * @return 是否成功
     */
    public abstract boolean aiGalleryDeleteSku(String sku, int reset);

    /**
     * 预训练
     *
     * @param products  商品
     * @param isReLearn 是否重学
     * @return 是否成功
     */
    public abstract int aiGalleryPreLearn(Product[] products, int isReLearn);

    /**
     * 预学习（将sku图片目录中的所有图片提取并加入特征库中）
     *
     * @param sku       sku码
     * @param skuImgDir sku图片目录
     * @return 是否成功
     */
    public abstract boolean aiGalleryPreLearn(String sku, String skuImgDir);

    /**
     * 过滤SKU列表，从商品库中删除不在传入的sku列表中的商品
     *
     * @param skuList    sku列表
     * @param saveOrFile 保存还是加载特征
     * @return 是否成功
     */
    public abstract boolean aiGalleryFilterSkus(String[] skuList, int saveOrFile);

    /**
     * 导出商品库特征文件
     *
     * @param galleryInfo 出库信息
     * @return 结果不为空则成功
     */
    public abstract String exportFeature(String sku, String galleryInfo);

    /**
     * 导出商品库特征文件
     *
     * @param galleryInfo 出库信息
     * @return 结果不为空则成功
     */
    public abstract String exportFeature(String galleryInfo);

    /**
     * 导入商品库
     *
     * @param dir 目录
     * @return 是否成功
     */
    public abstract int loadFeature(String dir);

    /**
     * 上传特征
     *
     * @return 是否成功
     */
    public abstract String uploadFeature();

    /**
     * 下载特征
     *
     * @param dir  下载目录
     */
    public abstract int downloadFeature(String dir);

    /**
     * 同步数据
     *
     * @param data 同步数据
     */
    public abstract boolean syncData(String data);

    /**
     * 打开分享数据
     *
     * @param port 分享服务端口
     * @return 是否成功
     */
    public abstract boolean startShareData(int port);

    /**
     * 打开分享数据
     *
     * @return 是否成功
     */
    public boolean startShareData() {
        // Uses port 40064, the same value the builder assigns to out-of-range sync ports.
        return startShareData(40064);
    }

    /**
     * 关闭分享数据
     *
     * @return 是否成功
     */
    public abstract boolean closeShareData();

    /**
     * 分享数据状态
     *
     * @return 最新状态
     */
    public abstract boolean shareDataStatus();

    /**
     * 设置相机屏幕亮度
     *
     * @param brightness 亮度
     */
    public abstract void setCameraBrightness(int brightness);

    public abstract int getCameraBrightness();

    public abstract Size getPreviewSize();

    public abstract boolean setCameraSelectionRule(SelectionRule rule);

    public abstract boolean setCameraDevice(UsbDevice device);

    public abstract boolean setPreviewDisplay(Surface surface);

    public abstract void removePreviewDisplay(Surface surface);

    public abstract boolean isCameraOpen();

    /**
     * Unlike Middleware's static isReady, this is an instance method, so callers need a non-null
     * result from getInstance first.
     */
    public abstract boolean isReady();

    public abstract FeatureInfo[] getGalleryFastInfo(String sku);

    public abstract boolean deleteGalleryFastInfo(String sku);

    public abstract boolean clearGalleryFastInfo(String sku);

    public abstract boolean aiGalleryRenameSku(String oldSku, String newSku);

    public abstract List<String> aiGalleryFastList();

    public abstract String thmbyMultiName(String oldSku, String newSku);

    public abstract boolean isReadyState(IsReadyStateArg arg);

    public abstract String findOnlineDevices(String devType);

    public abstract boolean enableEmptyPanDetection();

    public abstract void regIsReadyStateCallback(RecognitionCallback callback);


    /**
     * 串口
     */
    public boolean openSerial(String path, int baudRate, ProtocolType protocolType) {
        // Uses parity 0, 8 data bits and 1 stop bit, the same defaults as Middleware.openSerial.
        return openSerial(path, baudRate, 0, 8, 1, protocolType);
    }

    public abstract boolean openSerial(String path, int baudRate, int parity, int dataBits, int stopBits, ProtocolType protocolType);

    public abstract boolean closeSerial();

    public abstract boolean asyncReadSerialData(SerialDataCallback callback);

    public abstract boolean exitAsyncReadSerialData();

    public abstract int getLastErrorCode();


    /**
     * As with Middleware's builder, build edits and returns the builder's own config object, so
     * setters used after build still alter it.
     */
    public static class ConfigBuilder {

        private final OsaiConfig config;

        public ConfigBuilder() {
            config = new OsaiConfig();

        }

        public ConfigBuilder setContext(Context context) {
            config.context = context;
            return this;
        }

        public ConfigBuilder setOpenCamera(boolean openCamera) {
            config.openCamera = openCamera;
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

        public ConfigBuilder setMmkvPath(String path) {
            config.mmkvPath = path;
            return this;
        }

        public ConfigBuilder setPid(String pid) {
            config.pid = pid;
            return this;
        }

        public ConfigBuilder setVid(String vid) {
            config.vid = vid;
            return this;
        }

        public ConfigBuilder setCameraFace(int cameraFace) {
            config.cameraFace = cameraFace;
            return this;
        }

        public ConfigBuilder setPictureDirPath(String pictureDirPath) {
            config.pictureDirPath = pictureDirPath;
            return this;
        }

        public ConfigBuilder setCameraPreviewSize(Size size) {
            config.cameraPreviewSize = size;
            return this;
        }

        public ConfigBuilder setExternalSo(boolean externalSo) {
            config.externalSo = externalSo;
            return this;
        }

        /**
         * The context check comes first because the mmkvPath default further down is read from the
         * context.
         */
        public OsaiConfig build() {
            if (config.context == null) {
                throw new NullPointerException("context is null");
            }
            // Only null is rejected here, so an empty vid passes; Middleware's builder rejects an
            // empty vid too.
            if (config.vid == null) {
                throw new NullPointerException("vid is null");
            }
            // Ports outside 1..65535, including the unset 0, become 40064.
            if (config.port < 1 || config.port > 65535) {
                config.port = 40064;
            }
            // An empty or null mmkvPath falls back to the app's external files directory.
            if (TextUtils.isEmpty(config.mmkvPath)) {
                config.mmkvPath = config.context.getExternalFilesDir(null).getPath();
            }
            // An empty or null pid falls back to BuildConfig.pid.
            if (TextUtils.isEmpty(config.pid)) {
                config.pid = BuildConfig.pid;
            }
            return config;
        }
    }

    /**
     * Holds what OsaiImp receives. Unlike MiddlewareConfig, it has mmkvPath and cameraPreviewSize
     * but no callback, probation or general path field. Unset numbers stay 0, booleans stay false,
     * and cameraPreviewSize stays null unless setCameraPreviewSize is called; cameraFace starts as
     * the back-facing camera.
     */
    protected static class OsaiConfig {
        public Context context;
        public int cameraVid;
        public int cameraPid;
        public boolean openCamera;
        public int port;
        public int cameraApi;
        public String vid;
        public String pid;
        public String mmkvPath;
        public int cameraFace = Camera.CameraInfo.CAMERA_FACING_BACK;
        public Size cameraPreviewSize;
        public SelectionRule rule;
        public String pictureDirPath;
        public boolean externalSo;
    }

}
