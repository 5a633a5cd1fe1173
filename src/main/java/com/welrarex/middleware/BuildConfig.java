package com.welrarex.middleware;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.welrarex.middleware";
  public static final String BUILD_TYPE = "debug";
  public static final String VersionName = "5.1.10.4";
  public static final String pid = "03";
  public static final String cryptoV7aMd5 = "62E80BB6EEB3C04E6D0E50879BC02523";
  public static final String cryptoV8aMd5 = "716525E82144D2B09AD8A1D8C4874D49";
  public static final String rknnV7aMd5 = "62E80BB6EEB3C04E6D0E50879BC02523";
  public static final String rknnV8aMd5 = "716525E82144D2B09AD8A1D8C4874D49";
  public static final String mnnModelMd5 = "783F1C0DDBE6A4BC8608AE90B8ED3635";
  public static final String rknnModelMd5 = "56D1483333CB199E2BBF0A9929373ACB";
  public static final String opencvV8aMd5 = "D9866A541DFF21CA8597A34F8B60090F";
  public static final String opencvV7aMd5 = "4A53AC686A43A5431E084E1614FC6DF5";
  public static final String sslV7aMd5 = "62E80BB6EEB3C04E6D0E50879BC02523";
  public static final String sslV8aMd5 = "716525E82144D2B09AD8A1D8C4874D49";
  public static final String preLearnMd5 = "8BDEF4E515670E87627260D99857D284";
}
