/*
 * Declares the Java entry points of the native osnn5-lib library as static native methods on a
 * package-private class, so only code in this package reaches them. The static block loads the
 * library once, when the class is first initialized, and records success in libraryLoaded rather
 * than letting class loading fail. Every call depends on that load, and callback objects for init,
 * camera images, readiness and serial data are passed into native code through the Set, Reg and
 * AsyncRead methods.
 */
package com.welrarex.middleware.core;

import android.util.Log;

import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.callback.GetImageDataInterface;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.SerialData;
import com.welrarex.middlewareInterface.bean.XYWHArea;

class OSNN_2 {

    /**
     * Stays false when the load fails, so callers can check it before touching a native method,
     * which would otherwise throw UnsatisfiedLinkError.
     */
    static boolean libraryLoaded = false;

    static {
        Log.e("OSNN", "loadLibrary");
        try {
            // Android maps this name to libosnn5-lib.so in the app's native library directory.
            System.loadLibrary("osnn5-lib");
            libraryLoaded = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    static native void NativeLogcat(String message);

    static native void NativeSetInitCallback(InitCallback callback);

    static native String NativeGetSdkVersion();

    static native String NativeGetModelVersion();

    static native boolean NativeOsaiInit(String appId, String appSecret, String appKey, String initKey, String version);

    static native boolean NativeOsaiUnInit();

    static native DeviceInfo NativeGetDeviceInfo();

    static native DeviceInfo NativeGetHistoryDeviceInfo();

    static native boolean NativeSetShopInfo(String shopName, String contactPerson, String contactTel);

    static native int NativeCheckNewModelUpgrade();

    static native int NativeUpgradeModel();

    static native boolean NativeDeviceActivate(String deviceName, String categoryName, String AppId, String deviceKey);

    static native int NativeDeviceIsActivated();

    static native byte[] NativeGetQRCode(String data);

    static native boolean NativeRequestTrialPermission();

    static native boolean NativeUnbind();

    static native boolean NativeSetCameraArea(XYWHArea area);

    static native XYWHArea NativeGetCameraArea();

    static native byte[] NativeVisRecImg(boolean visValue, String sku);

    /**
     * Recognition takes raw image bytes plus width, height, data type and colour type and returns
     * a String; FastRecognition takes the same image arguments without mode and max.
     */
    static native String NativeAiRecognition(int mode, int max, byte[] data, int width, int height, int dataType, int colorType);

    static native boolean NativeAiGalleryLearn(String name, int index, String dir, boolean is_centro);

    static native String NativeAiFastRecognition(byte[] data, int width, int height, int dataType, int colorType);

    static native boolean NativeAiGalleryFastLearn(String skus, String dirs, int[] counts);

    static native String NativeAiGalleryList();

    /**
     * BatchLearn takes a path and a count and returns a boolean, while
     * AiGalleryBatchLearnProgress, native as well though it lacks the Native prefix, returns an
     * int and takes no arguments.
     */
    static native boolean NativeAiGalleryBatchLearn(String path, int count);

    static native int AiGalleryBatchLearnProgress();

    static native boolean NativeAiGalleryDeleteSku(String sku, int state);

    static native boolean NativeAiGalleryFilterSkus(String[] skus, int flag);

    static native String NativeExportFeature(String path);

    static native int NativeUnpackFeature(String path);

    static native String NativeUploadFeature();

    static native int NativeDownloadFeature(String jsonParam);

    static native boolean NativeSyncData(String jsonParam);

    static native boolean NativeStartShareData(int port);

    static native boolean NativeCloseShareData();

    /**
     * Takes an array of Product beans and an int add type, and returns an int.
     */
    static native int NativeAiGalleryPreLearn(Product[] products, int addType);

    static native String NativeGetExpireTime(String jsonParam);

    static native FeatureInfo[] NativeGetGalleryFastInfo(String jsonParam);

    static native boolean NativeDeleteGalleryFastInfo(String jsonParam);

    static native boolean NativeClearGalleryFastInfo(String sku);

    static native boolean NativeSyncRunning();

    static native boolean NativeRename(String originSkuName, String currentSkuName);

    static native String[] NativeGetFastLearnData();

    static native boolean NativePreLearn(String skuInfo, String filePaths);

    static native String NativeThmbyMultiName(String faceMe, String facePath);

    static native void NativeAddFeature(float[] feature, String ids, String skus, String counts, String type, String timespot);

    static native boolean NativeIsReadyState(IsReadyStateArg arg);

    static native String NativeFindonlineDevices(String devices);

    static native boolean NativeEnableEmptyPanDetection();

    static native void NativeRegGetCameraImageData(GetImageDataInterface callback);

    static native void NativeRegIsReadyStateCallback(RecognitionCallback callback);

    /**
     * Serial settings are passed as plain ints for baud rate, parity, data bits, stop bits and
     * protocol type.
     */
    static native boolean NativeOpenSerial(String port, int baudrate, int parity, int dataBits, int stopBits, int protocolType);

    static native boolean NativeCloseSerial();

    /**
     * Takes both a SerialDataCallback and a SerialData bean from Java.
     */
    static native boolean NativeAsyncReadSerialData(SerialDataCallback callback, SerialData data);

    static native boolean NativeExitAsyncReadSerialData();

    static native int NativeGetLastError();

}
