/*
 * Shows the backup settings in the shared preference_activity layout and adds the fragment on
 * first creation only.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BackupPreferencesFragment;

/**
 * Hosts the backup settings (BackupPreferencesFragment, on R.xml.backup_preferences).
 */
public class BackupPreferencesActivity extends CustomActionBarActivity {
    /**
     * Tag under which the fragment is registered in its container.
     */
    private static final String FRAGMENT_TAG = "backup_preferences_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Supplies the container view that replaceFragmentSafely fills below.
        setContentView(R.layout.preference_activity);
        setTitle(R.string.backup_settings);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            replaceFragmentSafely(new BackupPreferencesFragment(),
                    R.id.preference_activity_fragment_container, FRAGMENT_TAG);
        }

        setGoBackOnUp(true);
    }
}
