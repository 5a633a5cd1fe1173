/*
 * Response bean: the inherited OsBaseResult fields plus a nested Data holding model download
 * details, upgrade info, expiry, server time, token and status.
 */
package com.welrarex.middleware.bean;

public class OsDeviceResult extends OsBaseResult {


    public Data data;

    public static class Data {
        public String code;
        /**
         * The only numeric field; all others in Data are strings.
         */
        public int model_ver;
        /**
         * 模型地址
         */
        public String model_url;
        /**
         * 模型地址md5
         */
        public String model_md5;
        /**
         * 系统升级时间
         */
        public String ver;
        /**
         * 系统升级地址
         */
        public String url;
        /**
         * 识别id
         */
        public String sn;
        /**
         * 软件到期时间
         */
        public String yxq;
        /**
         * 当前服务器时间
         */
        public String server_date;
        /**
         * 更新token凭证
         */
        public String token;
        /**
         * 设备状态
         */
        public String zt;
        public String sqm;

    }
}
