/*
 * An end-to-end Robolectric test of viewing a Drive backup. A DriveServerStandIn holds one SMS
 * backup in a "Backups" folder, an account is signed in, and the drive preferences point at that
 * folder. The test opens SelectFileActivity in view mode, polls until the Drive tab lists the
 * file, taps the file, and polls until an activity starts. It then checks that ContactListActivity
 * was opened on a local copy flagged for deletion, with bytes equal to what the server held. The
 * server is stopped in a finally block, so it is stopped whether the test passes or fails.
 */
package com.mirazo.SMSBackupRestore.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.activities.ContactListActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudJobSupport;
import com.mirazo.host.DriveServerStandIn;
import com.mirazo.host.GoogleSignInStandIn;
import com.mirazo.host.HostApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Browsing the Drive tab: tapping a Drive backup opens its conversations from a downloaded copy. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = {GoogleSignInStandIn.ShadowGoogleAuthUtil.class,
        GoogleSignInStandIn.ShadowGoogleApiAvailability.class})
public class DriveFileListFragmentTest {
    // One SMS record. The same UTF-8 bytes are uploaded to the server and compared with the
    // downloaded copy at the end.
    private static final String BACKUP = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
            + "<smses count=\"1\"><sms protocol=\"0\" address=\"+15550001111\" date=\"5000000\" type=\"1\" "
            + "body=\"on drive\" read=\"1\" /></smses>";
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    // Supplies f.app, the application context that the preferences and activities below use.
    private final BackupJobFixture f = new BackupJobFixture();

    @Test
    public void tappingADriveBackupOpensItsDownloadedCopy() throws Exception {
        DriveServerStandIn server = new DriveServerStandIn(mTemp.newFolder("drive"));
        try {
            // The file goes into this new folder, and its returned id is stored as
            // drive_folder_id, so the app lists exactly this folder.
            String folderId = server.addFolder("Backups", "root");
            server.addFile("sms-drive.xml", folderId, BACKUP.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis());
            GoogleSignInStandIn.addAccount("someone@example.com");
            PreferenceHelper.setBooleanPreference(f.app, "drive_authenticated", true);
            PreferenceHelper.setStringPreference(f.app, "drive_account", "someone@example.com");
            PreferenceHelper.setStringPreference(f.app, "drive_folder", "Backups");
            PreferenceHelper.setStringPreference(f.app, "drive_folder_id", folderId);
            PreferenceHelper.setStringPreference(f.app, "primary_backup_location", "GoogleDrive");
            // Initialised only after the account and folder preferences above have been written.
            GoogleDriveHelper.getInstance().initialize(f.app);
            // Robolectric's free-space figures for the data directory: 1,000,000 blocks in all,
            // 500,000 free and 500,000 available. Space queries made before the download therefore
            // see room instead of zero.
            ShadowStatFs.registerStats(new File(f.app.getApplicationInfo().dataDir), 1000000, 500000, 500000);

            // The drawer's View item
            SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class,
                    new Intent(f.app, SelectFileActivity.class).putExtra("FileOperation", 3)).setup().get();
            // The fragment of the Drive tab inside the browser; its list fills in once the folder
            // has been read.
            DriveFileListFragment drive = CloudJobSupport.fileList(select, DriveFileListFragment.class);
            ListView list = drive.getView().findViewById(android.R.id.list);
            // Waits at most 600 rounds of 50 ms (about 30 s), idling the main looper each time so
            // results posted back to the UI thread run. The wait stops as soon as the adapter has
            // a row.
            for (int i = 0; i < 600 && list.getAdapter().getCount() == 0; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            // If the list is still empty after the wait, getItem(0) throws and the test fails
            // here.
            assertEquals("sms-drive.xml", ((BackupFile) list.getAdapter().getItem(0)).getFileName());
            // A tap on row 0 with no view; position and id are both 0.
            list.performItemClick(null, 0, 0);
            Intent opened = null;
            // getNextStartedActivity removes the intent it returns, so the loop keeps the first
            // non-null intent in opened.
            for (int i = 0; i < 600 && (opened = shadowOf(select).getNextStartedActivity()) == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }

            assertEquals(ContactListActivity.class.getName(), opened.getComponent().getClassName());
            // The copy is temporary: the extra asks the viewer to delete it when done.
            assertTrue(opened.getBooleanExtra("delete_after_processing_finished", false));
            BackupFile copy = (BackupFile) opened.getSerializableExtra("CurrentBackupFile");
            // A byte-for-byte match shows the download reproduced the server's file exactly.
            assertArrayEquals(BACKUP.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(copy.getFullPath()).toPath()));
        } finally {
            server.stop();
        }
    }
}
