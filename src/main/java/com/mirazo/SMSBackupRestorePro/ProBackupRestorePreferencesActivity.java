/*
 * Preference activity that shows ProBackupRestorePreferencesFragment. When the inherited code asks
 * for a file-picker intent, it names ProSelectFileActivity, so navigation stays within these
 * classes.
 */
package com.mirazo.SMSBackupRestorePro;

import android.content.Intent;
import android.support.v4.preference.PreferenceFragment;

import com.mirazo.BackupRestoreCommon.BackupRestorePreferencesActivity;

public class ProBackupRestorePreferencesActivity extends BackupRestorePreferencesActivity
{
    @Override
    protected Intent createSelectFileActivityIntent()
    {
        return new Intent(this, ProSelectFileActivity.class);
    }

    @Override
    protected PreferenceFragment getPreferenceFragment()
    {
        return new ProBackupRestorePreferencesFragment();
    }
}
