package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.Surface;

import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.b;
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

/**
 * Singleton front end. initialize creates com.welrarex.middleware.core.b, which is a different class
 * from the camera package b used by Middleware.
 */
@SuppressWarnings("JavadocBlankLines")
public abstract class Osai {

    /**
     * Null until the first initialize. No method in this class resets it, so the first
     * configuration stays for the life of the process.
     */
    private static Osai osai;

    /**
     * 初始化中间件
     *
     * @param configBuilder ConfigBuilder
     * @return Osai
     */
    public static Osai initialize(ConfigBuilder configBuilder) {
        // build() runs only when no instance exists yet, so a later builder is neither validated
        // nor used. An invalid builder passed after the first call does not throw, and all of its
        // settings are ignored.
        if (osai == null) osai = new b(configBuilder.build());
        return osai;
    }

    /**
     * 获取类单例
     *
     * @return Osai
     */
    public static Osai getInstance() {
        // Returns null before the first initialize.
        return osai;
    }


    /**
     * 配置类
     */
    protected static class OsaiConfig {
        /**
         * Unlike MiddlewareConfig there is no callback or probation field. Init callbacks are
         * added later through addInitCallback, and the directory field is mmkvPath rather than
         * path.
         */
        public Context context;
        public String vid;
        public String pid;
        public String mmkvPath;
        public boolean openCamera;
        public int port;
        public CameraManager.SelectionRule rule;
        public int cameraVid;
        public int cameraPid;
        public int cameraApi;
        public String pictureDirPath;
        public Size cameraPreviewSize;
        public boolean externalSo;
    }

    /**
     * 构建者模式构建配置类
     */
    @SuppressWarnings("UnusedReturnValue")
    public static class ConfigBuilder {
        /**
         * build() returns this same object, so setters called after build() still change the
         * config already handed out.
         */
        private final OsaiConfig config;

        public ConfigBuilder() {
            this.config = new OsaiConfig();
        }

        public ConfigBuilder setContext(Context context) {
            this.config.context = context;
            return this;
        }

        public ConfigBuilder setOpenCamera(boolean openCamera) {
            this.config.openCamera = openCamera;
            return this;
        }

        public ConfigBuilder setSyncPort(int port) {
            this.config.port = port;
            return this;
        }

        public ConfigBuilder setCameraApi(int cameraApi) {
            this.config.cameraApi = cameraApi;
            return this;
        }

        public ConfigBuilder setCameraSelectionRule(CameraManager.SelectionRule cameraSelectionRule) {
            this.config.rule = cameraSelectionRule;
            return this;
        }

        public ConfigBuilder setCameraVid(int cameraVid) {
            this.config.cameraVid = cameraVid;
            return this;
        }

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
         * 设置缓存图片目录路径
         *
         * @param pictureDirPath 图片目录路径
         * @return ConfigBuilder
         */
        public ConfigBuilder setPictureDirPath(String pictureDirPath) {
            this.config.pictureDirPath = pictureDirPath;
            return this;
        }

        public ConfigBuilder setCameraPreviewSize(Size size) {
            this.config.cameraPreviewSize = size;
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

        public OsaiConfig build() {
            // Context is checked first because the mmkvPath default below calls into it.
            if (null == config.context) throw new NullPointerException("context is null");
            // Only null is rejected here. An empty vid passes, unlike in
            // Middleware.ConfigBuilder.build().
            if (config.vid == null) throw new NullPointerException("vid is null");
            // An unset port 0 becomes 40064. Any value from 1 to 65535 is kept.
            if (config.port < 1 || config.port > 65535) config.port = 40064;
            // Both null and empty take the default, unlike Middleware's path, where only null
            // does.
            if (TextUtils.isEmpty(config.mmkvPath))
                config.mmkvPath = config.context.getExternalFilesDir(null).getPath();
            // A null or empty pid falls back to BuildConfig.pid.
            if (TextUtils.isEmpty(this.config.pid)) config.pid = BuildConfig.pid;
            return config;
        }
    }

    /**
     * 获取SDK信息
     *
     * @return 返回SDK版本号
     */
    public abstract String getSdkVersion();

    /**
     * 获取模型版本号
     *
     * @return 模型版本号
     */
    public abstract String getModelVersion();

    /**
     * 获取SDK的库是否已经加载成功
     *
     * @return 返回SDK库加载结果
     */
    public abstract boolean osaiInit();

    /**
     * 反初始化
     *
     * @return 返回反初始化成功
     */
    public abstract boolean osaiUnInit();

    /**
     * 获取设备信息, 注意: 需在激活以后, 才能获取到正确的值
     *
     * @return 设备信息, 如果为 null, 则未激活或者激活失败
     */
    public abstract DeviceInfo getDeviceInfo();

    /**
     * 获取上一次设备信息
     *
     * @return 上一次设备信息, 如果为 null, 则未激活或者激活失败
     */
    public abstract DeviceInfo getHistoryDeviceInfo();

    /**
     * 设置门店信息
     *
     * @param shopName      门店名
     * @param contactPerson 联系人
     * @param contactTel    联系电话
     * @return 成功或者失败
     */
    public abstract boolean setShopInfo(String shopName, String contactPerson, String contactTel);

    /**
     * 检查是否有新模型可以下载
     *
     * @return 返回错误码
     */
    public abstract int checkNewModelUpgrade();

    /**
     * 下载并升级模型包
     *
     * @return 返回错误码
     */
    public abstract int upgradeModel();

    /**
     * 激活
     *
     * @param activeCode    激活码
     * @param shopName      门店名
     * @param contactPerson 联系人
     * @param contactTel    联系电话
     * @return 成功或者失败
     */
    public abstract boolean deviceActivate(String activeCode, String shopName, String contactPerson, String contactTel);

    /**
     * 判断当前激活状态
     * 0 表示未激活
     * 1 表示已激活
     * 2 表示过期
     * 3 表示解绑
     *
     * @return 返回激活状态
     */
    public abstract int deviceIsActivated();

    /**
     * 返回二维码图片data
     *
     * @param codeStr 二维码字符串
     * @return 二维码图片data
     */
    public abstract byte[] getQRCode(String codeStr);

    /**
     * 申请试用权限
     *
     * @return 成功或者失败
     */
    public abstract boolean requestTrialPermission();

    /**
     * 设备解绑
     *
     * @return true 解绑成功, 设备会变成未激活状态
     */
    public abstract boolean unbind();

    /**
     * 配置摄像头识别区域，需先调用{@link  #setCameraDevice(UsbDevice)} 或者 {@link #setCameraSelectionRule(CameraManager.SelectionRule)}
     *
     * @param xyWH XYWHArea
     * @return 配置结果 true:支持该型号摄像头区域识别； false:不支持
     */
    public abstract boolean setCameraArea(XYWHArea xyWH);

    /**
     * 获取当前摄像头图像
     *
     * @return Bitmap
     */
    public abstract Bitmap getCameraCurFrame();

    /**
     * 增加初始化回调
     *
     * @param callback InitCallback
     */
    public abstract void addInitCallback(InitCallback callback);

    /**
     * 移除初始化回调
     *
     * @param callback InitCallback
     */
    public abstract void removeInitCallback(InitCallback callback);

    /**
     * 获取摄像头识别区域，需先调用{@link  #setCameraDevice(UsbDevice)} 或者 {@link #setCameraSelectionRule(CameraManager.SelectionRule)}
     *
     * @return XYWHArea
     */
    public abstract XYWHArea getCameraArea();

    /**
     * 返回包含识别结果的数据图片
     *
     * @param visValue 是否返回识别结果
     * @param sku      SKU
     * @return byte[]
     */
    public abstract byte[] visRecImg(boolean visValue, String sku);

    /**
     * 返回识别结果json
     *
     * @param imageData 图像数据
     * @param quantity  最大识别数量
     * @param pid       pid
     * @return 识别结果json
     */
    public abstract String aiRecognition(ImageData imageData, int quantity, int pid);

    /**
     * 获取图像传参类, 内部摄像头的图片
     *
     * @return ImageData
     */
    public final ImageData getCameraImageData() {
        // Final, and returns a new CameraImageData on every call, so callers never share one
        // instance.
        return new CameraImageData();
    }

    /**
     * 获取图像传参类, bitmap 图片
     *
     * @param bitmap Bitmap
     * @return ImageData
     */
    public final ImageData getBitmapImageData(Bitmap bitmap) {
        // Final, and wraps the given bitmap in a new BitmapImageData on every call.
        return new BitmapImageData(bitmap);
    }

    /**
     * 前端识图 学习
     *
     * @param sku sku
     * @param type  -1 更具 sku 删除一些图片信息
     *              0 取消订单，撤销上一张学习的图片
     *              1 学习1张图片
     *              2 学习连续多张图片，当该序号与之前序号不符合时填入1
     *              3 学完所有图片
     *              4 识别图片后修正错误sku
     * @return 成功或者失败
     */
    public abstract boolean aiGalleryLearn(String sku, String bitmap, boolean status, int type);

    /**
     * 前端识图 识别
     *
     * @param imageData 本地图片路径
     * @return 识别结果json
     */
    public abstract String aiFastRecognition(ImageData imageData);

    //==============================agent application==================================

    /**
     * 前端识图 学习
     *
     * @param sku      sku
     * @param type     0 取消订单，撤销上一张学习的图片
     *                 1 学习1张图片
     *                 2 学习连续多张图片，当该序号与之前序号不符合时填入1
     *                 3 学完所有图片
     *                 4 识别图片后修正错误sku
     * @return 成功或者失败
     */
    public boolean aiGalleryLearn(String sku, int type) {
        // Passes a null bitmap and status true, so only sku and type vary between calls.
        return aiGalleryLearn(sku, null, true, type);
    }

    /**
     * 通过图片学习, 一次传入一张图片
     *
     * @param sku        sku
     * @param bitmapPath Bitmap 图片路径 或者 bitmap 对应的标志缓存key
     * @param types      学习参数
     * @return 成功或者失败
     */
    public abstract boolean aiGalleryFastLearn(String sku, String bitmapPath, int[] types);

    /**
     * 获取上一次识别结果json 格式为: {“result”: [{“conf”:100.0,“sku”:“1111”},{“conf”:80.0,“sku”:“1112”}]}
     * 调用该函数会更新标志缓存的特征向量的个数
     * @return 识别结果json
     */
    public abstract String aiGalleryList();

    /**
     * 通过文件学习
     * @param filePath 文件路径
     * @param increase 增量更新标志
     * @return
     */
    public abstract boolean aiGalleryBatchLearn(String filePath, int increase);

    /**
     * 通过文件完成批量学习 进度查询
     * @return
     * >=0：学习进度, 只有一个正常的使用方式, 一直轮询进度直到进度为-1的说明学习完成, -2为出错
     */
    public abstract int aiGalleryBatchLearnProgress();

    /**
     * 根据不同的 type 删除不同的数据
     * @param sku sku
     * @param type 1：表示删除特征向量的序号 --- 慎重
     *             2：表示删除 sku 对应的所有特征向量 --- 删除单个 sku
     *             3：表示删除特征向量对应的识图库图片(用过的图片被特征向量记录) --- 慎重
     *             4：表示根据 sku 删除识图库图片
     * @return
     */
    public abstract boolean aiGalleryDeleteSku(String sku, int type);

    /**
     * 通过SKU列表完成批量学习
     * @param products {@link com.welrarex.middlewareInterface.bean.Product}
     * @param addType 学习类型
     *                0: 全量学习 (清除原有的学习记录)
     *                1: 增量学习 (識圖庫已有的商品不學習)
     * @return
     */
    public abstract int aiGalleryPreLearn(Product[] products, int addType);

    /**
     * 传入本地商品包路径完成批量学习，该接口为同步接口
     * @param zipPath 商品包路径
     * @param md5 商品包的md5
     * @return 成功或者失败
     */
    public abstract boolean aiGalleryPreLearn(String zipPath, String md5);

    /**
     * 识图库筛选方法
     * @param skus 如果为 null 则根据 is_filter 来筛选, 如果不为 null 则根据 skus 来筛选
     * @param is_filter 筛选方式
     * @return
     */
    public abstract boolean aiGalleryFilterSkus(String[] skus, int is_filter);

    /**
     * 导出当前使用sdk产生的特征文件
     * @return 特征文件路径
     */
    public abstract String exportFeature(String filePath);

    /**
     * 载入特征文件到SDK使用
     * @return 0表示成功
     */
    public abstract int loadFeature(String filePath);

    /**
     * 上传特征文件到云端服务器
     * @return 特征文件的md5
     */
    public abstract String uploadFeature();

    /**
     * 下载特征文件
     * @return 下载进度,下载完成的时候为0，其余值代表下载中
     */
    public abstract int downloadFeature(String md5);

    //==============================main application==================================

    /**
     * 同步局域网之间中间件的数据
     */
    public abstract boolean syncData(String address);

    /**
     * 同步局域网之间中间件的数据
     *
     * @param port 服务开启的端口
     * @return
     */
    public abstract boolean startShareData(int port);

    /**
     * Uses the literal 40064, not the port set through ConfigBuilder.setSyncPort.
     */
    public boolean startShareData() {
        return startShareData(40064);
    }

    /**
     * 停止同步局域网之间中间件的数据
     *
     * @return
     */
    public abstract boolean closeShareData();

    /**
     * 服务是否已经开启
     *
     * @return 服务是否已经开启
     */
    public abstract boolean shareDataStatus();

    //==============================slave application==================================

    /**
     * 设置摄像头亮度，需先调用{@link  #setCameraDevice(UsbDevice)} 或者 {@link #setCameraSelectionRule(CameraManager.SelectionRule)}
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

    //==============================camera function==================================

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
     * 判断SDK是否就绪
     *
     * @return 是否就绪
     */
    public abstract boolean isReady();

    /**
     * 获取某个sku的快速学习图片特征信息
     *
     * @param sku sku名称
     * @return 快速学习图片特征信息（含识别次数）
     */
    public abstract FeatureInfo[] getGalleryFastInfo(String sku);

    /**
     * 删除某个sku的所有快速学习图片和特征
     *
     * @param sku sku名称
     */
    public abstract boolean deleteGalleryFastInfo(String sku);

    /**
     * 清空特征库
     *
     * @param sku sku名称
     */
    public abstract boolean clearGalleryFastInfo(String sku);

    /**
     * 重命名某个 SKU
     *
     * @param oldSku 需要重命名的sku名称
     * @param newSku 目标sku名称
     * @return 成功或者失败
     */
    public abstract boolean aiGalleryRenameSku(String oldSku, String newSku);

    /**
     * 获取图片库中有快速学习图片的SKU
     *
     * @return List
     */
    public abstract List<String> aiGalleryFastList();

    /**
     * aiFastRecognition 修改 pid 或者 vid 时使用
     * @param vid
     * @param pid
     * @return
     */
    public abstract String thmbyMultiName(String vid, String pid);

    /**
     * 检查当前放置的商品已经静止,可以识别
     *
     * @param isReadyStateArg
     * @return
     */
    public abstract boolean isReadyState(IsReadyStateArg isReadyStateArg);

    /**
     * 查找网络上的其他设备
     *
     * @param map
     * @return
     */

    public abstract String findOnlineDevices(String map);

    /**
     * 开启空盘检测功能
     *
     * @return 成功或者失败
     */
    public abstract boolean enableEmptyPanDetection();

    /**
     * 空盘状态回调函数
     *
     * @param callback 返回数据
     */
    public abstract void regIsReadyStateCallback(RecognitionCallback callback);

    /**
     * 打开串口
     * @param serialPort 串口设备号
     * @param baudrate 波特率
     * @param protocolType 协议类型
     * @return 成功或者失败
     */
    public boolean openSerial(String serialPort, int baudrate, ProtocolType protocolType) {
        // Fills in parity 0, 8 data bits and 1 stop bit, as Middleware.openSerial does.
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
     * 获取最后一个错误码
     * @return 错误码
     */
    public abstract int getLastErrorCode();
}
