package com.lannoren.appmakerstorenative;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.apps.appSample";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appSample";
  public static final int VERSION_CODE = 135;
  public static final String VERSION_NAME = "1.0";
  // Fields from build type: release
  public static final String API_DOMAIN = "https://api.example";
}
