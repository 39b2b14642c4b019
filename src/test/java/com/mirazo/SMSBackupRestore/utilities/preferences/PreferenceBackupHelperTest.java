/*
 * Covers both halves of settings backup: the agent's onBackup writes the portable settings into
 * the separate preferences file named by RESTORED, and at application start that file's contents
 * are applied to the default preferences only when the install is fresh, after which the file is
 * emptied either way. The two HostApplication subclasses write that file before super.onCreate, as
 * a restore would leave it before the app starts.
 */
package com.mirazo.SMSBackupRestore.utilities.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import androidx.preference.PreferenceManager;

import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;

/** The settings backup agent backs up the portable settings, and a restored copy seeds a fresh install. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PreferenceBackupHelperTest {
    /**
     * The preferences file both sides share: onBackup fills it, and app start reads it and then
     * leaves it empty.
     */
    private static final String RESTORED = "TemporaryDefaultSharedPreference";

    /** The state the Backup Manager leaves before the app starts: a restored copy of the settings. */
    private static void writeRestoredCopy(Context context, boolean existingInstall) {
        // commit writes at once, so the values are stored before super.onCreate reads them.
        context.getSharedPreferences(RESTORED, Context.MODE_PRIVATE).edit()
                .putString("schedule_hour", "6").putBoolean("use_dark_theme", true).commit();
        // An install in use is marked by initial_preference_event_sent and holds its own
        // schedule_hour of "1", which the restored "6" must not replace.
        if (existingInstall) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("initial_preference_event_sent", true).putString("schedule_hour", "1").commit();
        }
    }

    public static class FreshInstallAfterRestore extends HostApplication {
        @Override
        public void onCreate() {
            writeRestoredCopy(this, false);
            super.onCreate();
        }
    }

    public static class ExistingInstallAfterRestore extends HostApplication {
        @Override
        public void onCreate() {
            writeRestoredCopy(this, true);
            super.onCreate();
        }
    }

    @Test
    public void backupCopiesThePortableSettingsForTheBackupManager() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.setStringPreference(app, "schedule_hour", "5");
        PreferenceHelper.setBooleanPreference(app, "add_contact_names", false);
        PreferenceHelper.setBooleanPreference(app, "backup_reminder_2_days_shown", true);
        // The controller creates the agent with the app as its context, as the Backup Manager
        // would before calling onBackup.
        PreferenceBackupHelper agent = BackupAgentController.of(new PreferenceBackupHelper()).create().get();
        File newState = new File(app.getCacheDir(), "new-state");
        BackupDataOutput data = BackupDataOutputFactory.newInstance();

        // A first backup: there is no earlier state.
        try (ParcelFileDescriptor newFd = ParcelFileDescriptor.open(newState,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            // A null old state is how a first backup arrives, with no earlier state to compare
            // against.
            agent.onBackup(null, data, newFd);
        }

        SharedPreferences copy = app.getSharedPreferences(RESTORED, Context.MODE_PRIVATE);
        // Portable settings are copied with their values, the false for add_contact_names
        // included, while the reminder flag, a per-device setting, is left out.
        assertEquals("5", copy.getString("schedule_hour", null));
        assertFalse(copy.getBoolean("add_contact_names", true));
        assertFalse(copy.contains("backup_reminder_2_days_shown"));
    }

    @Test
    @Config(application = FreshInstallAfterRestore.class)
    public void restoredSettingsSeedAFreshInstallAtStart() {
        Application app = RuntimeEnvironment.getApplication();

        // A fresh install takes the restored "6" and the dark theme, and the emptied copy means
        // the seeding happens only once.
        assertEquals("6", PreferenceHelper.getStringPreference(app, "schedule_hour"));
        assertTrue(PreferenceHelper.getBooleanPreference(app, "use_dark_theme"));
        assertTrue(app.getSharedPreferences(RESTORED, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    @Config(application = ExistingInstallAfterRestore.class)
    public void restoredSettingsNeverOverwriteAnInstallInUse() {
        Application app = RuntimeEnvironment.getApplication();

        // The install in use keeps its "1" and the dark theme stays off, yet the copy is still
        // cleared, so it is never applied at a later start either.
        assertEquals("1", PreferenceHelper.getStringPreference(app, "schedule_hour"));
        assertFalse(PreferenceHelper.getBooleanPreference(app, "use_dark_theme"));
        assertTrue(app.getSharedPreferences(RESTORED, Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
