package com.mirazo.SMSBackupRestore;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "proProduction";
  public static final String APPLICATION_ID = "com.mirazo.SMSBackupRestorePro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1030009;
  public static final String VERSION_NAME = "10.30.009";
  public static final String DROPBOX_API_KEY = "YOUR_DROPBOX_API_KEY";
  public static final String DROPBOX_APP_FOLDER_NAME = "Apps/SMSBackupRestore";
  public static final boolean DROPBOX_USE_PKCE = false;
  public static final String LICENSE_REPORT_APP_KEY = "";
  public static final String LICENSE_REPORT_URL = "";
  public static final String MSAL_REDIRECT_URI = "msal00000000-0000-0000-0000-000000000000://auth";
}
