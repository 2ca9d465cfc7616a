package org.syvolia.heiphossil;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.syvolia.heiphossil";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.634";
  public static final int VERSION_CODE = 734;
}
