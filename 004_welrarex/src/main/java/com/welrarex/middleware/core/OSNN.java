/*
 * Declares the Java side of the native library "osnn5-lib": a static initializer loads it once,
 * when the class is first used, and records whether that worked in LOADED. Every other member is a
 * static native entry point, so all the work happens in native code. The entry points cover SDK
 * init and uninit, device activation and binding, image recognition and gallery learning, feature
 * export and import, data sharing and sync, serial port I/O, and the registration of Java callback
 * objects the native side is handed.
 */
package com.welrarex.middleware.core;

import android.util.Log;

import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.bean.UpgradeInfo;
import com.welrarex.middleware.callback.GetImageDataInterface;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.SerialData;
import com.welrarex.middlewareInterface.bean.XYWHArea;

class OSNN {

    /**
     * Stays false when loading throws. Calling any native method here without the library loaded
     * throws UnsatisfiedLinkError, so callers can check this flag first.
     */
    static boolean LOADED = false;

    static {
        Log.e("OSNN", "loadLibrary");
        try {
            // On Android this resolves to libosnn5-lib.so. Catching Throwable is what covers
            // UnsatisfiedLinkError, since that is an Error and not an Exception.
            System.loadLibrary("osnn5-lib");
            LOADED = true;
        }  catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static native void NativeLogcat(String str);

    /**
     * Hands the InitCallback object across JNI, so native code holds a reference through which it
     * can call back into Java.
     */
    static native void NativeSetInitCallback(InitCallback initCallback);

    static native String NativeGetSdkVersion();

    static native String NativeGetModelVersion();

    static native boolean NativeOsaiInit(String vid, String username, String password, String devName, String host);

    static native boolean NativeOsaiUnInit();

    static native DeviceInfo NativeGetDeviceInfo();

    static native DeviceInfo NativeGetHistoryDeviceInfo();

    static native boolean NativeSetShopInfo(String shopID, String uid, String serial);

    static native UpgradeInfo NativeUpgradeInfo();

    static native int NativeCheckNewModelUpgrade();

    static native int NativeUpgradeModel();

    static native boolean NativeSetVid(String vid);

    static native boolean NativeDeviceActivate(String vid, String appKey, String customer, String group);

    static native int NativeDeviceIsActivated();

    static native byte[] NativeGetQRCode(String alias);

    static native boolean NativeRequestTrialPermission();

    static native boolean NativeUnbind();

    static native boolean NativeSetCameraArea(XYWHArea XYWH);

    static native XYWHArea NativeGetCameraArea();

    static native byte[] NativeVisRecImg(boolean isDrawRec, String data);

    /**
     * Takes raw image bytes together with a format code and the frame width and height, and
     * returns the result as a String.
     */
    static native String NativeAiRecognition(int type, int top, byte[] data, int fmt, int width, int height, int containProps);

    static native boolean NativeAiGalleryLearn(String codeValue, int threshold, String path, boolean isLearned);

    static native String NativeAiFastRecognition(byte[] data, int format, int width, int height, int containProps);

    /**
     * nLearnCnt is an int array, the usual JNI way to give native code an int it can write back
     * into for the caller to read.
     */
    static native boolean NativeAiGalleryFastLearn(String codeValue, String path, int[] nLearnCnt);

    static native String NativeAiGalleryList();

    static native boolean NativeAiGalleryBatchLearn(String path, int isFastLearn);

    static native int AiGalleryBatchLearnProgress();

    static native int NativeAiGalleryBatchLearnProcess();

    static native boolean NativeAiGalleryDeleteSku(String codeValue, int learnType);

    /**
     * The element count is passed beside the array itself, so native code reads the count from
     * this argument.
     */
    static native boolean NativeAiGalleryFilterSkus(String[] skus, int length);

    static native String NativeExportFeature(String fileName);

    static native String NativeExportSkuFeature(String fileName, String sku);

    static native int NativeUnpackFeature(String file);

    static native String NativeUploadFeature();

    static native int NativeDownloadFeature(String deviceId);

    static native boolean NativeSyncData(String expectedJsonData);

    static native boolean NativeStartShareData(int shareDataType);

    static native boolean NativeCloseShareData();

    /**
     * Takes an array of Product objects and a start index into it, and returns an int.
     */
    static native int NativeAiGalleryPreLearn(Product[] products, int startIndex);

    static native String NativeGetExpireTime(String fullPath);

    static native FeatureInfo[] NativeGetGalleryFastInfo(String startsku);

    static native boolean NativeDeleteGalleryFastInfo(String sku);

    static native boolean NativeClearGalleryFastInfo(String sku);

    static native boolean NativeSyncRunning();

    static native boolean NativeRename(String oldName, String newName);

    static native String[] NativeGetFastLearnData();

    static native boolean NativePreLearn(String path, String custom1);

    static native String NativeThmbyMultiName(String name, String skus);

    /**
     * Passes a float feature vector and its descriptive strings straight to native code, with no
     * result returned.
     */
    static native void NativeAddFeature(float[] features, String skuData, String userData, String skuName, String path, String sku);

    static native boolean NativeIsReadyState(IsReadyStateArg state);

    static native String NativeFindonlineDevices(String deviceId);

    static native boolean NativeEnableEmptyPanDetection();

    /**
     * Registers Java objects that native code can call into later, one for camera image data and
     * one for recognition callbacks.
     */
    static native void NativeRegGetCameraImageData(GetImageDataInterface getImageDataInterface);

    static native void NativeRegIsReadyStateCallback(RecognitionCallback aiCallback);

    static native boolean NativeOpenSerial(String serialName, int rate, int dataBit, int stopBit, int parity, int flowControl);

    static native boolean NativeCloseSerial();

    /**
     * Takes both the callback and a SerialData object for the asynchronous read.
     */
    static native boolean NativeAsyncReadSerialData(SerialDataCallback callback, SerialData data);

    static native boolean NativeExitAsyncReadSerialData();

    /**
     * Returns an int error code kept by the native side.
     */
    static native int NativeGetLastError();

}
