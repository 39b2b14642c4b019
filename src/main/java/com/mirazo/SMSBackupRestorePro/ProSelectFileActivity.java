/*
 * Supplies the inherited SMS file picker with its viewer intent, which targets ContactView from
 * the base package.
 */
package com.mirazo.SMSBackupRestorePro;

import android.content.Intent;

import com.mirazo.SMSBackupRestoreBase.ContactView;
import com.mirazo.SMSBackupRestoreBase.SmsSelectFileActivity;

public class ProSelectFileActivity extends SmsSelectFileActivity
{
    @Override
    protected Intent createViewerIntent()
    {
        return new Intent(this, ContactView.class);
    }
}
