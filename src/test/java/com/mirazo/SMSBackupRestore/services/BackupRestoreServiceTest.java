package com.mirazo.SMSBackupRestore.services;

import static org.junit.Assert.assertTrue;

import com.mirazo.SMSBackupRestore.models.OperationResult;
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

/** A backup run through BackupRestoreService, as the screens start it, stops when the user cancels it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BackupRestoreServiceTest {
    private final BackupJobFixture f = new BackupJobFixture();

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
