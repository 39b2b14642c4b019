package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.ICloudHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * "Manage space": the file browser in DeleteBackups mode ("FileOperation" 6). The ticked files of
 * the current tab are deleted, after a confirmation, through the provider of their location, and
 * the lists are then reloaded.
 */
public class DeleteFilesActivity extends SelectFileActivity implements DialogFragmentCommon.IAlertDialogClickHandler {

    private static final String TAG_CONFIRM_DELETE = "confirm_delete_files";
    private static final String TAG_PROGRESS_DIALOG = "delete_files_progress";

    private final ArrayList<BackupFile> mFilesToDelete = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The drawer starts this screen without extras, and the file lists read the operation
        // from the intent.
        getIntent().putExtra("FileOperation", FileOperation.DeleteBackups);

        super.onCreate(savedInstanceState);

        setTitle(R.string.delete_backups_title);
        setDrawerEnabled(true);
        setDrawerMenuItem(R.id.drawer_manage_space_menu);

        findViewById(R.id.file_list_activity_button_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.file_list_activity_cancel_button).setOnClickListener(view -> finish());
        View deleteButton = findViewById(R.id.file_list_activity_ok_button);
        if (deleteButton instanceof TextView) {
            ((TextView) deleteButton).setText(R.string.delete);
        }
        deleteButton.setOnClickListener(view -> confirmDelete());
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        if (TAG_CONFIRM_DELETE.equals(tag)) {
            deleteFiles(new ArrayList<>(mFilesToDelete));
        }
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
    }

    private void confirmDelete() {
        mFilesToDelete.clear();
        for (BackupFile file : getTickedFiles()) {
            if (!file.isFolder()) {
                mFilesToDelete.add(file);
            }
        }

        if (mFilesToDelete.isEmpty()) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.select_file_to_be_deleted));
            return;
        }

        int count = mFilesToDelete.size();
        showDialogSafely(AlertDialogFragment.newInstance(null,
                getResources().getQuantityString(R.plurals.delete_backups_confirmation_dialog, count, count),
                getString(R.string.delete), getString(R.string.button_cancel)), TAG_CONFIRM_DELETE);
    }

    private void deleteFiles(final List<BackupFile> files) {
        runInBackground(getString(R.string.deleting_files), TAG_PROGRESS_DIALOG, new BackgroundLoad() {
            private OperationResult mResult;

            @Override
            public void load() {
                mResult = deleteFilesByLocation(files);
            }

            @Override
            public void onLoaded() {
                // The lists are rebuilt so the deleted files disappear.
                AlertDialogHelper.createDialogFromResult(DeleteFilesActivity.this, mResult,
                        (dialog, which) -> recreate()).show();
            }
        });
    }

    /**
     * Each location's files go to that location's provider; the counts are added up.
     */
    private OperationResult deleteFilesByLocation(List<BackupFile> files) {
        Map<String, List<BackupFile>> filesByLocation = new LinkedHashMap<>();
        for (BackupFile file : files) {
            String location = TextUtils.isEmpty(file.getBackupLocation()) ? "Local" : file.getBackupLocation();
            List<BackupFile> locationFiles = filesByLocation.get(location);
            if (locationFiles == null) {
                locationFiles = new ArrayList<>();
                filesByLocation.put(location, locationFiles);
            }
            locationFiles.add(file);
        }

        OperationResult result = new OperationResult(FileOperation.DeleteBackups);
        int successfulCount = 0;
        int invalidCount = 0;
        for (Map.Entry<String, List<BackupFile>> entry : filesByLocation.entrySet()) {
            try {
                OperationResult locationResult = getFileListProvider(entry.getKey()).deleteFiles(this, entry.getValue());
                successfulCount += locationResult.getSuccessfulCount();
                invalidCount += locationResult.getInvalidCount();
                if (locationResult.isFailed()) {
                    result.setFailed(true);
                    result.setMessage(locationResult.getMessage());
                }
            } catch (Exception e) {
                LogHelper.logError(this, "Could not delete files in " + entry.getKey(), e);
                result.setFailed(true);
                result.setMessage(getString(R.string.delete_failed));
            }
        }

        result.setSuccessfulCount(successfulCount);
        result.setInvalidCount(invalidCount);
        return result;
    }

    private IFileListProvider getFileListProvider(String location) {
        ICloudHelper cloudHelper = getCloudHelper(location);
        if (cloudHelper == null) {
            return BackupFileHelper.Instance();
        }

        if (!cloudHelper.isInitialized()) {
            cloudHelper.initialize(this);
        }

        return cloudHelper;
    }
}
