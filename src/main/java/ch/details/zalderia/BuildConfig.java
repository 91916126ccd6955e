package ch.details.zalderia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.details.zalderia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50004;
  public static final String VERSION_NAME = "5.0.4";
  // Fields from build type: release
  public static final long _BUILDINFO_TIMESTAMP = 1610241764683L;
}
