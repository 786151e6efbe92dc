package com.evvelio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvelio.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10016;
  public static final String VERSION_NAME = "1.0.8";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "31424346464431";
}
