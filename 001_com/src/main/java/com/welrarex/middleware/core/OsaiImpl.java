/*
 * Implements the Osai interface as a thin layer over NativeBridge, with camera work done through
 * the CameraManager singleton and settings kept in PreferenceStore. The config constructor starts
 * the store, reads an expiry value from a one-shot file or from the store, resolves the device
 * serial, and can open a camera. osaiInit later passes that serial, the model directory and the
 * vid/pid to native initialization. Most other methods turn null strings into empty ones or reject
 * empty input before delegating. The camera setters save the chosen device and rule so that every
 * reopen uses the saved values.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.Osai;
import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.camera.Camera;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.storage.PreferenceStore;
import com.welrarex.middleware.utils.DeviceIdUtil;
import com.welrarex.middleware.utils.DeviceInfo2;
import com.welrarex.middleware.utils.FileUtil;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The identity fields are final and set once in a constructor, so the serial that osaiInit sends
 * is the one resolved when the object was built.
 */
public class OsaiImpl extends Osai{
    private final Context context;
    /**
     * In the config constructor this is the bare device id, the pid followed by the device id, or
     * a previously stored activation serial, depending on the checks below.
     */
    private final String deviceSerial;
    private final String pid;
    private final String vid;


    /**
     * 构造函数
     *
     * @param context      context
     * @param deviceSerial 设备序列号
     * @param pid          pid
     * @param vid          vid
     * @param initCallback 初始化回调
     */
    public OsaiImpl(Context context, String deviceSerial, String pid, String vid, InitCallback initCallback) {
        this.context = context;
        this.deviceSerial = deviceSerial;
        this.pid = pid;
        this.vid = vid;
        // This constructor registers the caller's callback, while the config constructor registers
        // its own callback that only logs progress.
        NativeBridge.NativeSetInitCallback(initCallback);
    }

    /**
     * 构造函数
     *
     * @param config OsaiConfig实例
     */
    public OsaiImpl(OsaiConfig config) {
        this.context = config.context;
        this.pid = config.pid;
        this.vid = config.vid;
        LogcatManager.printLogcat( "==== Osai ====");
        // This must run before any other PreferenceStore call in this constructor, because every
        // saved value read below comes from the store opened here.
        PreferenceStore.init(config.context, config.mmkvPath);
        // 到期时间
        String expireTime;
        // When this file exists, native code reads the expiry from it, the file is deleted and the
        // value is saved. Later starts then take the stored copy instead.
        File timeFile = new File(config.context.getExternalFilesDir(null).getPath(), ".c");
        if (timeFile.exists()) {
            expireTime = NativeBridge.NativeGetExpireTime(timeFile.getPath());
            boolean del = timeFile.delete();
            LogcatManager.printLogcat( "del time file %s", del);
            PreferenceStore.putString(" EXPIRE_TIME", expireTime);
        } else {
            // With no file present, the stored value is used, and it defaults to "0" if it was
            // never written.
            expireTime = PreferenceStore.getString(" EXPIRE_TIME", "0");
        }
        Log.e("OsaiImp","expireTime "+expireTime);

        // sn
        String sn;
        // The expiry decides the form of the serial. The old style is the bare device id. The new
        // style puts config.pid in front, so pid "1A" and id "XYZ" give "1AXYZ".
        boolean isUserOldSerial = DeviceInfo2.isUseOldSerial(config.context, expireTime);
        if (isUserOldSerial) {
            sn = DeviceIdUtil.getDeviceId();
        } else {
            sn = config.pid + DeviceIdUtil.getDeviceId();
        }
        // Because sn is the default, a first run with no stored serial compares equal and skips
        // the whole reconciliation block.
        String activationSerial = PreferenceStore.getString("ACTIVATION_SERIAL", sn);
        // A different stored serial is adopted only in three cases: the current Bluetooth MAC
        // matches the saved one, or else the WLAN MAC matches, or else both MACs are unavailable.
        // In any other case the newly derived sn is kept.
        if (!sn.equals(activationSerial)) {
            String bluetoothMac = DeviceInfo2.getBluetoothMac(config.context);
            String wlanMac = DeviceInfo2.getWlanMac();
            LogcatManager.printLogcat("sn不一致 %s %s", bluetoothMac, wlanMac);
            // 1. 蓝牙MAC地址不为null且与已保存的一致
            if (bluetoothMac != null && TextUtils.equals(bluetoothMac,
                    PreferenceStore.getString("BLUETOOTH_MAC"))) {
                LogcatManager.printLogcat("条件1符合");
                sn = PreferenceStore.getString("ACTIVATION_SERIAL");
            } else if (wlanMac != null && TextUtils.equals(wlanMac, PreferenceStore.getString("WLAN0_MAC"))) {
                LogcatManager.printLogcat("条件2符合");
                // 2. wlan MAC地址不为null且与已保存的一致
                sn = PreferenceStore.getString("ACTIVATION_SERIAL");
            } else if (bluetoothMac== null && wlanMac ==null){
                LogcatManager.printLogcat("条件3符合");
                // 3. Bluetooth and Wlan双为null
                sn = PreferenceStore.getString("ACTIVATION_SERIAL");
            }

            // A serial of 26 or more characters, whether adopted or derived, resets the old-serial
            // flag for this package.
            if (sn.length() >= 26) {
                DeviceInfo2.resetOldSerialFlag(config.context.getPackageName());
            }
        }

        // The final field is assigned only after reconciliation, so it holds whichever candidate
        // survived the checks above.
        deviceSerial = sn;

        // Opening the camera is optional. The selection rule comes from the config when one is
        // given, and otherwise from the stored CAMERA_TYPE, which defaults to AUTO.
        if (config.openCamera) {
            if (config.rule == null) {
                CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(
                        PreferenceStore.getInt("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.value)));
            } else
                CameraManager.getInstance().setRule(config.rule);
            CameraManager.getInstance().setBrightness(PreferenceStore.getInt("BRIGHTNESS", 50));
            // A positive vid or pid in the config wins over the stored one, and -1 is passed when
            // neither is set. For example, cameraVid 0 with nothing stored gives -1.
            CameraManager.getInstance().open(config.context,
                    config.cameraVid > 0 ? config.cameraVid : PreferenceStore.getInt("CAMERA_VID", -1),
                    config.cameraPid > 0 ? config.cameraPid : PreferenceStore.getInt("CAMERA_PID", -1));
        }

        NativeBridge.NativeSetInitCallback(progress -> Log.e("OsaiImp","onInit progress="+progress));
    }


    /**
     * @return SDK Version
     */
    @Override
    public String getSdkVersion() {
        return NativeBridge.NativeGetSdkVersion();
    }


    /**
     * @return Model Version
     */
    @Override
    public String getModelVersion() {
        return NativeBridge.NativeGetModelVersion();
    }

    /**
     * 初始化识别模型
     *
     *
     * @return true 成功 false 失败
     */
    @Override
    public boolean osaiInit() {
        // The OSAI directory under external files receives the model files and the prelearned
        // database. The same path is given to native init.
        File extOsai = context.getExternalFilesDir("OSAI");
        FileUtil.getModelPath(context, extOsai.getPath());
        File db = new File(extOsai,"prelearned.db");
        // The database file's MD5 hex is compared with a fixed digest, and the bundled pre.db
        // asset is copied over it whenever the two differ.
        String md5 = DeviceIdUtil.fileMd5Hex(db);
        // 预学习数据库校验不符时重新拷贝
        if (!TextUtils.equals(md5,"8BDEF4E515670E87627260D99857D284")){
            FileUtil.copyAsset(context,"pre.db",db.getPath());
        }
        // Native init receives the serial fixed at construction together with the model directory
        // and the vid and pid.
        return NativeBridge.NativeOsaiInit(deviceSerial, extOsai.getPath(), vid, pid);
    }

    /**
     * 去初始化识别模型
     *
     * @return 是否成功
     */
    @Override
    public boolean osaiUnInit() {
        return NativeBridge.NativeOsaiUnInit();
    }

    /**
     * 获取设备信息
     *
     * @return DeviceInfo实例
     */
    @Override
    public DeviceInfo getDeviceInfo() {
        return NativeBridge.NativeGetDeviceInfo();
    }

    /**
     * @return 获取历史设备信息
     */
    @Override
    public DeviceInfo getHistoryDeviceInfo() {
        return NativeBridge.NativeGetHistoryDeviceInfo();
    }

    /**
     * 设置店铺信息
     *
     * @param storeName     店名
     * @param contactPerson 联系人
     * @param contactTel    联系电话
     * @return 是否设置成功
     */
    @Override
    public boolean setShopInfo(String storeName, String contactPerson, String contactTel) {
        // Null fields become empty strings, so native code always receives three non-null strings.
        if (storeName == null) {
            storeName = "";
        }
        if (contactPerson == null) {
            contactPerson = "";
        }
        if (contactTel == null) {
            contactTel = "";
        }
        return NativeBridge.NativeSetShopInfo(storeName, contactPerson, contactTel);
    }

    /**
     * 检查是否需要更新模型
     *
     * @return 检查结果
     */
    @Override
    public int checkNewModelUpgrade() {
        return NativeBridge.NativeCheckNewModelUpgrade();
    }

    /**
     * 执行模型更新
     *
     * @return 执行结果
     */
    @Override
    public int upgradeModel() {
        return NativeBridge.NativeUpgradeModel();
    }

    /**
     * 激活设备
     *
     * @param code          激活码
     * @param storeName     店铺名
     * @param contactPerson 联系人
     * @param contactTel    联系电话
     * @return true 成功 false 失败
     */
    @Override
    public boolean deviceActivate(String code, String storeName, String contactPerson, String contactTel) {
        // A null or empty code fails before any native call. The shop fields are made non-null in
        // the same way as in setShopInfo.
        if (TextUtils.isEmpty(code)) return false;
        if (storeName == null) storeName = "";
        if (contactPerson == null) contactPerson = "";
        if (contactTel == null) contactTel = "";
        return NativeBridge.NativeDeviceActivate(code, storeName, contactPerson, contactTel);
    }


    /**
     * 设备是否已激活
     *
     * @return 激活状态，1 已激活
     */
    @Override
    public int deviceIsActivated() {
        return NativeBridge.NativeDeviceIsActivated();
    }

    /**
     * 获取二维码
     *
     * @param user_type 用户类型
     * @return 图片字节数组
     */
    @Override
    public byte[] getQRCode(String user_type) {
        // A null or empty user type returns null without reaching native code.
        if (TextUtils.isEmpty(user_type))
            return null;
        return NativeBridge.NativeGetQRCode(user_type);
    }


    /**
     * 请求试用权限
     *
     * @return true 请求成功 false 请求失败
     */
    @Override
    public boolean requestTrialPermission() {
        return NativeBridge.NativeRequestTrialPermission();
    }

    /**
     * 解绑本地
     *
     * @return 是否成功
     */
    @Override
    public boolean unbind() {
        return NativeBridge.NativeUnbind();
    }


    /**
     * 设置摄像头截取区域
     *
     * @param area 截取区域实例
     * @return true 成功 false 失败
     */
    @Override
    public boolean setCameraArea(CropArea area) {
        // A null area is built from the camera frame size, or 640x480 with no camera, plus two
        // zero values. Whatever area is passed in, its area width and height are always
        // overwritten with that same frame size before native code gets it.
        Camera camera = CameraManager.getInstance().getCamera();
        if ( area== null) {
            if (camera != null) {
                area = new CropArea(camera.getWidth(), camera.getHeight(), 0, 0);
            } else {
                area = new CropArea(640, 480, 0, 0);
            }
        }
        if (camera != null) {
            area.setAreaWidth(camera.getWidth());
            area.setAreaHeight(camera.getHeight());
        }else {
            area.setAreaWidth(640);
            area.setAreaHeight(480);
        }
        return NativeBridge.NativeSetCameraArea(area);
    }

    /**
     * 获取当前预览区域
     *
     * @return CropArea实例
     */
    @Override
    public CropArea getCameraArea() {
        CropArea area = NativeBridge.NativeGetCameraArea();
        // A stored area with zero width and height is treated as unset and filled from
        // getPreviewSize, or with 640x480 when no camera is present.
        if (area.getH() == 0 && area.getW() == 0) {
            Size size = getPreviewSize();
            if (size == null) {
                area.setW(640);
                area.setH(480);
            } else {
                area.setW(size.width);
                area.setH(size.height);
            }
        }
        return area;
    }

    /**
     * 获取识别图像
     *
     * @return 字节数组
     */
    @Override
    public byte[] visRecImg() {
        return NativeBridge.NativeVisRecImg();
    }

    /**
     * 相机识别商品
     *
     * @param mode 识别模式
     * @param max  识别个数上限
     * @return 识别结果
     */
    @Override
    public String aiRecognition(int mode, int max) {
        // Returns null while the camera is closed. Otherwise it passes the manager's current frame
        // buffer together with the camera's width and height, so native code can read the raw
        // bytes.
        if (!CameraManager.getInstance().isOpen()) {
            LogcatManager.printLogcat("摄像头未开启");
            return null;
        }
        Camera camera = CameraManager.getInstance().getCamera();
        int srcWidth = camera.getWidth();
        int srcHeight = camera.getHeight();
        return NativeBridge.NativeAiRecognition(mode, max, CameraManager.getInstance().getByteBuffer(),
                srcWidth, srcHeight);
    }

    /**
     * 图片bitmap识别商品
     *
     * @param bitmap 图片bitmap
     * @param mode   识别模式
     * @param max    识别个数上限
     * @return 识别结果
     */
    @Override
    public String aiRecognitionBitmap(Bitmap bitmap, int mode, int max) {
        // Recycled bitmaps are rejected along with null ones, because their pixels can no longer
        // be read.
        if (bitmap == null || bitmap.isRecycled()) {
            LogcatManager.printLogcat("无效bitmap");
            return null;
        }
        return NativeBridge.NativeAiRecognitionBitmap(bitmap, mode, max);
    }

    /**
     * 图片文件识别商品
     *
     * @param path 图片文件绝对路径
     * @param mode 识别模式
     * @param max  识别个数上限
     * @return 识别结果
     */
    @Override
    public String aiRecognitionFile(String path, int mode, int max) {

        if (TextUtils.isEmpty(path)) {
            LogcatManager.printLogcat("文件路径为空");
            return null;
        }
        File file = new File(path);
        // Each failed check adds its own bit, so the logged value shows which checks failed. A
        // missing file logs 7, because a path that does not exist also fails canRead and isFile. A
        // readable directory logs 4.
        int errFlags = 0x000000;
        errFlags += !file.exists() ? 0x000001 : 0x000000;
        errFlags += !file.canRead() ? 0x000002 : 0x000000;
        errFlags += !file.isFile() ? 0x000004 : 0x000000;
        if (errFlags != 0) {
            LogcatManager.printLogcat("文件异常" + errFlags);
            return null;
        }
        return NativeBridge.NativeAiRecognitionFile(path, mode, max);
    }

    /**
     * 快识商品
     *
     * @return 识别结果
     */
    @Override
    public String aiFastRecognition() {
        // Has the same camera-open guard and frame dimensions as aiRecognition, but without a mode
        // or limit.
        if (!CameraManager.getInstance().isOpen()) {
            LogcatManager.printLogcat("摄像头未开启");
            return null;
        }
        Camera camera = CameraManager.getInstance().getCamera();
        int srcWidth = camera.getWidth();
        int srcHeight = camera.getHeight();
        return NativeBridge.NativeAiFastRecognition(CameraManager.getInstance().getByteBuffer(),
                srcWidth, srcHeight);
    }

    /**
     * 快识图片bitmap
     *
     * @param bitmap 图片bitmap
     * @return 识别结果
     */
    @Override
    public String aiFastRecognitionBitmap(Bitmap bitmap) {
        // Uses the same null and recycled check as aiRecognitionBitmap, but returns without
        // logging.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        return NativeBridge.NativeAiFastRecognitionBitmap(bitmap);
    }

    /**
     * 快识图片文件
     *
     * @param file 图片文件
     * @return 识别结果
     */
    @Override
    public String aiFastRecognitionFile(File file) {
        // Unlike aiRecognitionFile, this rejects silently and checks only isFile and canRead. A
        // missing path already fails isFile.
        if (null == file || !file.isFile() || !file.canRead()) {
            return null;
        }
        return NativeBridge.NativeAiFastRecognitionFile(file.getPath());
    }

    /**
     * 相机学习商品
     *
     * @param sku   商品SKU
     * @param index 序号
     * @param name  商品名称
     * @return true 成功 false 失败
     */
    @Override
    public boolean aiGalleryLearn(String sku, int index, String name) {
        // A null sku fails, while a null name is replaced by an empty string.
        if (null == sku)
            return false;
        if (null == name)
            name = "";
        return NativeBridge.NativeAiGalleryLearn(sku, index, name);
    }

    /**
     * 预学习，按每批2000条分批提交
     *
     * @param products 数组
     * @param rule     规则
     * @return 最后一批的结果，小于0时为出错批次的结果
     */
    @Override
    public synchronized int aiGalleryPreLearn(Product[] products, int rule) {
        // Products go to native code in order, in slices of at most 2000. For example, 4500
        // products give slices 0-1999, 2000-3999 and 4000-4499. A negative result stops the loop
        // and is returned, after the earlier slices were already sent. An empty array sends
        // nothing and returns 0. The method is synchronized so that two concurrent runs on this
        // instance do not interleave their slices.
        int MAX_SIZE = 2000;
        int total = products.length;
        int ret=0;
        for (int i = 0; i < total; i+=MAX_SIZE){
            int end = Math.min(total, i + MAX_SIZE);
            Product[] segment = new Product[end - i];
            System.arraycopy(products, i, segment, 0, end - i);

            ret = NativeBridge.NativeAiGalleryPreLearn(segment, rule);
            if (ret < 0){
                return ret;
            }
        }
        return ret;
    }

    /**
     * 快学商品
     *
     * @param sku  商品sku
     * @param name 商品名称
     * @param ids  id数组
     * @return true 成功 false 失败
     */
    @Override
    public boolean aiGalleryFastLearn(String sku, String name, int[] ids) {
        // Rejects a null sku and a null or empty id array. A null name becomes an empty string.
        if (sku == null || ids == null || ids.length == 0)
            return false;
        if (name == null)
            name = "";
        return NativeBridge.NativeAiGalleryFastLearn(sku, name, ids);
    }

    /**
     * 获取已训练sku列表
     *
     * @return 训练的sku字符串
     */
    @Override
    public String aiGalleryList() {
        return NativeBridge.NativeAiGalleryList();
    }

    /**
     * 批量学习商品
     *
     * @param dirPath 路径
     * @param count   数量
     * @return true 成功 false 失败
     */
    @Override
    public boolean aiGalleryBatchLearn(String dirPath, int count) {
        // A null or empty directory path fails before any native call.
        if (TextUtils.isEmpty(dirPath))
            return false;
        return NativeBridge.NativeAiGalleryBatchLearn(dirPath, count);
    }

    /**
     * 获取批量学习进度
     *
     * @return 批量学习进度
     */
    @Override
    public int aiGalleryBatchLearnProcess() {
        return NativeBridge.NativeAiGalleryBatchLearnProcess();
    }

    /**
     * 删除指定商品
     *
     * @param sku   sku
     * @param count 数量
     * @return 是否成功
     */
    @Override
    public boolean aiGalleryDeleteSku(String sku, int count) {
        // Only a null sku is rejected here. An empty sku still reaches native code.
        if (sku == null)
            return false;
        return NativeBridge.NativeAiGalleryDeleteSku(sku, count);
    }

    /**
     * 删除所有除指定sku外的所有数据
     *
     * @param keepSkuArray 保留的sku
     * @param count        数量
     * @return 是否成功
     */
    @Override
    public boolean aiGalleryFilterSkus(String[] keepSkuArray, int count) {
        // An empty keep list returns false and never reaches native code, so this call never asks
        // native code to keep nothing.
        if (keepSkuArray == null || keepSkuArray.length == 0)
            return false;
        return NativeBridge.NativeAiGalleryFilterSkus(keepSkuArray, count);
    }

    /**
     * 导出特征
     *
     * @param path 路径
     * @return 导出结果，path 为 null 时返回 null
     */
    @Override
    public String exportFeature(String path) {
        // Only null is rejected, so an empty path still goes to native code.
        if (path == null)
            return null;
        return NativeBridge.NativeExportFeature(path);
    }

    /**
     * 解压特征文件
     *
     * @param path 特征文件路径
     * @return -2 文件不存在、不是文件或无权限访问; 其余为解压结果
     */
    @Override
    public int unpackFeature(String path) {
        // Every precondition failure returns the same -2, whether the path is empty, missing, not
        // a file or unreadable. Only the log message differs.
        if (TextUtils.isEmpty(path)) {
            return -2;
        }
        File file = new File(path);
        if (!file.exists()) {
            LogcatManager.printLogcat("文件不存在%s", file.getPath());
            return -2;
        } else if (!file.isFile()) {
            LogcatManager.printLogcat("%s不是文件", file.getPath());
            return -2;
        } else if (!file.canRead()) {
            LogcatManager.printLogcat("%s无权限访问", file.getPath());
            return -2;
        }
        return NativeBridge.NativeUnpackFeature(path);
    }

    /**
     * 上传特征
     *
     * @return 上传结果
     */
    @Override
    public String uploadFeature() {
        return NativeBridge.NativeUploadFeature();
    }

    /**
     * 下载特征
     *
     * @param pwd 密码
     * @return -1 pwd 为 null; 其余为下载结果
     */
    @Override
    public int downloadFeature(String pwd) {
        // A null password returns -1 before native code runs.
        if (null == pwd) {
            return -1;
        }
        return NativeBridge.NativeDownloadFeature(pwd);
    }

    /**
     * 同步数据
     *
     * @param ip 要连接的服务端
     * @return true 成功 false 失败
     */
    @Override
    public boolean syncData(String ip) {
        return NativeBridge.NativeSyncData(ip);
    }

    /**
     * 开启无网同步服务
     *
     * @param port 端口
     * @return 是否成功
     */
    @Override
    public boolean startShareData(int port) {
        return NativeBridge.NativeStartShareData(port);
    }

    /**
     * 关闭无网同步服务
     *
     * @return 是否成功
     */
    @Override
    public boolean closeShareData() {
        return NativeBridge.NativeCloseShareData();
    }

    /**
     * 设置相机亮度
     *
     * @param brightness 亮度
     */
    @Override
    public void setCameraBrightness(int brightness) {
        // The value is saved for the next construction, which reads BRIGHTNESS with a default of
        // 50, and is then applied to the live camera.
        PreferenceStore.putLong("BRIGHTNESS", brightness);
        CameraManager.getInstance().setBrightness(brightness);
    }

    /**
     * 获取相机亮度
     *
     * @return 相机亮度
     */
    @Override
    public int getCameraBrightness() {
        // Reads the camera manager's current value, not the saved one.
        return CameraManager.getInstance().getBrightness();
    }

    /**
     * 获取预览尺寸
     *
     * @return Size
     */
    @Override
    public Size getPreviewSize() {
        // Returns null when no camera exists. getCameraArea relies on this to fall back to
        // 640x480.
        Camera camera = CameraManager.getInstance().getCamera();
        if (camera != null) {
            return new Size(camera.getWidth(), camera.getHeight());
        }
        return null;
    }

    /**
     * 设置SelectionRule
     *
     * @param selectionRule {@link com.welrarex.middleware.camera.CameraManager.SelectionRule}
     * @return 是否重新打开了摄像头
     */
    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule selectionRule) {
        // Returns false, doing nothing, only when the rule is unchanged and the camera is already
        // open. Otherwise the rule is saved and the camera is closed and reopened with the stored
        // vid and pid, even if it was closed before.
        if (CameraManager.getInstance().getRule() == selectionRule && CameraManager.getInstance().isOpen())
            return false;
        PreferenceStore.putLong("CAMERA_TYPE", selectionRule.value);
        CameraManager.getInstance().setRule(selectionRule);
        CameraManager.getInstance().close();
        CameraManager.getInstance().open(this.context,
                PreferenceStore.getInt("CAMERA_VID", -1),
                PreferenceStore.getInt("CAMERA_PID", -1));
        return true;
    }

    /**
     * 设置摄像头
     *
     * @param usbDevice 摄像头USB设备，null 时清除已保存的设备
     * @return 摄像头是否变更
     */
    @Override
    public boolean setCameraDevice(UsbDevice usbDevice) {
        boolean isChange = false;
        // Compares against the stored ids, where -1 means none stored. Passing null clears both
        // ids and reports a change only if both were set. A device whose vendor or product id
        // differs is saved and reported as a change. For example, stored 1234/5678 and a device
        // with 1234/9999 gives a change.
        int cameraPid = PreferenceStore.getInt("CAMERA_PID", -1);
        int cameraVid = PreferenceStore.getInt("CAMERA_VID", -1);
        if (usbDevice == null) {
            PreferenceStore.remove("CAMERA_PID");
            PreferenceStore.remove("CAMERA_VID");
            isChange = cameraPid != -1 && cameraVid != -1;
        } else if (usbDevice.getVendorId() != cameraVid || usbDevice.getProductId() != cameraPid) {
            PreferenceStore.putLong("CAMERA_PID", usbDevice.getProductId());
            PreferenceStore.putLong("CAMERA_VID", usbDevice.getVendorId());
            isChange = true;
        }
        Log.e("OsaiImp","change = "+isChange);
        if (isChange) {
            // Reopening reads the ids back from the store, so after a cleared device the camera is
            // opened with -1 and -1.
            CameraManager.getInstance().close();
            CameraManager.getInstance().open(this.context,
                    PreferenceStore.getInt("CAMERA_VID", -1),
                    PreferenceStore.getInt("CAMERA_PID", -1));
        }

        return isChange;
    }

    /**
     * 设置预览画面输出
     *
     * @param surface 预览画面输出
     */
    @Override
    public boolean setPreviewDisplay(Surface surface) {
        return CameraManager.getInstance().setPreviewDisplay(surface);
    }

    /**
     * 移除预览画面输出
     *
     * @param surface 某个预览画面输出
     */
    @Override
    public void removePreviewDisplay(Surface surface) {
        CameraManager.getInstance().removePreviewDisplay(surface);
    }

    /**
     * 相机是否已启动
     *
     * @return true 已启动 false 未启动
     */
    @Override
    public boolean isCameraOpen() {
        return CameraManager.getInstance().isOpen();
    }

    /**
     * 是否已就绪
     *
     * @return true 准备好 false 没准备
     */
    @Override
    public boolean isReady() {
        // Ready means activated: only status 1 counts, the same value that deviceIsActivated
        // reports.
        int status = NativeBridge.NativeDeviceIsActivated();
        return status == 1;
    }

    /**
     * 查看快学信息
     *
     * @return 快学信息
     */
    @Override
    public FeatureInfo[] getGalleryFastInfo(String sku) {
        // Never returns null: an empty sku or a null native result gives an empty array.
        if (!TextUtils.isEmpty(sku)) {
            FeatureInfo[] infos = NativeBridge.NativeGetGalleryFastInfo(sku);
            if (infos != null) {
                return infos;
            }
        }
        return new FeatureInfo[0];
    }

    /**
     * 删除一条快学信息
     *
     * @param id 快学id
     * @return 是否成功
     */
    @Override
    public boolean deleteGalleryFastInfo(String id) {
        if (TextUtils.isEmpty(id))
            return false;
        return NativeBridge.NativeDeleteGalleryFastInfo(id);
    }

    /**
     * 清空该SKU的所有快学信息
     *
     * @param sku 快学SKU
     * @return 是否成功
     */
    @Override
    public boolean clearGalleryFastInfo(String sku) {
        if (TextUtils.isEmpty(sku))
            return false;
        return NativeBridge.NativeClearGalleryFastInfo(sku);
    }

    /**
     * 是否已开启无网同步服务
     *
     * @return 是否已开启无网同步服务
     */
    @Override
    public boolean isServerStartup() {
        return NativeBridge.NativeSyncRunning();
    }

    /**
     * 修改SKU
     *
     * @param oldSku 原 SKU
     * @param newSku 新 SKU
     * @return true 修改成功 反之失败
     */
    @Override
    public boolean aiGalleryRenameSku(String oldSku, String newSku) {
        return NativeBridge.NativeRename(oldSku, newSku);
    }

    /**
     * 获得所有快学标签
     *
     * @return 快学标签
     */
    @Override
    public List<String> aiGalleryFastList() {
        // Copies into a new ArrayList so the caller can modify the result, and returns an empty
        // list when native code gives null.
        String[] tags = NativeBridge.NativeGetFastLearnData();
        if (tags != null) {
            return new ArrayList<>(Arrays.asList(tags));
        } else {
            return new ArrayList<>(0);
        }
    }


}
