package com.brimelio.vendetta;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brimelio.vendetta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "minApi26";
  public static final int VERSION_CODE = 369;
  public static final String VERSION_NAME = "1.8.702";
  public static final int obbAPKVersion = 304;
  public static final long obbSize = 412786758L;
}
