package com.ElteVia;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ElteVia";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "8.0.2";
  public static final int VERSION_CODE = 80002;
}
