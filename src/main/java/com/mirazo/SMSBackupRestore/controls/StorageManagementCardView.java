/*
 * Reads current backup usage and free space through the backup helpers on every show and writes
 * both sizes into one formatted description. The view button starts the delete screen and then
 * notifies the card holder. The dismiss button only forwards to the holder.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.DeleteFilesActivity;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;

/**
 * Card shown while the phone is low on space where the local backups are kept. It names the space
 * the backups use and the space left, and leads to the screen that deletes backup files.
 */
public class StorageManagementCardView extends CustomCardView {
    private TextView mDescriptionTextView;

    public StorageManagementCardView(Context context) {
        super(context);
    }

    public StorageManagementCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupView(Context context) {
        inflate(context, R.layout.storage_management_card_view, this);

        mDescriptionTextView = findViewById(R.id.storage_management_description_textView);

        findViewById(R.id.storage_management_dismiss_textView)
                .setOnClickListener(view -> getCardHolder().dismissStorageManagementCard());

        findViewById(R.id.storage_management_view_storage_textView).setOnClickListener(view -> {
            try {
                // startActivity returns at once, so the holder is told right after the launch, not
                // when the screen closes. A failed launch skips the holder call.
                context.startActivity(new Intent(context, DeleteFilesActivity.class));
                // On return the holder suggests a storage threshold for automatic cleanup.
                getCardHolder().showStorageUsageUpdate();
            } catch (Exception e) {
                LogHelper.logError(context, "Could not open DeleteFilesActivity", e);
            }
        });
    }

    @Override
    protected void onHide() {
    }

    /**
     * The figures change with every backup, so they are read again each time the card shows.
     */
    @Override
    protected void onShow() {
        updateDisplay();
    }

    @Override
    public void updateDisplay() {
        Context context = getContext();
        // Sums every backup file the helper reports.
        long backupsBytes = BackupFileHelper.Instance().getBackupFileUsage(context).getTotalBytes();
        // Free space is measured for the backup folder that BackupFileHelper returns.
        long availableBytes = StorageHelper.getAvailableStorage(context,
                BackupFileHelper.Instance().getBackupFolder(context));

        // The format string takes the backup size first and the free space second, each turned
        // into display text by getSizeDisplay.
        mDescriptionTextView.setText(context.getString(R.string.storage_management_description,
                StorageHelper.getSizeDisplay(backupsBytes), StorageHelper.getSizeDisplay(availableBytes)));
    }
}
