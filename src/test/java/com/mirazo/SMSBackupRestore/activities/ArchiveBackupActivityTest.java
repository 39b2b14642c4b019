/*
 * Drives ArchiveBackupActivity under Robolectric: a test presses Run, or answers the dialogs shown
 * for an archive the app did not write. It waits through the BackupJobFixture for the worker's
 * result, then checks record counts, archive files, dialog texts and preferences.
 * AppStart.settle() follows every step before the next check. Static state such as the default
 * time zone and the operation-in-progress flag is restored in finally blocks, so later tests start
 * from the usual values.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

/** Archive mode from ArchiveBackupActivity's Run button; a new archive name may not be empty. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ArchiveBackupActivityTest {
    private final BackupJobFixture f = new BackupJobFixture();

    @Before
    public void setUp() {
        PreferenceHelper.setIntPreference(f.app, "backup_type", 2);
    }

    /**
     * setup() takes the activity through create, start and resume before the click, and the
     * activity is returned so the caller can check isFinishing.
     */
    private ArchiveBackupActivity pressRun() throws Exception {
        ArchiveBackupActivity activity = Robolectric.buildActivity(ArchiveBackupActivity.class).setup().get();
        AppStart.settle();
        activity.findViewById(R.id.archive_backup_run_button).performClick();
        AppStart.settle();
        return activity;
    }

    /**
     * Acts on the most recently shown dialog, so the order of calls decides which dialog is meant.
     */
    private void click(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppStart.settle();
    }

    @Test
    public void runTwiceAppendsOnlyTheNewRecords() throws Exception {
        f.seed();
        BackupJobFixture.ResultWaiter waiter = f.expectResult();
        assertTrue(pressRun().isFinishing());
        OperationResult first = f.awaitWorkerBackup(waiter);
        assertEquals(4, first.getMessagesResult().getSuccessfulCount());
        assertEquals(3, first.getCallsResult().getSuccessfulCount());

        // One more message and one more call are added, so the second run should report 1 of each
        // while the archive grows to 4 + 1 = 5 messages and 3 + 1 = 4 calls.
        f.sms("+15551110003", "new one", 5000000L);
        f.call("+15551110004", 400000L);
        waiter = f.expectResult();
        assertTrue(pressRun().isFinishing()); // the app's own archive is continued without a question
        OperationResult second = f.awaitWorkerBackup(waiter);
        assertEquals(1, second.getMessagesResult().getSuccessfulCount());
        assertEquals(1, second.getCallsResult().getSuccessfulCount());

        BackupFile messages = f.file("sms.xml");
        BackupFileHelper.Instance().setFileDetails(f.app, messages, "");
        // The file details are read again first, so the count reflects the archive on disk after
        // both runs.
        assertEquals(5, messages.getRecordCount()); // the archive's count is brought up to date
        assertEquals(5, BackupContentHelper.instance().getMessageListForExport(f.app, messages, null, 0, 0, false).size());
        assertEquals(4, BackupContentHelper.instance().getCallList(f.app, f.file("calls.xml"), null, 0, 0).size());
    }

    @Test
    public void incomingTimesStoredAtUtcDoNotBringTheirMessagesBackIntoTheArchive() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is nine hours ahead of UTC, so local and UTC times differ for every message; the
        // old zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            PreferenceHelper.setBooleanPreference(f.app, "adjust_timezone_backup", true);
            f.seed();
            BackupJobFixture.ResultWaiter waiter = f.expectResult();
            pressRun();
            assertEquals(4, f.awaitWorkerBackup(waiter).getMessagesResult().getSuccessfulCount());

            waiter = f.expectResult();
            pressRun();
            // Nothing new was added, so any message counted here would be one brought back by a
            // time mismatch.
            assertEquals(0, f.awaitWorkerBackup(waiter).getMessagesResult().getSuccessfulCount());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** An archive that this app did not write is found, and MainActivity opens the screen so. */
    private ArchiveBackupActivity openWithForeignArchive() throws Exception {
        // A calls.xml with count 0 is placed in the fixture's folder before the screen opens.
        Files.write(new File(f.folder, "calls.xml").toPath(), "<calls count=\"0\"></calls>".getBytes());
        Intent intent = new Intent(f.app, ArchiveBackupActivity.class).putExtra(ArchiveBackupActivity.OLD_ARCHIVE_BACKUP_FOUND, true);
        ArchiveBackupActivity activity = Robolectric.buildActivity(ArchiveBackupActivity.class, intent).setup().get();
        AppStart.settle();
        return activity;
    }

    @Test
    public void overwritingWhileAnotherOperationRunsKeepsTheOldArchive() throws Exception {
        // The static flag is set before the screen opens and cleared in finally, since left set it
        // would affect every later test's run.
        BackupRestoreRunner.setOperationInProgress(true);
        try {
            ArchiveBackupActivity activity = openWithForeignArchive();
            click(DialogInterface.BUTTON_POSITIVE); // overwrite

            // The old file survives, because overwriting is refused while another operation runs.
            assertTrue(new File(f.folder, "calls.xml").exists());
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(activity.getString(R.string.backup_restore_in_progress_try_later), message.getText().toString());
        } finally {
            BackupRestoreRunner.setOperationInProgress(false);
        }
    }

    @Test
    public void anEmptyNewArchiveNameIsRefusedWithTheAppsMessage() throws Exception {
        ArchiveBackupActivity activity = openWithForeignArchive();
        click(DialogInterface.BUTTON_NEGATIVE); // new file
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = nameDialog.findViewById(R.id.edittext_dialog_editText);
        // The name field comes prefilled, so the test empties it itself.
        assertTrue(name.getText().length() > 0);
        name.setText("");
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.please_fill_the_field), ShadowToast.getTextOfLatestToast());
        // The dialog stays open and no calls archive name is stored.
        assertTrue(nameDialog.isShowing());
        assertEquals("", PreferenceHelper.getStringPreference(f.app, "calls_archive_filename", ""));
    }
}
