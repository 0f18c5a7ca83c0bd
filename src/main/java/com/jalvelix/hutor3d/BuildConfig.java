package com.jalvelix.hutor3d;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalvelix.hutor3d";
  public static final String BUILD_TYPE = "release";
  /** Хост сервера: -Dapp.host=http://127.0.0.1:PORT направляет приложение на эту машину. */
  private static final String HOST = System.getProperty("app.host", "https://app-host.example");
  public static final String SUGGESTION_URL = HOST + "/apk/submit_feedback.php";
  public static final String ADMIN_URL = HOST + "/apk/admin_feedback.php";
  public static final String PRESENCE_URL = HOST + "/apk/presence.php";
  public static final String ACCOUNT_URL = HOST + "/apk/account.php";
  public static final String MESSAGES_URL = HOST + "/apk/messages.php";
  public static final String UPDATE_URL = HOST + "/apk/latest.json";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "3.0.81";
}
