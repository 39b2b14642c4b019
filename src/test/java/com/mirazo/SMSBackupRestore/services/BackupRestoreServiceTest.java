/*
 * Runs a backup of 300 messages through the service, cancels it from a progress receiver at the
 * 50th step, and expects a cancelled result with no messages file left in the backup folder.
 */
package com.mirazo.SMSBackupRestore.services;

import static org.junit.Assert.assertTrue;

import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.host.HostApplication;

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
        // 300 messages spread over five addresses, enough for the backup to reach its 50th step.
        for (int i = 0; i < 300; i++) {
            f.sms("+1555000" + (i % 5), "bulk " + i, 10000000L + i);
        }
        f.cancelAtProgressStep(50);

        OperationResult result = f.backupNow("calls-c.xml", "sms-c.xml");

        assertTrue(result.isCancelled());
        assertTrue(!new File(f.folder, "sms-c.xml").exists());
    }
}
