/*
 * Connects the shared backup file list to OneDrive. The listing and the settings check come from
 * the OneDriveHelper singleton, and OneDriveSetupActivity handles setup. Folder handling is left
 * to the base class.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.content.Intent;

import com.mirazo.SMSBackupRestore.activities.OneDriveSetupActivity;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;

/**
 * The OneDrive tab of the backup file browser.
 */
public class OneDriveFileListFragment extends BackupFileListFragmentBase {

    /**
     * The arguments are built by the base class, so they are restored along with the fragment
     * after process or configuration recreation.
     */
    public static OneDriveFileListFragment newInstance(int fileOperation, BackupFolder initialFolder, String backupMode,
                                                       BackupFileListResult selectedFiles) {
        OneDriveFileListFragment fragment = new OneDriveFileListFragment();
        fragment.setArguments(createArguments(fileOperation, initialFolder, backupMode, selectedFiles));
        return fragment;
    }

    @Override
    protected IFileListProvider getFileListProvider() {
        // Always the same singleton, so every OneDrive tab shares one provider and its state.
        return OneDriveHelper.getInstance();
    }

    @Override
    protected boolean isConfigured(Context context) {
        // Checked against the context on every call, so a finished setup is noticed when the tab
        // checks again.
        return OneDriveHelper.getInstance().areSettingsValid(context);
    }

    @Override
    protected void startConfiguration() {
        // Opens setup as a separate activity; nothing is returned here.
        startActivity(new Intent(requireContext(), OneDriveSetupActivity.class));
    }
}
