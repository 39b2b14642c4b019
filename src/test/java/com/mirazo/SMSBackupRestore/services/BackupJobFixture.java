/*
 * Prepares a Robolectric device for backup and restore tests and drives the app's background
 * operations to their end. The constructor grants the permissions, creates a backups folder under
 * the app's files directory and points the backup preferences at it; seed, sms and call then fill
 * the SMS, MMS and call log providers, writing messages only while the app holds the SMS role. A
 * test registers its progress or result receivers first, then starts an operation, and
 * runStartedService or awaitWorkerBackup runs it, idling the main looper until the result
 * broadcast arrives and the service or work has finished.
 */
package com.mirazo.SMSBackupRestore.services;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowRoleManager;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Test support for the backup and restore job tests: a seeded device and a backup folder. */
public class BackupJobFixture {
    /**
     * Action of the local broadcast that carries an OperationResult in its "result" extra;
     * ResultWaiter listens for it.
     */
    public static final String RESULT_ACTION = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result";
    public final Application app = RuntimeEnvironment.getApplication();
    public final File folder = new File(app.getFilesDir(), "backups");

    public BackupJobFixture() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        folder.mkdirs();
        PreferenceHelper.setBooleanPreference(app, "keep_backups_locally", true);
        // The stored folder path ends in a slash, matching the folder string that file() passes to
        // BackupFile.
        PreferenceHelper.setStringPreference(app, "backup_folder", folder.getAbsolutePath() + "/");
        PreferenceHelper.setBooleanPreference(app, "backup_call_logs", true);
        PreferenceHelper.setBooleanPreference(app, "backup_text_messages", true);
        PreferenceHelper.setBooleanPreference(app, "enable_media_backup", true);
    }

    /** Gives the app the default SMS app role, which a restore of messages needs. */
    public void holdSmsRole() {
        // Adds the role as available and held and never takes it back, so the rest of the test
        // runs as the default SMS app, unlike asDefaultSmsApp.
        ShadowRoleManager roles = Shadow.extract(app.getSystemService(Context.ROLE_SERVICE));
        roles.addAvailableRole(RoleManager.ROLE_SMS);
        roles.addHeldRole(RoleManager.ROLE_SMS);
    }

    /**
     * Writes the phone's messages as its default SMS app does: the app holds the SMS role only
     * meanwhile, since the provider stand-ins refuse other apps' writes.
     */
    public static void asDefaultSmsApp(Seeding seeding) {
        RoleManager roleManager = RuntimeEnvironment.getApplication().getSystemService(RoleManager.class);
        ShadowRoleManager roles = Shadow.extract(roleManager);
        // The role's state before the call is recorded so the finally block can restore it; a
        // nested call, as when seed's lambda calls sms(), finds the role already held and leaves
        // it, and only the outermost call removes it.
        boolean available = roleManager.isRoleAvailable(RoleManager.ROLE_SMS);
        boolean held = roleManager.isRoleHeld(RoleManager.ROLE_SMS);
        roles.addAvailableRole(RoleManager.ROLE_SMS);
        roles.addHeldRole(RoleManager.ROLE_SMS);
        try {
            seeding.run();
        } catch (Exception e) {
            // Seeding may throw checked exceptions; they are rethrown unchecked so callers need
            // not declare them, and finally still restores the role.
            throw new IllegalStateException(e);
        } finally {
            if (!held) {
                roles.removeHeldRole(RoleManager.ROLE_SMS); // the role's last holder: it is gone too
                // Removing the held role also drops it from the available roles, so it is added
                // back when it was available before the call.
                if (available) roles.addAvailableRole(RoleManager.ROLE_SMS);
            }
        }
    }

    /**
     * A block of provider writes that, unlike Runnable, may throw checked exceptions.
     */
    public interface Seeding {
        void run() throws Exception;
    }

    public ContentResolver resolver() {
        return app.getContentResolver();
    }

    public BackupFile file(String name) {
        return new BackupFile(folder.getAbsolutePath() + "/", name);
    }

    /**
     * Inserts one SMS with type and read both 1, while holding the SMS role; the date is in
     * milliseconds, which the date filter test compares against its range.
     */
    public void sms(String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address); v.put("body", body); v.put("date", date); v.put("type", 1); v.put("read", 1);
        asDefaultSmsApp(() -> resolver().insert(Uri.parse("content://sms"), v));
    }

    public void call(String number, long date) {
        ContentValues v = new ContentValues();
        v.put("number", number); v.put("date", date); v.put("type", 1); v.put("duration", 30);
        // Call log rows are written without the SMS role; seed calls this after its role block has
        // ended.
        resolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /** Three SMS in threads 1 and 2, one MMS with a text and an image part in thread 2, three calls. */
    public void seed() throws Exception {
        // All message writes share one role hold; the three calls are inserted afterwards, outside
        // it.
        asDefaultSmsApp(() -> {
            ContentResolver r = resolver();
            sms("+15551110001", "hello one & <you>", 1000000L);
            sms("+15551110001", "reply \"quoted\" é 😀", 2000000L);
            sms("+15551110002", "other convo", 3000000L);
            long tid;
            // Looks up the thread id the provider gives the second address, so the MMS joins that
            // address's SMS in the thread the tests call thread 2.
            Uri t = Uri.parse("content://mms-sms/threadID").buildUpon().appendQueryParameter("recipient", "+15551110002").build();
            try (Cursor c = r.query(t, null, null, null, null)) { c.moveToFirst(); tid = c.getLong(0); }
            ContentValues m = new ContentValues();
            m.put("thread_id", tid); m.put("date", 4000L); m.put("msg_box", 1); m.put("m_type", 132);
            m.put("ct_t", "application/vnd.wap.multipart.related");
            // The new MMS row's id is the last segment of the returned URI; its parts and address
            // row are inserted under it.
            String id = r.insert(Uri.parse("content://mms"), m).getLastPathSegment();
            ContentValues tp = new ContentValues(); tp.put("ct", "text/plain"); tp.put("text", "mms text"); tp.put("seq", 0);
            r.insert(Uri.parse("content://mms/" + id + "/part"), tp);
            ContentValues ip = new ContentValues(); ip.put("ct", "image/png"); ip.put("seq", 1); ip.put("cl", "a.png");
            // The image part's URI is kept so its data can be written through openOutputStream.
            Uri pu = r.insert(Uri.parse("content://mms/" + id + "/part"), ip);
            try (OutputStream os = r.openOutputStream(pu)) { os.write(new byte[]{(byte) 137, 80, 78, 71, 1, 2, 3}); }
            ContentValues a = new ContentValues(); a.put("address", "+15551110002"); a.put("type", 137); a.put("charset", 106);
            r.insert(Uri.parse("content://mms/" + id + "/addr"), a);
        });
        call("+15551110001", 100000L);
        call("+15551110002", 200000L);
        call("+15551110003", 300000L);
    }

    /**
     * Counts every row the URI's query returns.
     */
    public int count(String uri) {
        try (Cursor c = resolver().query(Uri.parse(uri), null, null, null, null)) { return c.getCount(); }
    }

    /**
     * The operation waits at its nth progress step until the latch opens (the user acts meanwhile).
     * LocalBroadcastManager also posts each synchronous broadcast to the main looper, which the
     * tests run all the time, so a step may reach the receiver there: the main thread never waits,
     * and the operation's thread then waits at its next step.
     */
    public CountDownLatch holdAtProgressStep(int step) {
        CountDownLatch latch = new CountDownLatch(1);
        // An AtomicInteger, because the count is raised both on the operation's thread and on the
        // main looper.
        AtomicInteger updates = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // From the nth progress broadcast on, each one delivered off the main thread
                // blocks the operation for up to 30 seconds or until the test counts the latch
                // down; once the latch is open, later waits return at once.
                if (updates.incrementAndGet() >= step && Looper.myLooper() != Looper.getMainLooper()) {
                    try { latch.await(30, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
                }
            }
        }, new IntentFilter("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress"));
        return latch;
    }

    /** The user cancels the operation at its nth progress step, as the in-progress card does. */
    public void cancelAtProgressStep(int step) {
        // Unlike holdAtProgressStep, only the step exactly equal to n sends the cancel, so it is
        // sent once.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            private int mUpdates;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (++mUpdates == step) {
                    // Sent synchronously, so the cancel reaches its receivers before this progress
                    // broadcast returns to the operation.
                    LocalBroadcastManager.getInstance(app).sendBroadcastSync(
                            new Intent("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.cancel"));
                }
            }
        }, new IntentFilter("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress"));
    }

    /** Registers for the operation's result broadcast; await() then returns it. */
    public ResultWaiter expectResult() {
        // The receiver must be registered before the operation starts, or a fast result broadcast
        // is missed.
        ResultWaiter waiter = new ResultWaiter();
        LocalBroadcastManager.getInstance(app).registerReceiver(waiter, new IntentFilter(RESULT_ACTION));
        return waiter;
    }

    /** Runs the service intent the app just started, as Android would, and returns its result. */
    public OperationResult runStartedService() throws Exception {
        // Takes the start intent that startBackup or a screen queued; Robolectric records started
        // services instead of running them.
        Intent intent = Shadows.shadowOf(app).getNextStartedService();
        ResultWaiter waiter = expectResult();
        // create and startCommand call onCreate and onStartCommand directly, as Android would
        // after startService.
        BackupRestoreService service = Robolectric.buildService(BackupRestoreService.class, intent).create().startCommand(0, 1).get();
        OperationResult result = waiter.await();
        // The operation's thread ends its work after the result, and then the service stops itself.
        for (int i = 0; i < 600 && !Shadows.shadowOf(service).isStoppedBySelf(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The loop above allows about six seconds, 600 rounds of 10 ms, for the service to call
        // stopSelf.
        assertTrue("the service did not stop", Shadows.shadowOf(service).isStoppedBySelf());
        return result;
    }

    /**
     * Both names are file names in the fixture's folder; startBackup only queues the service
     * intent that runStartedService then runs.
     */
    public OperationResult backupNow(String callsName, String messagesName) throws Exception {
        BackupRestoreService.startBackup(app, file(callsName), file(messagesName));
        return runStartedService();
    }

    /** The result of a backup that BackupWorker runs, once its work has ended too. */
    public OperationResult awaitWorkerBackup(ResultWaiter waiter) throws Exception {
        OperationResult result = waiter.await();
        // Waits for the scheduled_backup work as well, so a following run does not overlap a
        // worker that is still ending.
        awaitWork(app, "scheduled_backup");
        return result;
    }

    /**
     * Waits for the app's WorkManager to run the unique work to its end, running the main looper
     * meanwhile as Android would (at most a minute), and returns the work's final states.
     */
    public static List<WorkInfo> awaitWork(Context context, String uniqueWorkName) throws Exception {
        // Polls up to 600 times at 100 ms, about a minute in all.
        for (int i = 0; i < 600; i++) {
            List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueWorkName).get();
            // An empty list means the work is not enqueued yet and counts as unfinished; otherwise
            // every WorkInfo must be in a finished state such as succeeded, failed or cancelled.
            boolean finished = !work.isEmpty();
            for (WorkInfo info : work) {
                finished &= info.getState().isFinished();
            }
            if (finished) {
                return work;
            }
            // Workers are started from the main looper, so it has to run between polls.
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        throw new AssertionError(uniqueWorkName + " work did not finish: "
                + WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueWorkName).get());
    }

    /**
     * Receives one result broadcast; each waiter serves a single operation, since its latch opens
     * only once.
     */
    public static class ResultWaiter extends BroadcastReceiver {
        private final CountDownLatch mLatch = new CountDownLatch(1);
        private OperationResult mResult;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The result is written on the delivering thread and read in await after the latch
            // opens, which makes the write visible there.
            mResult = (OperationResult) intent.getSerializableExtra("result");
            mLatch.countDown();
        }

        /** Runs the main looper meanwhile, where WorkManager starts its workers. */
        public OperationResult await() throws InterruptedException {
            // Up to 600 waits of 100 ms, idling the main looper after each one that times out.
            for (int i = 0; i < 600 && !mLatch.await(100, TimeUnit.MILLISECONDS); i++) {
                ShadowLooper.idleMainLooper();
            }
            assertTrue("no result broadcast", mLatch.getCount() == 0);
            // Unregisters so that a later operation's result reaches only that operation's waiter.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
            return mResult;
        }
    }
}
