package com.mirazo.SMSBackupRestore.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.workers.BackupWorker;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** BG4 scheduled backup alarm (writes the backup file from the SMS provider) and BG5 Locale/Tasker FIRE_SETTING start the backup worker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AlarmProcessorBackupTest {

    private final List<Data> mWorkerInputs = new CopyOnWriteArrayList<>();
    private Application mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Records each backup worker's input; returning null lets WorkManager build the real worker.
        WorkerFactory recorder = new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(Context appContext, String workerClassName, WorkerParameters params) {
                if (BackupWorker.class.getName().equals(workerClassName)) {
                    mWorkerInputs.add(params.getInputData());
                }
                return null;
            }
        };
        WorkManagerTestInitHelper.initializeTestWorkManager(mContext, new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).setWorkerFactory(recorder).build());
    }

    private List<WorkInfo> scheduledWork() throws Exception {
        return WorkManager.getInstance(mContext).getWorkInfosForUniqueWork("scheduled_backup").get();
    }

    @Test
    public void backupAlarmRunsScheduledBackupAndAdvancesSchedule() throws Exception {
        File folder = new File(mContext.getCacheDir(), "backups");
        folder.mkdirs();
        PreferenceHelper.setStringPreference(mContext, "backup_folder", folder.getPath());
        PreferenceHelper.setBooleanPreference(mContext, "backup_text_messages", true);
        PreferenceHelper.setBooleanPreference(mContext, "backup_call_logs", false);
        ContentValues sms = new ContentValues();
        sms.put("address", "5550123");
        sms.put("body", "scheduled hello");
        sms.put("date", System.currentTimeMillis() - 60000);
        sms.put("type", 1);
        BackupJobFixture.asDefaultSmsApp(() -> mContext.getContentResolver().insert(Uri.parse("content://sms"), sms));
        shadowOf(mContext).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        long before = System.currentTimeMillis();
        new AlarmProcessor().onReceive(mContext, new Intent("com.mirazo.BackupRestore.Backup"));
        for (int i = 0; i < 30 && (mWorkerInputs.isEmpty()
                || PreferenceHelper.getLongPreference(mContext, "last_schedule_date") == 0); i++) {
            AppStart.settle();
        }

        assertEquals(1, mWorkerInputs.size());
        assertFalse(mWorkerInputs.get(0).hasKeyWithValueOfType(BackupWorker.BACKUP_TYPE_INPUT_NAME, Integer.class));
        assertEquals(1, scheduledWork().size());
        assertTrue(PreferenceHelper.getLongPreference(mContext, "last_schedule_date") >= before);
        assertEquals(WorkInfo.State.SUCCEEDED, scheduledWork().get(0).getState());
        assertTrue(PreferenceHelper.getLongPreference(mContext, "last_backup_date") > 0);
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("sms-"));
        String xml = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<smses count=\"1\"") && xml.contains("body=\"scheduled hello\""));
    }

    @Test
    public void fireSettingTakesBackupTypeFromIntExtraBeforeBundle() throws Exception {
        Intent plugin = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
        Bundle bundle = new Bundle();
        bundle.putInt("com.mirazo.SMSBackupRestoreBase.backup_type", 2);
        plugin.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
        new AlarmProcessor().onReceive(mContext, plugin);
        AppStart.settle();

        plugin.putExtra("com.mirazo.SMSBackupRestoreBase.backup_type", 3);
        new AlarmProcessor().onReceive(mContext, plugin);
        AppStart.settle();

        assertEquals(2, mWorkerInputs.size());
        assertEquals(2, mWorkerInputs.get(0).getInt(BackupWorker.BACKUP_TYPE_INPUT_NAME, 0));
        assertEquals(3, mWorkerInputs.get(1).getInt(BackupWorker.BACKUP_TYPE_INPUT_NAME, 0));
    }
}
