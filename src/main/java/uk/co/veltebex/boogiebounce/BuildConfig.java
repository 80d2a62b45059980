package uk.co.veltebex.boogiebounce;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.veltebex.boogiebounce";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 24005;
  public static final String VERSION_NAME = "2.4.0.05";
  public static final String API_URL = "https://homeapp.fitvendor.example";
  public static final String sentryEnvironment = "production";
}
