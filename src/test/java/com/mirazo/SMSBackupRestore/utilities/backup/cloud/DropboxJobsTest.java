/*
 * Runs whole backup, cleanup, restore and cancel jobs with Dropbox upload turned on, against a
 * DropboxServerStandIn that keeps its files under the app's files folder. setUp starts the server,
 * signs in through CloudJobSupport and turns on Dropbox backups. Tests either put files straight
 * into the server's root with chosen modification times, or run a backup through BackupJobFixture.
 * They then check the server's file list, its upload log, the phone's content providers or the
 * message the Dropbox tab shows. tearDown stops the server after every test.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.FileListActivityBase;
import com.mirazo.SMSBackupRestore.fragments.DropboxFileListFragment;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.DropboxPinnedCertsStandIn;
import com.mirazo.host.DropboxServerStandIn;
import com.mirazo.host.HostApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Backup, cleanup, restore and cancel with Dropbox on, against the Dropbox server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = DropboxPinnedCertsStandIn.class)
public class DropboxJobsTest {
    /**
     * A two-message backup; the restore test expects exactly two sms rows after restoring it.
     */
    private static final String SMS_XML = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<smses count=\"2\">"
            + "<sms protocol=\"0\" address=\"+15550001111\" date=\"5000000\" type=\"1\" body=\"from dropbox\" read=\"1\" />"
            + "<sms protocol=\"0\" address=\"+15550001111\" date=\"6000000\" type=\"2\" body=\"reply\" read=\"1\" /></smses>";
    private final BackupJobFixture f = new BackupJobFixture();
    private DropboxServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = DropboxServerStandIn.start(new File(f.app.getFilesDir(), "dropbox-server"));
        CloudJobSupport.signInToDropbox(mServer);
        PreferenceHelper.setBooleanPreference(f.app, "send_backup_dropbox", true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void putOnServer(String name, String content, long lastModified) throws Exception {
        // Writes straight into the server's storage with the given modification time, so cleanup
        // has backups of known age to rank.
        CloudJobSupport.putFile(mServer.root(), name, content, lastModified);
    }

    @Test
    public void backupWithDropboxOnStoresBothFiles() throws Exception {
        f.seed();
        OperationResult result = f.backupNow("calls-d.xml", "sms-d.xml");

        assertTrue(result.getUploadBackupTaskResult().wasCloudBackupSuccessful("Dropbox"));
        // The server must hold exactly these two names, in this order, and nothing else.
        assertEquals(Arrays.asList("calls-d.xml", "sms-d.xml"), mServer.fileNames());
        for (String name : mServer.fileNames()) {
            // Each stored file must match the local backup in f.folder byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(f.folder, name).toPath()),
                    Files.readAllBytes(new File(mServer.root(), name).toPath()));
        }
    }

    @Test
    public void cleanupKeepsTheNewestBackupsOfEachType() throws Exception {
        long now = System.currentTimeMillis();
        // Builds three days of older backups per kind, with old1 the newest. Cleanup with a count
        // of 2 keeps the new file and old1 of each kind, and old2 and old3 are deleted.
        for (int day = 1; day <= 3; day++) {
            putOnServer("calls-old" + day + ".xml", "<calls count=\"0\" />", now - day * 86400000L);
            putOnServer("sms-old" + day + ".xml", "<smses count=\"0\" />", now - day * 86400000L);
        }
        PreferenceHelper.setIntPreference(f.app, "dropbox_cleanup_mode", 2);
        PreferenceHelper.setIntPreference(f.app, "dropbox_cleanup_count", 2);
        f.seed();
        f.backupNow("calls-new.xml", "sms-new.xml");

        assertEquals(Arrays.asList("calls-new.xml", "calls-old1.xml", "sms-new.xml", "sms-old1.xml"), mServer.fileNames());
    }

    @Test
    public void theDropboxTabListsTheBackupsAndRestoringOneFillsTheEmptyPhone() throws Exception {
        putOnServer("sms-cloud.xml", SMS_XML, System.currentTimeMillis());
        putOnServer("calls-cloud.xml", "<calls count=\"0\" />", System.currentTimeMillis());

        // The tab lists only the sms backup, even though a calls file is also on the server;
        // restoring it adds its two messages and no call rows.
        assertEquals(Arrays.asList("sms-cloud.xml"), CloudJobSupport.restoreMessagesFromTab(f,
                FileListActivityBase.DROPBOX_FRAGMENT_POSITION, DropboxFileListFragment.class));
        assertEquals(2, f.count("content://sms"));
        assertEquals(0, f.count("content://call_log/calls"));
    }

    @Test
    public void aCancelDuringTheMessagesBackupDeletesTheUploadedCallsFile() throws Exception {
        f.call("+15551110001", 100000L);
        // 300 messages make the messages backup run long enough for the cancel at progress step 50
        // to land while it is running, after the calls file is already uploaded.
        for (int i = 0; i < 300; i++) {
            f.sms("+1555000" + (i % 5), "bulk " + i, 10000000L + i);
        }
        f.cancelAtProgressStep(50);

        assertTrue(f.backupNow("calls-c.xml", "sms-c.xml").isCancelled());
        // The upload log shows the calls file did reach the server, and the empty file list shows
        // it was deleted after the cancel.
        assertEquals(Arrays.asList("/calls-c.xml"), mServer.uploads());
        assertEquals(Arrays.asList(), mServer.fileNames());
    }

    @Test
    public void anExpiredTokenAsksToLogInToDropboxAgain() throws Exception {
        // With expired tokens, the tab shows the log-in-again text and the stored authenticated
        // flag is cleared.
        mServer.expireTokens();

        assertEquals(f.app.getString(R.string.dropbox_authenticate_again), CloudJobSupport.tabMessage(
                FileListActivityBase.DROPBOX_FRAGMENT_POSITION, DropboxFileListFragment.class));
        assertFalse(PreferenceHelper.getBooleanPreference(f.app, "dropbox_authenticated"));
    }
}
