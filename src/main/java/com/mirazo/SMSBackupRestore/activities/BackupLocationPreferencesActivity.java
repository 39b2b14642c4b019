/*
 * Shows the backup location settings inside the shared preference_activity layout. The fragment is
 * added to its container once, and the fragment does the rest.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BackupLocationPreferencesFragment;

/**
 * Hosts the backup location settings (BackupLocationPreferencesFragment). The fragment starts the
 * cloud setup screens itself and receives their results.
 */
public class BackupLocationPreferencesActivity extends CustomActionBarActivity {
    /**
     * Names the fragment in the fragment manager, so it can be found again after the activity is
     * recreated.
     */
    private static final String FRAGMENT_TAG = "backup_location_preferences_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the fragment is placed, since it holds
        // preference_activity_fragment_container.
        setContentView(R.layout.preference_activity);
        setTitle(R.string.backup_locations);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            replaceFragmentSafely(new BackupLocationPreferencesFragment(),
                    R.id.preference_activity_fragment_container, FRAGMENT_TAG);
        }

        setGoBackOnUp(true);
    }
}
