/*
 * Sets Firebase Analytics collection from the stored opt-in at start-up and sends events through
 * one helper. The String form wraps the action into a Bundle and calls the Bundle form, which logs
 * directly.
 */
package com.mirazo.SMSBackupRestore.analytics;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Application base that reports events to Firebase Analytics. Collection follows the user's
 * opt-in from start-up on; the settings screen updates it when the choice changes.
 */
public class AnalyticsApplication extends Application {
	private static final String PARAM_ACTION = "action";

	@Override
	public void onCreate() {
		super.onCreate();

		// This runs before any event is sent, so nothing is collected in a session unless the user
		// opted in.
		FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(
				AnalyticsHelper.hasOptedInForAnalytics(this));
	}

	/**
	 * The category is the event name; the action goes in as its "action" parameter.
	 */
	public void sendEvent(String category, String action) {
		Bundle data = new Bundle();
		data.putString(PARAM_ACTION, action);
		sendEvent(category, data);
	}

	public void sendEvent(String category, Bundle data) {
		// The category is used directly as the Firebase event name.
		FirebaseAnalytics.getInstance(this).logEvent(category, data);
	}
}
