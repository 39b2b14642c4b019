/*
 * Tests the upload queue kept in the preferences, through PendingUploadWorker's static methods:
 * entries are added per file and cloud with a last-try result, read back as a list, retried for
 * one cloud, and uploaded by unique work named pending_upload, which is enqueued only when there
 * is something to upload.
 */
package com.mirazo.SMSBackupRestore.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.UploadQueueItem;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The upload queue kept in the preferences, and the work that uploads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PendingUploadWorkerTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    private void queue(String path, String cloud, String lastTry) {
        // The file name is the part after the last slash, so "/backups/sms-1.xml" gives
        // "sms-1.xml".
        BackupFile file = new BackupFile("/backups/", path.substring(path.lastIndexOf('/') + 1), 1000L, false, 10L);
        PendingUploadWorker.addToQueue(mContext, file, path, cloud, 1, lastTry, false);
    }

    @Test
    public void queueingTheSameFileForTheSameCloudReplacesTheEntry() {
        queue("/backups/sms-1.xml", "OneDrive", "network");
        // The second call for the same path and cloud replaces the first entry, so one entry
        // remains, holding the later result "settings".
        queue("/backups/sms-1.xml", "OneDrive", "settings");

        List<UploadQueueItem> queue = PendingUploadWorker.getCurrentQueue(mContext);
        assertEquals(1, queue.size());
        assertEquals("settings", queue.get(0).getLastTryResult());
    }

    @Test
    public void settingsFailuresAreRetriedOnlyForTheirCloudUnderTheWifiRule() throws Exception {
        PreferenceHelper.setBooleanPreference(mContext, "upload_wifi_only", true);
        queue("/backups/sms-1.xml", "WebDAV", "settings");
        queue("/backups/sms-2.xml", "Dropbox", "settings");

        // Only the WebDAV entry has its last result cleared to null; the Dropbox entry keeps
        // "settings".
        PendingUploadWorker.retryQueuedFilesWithSettingsFailure(mContext, "WebDAV");

        List<UploadQueueItem> queue = PendingUploadWorker.getCurrentQueue(mContext);
        assertEquals(null, queue.get(0).getLastTryResult());
        assertEquals("settings", queue.get(1).getLastTryResult());
        List<WorkInfo> work = WorkManager.getInstance(mContext).getWorkInfosForUniqueWork("pending_upload").get();
        assertEquals(1, work.size());
        // With upload_wifi_only set, the one pending_upload work requires an unmetered network.
        assertEquals(NetworkType.UNMETERED, work.get(0).getConstraints().getRequiredNetworkType());
    }

    @Test
    public void nothingIsEnqueuedWhenTheQueueIsEmpty() throws Exception {
        // With an empty queue, checking the conditions enqueues no work at all.
        PendingUploadWorker.checkConditionsAndStartUpload(mContext);

        assertTrue(WorkManager.getInstance(mContext).getWorkInfosForUniqueWork("pending_upload").get().isEmpty());
    }
}
