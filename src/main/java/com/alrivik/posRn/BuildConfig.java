package com.alrivik.posRn;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.vegapos.pos";
  public static final String BUILD_TYPE = "release";
  public static final String APP_DEFAULT_ENTRYPOINT = "default";
  public static final String APP_FLAVOR = "vega";
  public static final String COUNTRY = "ca";
  public static final String MIN_SDK = "24";
  public static final String SKIP_IMPORT_USERS = "";
  public static final boolean IS_STORE_BUILD = false;
  public static final int VERSION_CODE = 1320;
  public static final String VERSION_NAME = "1.29.79";
  // Fields from the variant
  public static final boolean ENABLE_ADYEN_TAP_TO_PAY = false;
  public static final boolean ENABLE_CLOVER_PRINTER = false;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
