/*
 * Top-level settings screen. Unlike the other settings hosts it extends ProtectedActivity, turns
 * on the drawer, and rebuilds itself to switch themes.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BackupRestorePreferencesFragment;

/**
 * The settings hub opened from the drawer. It hosts BackupRestorePreferencesFragment, which calls
 * refreshTheme when the dark theme switch changes.
 */
public class BackupRestorePreferencesActivity extends ProtectedActivity {
    /**
     * Tag under which the fragment is registered, so the restored copy is reused after recreation.
     */
    private static final String FRAGMENT_TAG = "backup_restore_preferences_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity);
        setTitle(R.string.settings);
        // No setGoBackOnUp call is made here, unlike the other settings screens; the drawer is
        // enabled and drawer_settings_menu is the entry passed for this screen.
        setDrawerEnabled(true);
        setDrawerMenuItem(R.id.drawer_settings_menu);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            replaceFragmentSafely(new BackupRestorePreferencesFragment(),
                    R.id.preference_activity_fragment_container, FRAGMENT_TAG);
        }
    }

    /**
     * The theme is picked in onCreate, so the screen is recreated to apply it. The recreation is
     * posted because the switch stores its new value only after its change listener returns.
     */
    public void refreshTheme() {
        // Posting to the decor view runs recreate on the UI thread after the current event
        // handling finishes.
        getWindow().getDecorView().post(this::recreate);
    }
}
