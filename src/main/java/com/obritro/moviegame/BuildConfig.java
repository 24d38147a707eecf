package com.obritro.moviegame;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obritro.moviegame";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "2.1.3";
  public static final String FLAVOR = "self";
  public static final String ANDROID_RELEASE_CERT_SHA256 =
      "fe83a4a20b199843e7b2d5c0abdfa844fbddd77a6e14bec1298cc676e1ff5d48";
}
