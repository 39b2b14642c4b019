/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served
 * here. It sends nothing: logged events are kept in memory, in order, while collection is
 * enabled (as in Firebase, it is enabled until the app turns it off), and can be read back with
 * getLoggedEvents. Only the members the app calls are present.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    private final List<LoggedEvent> mLoggedEvents = new ArrayList<>();
    private boolean mCollectionEnabled = true;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored here, while Firebase uses it to bind the instance to the app.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Dropped while collection is disabled. The parameters are copied, so later changes to the
     * caller's bundle do not alter the recorded event.
     */
    public synchronized void logEvent(String name, Bundle params) {
        // No name or parameter check is made, while Firebase drops events whose names are invalid
        // or reserved.
        if (mCollectionEnabled) {
            mLoggedEvents.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
        }
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    /**
     * The events recorded so far, oldest first (this stand-in's own member).
     */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(mLoggedEvents));
    }

    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
