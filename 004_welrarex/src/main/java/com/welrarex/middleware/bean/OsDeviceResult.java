/*
 * Models a device query result: OsBaseResult plus one nested Data record of public fields, almost
 * all strings, read straight off the data field.
 */
package com.welrarex.middleware.bean;

public class OsDeviceResult extends OsBaseResult {

        public static class Data {
                public String code;
                public String zt;
                public String sqm;
                public String sn;
                public String yxq;
                public String token;
                public String ver;
                public String url;
                /**
                 * The only numeric field here, so it reads as 0 rather than null when never
                 * assigned.
                 */
                public int model_ver;
                public String model_url;
                public String model_md5;
                public String model_optimizing;
                public String data_collection;
        	    public   String store_name ;
        	    public   String store_contact;
        	    public  String store_mobile;
        	    public   String theme ;
        	    public   String server_date ;

        }

        /**
         * Null until assigned, so callers must check it before reading any Data field.
         */
        public Data data;

}
