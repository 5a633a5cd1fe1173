package com.welrarex.middleware;

import com.welrarex.middleware.core.Engine;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.welrarex.middleware";
  public static final String BUILD_TYPE = "debug";
  public static final int VersionCode = 5000;
  public static final String VersionName = "5.0.0";
  public static final String assetsModelMd5 = "A97532DA2F34ACCAD5FAD04005086E17";
  public static final Engine engine = Engine.MNN;
  public static final String modelName = "retrieval.ai";
  public static final String pid = "03";
  public static final String preLearnMd5 = "8BDEF4E515670E87627260D99857D284";
}
