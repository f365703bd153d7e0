package com.cyrolio.magicmyplayer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyrolio.magicmyplayer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1711;
  public static final String VERSION_NAME = "9.15.499.1711";
}
