package com.welrarex.middleware.core;

import android.graphics.Bitmap;
import android.util.Log;

import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.Product;

/**
 * @hide
 */
class OSNN_2 {

    static {
        // Runs once, when the class is first used, so the first call to any native method below
        // loads the library. LogcatManager's logging also triggers this load. The message uses the
        // error level.
        Log.e("OSNN", "loadLibrary");
        // Catching Throwable is what stops a load failure from escaping the initializer.
        // System.loadLibrary reports a missing or incompatible library as UnsatisfiedLinkError,
        // which is an Error, so catching Exception would miss it.
        try {
            System.loadLibrary("osnn5-lib");
        } catch (Throwable e) {
            // The failure is only printed and the class still initializes. Every native call after
            // that throws UnsatisfiedLinkError at the call site instead.
            e.printStackTrace();
        }
    }

    /**
     * 输出Logcat日志（内部用）
     *
     * @param info 信息
     */
    static native void NativeLogcat(String info);

    /**
     * 设置初始化回调
     *
     * @param cb 回调
     */
    static native void NativeSetInitCallback(InitCallback cb);

    /**
     * 获取Sdk的版本（内部用）
     *
     * @return string
     */
    static native String NativeGetSdkVersion();

    /**
     * 获取模型引擎版本（内部用）
     *
     * @return string
     */
    static native String NativeGetModelVersion();

    /**
     * 初始化方法
     *
     * @param AppId     AppId
     * @param AppKey    AppKey
     * @param AppSecret AppSecret
     * @param channel   渠道
     * @return boolean 是否初始化成功
     */
    static native boolean NativeOsaiInit(String AppId, String AppKey, String AppSecret, String channel);

    /**
     * 释放设备
     *
     * @return the boolean
     */
    static native boolean NativeOsaiUnInit();

    /**
     * 获取设备信息
     *
     * @return the device info
     */
    static native DeviceInfo NativeGetDeviceInfo();

    /**
     * 获取历史设备信息（内部用）
     *
     * @return the history device info
     */
    static native DeviceInfo NativeGetHistoryDeviceInfo();

    /**
     * 设置店铺信息
     *
     * @param shopId      店铺ID
     * @param shopName    店铺名称
     * @param shopAddress 店铺地址
     * @return boolean 配置结果
     */
    static native boolean NativeSetShopInfo(String shopId, String shopName, String shopAddress);

    /**
     * 检查模型更新
     *
     * @return 检查结果码
     */
    static native int NativeCheckNewModelUpgrade();

    /**
     * 升级模型算法
     *
     * @return 升级结果码
     */
    static native int NativeUpgradeModel();

    /**
     * 设备激活
     *
     * @param activeCode      激活码，用于激活设备
     * @param address         店铺地址
     * @param appId           AppID
     * @param signKey         签名秘钥
     * @return boolean 激活结果
     */
    static native boolean NativeDeviceActivate(String activeCode,
                                           String address,
                                           String appId,
                                           String signKey);

    /**
     * 设备是否激活
     *
     * @return 激活状态
     */
    static native int NativeDeviceIsActivated();


    /**
     * 获取设备ID二维码图片
     *
     * @param value 二维码的值，通常情况下为设备ID
     * @return 二维码图片byte数组
     */
    static native byte[] NativeGetQRCode(String value);


    /**
     * 请求试用服务权限
     *
     * @return boolean true——请求成功，false——请求失败
     */
    static native boolean NativeRequestTrialPermission();

    /**
     * 解除设备绑定
     *
     * @return boolean true——已成功移除绑定，false——移除绑定失败
     */
    static native boolean NativeUnbind();

    /**
     * 设置摄像头识别框架（内部用）
     *
     * @param cropArea 框架参数
     * @return boolean 配置结果
     */
    static native boolean NativeSetCameraArea(CropArea cropArea);

    /**
     * 获取摄像头识别框架
     *
     * @return 识别裁剪区域
     */
    static native CropArea NativeGetCameraArea();

    /**
     * 获取可视化矩阵数据
     *
     * @return 矩阵数据
     */
    static native byte[] NativeVisRecImg();

    /**
     * AI识别
     *
     * @param w           图像宽度
     * @param h           图像高度
     * @param data        图像数据
     * @param orientation 图像方向
     * @param format      图像类型
     * @return 识别结果json字符串
     */
    static native String NativeAiRecognition(int w, int h, byte[] data, int orientation, int format);

    /**
     * AI识别Bitmap（内部用）
     *
     * @param bitmap      图像数据
     * @param orientation 图像方向
     * @param type        图像类型
     * @return 识别结果json字符串
     */
    static native String NativeAiRecognitionBitmap(Bitmap bitmap, int orientation, int type);

    /**
     * AI识别图片文件
     *
     * @param filePath    图片路径
     * @param orientation 图像方向
     * @param type        图像类型
     * @return 识别结果json字符串
     */
    static native String NativeAiRecognitionFile(String filePath, int orientation, int type);


    /**
     * AI相册学习
     *
     * @param skuCode  SkuCode
     * @param angle    角度
     * @param filePath 学习图片路径
     * @return 返回学习结果
     */
    static native boolean NativeAiGalleryLearn(String skuCode, int angle, String filePath);

    /**
     * AI快速识别
     *
     * @param rgb   图像数据
     * @param W     图像的宽度
     * @param H     图像的高度
     * @return 识别结果json字符串
     */
    static native String NativeAiFastRecognition(byte[] rgb, int W, int H);

    /**
     * AI快速识别
     *
     * @param bitmap      图像数据
     * @return 识别结果json字符串
     */
    static native String NativeAiFastRecognitionBitmap(Bitmap bitmap);
    
    /**
     * AI快速识别
     *
     * @param path      图像文件路径
     * @return 识别结果json字符串
     */
    static native String NativeAiFastRecognitionFile(String path);

    /**
     * AI快速学习
     *
     * @param skuCode SkuCode
     * @param json    学习的json字符串
     * @param len     整型数组参数
     * @return 学习结果
     */
    static native boolean NativeAiGalleryFastLearn(String skuCode, String json, int[] len);

    /**
     * 商品类别数量
     *
     * @return 获取商品已学习的SkuCode（商品条码）
     */
    static native String NativeAiGalleryList();

    /**
     * AI批量学习
     *
     * @param path  批量学习文件路径
     * @param angle 角度
     * @return 批量学习结果
     */
    static native boolean NativeAiGalleryBatchLearn(String path, int angle);

    /**
     * 获取批量学习进度
     *
     * @return 进度值
     */
    static native int NativeAiGalleryBatchLearnProcess();

    /**
     * AI删除SKU学习信息
     *
     * @param sku SkuCode
     * @return 删除结果
     */
    static native boolean NativeAiGalleryDeleteSku(String sku, int del);

    /**
     * 过滤学习数据
     *
     * @param data 商品条码列表，用于只保留该列表中商品的信息
     * @param len  列表长度
     * @return 过滤结果
     */
    static native boolean NativeAiGalleryFilterSkus(String[] data, int len);

    /**
     * 导出特征库数据
     *
     * @return 特征库数据
     */
    static native String NativeExportFeature(String path);


    /**
     * 更新离线库特征数据
     *
     * @param path 特征库数据
     * @return 结果码
     */
    static native int NativeUnpackFeature(String path);

    /**
     * 上传离线特征库数据
     *
     * @return 上传结果
     */
    static native String NativeUploadFeature();

    /**
     * 下载离线特征库数据
     *
     * @param filename 带路径的文件名
     * @return 结果码
     */
    static native int NativeDownloadFeature(String filename);


    /**
     * Each native declaration here is bound by name and signature to a symbol in osnn5-lib.
     * Renaming a method, changing its parameter or return types, or moving the class to another
     * package must be matched on the native side, or the call fails at runtime.
     */
    static native boolean NativeSyncData(String json);

    /**
     * The port is passed through unchecked; no range is enforced on this side.
     */
    static native boolean NativeStartShareData(int port);

    static native boolean NativeCloseShareData();

    static native int NativeAiGalleryPreLearn(Product[] data, int gear);

    static native String NativeGetExpireTime(String deviceId);

    /**
     * Returns an array built by the native side; nothing here guarantees it is non-null.
     */
    static native FeatureInfo[] NativeGetGalleryFastInfo(String sku);

    static native boolean NativeDeleteGalleryFastInfo(String skuCode);

    static native boolean NativeClearGalleryFastInfo(String skuCode);

    static native boolean NativeSyncRunning();

    static native boolean NativeRename(String oldName, String newName);

    /**
     * Returns an array built by the native side; nothing here guarantees it is non-null.
     */
    static native String[] NativeGetFastLearnData();
}
