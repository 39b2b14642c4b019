/*
 * Checks PendingUploadsActivity against a queue that PendingUploadWorker fills in setUp with two
 * backup files bound for different cloud services. The screen lists each queued file by its file
 * name. In selection mode, deleting the chosen row after confirming removes only that file from
 * the queue and from the list. AppStart.settle lets the list load and the delete finish before the
 * queue and adapter are checked.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The pending uploads screen lists the queue and removes the chosen files from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PendingUploadsActivityTest {
    /**
     * The same Application the queue is stored against, so the worker calls and the activity see
     * one queue.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private PendingUploadsActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        // Two files in the queue, sms-1.xml for Dropbox and calls-1.xml for GoogleDrive; row 0 is
        // expected to be sms-1.xml.
        PendingUploadWorker.addToQueue(mApp, new BackupFile("/b/", "sms-1.xml", 1000L, false, 10L), "/b/sms-1.xml", "Dropbox", 1, "network", false);
        PendingUploadWorker.addToQueue(mApp, new BackupFile("/b/", "calls-1.xml", 2000L, false, 10L), "/b/calls-1.xml", "GoogleDrive", 1, null, false);
        mActivity = Robolectric.buildActivity(PendingUploadsActivity.class).setup().get();
        // Settled before the list is looked up, so the adapter already holds the queue.
        AppStart.settle();
        mList = mActivity.findViewById(android.R.id.list);
    }

    @Test
    public void theQueuedFilesAreListedWithTheirFileNames() {
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals(mApp.getString(R.string.pending_uploads_info),
                ((TextView) mActivity.findViewById(R.id.pending_uploads_activity_info_textView)).getText().toString());
        View row = mList.getAdapter().getView(0, null, mList);
        assertEquals("sms-1.xml", ((TextView) row.findViewById(R.id.upload_queue_item_row_subtitle_textView)).getText().toString());
        // With files queued, the OK button is enabled.
        assertTrue(mActivity.findViewById(R.id.pending_uploads_activity_ok_button).isEnabled());
    }

    @Test
    public void removingTheSelectedFileLeavesTheOtherQueued() throws Exception {
        // Selection mode comes from the menu, so the row click below selects the row instead of
        // opening anything.
        shadowOf(mActivity).clickMenuItem(R.id.menu_pending_uploads_toggle_selection);
        mList.performItemClick(mList.getAdapter().getView(0, null, mList), 0, 0);
        // Delete asks first; the dialog's positive button confirms, and each step is settled
        // because the queue changes off the main thread.
        mActivity.findViewById(R.id.pending_uploads_activity_delete_button).performClick();
        AppStart.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        // Only calls-1.xml is left, both in the stored queue and in the list.
        assertEquals(1, PendingUploadWorker.getFileCountInCurrentQueue(mApp));
        assertTrue(PendingUploadWorker.isFileQueued(mApp, "/b/calls-1.xml"));
        assertEquals(1, mList.getAdapter().getCount());
    }
}
