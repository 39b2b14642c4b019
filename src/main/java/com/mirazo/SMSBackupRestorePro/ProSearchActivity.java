/*
 * Search screen that answers the inherited search code's request for a results intent with
 * ProSearchResultActivity.
 */
package com.mirazo.SMSBackupRestorePro;

import android.content.Intent;

import com.mirazo.BackupRestoreCommon.SearchActivity;

public class ProSearchActivity extends SearchActivity
{
    @Override
    protected Intent createSearchResultIntent()
    {
        return new Intent(this, ProSearchResultActivity.class);
    }
}
