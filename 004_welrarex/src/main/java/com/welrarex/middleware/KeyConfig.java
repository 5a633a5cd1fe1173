/*
 * Holds the fixed key texts for the middleware's saved values, such as the client token and its
 * time, store and contact details, and activation state and serial. They also cover camera ids,
 * type and brightness, model version, path and checksum, recognition totals, offline limits,
 * feature-cleanup switches, trial expiry and crop. Readers and writers stay in step by referring
 * to the same constant.
 */
package com.welrarex.middleware;

/**
 * Values are compared as exact text and need not equal the constant's name. The two recognition
 * counters use the short values TRC and TSRC, and the nested Extra class prefixes its key with
 * EXTRA_, so code must reference the constants rather than retype a name.
 */
public class KeyConfig {
    /**
     * 客户机token
     */
    public final static String KEY_TOKEN = "TOKEN";
    /**
     * Token时间
     */
    public final static String KEY_TOKEN_TIME = "TOKEN_TIME";
    /**
     * 店铺名称
     */
    public final static String KEY_STORE_NAME = "STORE_NAME";
    /**
     * 联系电话
     */
    public final static String KEY_PHONE_NUMBER = "PHONE_NUMBER";
    /**
     * 联系人
     */
    public final static String KEY_USER_NAME = "USER_NAME";
    /**
     * 是否激活正式版
     */
    public final static String KEY_ACTIVATION_STATES = "ACTIVATION_STATES";
    /**
     * 摄像头VID
     */
    public final static String KEY_CAMERA_VID = "CAMERA_VID";
    /**
     * 摄像头PID
     */
    public final static String KEY_CAMERA_PID = "CAMERA_PID";
    /**
     *模型版本
     */
    public final static String KEY_MODEL_VERSION = "MODEL_VERSION";
    /**
     *模型MD5
     */
    public final static String KEY_MODEL_MD5 = "MODEL_MD5";
    /**
     * 摄像头类型
     */
    public final static String KEY_CAMERA_TYPE = "CAMERA_TYPE";
    /**
     * 总识别次数
     */
    public final static String KEY_TOTAL_RECOGNIZE_COUNT = "TRC";
    /**
     * 总识别成功数
     */
    public final static String KEY_TOTAL_SUCCESS_RECOGNIZE_COUNT = "TSRC";
    /**
     * 摄像头亮度
     */
    public final static String KEY_BRIGHTNESS = "BRIGHTNESS";
    /**
     *  设备序列号
     */
    public final static String KEY_ACTIVATION_SERIAL = "ACTIVATION_SERIAL";
    /**
     * 蓝牙MAC地址
     */
    public final static String KEY_BLUETOOTH_MAC = "BLUETOOTH_MAC";
    /**
     * wlan0 MAC地址
     */
    public final static String KEY_WLAN0_MAC = "WLAN0_MAC";
    /**
     * 最新模型版本
     */
    public final static String KEY_MODEL_LATEST_VERSION = "MODEL_LATEST_VERSION";
    /**
     * 模型路径
     */
    public final static String KEY_MODEL_PATH = "MODEL_PATH";
    /**
     * 特征库优化
     */
    public final static String KEY_MODEL_OPTIMIZING = "MODEL_OPTIMIZING";
    /**
     * 数据采集
     */
    public final static String KEY_DATA_COLLECTION = "DATA_COLLECTION";
    /**
     * 离线时长
     */
    public final static String KEY_OFFLINE_MAX_DAY = "OFFLINE_MAX_DAY";
    /**
     * 离线时间
     */
    public final static String KEY_OFFLINE_TIME = "OFFLINE_TIME";
    /**
     * 自动启动同步
     */
    public final static String KEY_AUTO_START_SYNC = "AUTO_START_SYNC";
    /**
     * 最新服务器时间
     */
    public final static String KEY_LATEST_SERVER_TIME = "LATEST_SERVER_TIME";
    /**
     * 特征去平均
     */
    public final static String KEY_FEATURE_AVERAGE = "FEATURE_AVERAGE";
    /**
     * 特征去呆滞
     */
    public final static String KEY_FEATURE_INACTIVE = "FEATURE_INACTIVE";
    /**
     * 特征去异类
     */
    public final static String KEY_FEATURE_DELETE = "FEATURE_DELETE";
    /**
     * 试用过期时间
     */
    public final static String KEY_EXPIRE_TIME = " EXPIRE_TIME";
    /**
     * 裁切
     */
    public final static String KEY_CROP = "CROP";

    /**
     *   额外数据
     */
    public static class Extra {
        /**
         * 主题
         */
        public final static String KEY_THEME = "EXTRA_THEME";
    }
}
