package com.calvarel.shuru;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.calvarel.shuru.friend";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "friend";

  public static final int VERSION_CODE = 32;

  public static final String VERSION_NAME = "0.1.30-friend-test";

  public static final boolean CHAT_ENABLED = false;

  public static final boolean CLOUD_ENABLED = false;

  public static final boolean ENGLISH_WORDS_ENABLED = false;

  public static final boolean FLOATING_ENABLED = false;

  public static final String ANALYZE_BASE = "";

  public static final String API_BASE = "";

  public static final String APP_TOKEN_B64 = "";

  public static final String CHAT_BASE = "";

  public static final String DEVICE_TOKEN_B64 = "";

  public static final boolean MODEL_AUTOFETCH = true;

  public static final boolean NINE_KEY_ENABLED = true;

  public static final String UPDATE_BASE = "https://app-updates.example";

  public static final boolean UPLOAD_ENABLED = false;

  public static final boolean USAGE_ENABLED = false;
}
