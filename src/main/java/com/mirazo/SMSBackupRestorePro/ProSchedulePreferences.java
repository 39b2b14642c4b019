/*
 * Pro schedule settings, which send alarm updates to the Pro alarm processor and allow
 * notifications to be turned off.
 */
package com.mirazo.SMSBackupRestorePro;

import com.mirazo.BackupRestoreCommon.SchedulePreferences;

public class ProSchedulePreferences extends SchedulePreferences {
  @Override
  protected void UpdateAlarm() {
    new ProAlarmProcessor().UpdateAlarm(this);
  }

  @Override
  protected String getScheduleBackupsToKeepKey() {
    // The key for how many old backups to keep on a schedule.
    return "Keep Old Backups:";
  }

  @Override
  protected boolean allowDisableNotifications() {
    return true;
  }
}
