/*
 * Schedule settings that reschedule alarms through ProAlarmProcessor and allow notifications to be
 * disabled. The backups-to-keep setting uses the key "Keep Old Backups:", including its colon.
 */
package com.mirazo.SMSBackupRestorePro;

import com.mirazo.BackupRestoreCommon.ScheduleSettingsActivity;

public class ProScheduleSettingsActivity extends ScheduleSettingsActivity
{
    @Override
    protected void UpdateAlarm()
    {
        new ProAlarmProcessor().UpdateAlarm(this);
    }

    @Override
    protected boolean allowDisableNotifications()
    {
        return true;
    }

    @Override
    protected String getScheduleBackupsToKeepKey()
    {
        return "Keep Old Backups:";
    }
}
