/*
 * Main screen that fills the inherited Main's hooks with classes from this package, so
 * preferences, search, file selection, deletion and conversation picking open those activities,
 * and alarm updates go through ProAlarmProcessor.
 */
package com.mirazo.SMSBackupRestorePro;

import android.content.Intent;
import android.util.Log;

import com.mirazo.Common.LogHelper;
import com.mirazo.SMSBackupRestoreBase.Main;

public class ProMain extends Main
{
    @Override
    protected void UpdateAlarm()
    {
        // Builds a new ProAlarmProcessor on each call, so the alarm is set up with this package's
        // service and receiver intents.
        new ProAlarmProcessor().UpdateAlarm(this);
    }

    @Override
    protected void checkForMoreMessagesToDisplay()
    {
        checkForEvenMoreMessagesToDisplay();
    }

    @Override
    protected void openPreferences()
    {
        // If the activity fails to start, the exception is logged and swallowed, and the user
        // stays on this screen.
        try
        {
            startActivity(new Intent(this, ProBackupRestorePreferencesActivity.class));
        }
        catch (final Exception e)
        {
            Log.e("", e.getMessage());
        }
    }

    @Override
    protected void openSearch()
    {
        try
        {
            this.startActivity(new Intent(this, ProSearchActivity.class));
        }
        catch (final Exception ex)
        {
            LogHelper.logError("Could not open Search Activiy", ex);
        }
    }

    @Override
    protected Intent createSelectFileActivityIntent()
    {
        return new Intent(this, ProSelectFileActivity.class);
    }

    @Override
    protected Intent createDeleteFileActivityIntent()
    {
        return new Intent(this, ProDeleteFilesActivity.class);
    }

    @Override
    protected Intent createSelectConversationsActivityIntent()
    {
        return new Intent(this, ProConversationView.class);
    }

    @Override
    protected void addAdditionalControls()
    {
        setTitle(R.string.app_name);
    }
}
