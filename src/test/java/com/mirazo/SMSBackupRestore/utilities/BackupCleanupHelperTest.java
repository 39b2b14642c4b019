/*
 * Tests local cleanup in count mode: setUp writes four days of sms and calls backup files and
 * keeps two of each, and each test compares the number performLocalCleanup returns with the files
 * left in the folder. One test shows that a file queued for upload through PendingUploadWorker is
 * spared unless the delete-not-uploaded preference is on.
 */
package com.mirazo.SMSBackupRestore.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

/** The local retention applied after a backup, keeping the newest N backups of each type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BackupCleanupHelperTest {
    private Context mContext;
    private File mFolder;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mFolder = new File(BackupFileHelper.Instance().getBackupFolder(mContext));
        for (int day = 1; day <= 4; day++) {
            write("sms-" + day + ".xml", "smses", day);
            write("calls-" + day + ".xml", "calls", day);
        }
        PreferenceHelper.setIntPreference(mContext, "local_cleanup_mode", BackupCleanupHelper.MODE_COUNT);
        PreferenceHelper.setIntPreference(mContext, "local_cleanup_count", 2);
    }

    private void write(String name, String root, int day) throws Exception {
        try (FileWriter writer = new FileWriter(new File(mFolder, name))) {
            // Each file is an empty backup whose backup_date is day × 86400000 ms, so day 3 gives
            // 259200000.
            writer.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<" + root
                    + " count=\"0\" backup_date=\"" + (day * 86400000L) + "\">\n</" + root + ">\n");
        }
    }

    private boolean exists(String name) {
        return new File(mFolder, name).exists();
    }

    @Test
    public void countModeKeepsTheNewestBackupsOfEachType() {
        int deleted = BackupCleanupHelper.performLocalCleanup(mContext, 1);

        // Eight files with two kept per type: days 1 and 2 of each go, four deletions.
        assertEquals(4, deleted);
        assertTrue(exists("sms-4.xml") && exists("sms-3.xml") && exists("calls-4.xml") && exists("calls-3.xml"));
        assertFalse(exists("sms-2.xml") || exists("sms-1.xml") || exists("calls-2.xml") || exists("calls-1.xml"));
    }

    @Test
    public void aFileWaitingForUploadIsKeptUnlessDeletingNotUploadedIsOn() {
        String oldest = new File(mFolder, "sms-1.xml").getAbsolutePath();
        PendingUploadWorker.addToQueue(mContext, new BackupFile(mFolder.getAbsolutePath() + "/", "sms-1.xml"),
                oldest, "Dropbox", 1, "network", false);

        // The queued sms-1.xml is spared, so only sms-2.xml, calls-1.xml and calls-2.xml are
        // deleted.
        assertEquals(3, BackupCleanupHelper.performLocalCleanup(mContext, 1));
        assertTrue(exists("sms-1.xml"));

        PreferenceHelper.setBooleanPreference(mContext, "local_cleanup_delete_not_uploaded", true);
        // With the preference on, sms-1.xml is the one file left beyond the newest two; deleting
        // it also takes it out of the upload queue.
        assertEquals(1, BackupCleanupHelper.performLocalCleanup(mContext, 1));
        assertFalse(exists("sms-1.xml"));
        assertFalse(PendingUploadWorker.isFileQueued(mContext, oldest));
    }

    @Test
    public void archivesAndOtherModesDeleteNothing() {
        PreferenceHelper.setIntPreference(mContext, "backup_type", 2);
        // backup_type 2 with a second argument of 2 deletes nothing, even in count mode.
        assertEquals(0, BackupCleanupHelper.performLocalCleanup(mContext, 2));

        PreferenceHelper.setIntPreference(mContext, "backup_type", 1);
        PreferenceHelper.setIntPreference(mContext, "local_cleanup_mode", BackupCleanupHelper.MODE_DO_NOT_DELETE);
        assertEquals(0, BackupCleanupHelper.performLocalCleanup(mContext, 1));
        // All eight .xml files remain after both calls.
        assertEquals(8, mFolder.list((dir, name) -> name.endsWith(".xml")).length);
    }
}
