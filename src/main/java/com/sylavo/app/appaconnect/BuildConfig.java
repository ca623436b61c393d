package com.sylavo.app.appaconnect;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.htitalia.app.htleakage";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "HTLeakage";
  public static final int VERSION_CODE = 18000033;
  public static final String VERSION_NAME = "1.0.2";
}
