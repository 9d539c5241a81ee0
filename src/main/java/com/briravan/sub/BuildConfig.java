package com.briravan.sub;

public final class BuildConfig {
  // Поля
  public static final String APPLICATION_ID = "com.briravan.sub";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "magic";
  public static final boolean FORCE_STEALTH = false;
  public static final boolean IS_MAGIC_UP = false;
  public static final int VERSION_CODE = 20166;
  public static final String VERSION_NAME = "2.1.66";
}
