/*
 * Follows a calls backup made while the local WebDAV server is stopped: the upload fails into the
 * queue, PendingUploadsActivity lists the file, and its OK button runs the pending_upload work
 * once the server is back, which uploads the file, empties the queue and makes the open screen
 * show its empty-queue message. timesShown counts visible text views holding a given text.
 */
package com.mirazo.SMSBackupRestore.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.PendingUploadsActivity;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.LocalServers;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

/** The upload queue and its screen with WebDAV: a backup made while the server is down waits in the queue until it is back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WebDavUploadQueueTest {
    private final BackupJobFixture f = new BackupJobFixture();

    @Test
    public void aBackupMadeWhileTheServerIsDownIsQueuedListedAndUploadedOnceItIsBack() throws Exception {
        LocalServers.clear();
        LocalServers.saveWebDavSettings(LocalServers.get("webdav.password"));
        PreferenceHelper.setBooleanPreference(f.app, "send_backup_web_dav", true);
        f.seed();
        // The queue is keyed by the backup's absolute path, so the check uses the same form.
        String path = new File(f.folder, "calls-q.xml").getAbsolutePath();

        LocalServers.script("stop", "webdav");
        // The finally restarts the server even if the backup throws, so later steps and tests find
        // it running.
        try {
            BackupRestoreService.startBackup(f.app, f.file("calls-q.xml"), null); // the call logs only
            f.runStartedService();
        } finally {
            LocalServers.script("start", "webdav");
        }

        // The failed upload leaves the file queued once for WebDAV and nothing on the server.
        assertTrue(PendingUploadWorker.isFileQueued(f.app, path));
        assertEquals(1, PendingUploadWorker.getFileCountInQueue(f.app, "WebDAV"));
        assertTrue(LocalServers.webDavFiles().isEmpty());

        PendingUploadsActivity screen = Robolectric.buildActivity(PendingUploadsActivity.class).setup().get();
        // settle gives the screen time to load the queue before its list is read.
        AppStart.settle();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("calls-q.xml", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.upload_queue_item_row_subtitle_textView)).getText().toString());

        screen.findViewById(R.id.pending_uploads_activity_ok_button).performClick();
        // awaitWork waits on the pending_upload work, and SUCCEEDED means the upload ran to the
        // end.
        assertEquals(WorkInfo.State.SUCCEEDED, BackupJobFixture.awaitWork(f.app, "pending_upload").get(0).getState());

        assertEquals(Collections.singletonList("calls-q.xml"), LocalServers.webDavFiles());
        assertEquals(0, PendingUploadWorker.getFileCountInCurrentQueue(f.app));
        AppStart.settle(); // the open screen reads the emptied queue
        assertEquals(0, list.getAdapter().getCount());
        // Exactly one visible text view must show the empty-queue message; hidden ones are not
        // counted.
        assertEquals(1, timesShown(screen.getWindow().getDecorView(), screen.getString(R.string.no_files_found_in_queue)));
    }

    /** How many shown text views under the view read the text. */
    private static int timesShown(View view, String text) {
        // A view that is not visible is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) return 0;
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString()) ? 1 : 0;
        int count = 0;
        // Checking for ViewGroup in the loop condition makes plain views count 0.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += timesShown(((ViewGroup) view).getChildAt(i), text);
        }
        return count;
    }
}
