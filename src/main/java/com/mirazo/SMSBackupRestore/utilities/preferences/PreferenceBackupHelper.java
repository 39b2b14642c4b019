/*
 * Serves as the Android Backup Manager agent for the app's settings by backing up a separate
 * temporary preference file instead of the default preferences. Before each backup, the default
 * preferences are copied into that temporary file, minus SettingsPortability.NON_PORTABLE_KEYS,
 * and the SharedPreferencesBackupHelper registered in onCreate saves it. A restore only refills
 * the temporary file. checkForRestoredPreferences must later be called to move those values into
 * the default preferences, which happens only when this install has no settings of its own. Both
 * directions share the temporary file name and copyPreferences.
 */
package com.mirazo.SMSBackupRestore.utilities.preferences;

import android.annotation.SuppressLint;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.IOException;
import java.util.Map;

public class PreferenceBackupHelper extends BackupAgentHelper {
    private static final String LOG_TAG = "SMSBackupRestore";
    /**
     * Key under which the helper's data is stored in the backup set; restored data is routed back
     * to the helper registered under the same key.
     */
    private static final String PREFS_BACKUP_KEY = "smbrprefs";

    /**
     * Name of the preference file that is both backed up and restored into; the default
     * preferences are never handed to the Backup Manager directly.
     */
    private static final String TEMP_SHARED_PREFERENCE_NAME = "TemporaryDefaultSharedPreference";

    /**
     * Set in onCreate; createTempPreference reads it, so onBackup relies on onCreate having run
     * first.
     */
    private Context mContext;

    // Copies restored temporary preferences into the default preferences, unless preferences already exist.
    public static void checkForRestoredPreferences(Context context) {
        SharedPreferences tempPreferences = context.getSharedPreferences(TEMP_SHARED_PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        // An empty temporary file means no restore is pending, so the default preferences are left
        // untouched.
        if (tempPreferences.getAll().isEmpty()) {
            return;
        }
        // Presence of this key marks an install that already has its own settings; the restored
        // values are then discarded rather than overwriting them.
        if (!PreferenceHelper.preferenceExists(context, "initial_preference_event_sent")) {
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            copyPreferences(tempPreferences, defaultPreferences);
            LogHelper.logDebug("Restored preferences");
        } else {
            LogHelper.logDebug("Not overwriting existing preferences");
        }
        // Cleared on both branches so a later call does not apply the same restored values again.
        clearTempPreferences(context);
    }

    @Override
    public void onBackup(
            ParcelFileDescriptor oldState,
            BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        // The snapshot is refreshed before super.onBackup so the registered helper reads the
        // current settings, not those from the previous backup.
        createTempPreference();
        LogHelper.logDebug("Backing up shared preferences");
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        SharedPreferencesBackupHelper preferenceHelper = new SharedPreferencesBackupHelper(
                this,
                TEMP_SHARED_PREFERENCE_NAME);
        addHelper(PREFS_BACKUP_KEY, preferenceHelper);
    }

    @Override
    public void onRestoreFinished() {
        Log.d(LOG_TAG, "Finished restoring temp shared preferences");
        // Nothing is copied here; restored values wait in the temporary file until
        // checkForRestoredPreferences runs.
        super.onRestoreFinished();
    }

    private static void clearTempPreferences(Context context) {
        SharedPreferences tempPreferences = context.getSharedPreferences(TEMP_SHARED_PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor tempEditor = tempPreferences.edit();
        tempEditor.clear();
        tempEditor.apply();
    }

    @SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
    private static void copyPreferences(SharedPreferences source, SharedPreferences destination) {
        final SharedPreferences.Editor destinationEditor = destination.edit();
        // Clearing first makes the destination mirror the filtered source, so keys removed since
        // the last copy do not linger.
        destinationEditor.clear();

        Map<String, ?> sourcePreferenceMap = source.getAll();
        // Dropping the non-portable keys here keeps them out of the backup and out of any restore
        // into the defaults.
        for (final String key : SettingsPortability.NON_PORTABLE_KEYS) {
            sourcePreferenceMap.remove(key);
        }

        PreferenceHelper.setDisableNotifyBackupManager(true);
        for (Map.Entry<String, ?> entry : sourcePreferenceMap.entrySet()) {
            Object preferenceValue = entry.getValue();
            String key = entry.getKey();
            // String-set values match none of these branches and, because the destination was
            // cleared, are absent after the copy.
            if (preferenceValue instanceof Boolean) {
                destinationEditor.putBoolean(key, (Boolean) preferenceValue);
            } else if (preferenceValue instanceof Float) {
                destinationEditor.putFloat(key, (Float) preferenceValue);
            } else if (preferenceValue instanceof Integer) {
                destinationEditor.putInt(key, (Integer) preferenceValue);
            } else if (preferenceValue instanceof Long) {
                destinationEditor.putLong(key, (Long) preferenceValue);
            } else if (preferenceValue instanceof String) {
                destinationEditor.putString(key, ((String) preferenceValue));
            }
        }
        PreferenceHelper.setDisableNotifyBackupManager(false);
        // commit writes synchronously, so during onBackup the temporary file is complete before
        // super.onBackup reads it.
        destinationEditor.commit();
    }

    @SuppressLint("CommitPrefEdits")
    private void createTempPreference() {
        SharedPreferences tempPreferences = mContext.getSharedPreferences(TEMP_SHARED_PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        copyPreferences(defaultPreferences, tempPreferences);
    }
}
