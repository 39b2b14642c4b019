/*
 * Drives BackupTypeActivity by clicking its radio buttons, check box and save button, then reads
 * the stored values back through PreferenceHelper. One test saves straight away. The other changes
 * an archive file name, so saving stops at a question dialog; the preferences are checked while
 * the dialog is open and again after its positive button is pressed. Both tests share the same
 * application's preferences through mApp.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The backup type screen saves backup_type and the split rules of the chosen type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BackupTypeActivityTest {
    /**
     * The Robolectric application; PreferenceHelper uses it both to seed values before the
     * activity is built and to read what the activity stored.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void savingIncrementalStoresTheTypeAndItsMonthlyFullBackupRule() throws Exception {
        BackupTypeActivity activity = Robolectric.buildActivity(BackupTypeActivity.class).setup().get();
        // settle runs after building the screen and after each step that opens something, so later
        // clicks and checks see what that step started.
        AppStart.settle();

        // The clicks follow a user's order: the type first, then the split option and check box
        // that belong to it, and save last.
        activity.findViewById(R.id.backup_type_incremental_radioButton).performClick();
        activity.findViewById(R.id.backup_type_incremental_split_monthly_radioButton).performClick();
        activity.findViewById(R.id.backup_type_incremental_force_full_checkBox).performClick();
        activity.findViewById(R.id.backup_type_save_button).performClick();

        // Each expected number is the stored value for the choices clicked above: 3 for
        // backup_type and 2 for incremental_force_full_type after the incremental and monthly
        // options.
        assertEquals(3, PreferenceHelper.getIntPreference(mApp, "backup_type"));
        assertEquals(2, PreferenceHelper.getIntPreference(mApp, "incremental_force_full_type"));
        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "incremental_force_full_on_next"));
        // With no question pending, saving closes the screen at once.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renamingAnArchiveWaitsForTheDialogAndKeepsThePreviousName() throws Exception {
        // backup_type 1 and an old calls file name are seeded before the activity is built.
        // Because of that, the asserts below can tell the unsaved value (1) from the saved one
        // (2).
        PreferenceHelper.setIntPreference(mApp, "backup_type", 1);
        PreferenceHelper.setStringPreference(mApp, "calls_archive_filename", "calls-old.xml");
        BackupTypeActivity activity = Robolectric.buildActivity(BackupTypeActivity.class).setup().get();
        AppStart.settle();

        activity.findViewById(R.id.backup_type_archive_radioButton).performClick();
        activity.findViewById(R.id.backup_type_archive_split_monthly_radioButton).performClick();
        ((EditText) activity.findViewById(R.id.backup_type_archive_calls_editText)).setText("calls-new");
        // The calls name now differs from the seeded calls-old.xml, and that change is what makes
        // the screen ask before saving.
        activity.findViewById(R.id.backup_type_save_button).performClick();
        AppStart.settle();

        // Nothing is saved while the rename question is open.
        assertEquals(1, PreferenceHelper.getIntPreference(mApp, "backup_type"));
        // The screen stays open until the question is answered.
        assertFalse(activity.isFinishing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        assertEquals(2, PreferenceHelper.getIntPreference(mApp, "backup_type"));
        assertEquals(2, PreferenceHelper.getIntPreference(mApp, "archive_split_type"));
        // The old name is kept under archive_previous_calls_filename so it is not lost when the
        // new name replaces it.
        assertEquals("calls-old.xml", PreferenceHelper.getStringPreference(mApp, "archive_previous_calls_filename"));
        // The stored name only has to begin with the typed text, so anything the screen appends to
        // it does not matter here.
        assertTrue(PreferenceHelper.getStringPreference(mApp, "calls_archive_filename").startsWith("calls-new"));
        assertTrue(activity.isFinishing());
    }
}
