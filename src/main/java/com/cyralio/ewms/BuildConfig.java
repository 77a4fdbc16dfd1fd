package com.cyralio.ewms;

public final class BuildConfig {
  /** Whether the build type is debuggable. */
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyralio.ewms";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.0.4";
  public static final int VERSION_CODE = 5;
}
