package com.melletra.stm;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melletra.stm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11220;
  public static final String VERSION_NAME = "1.9.320";
}
