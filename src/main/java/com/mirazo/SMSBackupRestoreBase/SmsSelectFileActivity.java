/*
 * Adapts the generic file-selection screen to SMS backups. It supplies SmsTaskRunner and the
 * sms.xsl name, and on KitKat and later it holds back a restore until this app is the default SMS
 * app. The MMS checkbox in the restore dialog is loaded from and saved to "enable_mms_backup", so
 * the choice carries over to the next restore.
 */
package com.mirazo.SMSBackupRestoreBase;

import android.content.Context;

import com.mirazo.BackupRestoreCommon.RestoreFileDialogViewHolder;
import com.mirazo.BackupRestoreCommon.SelectFileActivity;
import com.mirazo.BackupRestoreCommon.TaskRunner;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

public abstract class SmsSelectFileActivity extends SelectFileActivity {

    @Override
    protected TaskRunner createTaskRunner() {
        return new SmsTaskRunner(this);
    }

    @Override
    protected String getXslFileName() {
        return "sms.xsl";
    }

    /**
     * Before KitKat every restore may go ahead. From KitKat on, a false result means SmsCompat's
     * change-default prompt is showing and the restore waits.
     */
    @Override
    protected boolean allowRestore(Context context) {
        // change to default app in KitKat
        return !SdkHelper.hasKitKat() ||
                SmsCompat.checkAndChangeToDefaultApp(
                        context,
                        context.getString(R.string.restore));
    }

    @Override
    protected void processViewHolderBeforeRestore(RestoreFileDialogViewHolder viewHolder) {
        PreferenceHelper.setBooleanPreference(this,
                "enable_mms_backup",
                viewHolder.MmsCheckBox.isChecked());

        super.processViewHolderBeforeRestore(viewHolder);
    }

    @Override
    protected void processViewHolderBeforeShowingRestoreDialog(RestoreFileDialogViewHolder viewHolder) {
        viewHolder.MmsCheckBox.setChecked(
                PreferenceHelper.getBooleanPreference(this, "enable_mms_backup"));

        super.processViewHolderBeforeShowingRestoreDialog(viewHolder);
    }
}
