/*
 * Overrides one hook so that the pending intent built by the inherited alarm service targets
 * ProMain.
 */
package com.mirazo.SMSBackupRestorePro;

import android.content.Intent;

import com.mirazo.SMSBackupRestoreBase.AlarmProcessorService;

public class ProAlarmProcessorService extends AlarmProcessorService
{
    @Override
    protected Intent createPendingIntent()
    {
        return new Intent(this, ProMain.class);
    }
}
