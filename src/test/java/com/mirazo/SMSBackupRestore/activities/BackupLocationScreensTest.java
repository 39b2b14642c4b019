/*
 * Exercises the local backup folder dialog opened from the create-backup screen and the primary
 * location list reached from the location settings. openFolderDialog builds the create screen,
 * taps its configure link, picks a radio option by index and confirms. Callers then answer any
 * follow-up dialog with click. Outcomes are read from the backup_folder and
 * primary_backup_location preferences and from the files on disk.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The local folder dialog (from CreateBackupActivity's Configure link) and the primary location list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BackupLocationScreensTest {
    private final BackupJobFixture f = new BackupJobFixture();

    /**
     * Presses a button of the newest dialog and settles, so a dialog that the press opens becomes
     * the latest one for the next call.
     */
    private static void click(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppStart.settle();
    }

    /** Opens the folder dialog from the create screen and checks its option at that index. */
    private static CreateBackupActivity openFolderDialog(int option) throws Exception {
        CreateBackupActivity create = Robolectric.buildActivity(CreateBackupActivity.class).setup().get();
        AppStart.settle();
        create.findViewById(R.id.create_backup_local_configure_textView).performClick();
        AppStart.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup options = dialog.findViewById(R.id.local_backup_location_options_radioGroup);
        ((RadioButton) options.getChildAt(option < 0 ? options.getChildCount() - 1 : option)).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        return create;
    }

    @Test
    public void choosingThePhoneFolderMovesTheBackupsThereWhenAsked() throws Exception {
        f.seed();
        // Backups are written under these two names before the folder changes, so the move has
        // files to carry.
        f.backupNow("calls-m.xml", "sms-m.xml");
        // Option 0 must set the folder to the app's files directory. The trailing slash matters
        // because the stored preference is compared exactly.
        String phoneFolder = f.app.getFilesDir().getAbsolutePath() + "/";

        openFolderDialog(0);
        click(DialogInterface.BUTTON_POSITIVE); // move the existing backups along

        assertEquals(phoneFolder, PreferenceHelper.getStringPreference(f.app, "backup_folder"));
        assertTrue(new File(phoneFolder, "sms-m.xml").exists());
        assertTrue(new File(phoneFolder, "calls-m.xml").exists());
        // The old copy no longer exists, so the files were moved rather than copied.
        assertFalse(new File(f.folder, "sms-m.xml").exists());
    }

    @Test
    public void ownFolderOpensTheSystemPickerAndACancelledPickKeepsTheFolder() throws Exception {
        String before = PreferenceHelper.getStringPreference(f.app, "backup_folder");
        CreateBackupActivity create = openFolderDialog(-1);

        // The last option starts the system document-tree picker for a result. Cancelling it must
        // leave the folder as it was read before the dialog opened.
        Intent picker = Shadows.shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Shadows.shadowOf(create).receiveResult(picker, android.app.Activity.RESULT_CANCELED, null);
        AppStart.settle();
        assertEquals(before, PreferenceHelper.getStringPreference(f.app, "backup_folder"));
    }

    @Test
    public void primaryLocationRowStoresThePickedLocation() throws Exception {
        BackupLocationPreferencesActivity settings = Robolectric.buildActivity(BackupLocationPreferencesActivity.class).setup().get();
        AppStart.settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("backup_location_preferences_fragment");
        fragment.findPreference("primary_backup_location_preference").performClick();
        Intent next = Shadows.shadowOf(settings).getNextStartedActivity();

        PrimaryBackupLocationActivity primary = Robolectric.buildActivity(PrimaryBackupLocationActivity.class, next).setup().get();
        ListView list = primary.getListView();
        // The list offers five locations, with the Dropbox label at position 1. Clicking that row
        // stores the plain name Dropbox and finishes the screen.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(primary.getString(R.string.dropbox), list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);

        assertEquals("Dropbox", PreferenceHelper.getStringPreference(f.app, "primary_backup_location"));
        assertTrue(primary.isFinishing());
    }
}
