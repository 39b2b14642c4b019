package com.mirazo.SMSBackupRestore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.host.DeviceProviders;
import com.mirazo.host.HostApplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

/** BK1 "Back up now" and RS1 restore, both run through BackupRestoreService as the screens start them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BackupRestoreServiceTest {
    private final BackupJobFixture f = new BackupJobFixture();

    @Test
    public void backupNowWritesEveryMessageAndCallToNewFiles() throws Exception {
        f.seed();
        OperationResult result = f.backupNow("calls-test.xml", "sms-test.xml");

        assertEquals(3, result.getCallsResult().getSuccessfulCount());
        assertEquals(4, result.getMessagesResult().getSuccessfulCount());
        ArrayList<Message> messages = BackupContentHelper.instance()
                .getMessageListForExport(f.app, f.file("sms-test.xml"), null, 0, 0, false);
        assertEquals(4, messages.size());
        boolean found = false;
        for (Message m : messages) {
            found |= "reply \"quoted\" é 😀".equals(m.getBody());
        }
        assertTrue("escaped and non-ASCII body kept", found);
        assertEquals(3, BackupContentHelper.instance().getCallList(f.app, f.file("calls-test.xml"), null, 0, 0).size());
    }

    @Test
    public void restoreInsertsRowsAndTheSameFileTwiceAddsNoDuplicates() throws Exception {
        f.seed();
        f.backupNow("calls-r.xml", "sms-r.xml");
        DeviceProviders.register(); // an empty phone
        f.holdSmsRole();
        RestoreOptions options = new RestoreOptions();
        options.CallLogs = true;
        options.Sms = true;
        options.Media = true;
        options.CheckDuplicates = true;
        BackupFile calls = f.file("calls-r.xml");
        BackupFile messages = f.file("sms-r.xml");
        BackupFileHelper.Instance().setFileDetails(f.app, calls, "");
        BackupFileHelper.Instance().setFileDetails(f.app, messages, "");

        // RestoreActivity hands the chosen files over as lists.
        BackupFileListResult callsFiles = new BackupFileListResult();
        callsFiles.Files.add(calls);
        callsFiles.HasFiles = true;
        BackupFileListResult messagesFiles = new BackupFileListResult();
        messagesFiles.Files.add(messages);
        messagesFiles.HasFiles = true;

        for (int run = 0; run < 2; run++) {
            BackupRestoreService.startRestore(f.app, callsFiles, messagesFiles, options);
            f.runStartedService();
            assertEquals(3, f.count("content://call_log/calls"));
            assertEquals(3, f.count("content://sms"));
            assertEquals(1, f.count("content://mms"));
            assertEquals(2, f.count("content://mms/part"));
        }
    }

    @Test
    public void cancelStopsTheBackupAndLeavesNoFile() throws Exception {
        for (int i = 0; i < 300; i++) {
            f.sms("+1555000" + (i % 5), "bulk " + i, 10000000L + i);
        }
        // The user cancels while the backup is under way, as the in-progress card does.
        LocalBroadcastManager.getInstance(f.app).registerReceiver(new BroadcastReceiver() {
            private int mUpdates;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (++mUpdates == 50) {
                    LocalBroadcastManager.getInstance(f.app).sendBroadcastSync(
                            new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.cancel"));
                }
            }
        }, new IntentFilter("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress"));

        OperationResult result = f.backupNow("calls-c.xml", "sms-c.xml");

        assertTrue(result.isCancelled());
        assertTrue(!new File(f.folder, "sms-c.xml").exists());
    }
}
