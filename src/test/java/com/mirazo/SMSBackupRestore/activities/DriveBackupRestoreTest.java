/*
 * Runs backups and a restore against a local Drive server. setUp starts the server on a temporary
 * folder and signs the fixture in through CloudJobSupport.signedInToDrive, which returns the id of
 * the Drive folder backups go to; tearDown stops the server. Tests back up through
 * BackupJobFixture.backupNow and then inspect the server through storedFiles, the pending-upload
 * queue and preferences. The restore test instead drives RestoreActivity and SelectFileActivity by
 * hand. The fixture f is shared by every step, so its folder, app and providers are what both
 * backup and restore see.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.DriveFileListFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudJobSupport;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;
import com.mirazo.host.AppStart;
import com.mirazo.host.DeviceProviders;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

/** A backup with Drive on (and its failure queued), then the Drive tab of the restore file browser and a restore from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = {GoogleSignInStandIn.ShadowGoogleAuthUtil.class,
        GoogleSignInStandIn.ShadowGoogleApiAvailability.class})
public class DriveBackupRestoreTest {
    // JUnit creates this folder before each test and deletes it afterwards; the Drive server keeps
    // its files under it.
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    // JUnit makes a new test instance for each test, so each test gets a fresh fixture.
    private final BackupJobFixture f = new BackupJobFixture();
    private DriveServerStandIn mServer;
    // Folder id returned by signedInToDrive; storedFiles lists the children of this folder.
    private String mFolderId;

    @Before
    public void setUp() throws Exception {
        mServer = new DriveServerStandIn(mTemp.newFolder("drive"));
        mFolderId = CloudJobSupport.signedInToDrive(f, mServer);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Name to content of the files stored in the Drive folder. */
    private TreeMap<String, byte[]> storedFiles() throws Exception {
        // A TreeMap keeps the names sorted, so keySet().toString() has a fixed order to compare
        // against, such as [calls-d.xml, sms-d.xml].
        TreeMap<String, byte[]> files = new TreeMap<>();
        // Each child is a JSON object from the server: its name becomes the key and its id fetches
        // the stored bytes.
        for (JsonObject file : mServer.getChildren(mFolderId)) {
            files.put(file.get("name").getAsString(), mServer.getContent(file.get("id").getAsString()));
        }
        return files;
    }

    @Test
    public void aBackupWithDriveOnStoresBothFilesOnTheServer() throws Exception {
        f.seed();
        // The two arguments are the names of the calls and messages backup files; both are written
        // to f.folder and, with Drive on, uploaded.
        OperationResult result = f.backupNow("calls-d.xml", "sms-d.xml");

        // The upload result is looked up by location name, here GoogleDrive.
        assertTrue(result.getUploadBackupTaskResult().wasCloudBackupSuccessful("GoogleDrive"));
        TreeMap<String, byte[]> stored = storedFiles();
        assertEquals("[calls-d.xml, sms-d.xml]", stored.keySet().toString());
        // The uploaded content must equal the local files byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(f.folder, "calls-d.xml").toPath()), stored.get("calls-d.xml"));
        assertArrayEquals(Files.readAllBytes(new File(f.folder, "sms-d.xml").toPath()), stored.get("sms-d.xml"));
    }

    @Test
    public void whenDriveCannotBeReachedBothFilesAreQueuedForALaterUpload() throws Exception {
        f.seed();
        // Stopping the server before the backup makes every Drive upload fail.
        mServer.stop();
        OperationResult result = f.backupNow("calls-q.xml", "sms-q.xml");

        // The failed uploads are queued, not dropped: both files sit in the GoogleDrive queue, and
        // the drive_history preference holds the network error text.
        assertTrue(result.getUploadBackupTaskResult().hasQueuedFiles());
        assertEquals(2, PendingUploadWorker.getFileCountInQueue(f.app, "GoogleDrive"));
        assertTrue(PreferenceHelper.getStringPreference(f.app, "drive_history").contains(f.app.getString(R.string.network_error)));
    }

    @Test
    public void theDriveTabListsTheBackupsAndRestoringOneFillsTheEmptyPhone() throws Exception {
        f.seed();
        f.backupNow("calls-d.xml", "sms-d.xml");
        for (File file : f.folder.listFiles()) {
            file.delete(); // a new phone: the backups are only on Drive
        }
        // Registers the device providers so the restore has SMS, MMS and call log tables to write
        // into, and gives the app the SMS role before restoring.
        DeviceProviders.register();
        f.holdSmsRole();
        // Registers counts for the data directory with the shadow StatFs, so storage queries on it
        // return these numbers.
        ShadowStatFs.registerStats(new File(f.app.getApplicationInfo().dataDir), 1000000, 500000, 500000);
        // Sets Drive as the primary backup location and marks the restore first-time notice as
        // already shown, both before RestoreActivity is built.
        PreferenceHelper.setStringPreference(f.app, "primary_backup_location", "GoogleDrive");
        PreferenceHelper.setBooleanPreference(f.app, "restore_first_time_shown", true);

        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        AppStart.settle();
        // Tapping the file action of the messages section starts SelectFileActivity for a result;
        // Robolectric only records that request, so the test builds the activity from the recorded
        // intent.
        restore.findViewById(R.id.restore_messages_view).findViewById(R.id.selected_file_view_action_textView).performClick();
        ShadowActivity.IntentForResult request = shadowOf(restore).getNextStartedActivityForResult();
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class, request.intent).setup().get();
        DriveFileListFragment drive = CloudJobSupport.fileList(select, DriveFileListFragment.class);
        ListView list = drive.getView().findViewById(android.R.id.list);
        // The Drive list is filled by a background request, so the main looper is idled every 50
        // ms for up to 600 rounds, about 30 seconds, until the adapter has an item.
        for (int i = 0; i < 600 && list.getAdapter().getCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The messages restore lists the messages backup of the Drive folder only.
        assertEquals(1, list.getAdapter().getCount());
        BackupFile listed = (BackupFile) list.getAdapter().getItem(0);
        assertEquals("sms-d.xml", listed.getFileName());
        assertEquals("GoogleDrive", listed.getBackupLocation());
        // Picking the row and pressing OK sets the picker's result intent, which is then handed
        // back to RestoreActivity through receiveResult.
        list.performItemClick(null, 0, 0);
        select.findViewById(R.id.file_list_activity_ok_button).performClick();
        shadowOf(restore).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        restore.findViewById(R.id.restore_restore_textView).performClick();
        // Restore starts a service; the loop waits until Robolectric has recorded it, then
        // f.runStartedService runs it.
        for (int i = 0; i < 600 && shadowOf(f.app).peekNextStartedService() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        f.runStartedService();
        // Only the messages backup was chosen, so SMS and MMS are refilled while the call log
        // stays empty.
        assertEquals(3, f.count("content://sms"));
        assertEquals(1, f.count("content://mms"));
        assertEquals(0, f.count("content://call_log/calls"));
    }
}
