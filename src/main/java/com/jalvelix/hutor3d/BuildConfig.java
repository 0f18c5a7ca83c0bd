package com.jalvelix.hutor3d;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalvelix.hutor3d";
  public static final String BUILD_TYPE = "release";
  public static final String SUGGESTION_URL = "https://app-host.example/apk/submit_feedback.php";
  public static final String ADMIN_URL = "https://app-host.example/apk/admin_feedback.php";
  public static final String PRESENCE_URL = "https://app-host.example/apk/presence.php";
  public static final String ACCOUNT_URL = "https://app-host.example/apk/account.php";
  public static final String MESSAGES_URL = "https://app-host.example/apk/messages.php";
  public static final String UPDATE_URL = "https://app-host.example/apk/latest.json";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "3.0.81";
}
