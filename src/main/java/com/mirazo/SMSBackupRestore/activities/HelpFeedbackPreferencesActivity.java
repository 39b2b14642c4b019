/*
 * Shows the help and feedback preferences in a drawer-enabled screen and gives three of its
 * entries their actions. The activity only sets up the frame and places the nested fragment into
 * the container. The fragment inflates the preference XML and attaches click handlers that pass
 * the captured activity to Common.openHelp, LogHelper.contactUs or LogHelper.sendLogs.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BasePreferenceFragment;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

/**
 * Help and feedback, opened from the drawer (R.xml.help_and_feedback_preferences): the help pages,
 * contacting the developer and sending the logs.
 */
public class HelpFeedbackPreferencesActivity extends CustomActionBarActivity {
    /**
     * Tag passed along with the fragment when it is placed into the preference container.
     */
    private static final String FRAGMENT_TAG = "help_feedback_preferences_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity);
        setTitle(R.string.help_and_feedback);
        setDrawerEnabled(true);
        setDrawerMenuItem(R.id.drawer_help_menu);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            replaceFragmentSafely(new HelpFeedbackPreferencesFragment(),
                    R.id.preference_activity_fragment_container, FRAGMENT_TAG);
        }
    }

    public static class HelpFeedbackPreferencesFragment extends BasePreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            addPreferencesFromResource(R.xml.help_and_feedback_preferences);

            // Each click handler captures this activity. Without one, the preferences are still
            // shown, but none of the three entries gets a click action.
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            Preference helpPreference = findPreference("help");
            // A key that is absent from the XML yields null. That entry is then left without a
            // handler instead of failing.
            if (helpPreference != null) {
                helpPreference.setOnPreferenceClickListener(preference -> {
                    Common.openHelp(activity);
                    // Returning true marks the click as handled, and each of the three entries
                    // does the same.
                    return true;
                });
            }

            Preference contactPreference = findPreference("contact_developer");
            if (contactPreference != null) {
                contactPreference.setOnPreferenceClickListener(preference -> {
                    LogHelper.contactUs(activity);
                    return true;
                });
            }

            Preference sendLogsPreference = findPreference("send_logs");
            if (sendLogsPreference != null) {
                sendLogsPreference.setOnPreferenceClickListener(preference -> {
                    LogHelper.sendLogs(activity, "Help");
                    return true;
                });
            }
        }
    }
}
