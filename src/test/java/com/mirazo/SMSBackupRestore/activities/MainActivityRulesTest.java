/*
 * Checks the rules MainActivity and BackupRestoreService keep while an operation runs. Answering
 * no to a cancel keeps the backup, the ongoing notification reopens a restore's progress with its
 * cancel dialog, a leftover scheduled-backup flag is cleared without a warning, and a second
 * backup is refused. Each test parks its operation with hold(), replacing release with the
 * fixture's latch. It starts the service through run(), acts while the job is parked, then counts
 * release down. The @After method counts release down again and waits for the runner to go idle,
 * so a job parked by a failing test is still freed.
 */
package com.mirazo.SMSBackupRestore.activities;

import static com.mirazo.SMSBackupRestore.activities.ScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.HostApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** Rules of the home screen's operation jobs: keeping a backup, the progress notification, the start-up warning. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MainActivityRulesTest {
    private BackupJobFixture fx;
    /**
     * Starts as an unused latch so teardown can always count it down, even in a test that never
     * calls hold().
     */
    private CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        fx = new BackupJobFixture();
        fx.seed();
    }

    @After
    public void releaseAndLetItEnd() throws Exception {
        // Counting down twice is harmless. This call frees a job the test never released, which
        // the wait below needs before it can end.
        release.countDown();
        await(() -> !BackupRestoreRunner.isOperationInProgress());
    }

    @Test
    public void answeringNoKeepsTheBackupRunningToItsEnd() throws Exception {
        hold();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackupRestoreService.startBackup(fx.app, fx.file("calls-k.xml"), fx.file("sms-k.xml"));
        run();
        await(() -> visible(home, R.id.main_in_progress_cardView));
        // While the confirmation is open, the action text reads as cancelling.
        home.findViewById(R.id.in_progress_action_textView).performClick();
        assertEquals(home.getString(R.string.cancelling), text(home, R.id.in_progress_action_textView));
        // In this dialog the positive button declines the cancel, and the action text goes back to
        // its cancel label.
        click(home.getSupportFragmentManager(), "confirm_cancel_backup_operation", DialogInterface.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.button_cancel), text(home, R.id.in_progress_action_textView));
        release.countDown();

        await(() -> !visible(home, R.id.main_in_progress_cardView));
        // The declined cancel left the backup to complete, so its messages file exists and the
        // finished card is shown.
        assertTrue(new File(fx.folder, "sms-k.xml").exists());
        assertEquals(home.getString(R.string.backup_complete), text(home, R.id.steady_state_title_textView));
    }

    @Test
    public void ongoingNotificationOpensTheRunningRestoresProgressWithCancel() throws Exception {
        // A finished backup first, so there is a calls file for the restore to read.
        fx.backupNow("calls-p.xml", "sms-p.xml");
        hold();
        RestoreOptions options = new RestoreOptions();
        options.CallLogs = true;
        // Only call logs are selected, and the messages file is null.
        BackupRestoreService.startRestore(fx.app, fx.file("calls-p.xml"), null, options);
        ServiceController<BackupRestoreService> service = run();
        // A screen that follows the restore registers as a client, and the runner rebuilds the notification.
        ActivityController<MainActivity> watching = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> visible(watching.get(), R.id.main_in_progress_cardView));
        watching.pause().stop().destroy(); // the user leaves it
        Intent tap = Shadows.shadowOf(Shadows.shadowOf(service.get()).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        // The tap carries no operation result because the restore is still running. The screen it
        // opens must therefore show the running restore, seen here as the cancel_restore dialog.
        assertNull(tap.getSerializableExtra("NotificationIntentOperationResult"));

        MainActivity home = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        await(() -> dialog(home.getSupportFragmentManager(), "cancel_restore"));
        // The waiter is registered before cancelling, so the result sent when the restore ends is
        // caught.
        BackupJobFixture.ResultWaiter result = fx.expectResult();
        // The negative button of cancel_restore asks for confirmation in a nested dialog inside
        // its child fragment manager, and that dialog's positive button confirms.
        click(home.getSupportFragmentManager(), "cancel_restore", DialogInterface.BUTTON_NEGATIVE);
        click(dialog(home.getSupportFragmentManager(), "cancel_restore").getChildFragmentManager(),
                "confirm_progress_dialog_cancel", DialogInterface.BUTTON_POSITIVE); // "Yes"
        release.countDown();
        OperationResult restore = result.await();
        // The cancelled restore's result reports file operation 2 and is marked cancelled.
        assertEquals(2, restore.getFileOperation());
        assertTrue(restore.isCancelled());
    }

    @Test
    public void unfinishedScheduledBackupWarningIsDroppedWhileAnOperationRuns() throws Exception {
        hold();
        BackupRestoreService.startBackup(fx.app, fx.file("calls-w.xml"), fx.file("sms-w.xml"));
        run();
        // The flag is set after the backup has started, as if a scheduled backup had been left
        // unfinished.
        PreferenceHelper.setBooleanPreference(fx.app, "scheduled_backup_started", true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(dialog(home.getSupportFragmentManager(), "scheduled_backup_not_finished"));
        // While an operation runs, the screen shows no unfinished-backup warning and also clears
        // the flag, so the warning does not return later.
        assertFalse(PreferenceHelper.getBooleanPreference(fx.app, "scheduled_backup_started"));
    }

    @Test
    public void aBackupAskedForMeanwhileIsRefusedAndTheRunningOneKeepsItsService() throws Exception {
        hold();
        BackupRestoreService.startBackup(fx.app, fx.file("calls-a.xml"), fx.file("sms-a.xml"));
        ServiceController<BackupRestoreService> service = run();
        // A second backup is asked for while the first is parked at its first step.
        BackupRestoreService.startBackup(fx.app, fx.file("calls-b.xml"), fx.file("sms-b.xml"));
        // The second intent goes to the same service instance with start id 2, as the system would
        // deliver a second start.
        service.withIntent(Shadows.shadowOf(fx.app).getNextStartedService()).startCommand(0, 2);
        // Idling the main looper runs anything the refused start posted before the stopped-by-self
        // check.
        ShadowLooper.idleMainLooper();
        // Refusing the second request must not stop the service the running backup uses.
        assertFalse(Shadows.shadowOf(service.get()).isStoppedBySelf());

        release.countDown();
        // Once released, the first backup ends and the service then stops itself.
        await(() -> Shadows.shadowOf(service.get()).isStoppedBySelf());
        // Only the first request's files are written; the refused backup leaves no messages file.
        assertTrue(new File(fx.folder, "sms-a.xml").exists());
        assertFalse(new File(fx.folder, "sms-b.xml").exists());
    }

    /** The operation started next waits at its first progress step until the test releases it. */
    private void hold() {
        release = fx.holdAtProgressStep(1);
    }

    /**
     * Returns the service controller so a test can send it further starts or inspect its
     * notification and stop state.
     */
    private ServiceController<BackupRestoreService> run() {
        Intent intent = Shadows.shadowOf(fx.app).getNextStartedService();
        return Robolectric.buildService(BackupRestoreService.class, intent).create().startCommand(0, 1);
    }
}
