/*
 * Reads whether the user has opted in to analytics. AnalyticsApplication checks this at start-up.
 */
package com.mirazo.SMSBackupRestore.analytics;

import android.content.Context;

import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * Reads the user's analytics choice, the "google_analytics_pref" switch of the settings screen.
 * It is off until the user turns it on.
 */
public class AnalyticsHelper {
	public static boolean hasOptedInForAnalytics(Context context) {
		return PreferenceHelper.getBooleanPreference(context, "google_analytics_pref");
	}
}
