package com.garvivik.DarkestCastle;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.garvivik.DarkestCastle";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.122";
  public static final int VERSION_CODE = 157;
}
