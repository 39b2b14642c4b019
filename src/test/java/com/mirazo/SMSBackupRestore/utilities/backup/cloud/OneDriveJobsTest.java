/*
 * Runs whole backup, cleanup and restore jobs with OneDrive upload turned on, against a
 * GraphServerStandIn whose app folder holds the stored files. setUp starts the server, installs
 * MsalStandIn bound to it, signs in and turns on OneDrive backups. Tests either put files straight
 * into the app folder or run a backup through BackupJobFixture, then check the folder's contents,
 * the number of chunks per upload, the restored rows or the tab's message. tearDown stops the
 * server.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.mirazo.SMSBackupRestore.activities.FileListActivityBase;
import com.mirazo.SMSBackupRestore.fragments.OneDriveFileListFragment;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.GraphServerStandIn;
import com.mirazo.host.HostApplication;
import com.mirazo.host.MsalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** Backup, cleanup and restore with OneDrive on, against the Graph server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class OneDriveJobsTest {
    private final BackupJobFixture f = new BackupJobFixture();
    private GraphServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = GraphServerStandIn.start(new File(f.app.getFilesDir(), "graph-server"));
        // Sign-in goes through MsalStandIn, bound to this server, so tokens and Graph calls meet
        // the same instance.
        MsalStandIn.install(mServer);
        CloudJobSupport.signInToOneDrive();
        PreferenceHelper.setBooleanPreference(f.app, "send_backup_one_drive", true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void putOnServer(String name, String content, long lastModified) throws Exception {
        // Writes straight into the app folder with the given modification time, so cleanup can
        // rank the files by age.
        CloudJobSupport.putFile(mServer.appFolder(), name, content, lastModified);
    }

    @Test
    public void backupWithOneDriveOnStoresBothFilesInChunks() throws Exception {
        f.seed();
        String mmsId;
        // Takes the first MMS row from the seeded data; the large photo part below is attached to
        // it.
        try (Cursor c = f.resolver().query(Uri.parse("content://mms"), null, null, null, null)) {
            c.moveToFirst();
            mmsId = c.getString(c.getColumnIndexOrThrow("_id"));
        }
        ContentValues photo = new ContentValues();
        photo.put("ct", "image/jpeg");
        photo.put("seq", 2);
        photo.put("cl", "photo.jpg");
        // 2,500,000 random bytes from a fixed seed, so the data is the same on every run. The
        // bytes go into the messages backup and make it much larger than the calls backup.
        byte[] data = new byte[2500000];
        new Random(7).nextBytes(data);
        // The part is inserted and written inside BackupJobFixture.asDefaultSmsApp.
        BackupJobFixture.asDefaultSmsApp(() -> {
            try (OutputStream out = f.resolver().openOutputStream(
                    f.resolver().insert(Uri.parse("content://mms/" + mmsId + "/part"), photo))) {
                out.write(data);
            }
        });

        OperationResult result = f.backupNow("calls-o.xml", "sms-o.xml");

        assertTrue(result.getUploadBackupTaskResult().wasCloudBackupSuccessful("OneDrive"));
        assertEquals(Arrays.asList("calls-o.xml", "sms-o.xml"), GraphServerStandIn.fileNames(mServer.appFolder()));
        for (String name : new String[]{"calls-o.xml", "sms-o.xml"}) {
            // Each file in the app folder must match its local copy in f.folder byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(f.folder, name).toPath()),
                    Files.readAllBytes(new File(mServer.appFolder(), name).toPath()));
        }
        // The small calls file must arrive in one chunk and the large messages file in two.
        assertEquals(1, mServer.chunks("calls-o.xml"));
        assertEquals(2, mServer.chunks("sms-o.xml"));
    }

    @Test
    public void cleanupKeepsTheNewestBackupsOfEachType() throws Exception {
        long now = System.currentTimeMillis();
        // Builds three days of older backups per kind, with old1 the newest. Cleanup with a count
        // of 2 keeps the new file and old1 of each kind.
        for (int day = 1; day <= 3; day++) {
            putOnServer("calls-old" + day + ".xml", "<calls count=\"0\" />", now - day * 86400000L);
            putOnServer("sms-old" + day + ".xml", "<smses count=\"0\" />", now - day * 86400000L);
        }
        PreferenceHelper.setIntPreference(f.app, "one_drive_cleanup_mode", 2);
        PreferenceHelper.setIntPreference(f.app, "one_drive_cleanup_count", 2);
        f.seed();
        f.backupNow("calls-new.xml", "sms-new.xml");

        assertEquals(Arrays.asList("calls-new.xml", "calls-old1.xml", "sms-new.xml", "sms-old1.xml"),
                GraphServerStandIn.fileNames(mServer.appFolder()));
    }

    @Test
    public void theOneDriveTabListsTheBackupsAndRestoringOneFillsTheEmptyPhone() throws Exception {
        putOnServer("sms-cloud.xml", "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<smses count=\"1\">"
                + "<sms protocol=\"0\" address=\"+15550002222\" date=\"5000000\" type=\"1\" body=\"from onedrive\" read=\"1\" />"
                + "</smses>", System.currentTimeMillis());
        putOnServer("calls-cloud.xml", "<calls count=\"0\" />", System.currentTimeMillis());

        // Only the sms backup is listed; restoring it inserts its single message.
        assertEquals(Arrays.asList("sms-cloud.xml"), CloudJobSupport.restoreMessagesFromTab(f,
                FileListActivityBase.ONE_DRIVE_FRAGMENT_POSITION, OneDriveFileListFragment.class));
        assertEquals(1, f.count("content://sms"));
    }

    @Test
    public void aMissingBackupFolderGivesTheFolderNotFoundMessage() throws Exception {
        // The folder exists only long enough for the server to give it an id. Deleting it leaves
        // the saved id pointing at nothing, so the tab reports the saved folder name as not found.
        File backups = new File(mServer.appFolder(), "Backups");
        backups.mkdirs();
        PreferenceHelper.setStringPreference(f.app, "one_drive_folder", "Backups");
        PreferenceHelper.setStringPreference(f.app, "one_drive_folder_id", mServer.idOf(backups));
        backups.delete();

        assertEquals("Cloud folder not found: Backups", CloudJobSupport.tabMessage(
                FileListActivityBase.ONE_DRIVE_FRAGMENT_POSITION, OneDriveFileListFragment.class));
    }
}
