/*
 * Robolectric tests of WebDAV as a backup target and as a tab of the file browser. Before each
 * test, the WebDAV settings are saved, the upload switch is turned on, and a backup is run with
 * fixed names, so the server always starts with calls-w.xml and sms-w.xml. webDavTab() switches a
 * SelectFileActivity to the WebDAV tab and waits until its list has rows. pickFromWebDav() drives
 * one "Change, pick, OK" round of RestoreActivity and hands the picker's result back. The tests
 * check the upload itself, a full restore from the server alone, and viewing a downloaded copy.
 */
package com.mirazo.SMSBackupRestore.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ContactListActivity;
import com.mirazo.SMSBackupRestore.activities.FileListActivityBase;
import com.mirazo.SMSBackupRestore.activities.RestoreActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.LocalServers;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudJobSupport;
import com.mirazo.host.AppStart;
import com.mirazo.host.DeviceProviders;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** A backup to WebDAV, and the WebDAV tab of the file browser restoring and viewing from the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WebDavFileListFragmentTest {
    private final BackupJobFixture f = new BackupJobFixture();

    @Before
    public void setUp() throws Exception {
        // Each test starts from a cleared LocalServers before the settings are saved again.
        LocalServers.clear();
        LocalServers.saveWebDavSettings(LocalServers.get("webdav.password"));
        PreferenceHelper.setBooleanPreference(f.app, "send_backup_web_dav", true);
        f.seed();
        // The fixed names are the ones that the listings and byte comparisons below expect.
        f.backupNow("calls-w.xml", "sms-w.xml");
    }

    @Test
    public void aBackupWithWebDavOnPutsBothFilesIntoTheServersFolder() throws Exception {
        // A list equality, so the server folder must hold exactly these two files, in this order.
        assertEquals(Arrays.asList("calls-w.xml", "sms-w.xml"), LocalServers.webDavFiles());
        for (String name : new String[]{"calls-w.xml", "sms-w.xml"}) {
            assertArrayEquals(Files.readAllBytes(new File(f.folder, name).toPath()),
                    Files.readAllBytes(new File(LocalServers.webDavFolder(), name).toPath()));
        }
        // An empty upload queue shows that nothing was left waiting for a later retry.
        assertEquals(0, com.mirazo.SMSBackupRestore.workers.PendingUploadWorker.getFileCountInCurrentQueue(f.app));
    }

    /** The file list of the WebDAV tab of the browser, once it has loaded. */
    private static ListView webDavTab(SelectFileActivity select) throws Exception {
        select.switchBackupLocationTab(FileListActivityBase.WEB_DAV_FRAGMENT_POSITION, false);
        AppStart.settle();
        WebDavFileListFragment tab = CloudJobSupport.fileList(select, WebDavFileListFragment.class);
        ListView list = tab.getView().findViewById(android.R.id.list);
        // Blocks until the tab's adapter has at least one row, so callers can index into the list
        // directly.
        LocalServers.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** "Change" on a SelectedFileView, then on the WebDAV tab tick NAME and tap OK. */
    private void pickFromWebDav(RestoreActivity restore, int selectedFileViewId, String name) throws Exception {
        restore.findViewById(selectedFileViewId).findViewById(R.id.selected_file_view_action_textView).performClick();
        // The captured request is used twice: its intent builds the picker, and it routes the
        // picker's result back to the same request.
        ShadowActivity.IntentForResult request = shadowOf(restore).getNextStartedActivityForResult();
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class, request.intent).setup().get();
        ListView list = webDavTab(select);
        // The server holds two files, yet each Change shows one row: only the file of the kind
        // being changed is offered.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(name, ((BackupFile) list.getAdapter().getItem(0)).getFileName());
        // The row is ticked first; OK then returns it as the picker's result.
        list.performItemClick(null, 0, 0);
        select.findViewById(R.id.file_list_activity_ok_button).performClick();
        // The picker's result intent is handed back to RestoreActivity with RESULT_OK.
        shadowOf(restore).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
    }

    @Test
    public void restoringFromTheWebDavTabPutsTheRecordsIntoTheProviders() throws Exception {
        for (File file : f.folder.listFiles()) {
            // assertTrue makes a failed delete fail the test, because a leftover local copy would
            // hide whether the restore used the server.
            assertTrue(file.delete()); // only the server has the backups now
        }
        DeviceProviders.register(); // an empty phone
        // On Android, only the default SMS app can write to the SMS provider, and the restore
        // writes messages there.
        f.holdSmsRole();
        ShadowStatFs.registerStats(new File(f.app.getApplicationInfo().dataDir), 1000000, 500000, 500000);
        PreferenceHelper.setBooleanPreference(f.app, "restore_first_time_shown", true);
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        AppStart.settle();

        // The calls file is picked first, then the messages file; each pick goes through its own
        // Change view.
        pickFromWebDav(restore, R.id.restore_calls_view, "calls-w.xml");
        pickFromWebDav(restore, R.id.restore_messages_view, "sms-w.xml");
        restore.findViewById(R.id.restore_restore_textView).performClick();
        // Tapping Restore starts a service. The test waits until the service is queued, then runs
        // it through the fixture.
        LocalServers.waitFor(() -> shadowOf(f.app).peekNextStartedService() != null);
        f.runStartedService();

        // The providers started empty, so these counts come only from the two restored files.
        assertEquals(3, f.count("content://call_log/calls"));
        assertEquals(3, f.count("content://sms"));
        assertEquals(1, f.count("content://mms"));
    }

    @Test
    public void viewingABackupFromTheWebDavTabOpensADownloadedCopy() throws Exception {
        ShadowStatFs.registerStats(new File(f.app.getApplicationInfo().dataDir), 1000000, 500000, 500000);
        Intent view = new Intent(f.app, SelectFileActivity.class).putExtra("FileOperation", 3);
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class, view).setup().get();
        ListView list = webDavTab(select);
        assertEquals(2, list.getAdapter().getCount());
        // The server's listing order is not fixed, so the row holding sms-w.xml is found by name:
        // 0 if the first row matches, otherwise 1.
        int sms = "sms-w.xml".equals(((BackupFile) list.getAdapter().getItem(0)).getFileName()) ? 0 : 1;

        // Position and id are both the index of the sms row.
        list.performItemClick(null, sms, sms);
        LocalServers.waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);

        Intent opened = shadowOf(select).getNextStartedActivity();
        assertEquals(ContactListActivity.class.getName(), opened.getComponent().getClassName());
        BackupFile copy = (BackupFile) opened.getSerializableExtra("CurrentBackupFile");
        // The downloaded copy must match the local backup that was uploaded in setUp, byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(new File(f.folder, "sms-w.xml").toPath()),
                Files.readAllBytes(new File(copy.getFullPath()).toPath()));
        assertTrue(opened.getBooleanExtra("delete_after_processing_finished", false));
    }
}
