/*
 * Connects the shared backup file list to Dropbox through the DropboxHelper singleton. The helper
 * supplies both the file listing and the settings check, and DropboxSetupActivity handles setup.
 * Only child folders are built differently from the base class: they are built from the cloud id
 * alone.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.content.Intent;

import com.mirazo.SMSBackupRestore.activities.DropboxSetupActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;

/**
 * The Dropbox tab of the backup file browser.
 */
public class DropboxFileListFragment extends BackupFileListFragmentBase {

    public static DropboxFileListFragment newInstance(int fileOperation, BackupFolder initialFolder, String backupMode,
                                                      BackupFileListResult selectedFiles) {
        // Built through the base class arguments, so the operation, start folder, mode and
        // selection are restored after recreation.
        DropboxFileListFragment fragment = new DropboxFileListFragment();
        fragment.setArguments(createArguments(fileOperation, initialFolder, backupMode, selectedFiles));
        return fragment;
    }

    @Override
    protected IFileListProvider getFileListProvider() {
        // The same singleton instance is returned each time, shared with the rest of the app.
        return DropboxHelper.getInstance();
    }

    @Override
    protected boolean isConfigured(Context context) {
        // This is re-evaluated on each call against the current settings in the context.
        return DropboxHelper.getInstance().areSettingsValid(context);
    }

    /**
     * A Dropbox folder is known by its path, which is also its id.
     */
    @Override
    protected BackupFolder createChildFolder(BackupFolder parent, BackupFile folderFile) {
        // The parent is not used, because the child's cloud id already locates the folder; the
        // same value is passed for both constructor arguments.
        return new BackupFolder(folderFile.getCloudId(), folderFile.getCloudId());
    }

    @Override
    protected void startConfiguration() {
        // Launches the setup screen; the result is not returned to this fragment.
        startActivity(new Intent(requireContext(), DropboxSetupActivity.class));
    }
}
