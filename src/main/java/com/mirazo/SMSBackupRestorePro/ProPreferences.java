/*
 * Points the base settings screen's entries at Pro-specific activities. After the base class
 * builds its extra preferences, this class finds four entries by key and gives each one an intent
 * for its Pro screen. The file picker intent is swapped the same way.
 */
package com.mirazo.SMSBackupRestorePro;

import android.content.Intent;
import android.preference.Preference;

import com.mirazo.SMSBackupRestoreBase.Preferences;

public class ProPreferences extends Preferences {
  @Override
  @SuppressWarnings("deprecation")
  protected void addAdditionalPreferences() {
    // Run the base setup first so that the keyed preferences exist before they are looked up.
    super.addAdditionalPreferences();

    // Each of the four keys must be present in the loaded hierarchy, because the result of the
    // lookup is used directly.
    Preference scheduleSettings = findPreference("schedule_preferences");
    scheduleSettings.setIntent(new Intent(this, ProSchedulePreferences.class));

    Preference backupPreference = findPreference("backup_preferences");
    backupPreference.setIntent(new Intent(this, ProBackupPreferencesActivity.class));

    Preference passwordPreferences = findPreference("password_preferences");
    passwordPreferences.setIntent(new Intent(this, ProPasswordPreferences.class));

    Preference languagePreferences = findPreference("language_preferences");
    languagePreferences.setIntent(new Intent(this, ProLanguageSelectionActivity.class));
  }

  @Override
  protected Intent createSelectFileActivityIntent() {
    return new Intent(this, ProSelectFileActivity.class);
  }

}
