package com.dorvevan.apprebu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorvevan.apprebu";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 126;
  public static final String VERSION_NAME = "1.0.4";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "32373742313038";
}
