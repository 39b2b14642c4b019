/*
 * Drives the Drive setup screen against a local Drive server and the Google sign-in helper. The
 * first test follows the on-screen order: authenticate, choose a folder in SelectFileActivity, run
 * the test upload, then save. Each step relies on the preferences or folder choice the step before
 * it left. The second test starts from preset logged-in preferences and a queued upload, and
 * checks that logging out asks first and then clears the Drive settings and the queue. await,
 * clickPositive and latestDialogMessage let the tests wait for background work and answer dialogs.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;
import com.mirazo.host.AppStart;
import com.mirazo.host.DriveServerStandIn;
import com.mirazo.host.GoogleSignInStandIn;
import com.mirazo.host.HostApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Drive setup logs in through the sign-in stand-in, picks a folder on the Drive server, tests and saves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = {GoogleSignInStandIn.ShadowGoogleAuthUtil.class,
        GoogleSignInStandIn.ShadowGoogleApiAvailability.class})
public class DriveSetupActivityTest {
    // Account added to the sign-in helper in setUp and picked during login; the saved
    // drive_account must equal it.
    private static final String ACCOUNT = "someone@example.com";
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    // Robolectric's application for the current test, used for all preference reads and writes.
    private final Application mApp = RuntimeEnvironment.getApplication();
    private DriveServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        // Each test gets a Drive server on a new temporary folder, and the account is added so the
        // account picker has it to offer.
        mServer = new DriveServerStandIn(mTemp.newFolder("drive"));
        GoogleSignInStandIn.addAccount(ACCOUNT);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    // Returns the text shown in android.R.id.message of the dialog Robolectric recorded last.
    private static String latestDialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper until the app's background work has brought the condition about. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 600 times with 50 ms sleeps, about 30 seconds, idling the main looper each
        // round so results posted back from background threads are delivered; the final assert
        // fails with "timed out" if the condition never held.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    // Presses the positive button of the newest dialog and idles the main looper so the work the
    // click posts runs before the next step.
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void logsInPicksAServerFolderPassesTheTestUploadAndSaves() throws Exception {
        // Creates a folder named Backups under root; its id is what the save step must store.
        String folderId = mServer.addFolder("Backups", "root");
        DriveSetupActivity activity = Robolectric.buildActivity(DriveSetupActivity.class).setup().get();

        activity.findViewById(R.id.drive_authenticate_textView).performClick();
        // Tapping authenticate first shows a dialog whose positive button moves on to the account
        // picker.
        clickPositive();
        GoogleSignInStandIn.pickAccount(activity, ACCOUNT);
        // Login completes in the background; the wait ends once drive_authenticated is true, and
        // settle lets the rest finish before the account and drive_own_files_access_only are
        // checked.
        await(() -> PreferenceHelper.getBooleanPreference(mApp, "drive_authenticated"));
        AppStart.settle();
        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "drive_authenticated"));
        assertEquals(ACCOUNT, PreferenceHelper.getStringPreference(mApp, "drive_account"));
        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "drive_own_files_access_only"));

        activity.findViewById(R.id.drive_change_folder_textView).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker intent must carry FileOperation 9, and SelectFileActivity is built from that
        // same intent so it runs in the mode the setup screen asked for.
        assertEquals(9, picker.intent.getIntExtra("FileOperation", 0));
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class, picker.intent).setup().get();
        ListView list = select.findViewById(android.R.id.list);
        // The list loads from the server in the background; only the Backups folder exists, so
        // exactly one item is expected.
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Backups", ((BackupFile) list.getAdapter().getItem(0)).getFileName());
        // Clicking the folder enters it, which the header shows as the my_drive string followed by
        // /Backups; configure then returns the current folder with RESULT_OK.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TextView header = select.findViewById(R.id.file_list_header_current_folder_textView);
        assertEquals(select.getString(R.string.my_drive) + "/Backups", header.getText().toString());
        select.findViewById(R.id.file_list_configure_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The picker's result is delivered to the setup activity by hand, as Robolectric does not
        // route it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        activity.findViewById(R.id.drive_test_button).performClick();
        // The test upload has finished once a file appears in the chosen folder; it must be a
        // single non-empty BackupRestoreTest.txt.
        await(() -> !mServer.getChildren(folderId).isEmpty());
        AppStart.settle();
        assertEquals(activity.getString(R.string.upload_test_successful), latestDialogMessage());
        List<JsonObject> stored = mServer.getChildren(folderId);
        assertEquals(1, stored.size());
        assertEquals("BackupRestoreTest.txt", stored.get(0).get("name").getAsString());
        assertTrue(new String(mServer.getContent(stored.get(0).get("id").getAsString()), "UTF-8").length() > 0);

        // Save stores both the folder name and its id, sets RESULT_OK and finishes the activity.
        activity.findViewById(R.id.drive_save_button).performClick();
        assertEquals("Backups", PreferenceHelper.getStringPreference(mApp, "drive_folder"));
        assertEquals(folderId, PreferenceHelper.getStringPreference(mApp, "drive_folder_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggingOutWithQueuedFilesAsksFirstThenDropsTheQueue() throws Exception {
        // Preset state of a finished login with Drive backups on and local copies kept, plus one
        // file queued for GoogleDrive, so logging out has a queue to discard.
        PreferenceHelper.setBooleanPreference(mApp, "drive_authenticated", true);
        PreferenceHelper.setStringPreference(mApp, "drive_account", ACCOUNT);
        PreferenceHelper.setBooleanPreference(mApp, "send_backup_drive", true);
        PreferenceHelper.setBooleanPreference(mApp, "keep_backups_locally", true);
        PendingUploadWorker.addToQueue(mApp, new BackupFile("/b/", "sms-1.xml", 1000L, false, 10L), "/b/sms-1.xml",
                "GoogleDrive", 1, "network", false);
        DriveSetupActivity activity = Robolectric.buildActivity(DriveSetupActivity.class).setup().get();

        // With a login present, the authenticate control logs out and first asks for confirmation;
        // until it is answered, the login and the queued file stay as they were.
        activity.findViewById(R.id.drive_authenticate_textView).performClick();
        assertEquals(activity.getString(R.string.confirm_cloud_removal, activity.getString(R.string.google_drive)),
                latestDialogMessage());
        assertTrue("nothing changes before the answer", PreferenceHelper.getBooleanPreference(mApp, "drive_authenticated"));
        assertEquals(1, PendingUploadWorker.getFileCountInQueue(mApp, "GoogleDrive"));

        // Confirming clears the login and send_backup_drive, empties the GoogleDrive queue and
        // closes the activity.
        clickPositive();
        assertFalse(PreferenceHelper.getBooleanPreference(mApp, "drive_authenticated"));
        assertFalse(PreferenceHelper.getBooleanPreference(mApp, "send_backup_drive"));
        assertEquals(0, PendingUploadWorker.getFileCountInQueue(mApp, "GoogleDrive"));
        assertTrue(activity.isFinishing());
    }
}
