/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which is not served
 * here. There is no config server: fetchAndActivate completes at once without new values, so the
 * app sees its defaults (Remote Config's static default, the empty string, for every key, since
 * the app sets no in-app defaults). Only the members the app calls are present.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig sInstance;

    private FirebaseRemoteConfig() {
    }

    /**
     * This never fails, unlike Firebase, where getInstance throws when the default FirebaseApp has
     * not been initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /**
     * Succeeds with false: no fetched values were activated.
     */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /**
     * Completes at once: with no server there are no fetches for the minimum interval to space.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Nothing is ever activated, so every key has the static default.
     */
    public String getString(String key) {
        return DEFAULT_VALUE_FOR_STRING;
    }
}
