/*
 * Shows the time-zone adjustment switches in a preference fragment hosted by the shared preference
 * layout. The activity adds the fragment once, and the switches persist their own values.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BasePreferenceFragment;

/**
 * Time-zone adjustment settings: switches on R.xml.timezone_preferences that the backup, view and
 * restore code read ("adjust_timezone_backup", "adjust_timezone_view",
 * "adjust_timezone_restore").
 */
public class TimezonePreferencesActivity extends CustomActionBarActivity {
    /**
     * The tag lets the fragment manager find this fragment again after recreation.
     */
    private static final String FRAGMENT_TAG = "timezone_preferences_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity);
        setTitle(R.string.adjust_timezone_title);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            replaceFragmentSafely(new TimezonePreferencesFragment(),
                    R.id.preference_activity_fragment_container, FRAGMENT_TAG);
        }

        setGoBackOnUp(true);
    }

    /**
     * The switches store their values themselves, so the screen only inflates them.
     */
    public static class TimezonePreferencesFragment extends BasePreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // Nothing else is set up here: no listeners and no summaries.
            addPreferencesFromResource(R.xml.timezone_preferences);
        }
    }
}
