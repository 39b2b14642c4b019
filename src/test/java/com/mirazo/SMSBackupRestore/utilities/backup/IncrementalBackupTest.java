/*
 * Runs two incremental backups started as an activity starts them, through Common and the
 * scheduled worker, waiting each time for the result and for the work to end. The first takes
 * every seeded message and records a last full backup date; after one more SMS dated after now,
 * the second takes only that message and no calls.
 */
package com.mirazo.SMSBackupRestore.utilities.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Incremental backups, started as MainActivity starts them (Common, then BackupWorker). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class IncrementalBackupTest {
    private final BackupJobFixture f = new BackupJobFixture();

    private OperationResult run() throws Exception {
        PreferenceHelper.setIntPreference(f.app, "backup_type", 3);
        // Registered before the backup starts, so the worker's result is not missed.
        BackupJobFixture.ResultWaiter waiter = f.expectResult();
        Common.startIncrementalBackup(Robolectric.buildActivity(Activity.class).setup().get());
        return f.awaitWorkerBackup(waiter);
    }

    @Test
    public void incrementalBackupTakesOnlyRecordsNewerThanTheLastRun() throws Exception {
        f.seed();
        assertEquals(4, run().getMessagesResult().getSuccessfulCount());
        assertTrue(BackupProcessor.getLastFullBackupDate(f.app, "sms") > 0);

        // Dated one second past now, so it is newer than the first run.
        f.sms("+15551110003", "later", System.currentTimeMillis() + 1000);
        OperationResult second = run();
        assertEquals(1, second.getMessagesResult().getSuccessfulCount());
        assertEquals(0, second.getCallsResult().getTotalCount());
    }
}
