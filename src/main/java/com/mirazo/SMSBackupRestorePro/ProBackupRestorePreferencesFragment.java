/*
 * Runs the base SMS preference setup first, then attaches intents to four preference keys for the
 * schedule, backup, password and language settings activities.
 */
package com.mirazo.SMSBackupRestorePro;

import android.content.Intent;
import android.preference.Preference;

import com.mirazo.SMSBackupRestoreBase.SmsBackupRestorePreferencesFragment;

public class ProBackupRestorePreferencesFragment extends SmsBackupRestorePreferencesFragment
{
    @Override
    protected void addAdditionalPreferences()
    {
        // Called first so that base wiring happens before these intents are attached; each of the
        // four keys must exist in the loaded preferences, because each lookup result is used
        // directly.
        super.addAdditionalPreferences();

        Preference preference = findPreference("schedule_preferences");
        preference.setIntent(new Intent(getActivity(), ProScheduleSettingsActivity.class));

        preference = findPreference("backup_preferences");
        preference.setIntent(new Intent(getActivity(), ProBackupPreferencesActivity.class));

        preference = findPreference("password_preferences");
        preference.setIntent(new Intent(getActivity(), ProPasswordSettingsActivity.class));

        preference = findPreference("language_preferences");
        preference.setIntent(new Intent(getActivity(), ProLanguageSelectionActivity.class));
    }
}
