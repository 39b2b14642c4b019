/*
 * Hosts ProBackupPreferencesFragment in the inherited preference activity. It sets the screen
 * title from the backup_settings string once the base onCreate has run.
 */
package com.mirazo.SMSBackupRestorePro;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import com.mirazo.BackupRestoreCommon.ActionBarPreferenceActivity;

public class ProBackupPreferencesActivity extends ActionBarPreferenceActivity
{
    @Override
    protected PreferenceFragment getPreferenceFragment()
    {
        return new ProBackupPreferencesFragment();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.backup_settings);
    }
}
