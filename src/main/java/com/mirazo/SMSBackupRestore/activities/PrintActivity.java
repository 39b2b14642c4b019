package com.mirazo.SMSBackupRestore.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.FileOperation;

/**
 * Picks the backup to print ("FileOperation" 14) or export (15) and hands it to ExportActivity,
 * which offers the conversation, dates and format.
 */
public class PrintActivity extends SelectFileActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean print = getFileOperation() == FileOperation.Print;
        setTitle(print ? R.string.print : R.string.export);
        setDrawerEnabled(true);
        setDrawerMenuItem(print ? R.id.drawer_print_menu : R.id.drawer_export_menu);
    }

    /**
     * A temporary file (a downloaded cloud copy) is deleted by ExportActivity when it closes.
     */
    @Override
    public void onBackupFileSelected(BackupFile backupFile, boolean isTemporaryFile) {
        if (backupFile == null) {
            return;
        }

        Intent intent = new Intent(this, ExportActivity.class);
        intent.putExtra("CurrentBackupFile", backupFile);
        intent.putExtra("FileOperation", getFileOperation());
        intent.putExtra("delete_after_processing_finished", isTemporaryFile);
        startActivity(intent);
    }
}
