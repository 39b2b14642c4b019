/*
 * Supplies the inherited search result screen with an intent to MessageView from the base package,
 * since no viewer of its own is used.
 */
package com.mirazo.SMSBackupRestorePro;

import android.content.Intent;

import com.mirazo.SMSBackupRestoreBase.MessageView;
import com.mirazo.SMSBackupRestoreBase.SearchResultActivity;

public class ProSearchResultActivity extends SearchResultActivity
{
    @Override
    protected Intent createMessageViewIntent()
    {
        return new Intent(this, MessageView.class);
    }
}
