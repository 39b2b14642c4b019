package com.mirazo.SMSBackupRestorePro;

@SuppressWarnings("all")
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
