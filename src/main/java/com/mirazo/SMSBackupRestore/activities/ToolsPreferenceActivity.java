/*
 * Shows the tools list in a drawer-enabled protected screen. Each tool entry gets an explicit
 * intent to its activity, so tapping a row opens that tool through the preference framework.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BasePreferenceFragment;

/**
 * The tools list opened from the drawer (R.xml.tools): delete duplicates, unrestrict messages and
 * the app's logs.
 */
public class ToolsPreferenceActivity extends ProtectedActivity {
    /**
     * The tag lets the fragment manager find this fragment again after recreation.
     */
    private static final String FRAGMENT_TAG = "tools_preferences_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity);
        setTitle(R.string.tools);
        setDrawerEnabled(true);
        setDrawerMenuItem(R.id.drawer_tools_menu);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            replaceFragmentSafely(new ToolsPreferenceFragment(),
                    R.id.preference_activity_fragment_container, FRAGMENT_TAG);
        }
    }

    /**
     * Wires the rows of R.xml.tools to their activities once the preferences are inflated.
     */
    public static class ToolsPreferenceFragment extends BasePreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            addPreferencesFromResource(R.xml.tools);

            setToolIntent("delete_duplicates", DeleteDuplicatesActivity.class);
            setToolIntent("unrestrict_messages", UnrestrictMessagesActivity.class);
            setToolIntent("view_logs", ViewLogsActivity.class);
        }

        /**
         * A key that is missing from the XML is skipped rather than failing, so that row just does
         * nothing when tapped.
         */
        private void setToolIntent(String key, Class<?> toolActivity) {
            Preference preference = findPreference(key);
            if (preference != null) {
                preference.setIntent(new Intent(getActivity(), toolActivity));
            }
        }
    }
}
