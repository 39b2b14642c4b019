/*
 * Connects the shared backup file list to Google Drive. The list, the configuration check and the
 * setup action all come from the GoogleDriveHelper singleton or DriveSetupActivity. When the check
 * fails, startConfiguration opens the setup screen.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.content.Intent;

import com.mirazo.SMSBackupRestore.activities.DriveSetupActivity;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;

/**
 * The Google Drive tab of the backup file browser.
 */
public class DriveFileListFragment extends BackupFileListFragmentBase {

    /**
     * The settings go into the fragment arguments through the base class, so they are restored
     * when the system recreates the fragment.
     */
    public static DriveFileListFragment newInstance(int fileOperation, BackupFolder initialFolder, String backupMode,
                                                    BackupFileListResult selectedFiles) {
        DriveFileListFragment fragment = new DriveFileListFragment();
        fragment.setArguments(createArguments(fileOperation, initialFolder, backupMode, selectedFiles));
        return fragment;
    }

    @Override
    protected IFileListProvider getFileListProvider() {
        // The singleton is returned on every call, so all Drive tabs share one provider.
        return GoogleDriveHelper.getInstance();
    }

    @Override
    protected boolean isConfigured(Context context) {
        // The settings are read from the given context each time, so changes made during setup
        // count on the next check.
        return GoogleDriveHelper.getInstance().areSettingsValid(context);
    }

    @Override
    protected void startConfiguration() {
        // Setup runs in its own activity; this fragment gets no result back from it.
        startActivity(new Intent(requireContext(), DriveSetupActivity.class));
    }
}
