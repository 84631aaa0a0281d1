package com.zalrario.parradeveloper.frasesdeldia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrario.parradeveloper.frasesdeldia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.6.9";
  public static final String SERVER_URL = "http://backend.example/public/";
  public static final String KEY_AD_BANNER = "YOUR_AD_UNIT_ID_BANNER";
  public static final String KEY_AD_BANNER_PHRASE_DAY = "YOUR_AD_UNIT_ID_BANNER_PHRASE_DAY";
  public static final String KEY_AD_INTERSTATIAL_BACK = "YOUR_AD_UNIT_ID_INTERSTITIAL_BACK";
}
