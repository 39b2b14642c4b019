/*
 * Drives MainActivity through a running backup or restore and checks which home-screen card it
 * shows at each stage, and where the restore's notification leads. Each test seeds data through
 * BackupJobFixture and asks BackupRestoreService to start. Robolectric only records that start, so
 * runStartedService builds and starts the queued service by hand. holdAtProgressStep returns a
 * latch that parks the operation at a progress step. The test can then act while the in-progress
 * card is up and count the latch down to let the job finish. Every screen built through open is
 * kept in screens so closeScreens can take it down before the next test.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.mirazo.SMSBackupRestore.activities.ScreenSupport.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.backup.PendingRecordsCounter;
import com.mirazo.host.HostApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The home screen while operations run: cancel, the cards a backup leaves, notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MainActivityOperationsTest {
    /**
     * Fresh per test. It supplies the application, the backup folder, file names and the
     * progress-step latches used below.
     */
    private BackupJobFixture fx;
    /**
     * Every activity built by open(), in order, so teardown can destroy those the test left alive.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        fx = new BackupJobFixture();
        fx.seed();
        // Drops whatever PendingRecordsCounter holds from an earlier test, so the no-backups
        // layout counts this test's seeded data.
        PendingRecordsCounter.invalidate();
    }

    @Test
    public void cancelOnTheInProgressCardStopsTheBackup() throws Exception {
        // 200 extra messages give the backup enough work to reach the hold at step 20 and still
        // have records left when the cancel lands.
        for (int i = 0; i < 200; i++) {
            fx.sms("+15550000", "bulk " + i, 10000000L + i);
        }
        // The backup waits at step 20 until confirmed is counted down, which happens only after
        // the cancel has been answered.
        CountDownLatch confirmed = fx.holdAtProgressStep(20);
        MainActivity home = open().get();

        BackupRestoreService.startBackup(fx.app, fx.file("calls-c.xml"), fx.file("sms-c.xml"));
        // startBackup only queued an intent; nothing runs until the service is built and started
        // here.
        runStartedService();
        await(() -> visible(home, R.id.main_in_progress_cardView));
        // Tapping the in-progress action opens the confirmation dialog tagged
        // confirm_cancel_backup_operation.
        home.findViewById(R.id.in_progress_action_textView).performClick();
        // In this dialog the negative button confirms the cancel; MainActivityRulesTest shows the
        // positive button lets the backup go on.
        click(home.getSupportFragmentManager(), "confirm_cancel_backup_operation", DialogInterface.BUTTON_NEGATIVE); // "Yes"
        // The job is released only after the cancel is recorded, so it meets the cancel request on
        // its next step.
        confirmed.countDown();

        await(() -> !visible(home, R.id.main_in_progress_cardView));
        // A cancelled backup leaves no messages file behind, and with no finished backup the
        // screen falls back to the no-backups layout.
        assertFalse(new File(fx.folder, "sms-c.xml").exists());
        assertTrue(visible(home, R.id.main_no_backups_layout));
    }

    @Test
    public void finishedBackupShowsTheSteadyStateCardWithItsDetails() throws Exception {
        MainActivity home = open().get();
        // Holding at step 1 keeps the in-progress card up long enough for the await below to see
        // it before the backup completes.
        CountDownLatch shown = fx.holdAtProgressStep(1);
        BackupRestoreService.startBackup(fx.app, fx.file("calls-s.xml"), fx.file("sms-s.xml"));
        runStartedService();
        await(() -> visible(home, R.id.main_in_progress_cardView));
        shown.countDown();

        // Both conditions are checked together because the finished card replaces the in-progress
        // card, and only both at once mark the switch as done.
        await(() -> visible(home, R.id.main_steady_state_cardView) && !visible(home, R.id.main_in_progress_cardView));
        assertEquals(home.getString(R.string.backup_complete), text(home, R.id.steady_state_title_textView));
        // The seeded data backs up as 3 calls and 4 messages, and the plurals are built with the
        // same counts so the wording matches the resources.
        assertEquals(home.getResources().getQuantityString(R.plurals.number_of_calls, 3, 3),
                text(home, R.id.steady_state_calls_textView));
        assertEquals(home.getResources().getQuantityString(R.plurals.number_of_messages, 4, 4),
                text(home, R.id.steady_state_messages_textView));
        assertFalse(visible(home, R.id.main_no_backups_layout));
    }

    @Test
    public void failedBackupShowsTheErrorCard() throws Exception {
        // An ordinary file sits where a folder is expected, so no path beneath it can be created
        // and the write must fail.
        File notAFolder = new File(fx.folder, "plain-file");
        assertTrue(notAFolder.createNewFile());
        String unwritable = notAFolder.getPath() + "/sub/";
        BackupRestoreService.startBackup(fx.app, new BackupFile(unwritable, "calls-e.xml"),
                new BackupFile(unwritable, "sms-e.xml"));
        // The screen is opened only after the failed run ends, so the error card must come from
        // what the failure left behind, not from live progress.
        assertTrue(fx.runStartedService().hasErrors());
        MainActivity home = open().get();

        assertTrue(visible(home, R.id.main_error_cardView));
        assertEquals(home.getString(R.string.no_write_access_to_folder), text(home, R.id.error_line_3_textView));
        assertEquals(home.getString(R.string.error_during_backup), text(home, R.id.error_title_textView));
        assertEquals(home.getString(R.string.retry), text(home, R.id.error_primary_action_textView));
    }

    @Test
    public void restoreNotificationLeadsBackToItsResult() throws Exception {
        // holdSmsRole is called before any messages are written back.
        fx.holdSmsRole();
        // backupNow produces the two files the restore below reads.
        fx.backupNow("calls-n.xml", "sms-n.xml");
        CountDownLatch left = fx.holdAtProgressStep(1);
        RestoreOptions options = new RestoreOptions();
        options.CallLogs = true;
        options.Sms = true;
        BackupRestoreService.startRestore(fx.app, fx.file("calls-n.xml"), fx.file("sms-n.xml"), options);
        runStartedService();
        ActivityController<MainActivity> screen = open();
        await(() -> visible(screen.get(), R.id.main_in_progress_cardView));
        // Pausing and stopping without destroying keeps the same controller, so the notification's
        // intent can be delivered to it later.
        screen.pause().stop(); // the user leaves while the restore runs
        left.countDown();

        String title = fx.app.getString(R.string.operation_completed, fx.app.getString(R.string.restore));
        NotificationManager manager = fx.app.getSystemService(NotificationManager.class);
        // Notification 7 is polled until it exists and carries the completed-restore title built
        // from the same string resources.
        await(() -> Shadows.shadowOf(manager).getNotification(7) != null && title.equals(Shadows.shadowOf(manager)
                .getNotification(7).extras.getString(Notification.EXTRA_TITLE)));
        // getSavedIntent unwraps the notification's PendingIntent into the Intent a tap would
        // send.
        Intent tap = Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(7).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap is delivered as a new intent, then the stopped activity runs restart, start and
        // resume, as when the user returns through the notification.
        screen.newIntent(tap).restart().start().resume();

        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView shown = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        // The result dialog repeats the notification's title, which links the notification to this
        // restore's outcome.
        assertEquals(title, shown.getText().toString());
    }

    /**
     * Builds MainActivity and runs it to resumed, recording the controller so closeScreens can
     * destroy it.
     */
    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(screen);
        return screen;
    }

    /** Closes the screens and lets the operation end; the runner is one per process. */
    @After
    public void closeScreens() throws Exception {
        for (ActivityController<MainActivity> screen : screens) {
            // Only screens still alive are taken down; a test may already have destroyed its own.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
        // Waiting for the runner to go idle keeps a released job from still running when the next
        // test starts one of its own.
        await(() -> !BackupRestoreRunner.isOperationInProgress());
    }

    /**
     * Takes the intent the last startBackup or startRestore queued and runs it in a newly created
     * service with start id 1.
     */
    private void runStartedService() {
        Intent intent = Shadows.shadowOf(fx.app).getNextStartedService();
        Robolectric.buildService(BackupRestoreService.class, intent).create().startCommand(0, 1);
    }
}
