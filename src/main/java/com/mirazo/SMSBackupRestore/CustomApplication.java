package com.mirazo.SMSBackupRestore;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Configuration;

import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.utilities.ApplicationHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.LicenseUsageReporter;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.NotificationHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.TemporaryFileHelper;
import com.mirazo.SMSBackupRestore.utilities.preferences.ObsoletePreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.preferences.PreferenceBackupHelper;

/**
 * Process-wide start-up. Android runs this once per process before any activity, service or
 * receiver is created, so each step here delays the first screen.
 */
public class CustomApplication extends AnalyticsApplication implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();

        // Logging is set up first because the crash handler installed next writes through it.
        // Installing that handler this early means a failure in the remaining start-up steps still
        // gets logged.
        LogHelper.init(getApplicationContext());
        installCrashLogging();

        // See if application data got restored by the operating system or another app for a new install.
        PreferenceBackupHelper.checkForRestoredPreferences(this);

        Context appContext = getBaseContext();

        BackupFileHelper.Instance().initialize("SMSBackupRestore");
        NotificationHelper.createNotificationChannels(appContext);
        BackupRestoreRunner.Instance().initialize(appContext);
        TemporaryFileHelper.deleteStaleFilesInBackground(appContext);

        // Check installed version
        checkVersion();

        LicenseUsageReporter.reportOnStartup(appContext);
    }

    // WorkManager starts on demand with this: the manifest is not merged with the work library's.
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    private void installCrashLogging() {
        // The previous handler is captured before it is replaced, so it can still run afterwards
        // and the platform's normal crash handling is kept.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((Thread thread, Throwable ex) -> {
            // A failure while logging is swallowed, so it can never stop the chained handler or
            // the exit below.
            try {
                LogHelper.logFatal(thread.getName(), ex);
            } catch (Throwable ignored) {
                // If there is an issue logging the failure, do not prevent the default handler from running.
            }

            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            } else {
                // With no prior handler, the process exits with a non-zero status instead of
                // running on after an uncaught exception.
                System.exit(2);
            }
        });
    }

    // Perform activities on version change
    private void checkVersion() {
        String currentVersion = ApplicationHelper.getVersion(this);
        String prevVersion = PreferenceHelper.getStringPreference(this, PreferenceKeys.VERSION);

        // Any difference triggers the steps below, including a downgrade or a first run. Case is
        // ignored.
        if (!prevVersion.equalsIgnoreCase(currentVersion)) {
            // Update primary backup location for existing user that have not updated themselves yet
            setPrimaryBackupLocationForExistingUsers(this);
            // Remove all obsolete preferences.
            ObsoletePreferenceHelper.removeObsoletePreferences(this);
            AlarmProcessor.updateAlarm(this);

            // Update settings
            PreferenceHelper.setStringPreference(this, PreferenceKeys.VERSION, currentVersion);
        }
    }

    private void setPrimaryBackupLocationForExistingUsers(Context context) {
        // Only a setup with a backup folder but no primary location gets "Local". An existing
        // choice is never overwritten, and a setup with an empty folder is left alone.
        if (!PreferenceHelper.preferenceExists(context, PreferenceKeys.PRIMARY_BACKUP_LOCATION)
                && !TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, PreferenceKeys.BACKUP_FOLDER))) {
            PreferenceHelper.setStringPreference(context, PreferenceKeys.PRIMARY_BACKUP_LOCATION, "Local");
            PreferenceHelper.setBooleanPreference(context, PreferenceKeys.KEEP_BACKUPS_LOCALLY, true);
        }
    }
}
