package com.welrarex.middleware;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.welrarex.middleware";
  public static final String BUILD_TYPE = "debug";
  public static final int VersionCode = 5131;
  public static final String VersionName = "5.1.3.1";
  public static final String mnnModelMd5 = "A97532DA2F34ACCAD5FAD04005086E17";
  public static final String pid = "03";
  public static final String preLearnMd5 = "8BDEF4E515670E87627260D99857D284";
  public static final String rknnModelMd5 = "940A9804DB7E82F2F7C0733F4CDF8D34";
  public static final String rknnV7aMd5 = "62E80BB6EEB3C04E6D0E50879BC02523";
  public static final String rknnV8aMd5 = "716525E82144D2B09AD8A1D8C4874D49";
}
