package com.syrovio.pixel.chill.hobby.games.paint.color.by.numbers;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syrovio.pixel.chill.hobby.games.paint.color.by.numbers";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.3";
  public static final int VERSION_CODE = 1001130;
}
