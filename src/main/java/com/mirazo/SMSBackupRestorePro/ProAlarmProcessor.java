/*
 * Supplies the inherited SMS alarm logic with its two intents: the service intent names
 * ProAlarmProcessorService, and the other names this class itself.
 */
package com.mirazo.SMSBackupRestorePro;

import android.content.Context;
import android.content.Intent;

import com.mirazo.SMSBackupRestoreBase.SmsAlarmProcessor;

public class ProAlarmProcessor extends SmsAlarmProcessor
{
    @Override
    protected Intent createAlarmProcessorServiceIntent(final Context ctx)
    {
        return new Intent(ctx, ProAlarmProcessorService.class);
    }

    @Override
    protected Intent createAlarmProcessorIntent(final Context ctx)
    {
        return new Intent(ctx, ProAlarmProcessor.class);
    }
}
