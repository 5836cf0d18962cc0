package com.lanvatia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.hungarycastles";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "freeHu";
  public static final int VERSION_CODE = 17852;
  public static final String VERSION_NAME = "4.0.2";
  public static final boolean FREE_VERSION = true;
}
