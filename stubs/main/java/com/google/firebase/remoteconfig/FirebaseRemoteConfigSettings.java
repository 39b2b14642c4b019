/*
 * Stand-in for Firebase Remote Config's settings (com.google.firebase:firebase-config), which is
 * not served here. See FirebaseRemoteConfig. Only the members the app calls are present.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        /**
         * With no server there are no fetches to space, so the interval is only checked.
         */
        public Builder setMinimumFetchIntervalInSeconds(long duration) {
            if (duration < 0) {
                throw new IllegalArgumentException("Minimum interval between fetches has to be a non-negative number.");
            }
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            // The built settings carry no values, unlike Firebase's, which keep the fetch interval
            // and timeout.
            return new FirebaseRemoteConfigSettings();
        }
    }
}
