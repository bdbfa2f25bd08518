package net.galrono.client.onsite.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.galrono.client.onsite.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "93.R2621";
  public static final int VERSION_CODE = 800932621;
}
