package com.priravan.usercenter.single.plugin;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.priravan.usercenter.plugin";
  public static final String BUILD_TYPE = "debug";
  public static final String CHANNEL_ID = "000000000000000000000000000000000000000";
  public static final String FLAVOR = "Dev";
  public static final int VERSION_CODE = 3734;
  public static final String VERSION_NAME = "3.7.3.4";
}
