package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.callback.ActiveCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.b;
import com.welrarex.middleware.camera.e;
import com.welrarex.middleware.camera.h;
import com.welrarex.middleware.core.a;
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
 * Abstract front end kept as one process-wide instance. The first initialize creates the concrete
 * subclass a, and every initialize overload funnels into initialize(MiddlewareConfig).
 */
@SuppressWarnings("JavadocBlankLines")
public abstract class Middleware {

    /**
     * Null until the first initialize and again after release. getInstance returns this field
     * unchanged.
     */
    private static Middleware middleware;

    /**
     * 初始化中间件，可以下载一些资源
     *
     * @param context context
     * @param vid     vid
     * @return Middleware
     */
    public static Middleware initialize(Context context, String vid) {
        // Passes a null callback. The chain then uses port 40064, a null path, BuildConfig.pid and
        // openCamera true.
        return initialize(context, vid, null);
    }

    /**
     * 初始化中间件, 可以下载一些资源
     *
     * @param context  context
     * @param vid      vid
     * @param callback MiddlewareEventCallback
     * @return Middleware
     */
    public static Middleware initialize(Context context, String vid, MiddlewareEventCallback callback) {
        // 40064 is the same value build() substitutes for an out-of-range port.
        return initialize(context, vid, 40064, callback);
    }

    /**
     * 初始化中间件, 可以下载一些资源
     *
     * @param context  context
     * @param vid      vid
     * @param port     中间件的内置的web服务器端口
     * @param callback MiddlewareEventCallback
     * @return Middleware
     */
    public static Middleware initialize(Context context, String vid, int port, MiddlewareEventCallback callback) {
        return initialize(context, vid, null, port, callback);
    }

    /**
     * 初始化中间件, 可以下载一些资源
     *
     * @param context  context
     * @param vid      vid
     * @param path     中间件的保存的数据文件存放目录
     * @param port     中间件的内置的web服务器端口
     * @param callback MiddlewareEventCallback
     * @return Middleware
     */
    public static Middleware initialize(Context context, String vid, String path, int port, MiddlewareEventCallback callback) {
        // A null path is replaced in build() by the app's external files directory. The pid is
        // BuildConfig.pid and the camera is opened.
        return initialize(context, vid, path, BuildConfig.pid, port, true, callback);
    }

    /**
     * 初始化中间件, 可以下载一些资源
     *
     * @param context   context
     * @param vid       vid
     * @param path      中间件的保存的数据文件存放目录
     * @param pid       中间件的pid
     * @param port      中间件的内置的web服务器端口
     * @param openCamera 是否需要打开摄像头
     * @param callback  MiddlewareEventCallback
     * @return Middleware
     */
    public static Middleware initialize(Context context, String vid, String path, String pid, int port, boolean openCamera, MiddlewareEventCallback callback) {
        // Every convenience overload ends here. The build() checks therefore apply to all of them,
        // and a null context or a null or empty vid throws NullPointerException.
        return initialize(
                new ConfigBuilder()
                        .setContext(context)
                        .setVid(vid)
                        .setPath(path)
                        .setPid(pid)
                        .setSyncPort(port)
                        .setOpenCamera(openCamera)
                        .setCallback(callback)
                        .build()
        );
    }

    /**
     * 初始化中间件, 可以下载一些资源
     * @param config MiddlewareConfig
     * @return Middleware
     */
    public static Middleware initialize(MiddlewareConfig config) {
        // Only the first call constructs an instance. Later calls reuse it and take only
        // config.callback from the new config. Its context, vid, path, port, probation and camera
        // settings are ignored.
        if (middleware == null) middleware = new a(config);
        else middleware.addMiddlewareEventCallback(config.callback);
        // The same object is returned on every call until release clears the field.
        return middleware;
    }

    /**
     * 获取中间件单例对象
     *
     * @return Middleware
     */
    public static Middleware getInstance() {
        // Returns null if initialize has not run, or if release has run since.
        return middleware;
    }

    /**
     * 判断middleware是否正常启动
     *
     * @return true 正常启动
     */
    public static boolean isReady() {
        // The null check comes first, so calling this before initialize yields false instead of
        // throwing.
        return (null != middleware && middleware.ready());
    }

    /**
     * 使用Builder模式配置middleware初始化参数
     */
    protected static class MiddlewareConfig {
        /**
         * Fields not set through ConfigBuilder keep Java defaults (false, 0 or null). build()
         * fills in only pid, path and port.
         */
        public Context context;
        public String vid;
        public String pid;
        public String path;
        public boolean openCamera;
        public int port;
        public MiddlewareEventCallback callback;
        /**
         * The only field with a non-default starting value, so probation stays on unless
         * enableProbation(false) is called.
         */
        public boolean probation = true;
        public CameraManager.SelectionRule rule;
        public int cameraVid;
        public int cameraPid;
        public int cameraApi;
        public boolean externalSo;
        public String pictureDirPath;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static class ConfigBuilder {
        /**
         * build() returns this same object, so setters called after build() still change the
         * config already handed out.
         */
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


        public ConfigBuilder setCameraSelectionRule(CameraManager.SelectionRule rule) {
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

        /**
         * 设置是否使用 probation 模式
         *
         * @param enable 默认为 true
         * @return ConfigBuilder
         */
        public ConfigBuilder enableProbation(boolean enable) {
            config.probation = enable;
            return this;
        }

        /**
         * 设置是否使用外部的 so库 来进行初始化
         *
         * @param externalSo 默认为 false
         * @return ConfigBuilder
         */
        public ConfigBuilder setExternalSo(boolean externalSo) {
            config.externalSo = externalSo;
            return this;
        }

        /**
         * 设置缓存图片目录路径
         *
         * @param pictureDirPath 图片目录路径
         * @return ConfigBuilder
         */
        public ConfigBuilder setPictureDirPath(String pictureDirPath) {
            config.pictureDirPath = pictureDirPath;
            return this;
        }

        public MiddlewareConfig build() {
            // Context is checked first because the path default below calls into it.
            if (config.context == null) throw new NullPointerException("context is null");
            // An empty vid is rejected too, and it is reported as a NullPointerException like a
            // null one.
            if (TextUtils.isEmpty(config.vid)) throw new NullPointerException("vid is null");
            // A null or empty pid falls back to BuildConfig.pid.
            if (TextUtils.isEmpty(config.pid)) config.pid = BuildConfig.pid;
            // Only null triggers the default. An empty string path is kept as given.
            if (config.path == null) config.path = config.context.getExternalFilesDir(null).toString();
            // This also covers the unset value 0. For example, port 0 or 70000 becomes 40064,
            // while 1 and 65535 are kept.
            if (config.port < 1 || config.port > 65535) config.port = 40064;
            return config;
        }
    }

    /**
     * 绑定设备，请保证数据层联网后再调用该方法
     *
     * @param code 激活码
     */
    public void activationDevice(String code) {
        // The store fields are passed as empty strings, not null.
        activationDevice(code, "", "", "");
    }

    /**
     * 绑定设备，请保证数据层联网后再调用该方法
     *
     * @param code 激活码
     * @param storeName 门店名称
     * @param contactPerson 门店联系人
     * @param contactTel 门店联系方式
     */
    public void activationDevice(String code, String storeName, String contactPerson, String contactTel) {
        // No result callback is registered.
        activationDevice(code, storeName, contactPerson, contactTel, null);
    }

    /**
     * 绑定设备，请保证数据层联网后再调用该方法
     *
     * @param code 激活码
     * @param storeName 门店名称
     * @param contactPerson 门店联系人
     * @param contactTel 门店联系方式
     * @param callback 回调
     */
    public abstract void activationDevice(String code, String storeName, String contactPerson, String contactTel, ActiveCallback callback);

    /**
     * 添加中间件事件的回调接口
     *
     * @param callback MiddlewareEventCallback
     */
    public abstract void addMiddlewareEventCallback(MiddlewareEventCallback callback);

    /**
     * 移除中间件通知事件的回调接口
     *
     * @param callback MiddlewareEventCallback
     */
    public abstract void removeMiddlewareEventCallback(MiddlewareEventCallback callback);

    /**
     * 获取设备SN
     *
     * @return 设备SN
     */
    public abstract String getDeviceSerial();

    /**
     * 设置摄像头亮度
     *
     * @param brightness 亮度
     */
    public abstract void setCameraBrightness(int brightness);

    public abstract int getCameraBrightness();

    /**
     * 获取帧尺寸，必须等待相机设备就绪由SDK发出onPreviewSizeChange回调后才能正确获取
     *
     * @return Size
     */
    public abstract Size getPreviewSize();

    /**
     * 增加摄像头自动选择规则
     *
     * @param rule 选择规则
     * @return 成功或者失败
     */
    public abstract boolean setCameraSelectionRule(CameraManager.SelectionRule rule);

    /**
     * 手动设置摄像头设备
     *
     * @param usbDevice 摄像头设备
     * @return 成功或者失败
     */
    public abstract boolean setCameraDevice(UsbDevice usbDevice);

    public abstract void getDeviceExpireTime();

    protected abstract boolean ready();

    /**
     * 自动识别一次
     * 使用SDK内部摄像头，不能和setPreviewDisplay同时使用
     */
    public String[] recognize() {
        // Uses RecognizeConfig.DEFAULT.
        return recognize(RecognizeConfig.DEFAULT);
    }

    /**
     * 自动识别一次
     * 使用SDK内部摄像头，不能和setPreviewDisplay同时使用
     *
     * @param config 配置
     */
    public abstract String[] recognize(RecognizeConfig config);

    /**
     * 从本地获取图片识别
     * @param bitmap Bitmap
     */
    public String[] recognizeBitmap(Bitmap bitmap) {
        // Uses RecognizeConfig.DEFAULT, as recognize() does.
        return recognizeBitmap(bitmap, RecognizeConfig.DEFAULT);
    }

    /**
     * 从本地获取图片识别
     * @param bitmap Bitmap
     * @param config 配置
     */
    public abstract String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config);

    /**
     * 开始识别
     * 使用SDK内部摄像头，不能和setPreviewDisplay同时使用
     *
     * @param isReadyStateArg IsReadyStateArg
     */
    public abstract void recognize(IsReadyStateArg isReadyStateArg);

    /**
     * 获取最近一次识别结果
     *
     * @return {sku-1,sku-2,...sku-n}
     */
    public abstract String[] getResults();

    /**
     * 保存本次识别的图片
     *
     * @param sku  sku名称或者SkuList
     * @return 成功或者失败
     */
    public abstract boolean saveRecognizedPicture(String sku);

    /**
     * 更新最近一次识别，该函数在用户修改识别错误的时候调用
     *
     * @param skuList sku名称或者SkuList
     */
    public void update(String skuList) {
        // Defaults add to true and wsid to null.
        update(skuList, true, null);
    }

    /**
     * 更新最近一次识别，该函数在用户修改识别错误的时候调用
     *
     * @param skuList sku名称或者SkuList
     * @param add 是否需要添加到特征库
     * @param wsid 兼容旧接口
     */
    public abstract void update(String skuList, boolean add, String wsid);

    /**
     * 传入一张本地商品图片完成学习，该接口为同步接口
     *
     * @param sku  sku名称或者SkuList
     * @param bitmap Bitmap
     * @param revoke 是否在学习结束后撤销最近一次学习的图片以及商品
     * @return 成功或者失败
     */
    public abstract boolean learnBitmap(String sku, Bitmap bitmap, boolean revoke);

    /**
     * 传入SKU列表完成批量学习，该接口为异步接口，一般在数据同步（setup）完成后调用
     *
     * @param products SKU列表
     */
    public abstract void preLearn(List<Product> products);

    /**
     * 传入本地商品包路径完成批量学习，该接口为同步接口
     *
     * @param zipPath 商品包路径
     * @param md5 商品包的md5
     * @return 成功或者失败
     */
    public abstract boolean preLearn(String zipPath, String md5);

    /**
     * 删除某个 SKU
     *
     * @param sku sku名称或者SkuList
     */
    public abstract void delete(String sku);

    /**
     * 重命名某个 SKU
     *
     * @param oldSku 需要重命名的sku名称或者SkuList
     * @param newSku 目标sku名称
     * @return 成功或者失败
     */
    public abstract boolean reviseSku(String oldSku, String newSku);

    /**
     * 设置识别区域，该方法只对自动识别的接口有效，不影响传图片接口
     *
     * @param cropArea 识别区域
     * @return 成功或者失败
     */
    public abstract boolean setCorpArea(CropArea cropArea);

    /**
     * 获取摄像头当前的识别区域
     *
     * @return CropArea
     */
    public abstract CropArea getCorpArea();


    /**
     * 获取SDK的相关信息
     * @return 返回MiddlewareInfo
     */
    public abstract MiddlewareInfo getMiddlewareInfo();

    /**
     * 撤销最近一次学习的图片以及商品
     *
     * @param sku sku名称或者SkuList
     * @return 成功或者失败
     */
    public abstract boolean revoke(String sku);

    /**
     * SDK使用完毕调用完成包括重置状态做很多准备工作
     */
    public abstract void complete();

    /**
     * 获取模型版本号
     *
     * @return 模型版本号
     */
    public abstract String getModelVersion();

    /**
     * 获取一张当前图片
     *
     * @return Bitmap
     */
    public abstract Bitmap snapshot();

    /**
     * 快照
     */
    public abstract boolean snapshot(Bitmap bitmap);

    /**
     * 设置预览显示，需要等待当前Surface就绪后才可以调用
     *
     * @param surface 预览器的surface
     * @return 成功或者失败
     */
    public abstract boolean setPreviewDisplay(Surface surface);

    /**
     * 移除预览显示的Surface
     *
     * @param surface 预览显示的Surface
     */
    public abstract void removePreviewDisplay(Surface surface);

    /**
     * 判断相机设备是否已经打开
     *
     * @return 成功或者失败
     */
    public abstract boolean isCameraOpen();

    /**
     * 清空特征库
     */
    public abstract void clearFeature();

    /**
     * 导出特征库
     *
     * @param outFile 文件路径
     * @return 成功或者失败
     */
    public abstract boolean packFeature(File outFile);

    /**
     * 导入特征库
     *
     * @param inFile  文件路径
     * @param cover   是否覆盖
     * @return 成功或者失败
     */
    public abstract int unpackFeature(File inFile, boolean cover);

    /**
     * 下载新的模型
     *
     * @return 成功或者失败
     */
    public abstract boolean downloadNewModel();

    /**
     * 是否有新模型
     *
     * @return 成功或者失败
     */
    public abstract boolean hasNewModel();

    /**
     * 升级模型
     *
     * @return 成功或者失败
     */
    public abstract boolean upgradeModel();

    /**
     * 获取特殊功能
     *
     * @param key 键
     * @param cls 数据类型
     * @return 数据
     */
    public abstract Object getExtra(String key, Class cls);

    /**
     * 获取代理商二维码
     * @return Bitmap
     */
    public abstract Bitmap getAgentQRCode();

    /**
     * 获取用户二维码
     * @return Bitmap
     */
    public abstract Bitmap getUserQRCode();

    /**
     * 获取摄像头对应的USB设备
     * @return UsbDevice
     */
    public UsbDevice getCamera() {
        // No current camera means no USB device.
        e camera = CameraManager.getInstance().getCamera();
        if (camera == null) return null;
        // A b is unwrapped through OsnN(), and the object it returns is inspected in its place.
        if (camera instanceof b) {
            return getCamera(((b) camera).OsnN());
        }
        return getCamera(camera);
    }

    /**
     * Yields a device only for an h. Any other camera type gives null.
     */
    private UsbDevice getCamera(e camera) {
        UsbDevice device = null;
        if (camera instanceof h) {
            int pid = ((h) camera).c;
            int vid = ((h) camera).d;
            // Calls a() only when at least one of c and d differs from -1. When both are -1 the
            // result stays null.
            if (pid != -1 || vid != -1) device = ((h) camera).a();
        }
        return device;
    }

    /**
     * 解绑设备，请保证数据层联网后再调用该方法
     */
    public abstract void unbind();

    /**
     * 获取当前门店信息
     *
     * @return StoreInfo
     */
    public abstract StoreInfo getStoreInfo();

    /**
     * 同步局域网之间中间件的数据
     */
    public abstract void startServer(boolean daemon);

    /**
     * 停止局域网之间中间件的数据同步
     */
    public abstract void stopServer();

    /**
     * 中间件的数据同步的服务是否开启
     */
    public abstract boolean isServerStartup();

    /**
     * 同步局域网其他的设备数据
     *
     * @param address 目标机器ip
     */
    public abstract boolean syncData(String address);

    /**
     * 获取某个sku的快速学习图片特征信息
     *
     * @param sku sku名称或者SkuList
     * @return 快速学习图片特征信息（含识别次数）
     */
    public abstract List<FeatureInfo> getFastLearnFeature(String sku);

    /**
     * 清空某个sku的快速学习图片特征信息
     *
     * @param sku sku名称或者SkuList
     */
    public abstract void clearFastLearnFeature(String sku);

    /**
     * 获取图片库中有快速学习图片的SKU
     *
     * @return List
     */
    public abstract List<String> getFastLearnList();

    /**
     * 获取当前设备所有学习过的sku列表
     *
     * @return Set
     */
    public abstract Set<String> getSkuList();

    /**
     * 删除某条快速学习图片记录
     *
     * @param info 待处理的FeatureInfo
     */
    public abstract void deleteFastLearn(FeatureInfo info);

    /**
     * 配置模型参数配置
     */
    public abstract void configureModel(boolean probation);


    public abstract int setStoreInfo(String storeName, String contactName, String contactPhone);

    /**
     * This method is final, so subclasses cannot change it. The value comes from OSNn.OSNN_2.OSNN
     * with the key "PROBATION" and false, not from config.probation.
     */
    public final boolean isProbation() {
        return com.welrarex.middleware.OSNn.OSNN_2.OSNN("PROBATION", false);
    }

    /**
     * 传图片库校验接口调用方法
     * @param skuList SKU列表
     * @param path 图片路径
     * @param result 是否返回结果
     * @return 智能识别
     */
    public abstract String[] matchPicture(String skuList, String path, boolean result);

    /**
     * 传图片库校验接口调用方法
     * @param skuList SKU列表
     * @param pathList 图片路径列表
     * @param result 是否返回结果
     * @return 智能识别
     */
    public abstract Map<String, String> matchPicture(List<String> pathList, String skuList, boolean result);

    /**
     * 打开串口
     * @param serialPort 串口设备号
     * @param baudrate 波特率
     * @param protocolType 协议类型
     * @return 成功或者失败
     */
    public boolean openSerial(String serialPort, int baudrate, ProtocolType protocolType) {
        // Fills in parity 0, 8 data bits and 1 stop bit.
        return openSerial(serialPort, baudrate, 0, 8, 1, protocolType);
    }

    /**
     * 打开串口
     * @param serialPort 串口设备号
     * @param baudrate 波特率
     * @param protocolType 协议类型
     * @param parity 校验位
     * @param dataBits 数据位
     * @param stopBits 停止位
     * @return 成功或者失败
     */
    public abstract boolean openSerial(String serialPort,
                                       int baudrate,
                                       int parity,
                                       int dataBits,
                                       int stopBits,
                                       ProtocolType protocolType);

    /**
     * 关闭串口
     * @return 成功或者失败
     */
    public abstract boolean closeSerial();

    /**
     * 异步读取串口数据
     * @param callback 串口数据回调
     * @return 成功或者失败
     */
    public abstract boolean asyncReadSerialData(SerialDataCallback callback);

    /**
     * 退出异步读取串口数据线程
     * @return 成功或者失败
     */
    public abstract boolean exitAsyncReadSerialData();

    /**
     * 释放资源
     */
    public void release() {
        // The base version only drops the static reference. The next initialize then constructs a
        // fresh a with the new config instead of merging callbacks.
        middleware = null;
    }

}
