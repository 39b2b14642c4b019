/*
 * Checks that Drive cleanup after a full backup keeps only the newest files of each backup kind in
 * the signed-in folder. setUp gives a DriveServerStandIn a fresh folder, signs in, and seeds two
 * older calls and sms backups plus an unrelated notes.txt with modification times days apart. It
 * then seeds the phone and selects cleanup mode 2. Each test sets the count and the
 * delete-permanently flag, runs one backup and compares the folder listing with the expected
 * state, and tearDown stops the server.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.DriveServerStandIn;
import com.mirazo.host.GoogleSignInStandIn;
import com.mirazo.host.HostApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

/** Cleanup for Drive: after a full backup the Drive folder keeps the newest N backups of each kind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = {GoogleSignInStandIn.ShadowGoogleAuthUtil.class,
        GoogleSignInStandIn.ShadowGoogleApiAvailability.class})
public class DriveCleanupTest {
    // Milliseconds in one day, used to space the seeded files' modification times so their age
    // order is fixed.
    private static final long DAY = 24L * 60 * 60 * 1000;
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private final BackupJobFixture f = new BackupJobFixture();
    private DriveServerStandIn mServer;
    private String mFolderId;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own temporary folder for the server's data, so no files carry over
        // from one test to the next.
        mServer = new DriveServerStandIn(mTemp.newFolder("drive"));
        // The id of the folder the backups go to; every seeded file and every listing below uses
        // it.
        mFolderId = CloudJobSupport.signedInToDrive(f, mServer);

        // Earlier backups, and a file that is not a backup
        long now = System.currentTimeMillis();
        // All seeded files share this content and differ only in name and time, so any ranking the
        // cleanup does cannot come from their content.
        byte[] content = "<smses count=\"0\" />".getBytes(StandardCharsets.UTF_8);
        mServer.addFile("calls-1.xml", mFolderId, content, now - 3 * DAY);
        mServer.addFile("sms-1.xml", mFolderId, content, now - 3 * DAY);
        mServer.addFile("calls-2.xml", mFolderId, content, now - 2 * DAY);
        mServer.addFile("sms-2.xml", mFolderId, content, now - 2 * DAY);
        // notes.txt is the oldest file in the folder, yet both tests expect it to stay untouched,
        // because it is not a calls or sms backup.
        mServer.addFile("notes.txt", mFolderId, content, now - 9 * DAY);
        f.seed();
        // "Keep the last N backups" (mode 2), as the automatic cleanup screen saves it
        PreferenceHelper.setIntPreference(f.app, "drive_cleanup_mode", 2);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Name of each file in the Drive folder, with "(trashed)" for those in the trash. */
    private String folderContents() {
        // A TreeMap sorts the entries by name, so the result does not depend on the order the
        // server lists children; if two children share a name, only the last one's flag is kept.
        TreeMap<String, Boolean> files = new TreeMap<>();
        for (JsonObject file : mServer.getChildren(mFolderId)) {
            files.put(file.get("name").getAsString(), file.get("trashed").getAsBoolean());
        }
        StringBuilder contents = new StringBuilder();
        for (String name : files.keySet()) {
            contents.append(name).append(files.get(name) ? "(trashed) " : " ");
        }
        // trim drops the space after the last name; an empty folder gives an empty string.
        return contents.toString().trim();
    }

    @Test
    public void theNewestTwoOfEachKindStayAndTheOthersAreDeletedForGood() throws Exception {
        PreferenceHelper.setIntPreference(f.app, "drive_cleanup_count", 2);
        PreferenceHelper.setBooleanPreference(f.app, "drive_delete_old_files_permanently", true);

        // Each kind now has three files: the day-3 file, the day-2 file and the new one. With a
        // count of 2, only the day-3 files go, and because of the permanent flag they leave the
        // listing instead of showing as trashed.
        f.backupNow("calls-3.xml", "sms-3.xml");

        assertEquals("calls-2.xml calls-3.xml notes.txt sms-2.xml sms-3.xml", folderContents());
    }

    @Test
    public void withoutDeletePermanentlyTheSurplusGoesToTheTrash() throws Exception {
        PreferenceHelper.setIntPreference(f.app, "drive_cleanup_count", 1);

        // This test does not set the delete-permanently flag. With a count of 1, only the new file
        // of each kind stays live, and the day-2 and day-3 files stay listed as trashed.
        f.backupNow("calls-3.xml", "sms-3.xml");

        assertEquals("calls-1.xml(trashed) calls-2.xml(trashed) calls-3.xml notes.txt "
                + "sms-1.xml(trashed) sms-2.xml(trashed) sms-3.xml", folderContents());
    }
}
