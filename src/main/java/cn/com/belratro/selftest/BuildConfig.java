package cn.com.belratro.selftest;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.com.belratro.selftest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 77;
  public static final String VERSION_NAME = "V7.6.5";
  // Fields from default config.
  public static final boolean FACTORY_RESET = false;
}
