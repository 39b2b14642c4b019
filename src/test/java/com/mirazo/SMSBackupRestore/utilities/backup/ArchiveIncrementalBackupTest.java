package com.mirazo.SMSBackupRestore.utilities.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** BK2 archive-mode and BK3 incremental backups, started as MainActivity starts them (Common, then BackupWorker). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ArchiveIncrementalBackupTest {
    private final BackupJobFixture f = new BackupJobFixture();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private OperationResult run(int backupType) throws Exception {
        PreferenceHelper.setIntPreference(f.app, "backup_type", backupType);
        BackupJobFixture.ResultWaiter waiter = f.expectResult();
        if (backupType == 2) {
            Common.startArchiveModeBackup(activity);
        } else {
            Common.startIncrementalBackup(activity);
        }
        OperationResult result = waiter.await();
        BackupJobFixture.awaitWork(f.app, "scheduled_backup");
        return result;
    }

    @Test
    public void archiveModeAppendsOnlyNewRecordsToTheArchiveFiles() throws Exception {
        f.seed();
        assertEquals(4, run(2).getMessagesResult().getSuccessfulCount());
        assertTrue(new File(f.folder, "sms.xml").exists());

        f.sms("+15551110003", "new one", 5000000L);
        f.call("+15551110004", 400000L);
        OperationResult second = run(2);
        assertEquals(1, second.getMessagesResult().getSuccessfulCount());
        assertEquals(1, second.getCallsResult().getSuccessfulCount());

        BackupFile messages = f.file("sms.xml");
        BackupFileHelper.Instance().setFileDetails(f.app, messages, "");
        assertEquals(5, messages.getRecordCount());
        assertEquals(5, BackupContentHelper.instance().getMessageListForExport(f.app, messages, null, 0, 0, false).size());
        assertEquals(4, BackupContentHelper.instance().getCallList(f.app, f.file("calls.xml"), null, 0, 0).size());
    }

    @Test
    public void incrementalBackupTakesOnlyRecordsNewerThanTheLastRun() throws Exception {
        f.seed();
        assertEquals(4, run(3).getMessagesResult().getSuccessfulCount());
        assertTrue(BackupProcessor.getLastFullBackupDate(f.app, "sms") > 0);

        f.sms("+15551110003", "later", System.currentTimeMillis() + 1000);
        OperationResult second = run(3);
        assertEquals(1, second.getMessagesResult().getSuccessfulCount());
        assertEquals(0, second.getCallsResult().getTotalCount());
    }
}
