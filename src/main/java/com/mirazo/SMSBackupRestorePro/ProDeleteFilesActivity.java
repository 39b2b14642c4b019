/*
 * Supplies the inherited file deletion activity with an SmsTaskRunner, built on this activity, as
 * its task runner.
 */
package com.mirazo.SMSBackupRestorePro;

import com.mirazo.BackupRestoreCommon.DeleteFilesActivity;
import com.mirazo.BackupRestoreCommon.TaskRunner;
import com.mirazo.SMSBackupRestoreBase.SmsTaskRunner;

public class ProDeleteFilesActivity extends DeleteFilesActivity
{
    @Override
    protected TaskRunner createTaskRunner()
    {
        return new SmsTaskRunner(this);
    }
}
