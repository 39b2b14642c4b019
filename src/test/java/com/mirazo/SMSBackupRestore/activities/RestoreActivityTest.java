/*
 * Drives a restore end to end through the screens. openFromDrawer starts MainActivity, taps the
 * drawer's restore entry and builds RestoreActivity from the captured intent, and pick opens the
 * file browser for one SelectedFileView and hands its result back as if the user had ticked a
 * single file. The tests then tap restore, run the started service through BackupJobFixture and
 * count rows per provider URI. The fixture owns the backup folder, the providers and the SMS role,
 * so its backups must be written before the screen is opened and looks for the newest ones.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.LocalFileListFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudJobSupport;
import com.mirazo.host.AppStart;
import com.mirazo.host.DeviceProviders;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.TimeZone;

/** Restore from the drawer: the files picked on the restore screen land in the providers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class RestoreActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own fixture.
     */
    private final BackupJobFixture f = new BackupJobFixture();

    /** Opens Restore from the home screen's drawer and leaves the first-visit page for the options. */
    static RestoreActivity openFromDrawer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        // Drops intents MainActivity started during setup, so the next one read is the drawer's.
        shadowOf(main).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.drawer_navigationView)).getMenu()
                .performIdentifierAction(R.id.drawer_restore_menu, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), intent.getComponent().getClassName());
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, intent).setup().get();
        // The newest backups are looked up in the background behind a progress dialog.
        for (int i = 0; i < 50 && (i == 0 || restore.getSupportFragmentManager().findFragmentByTag("restore_activity_progress") != null); i++) {
            // The first pass always settles; later passes run only while the progress fragment is
            // still attached, for at most 50 passes.
            AppStart.settle();
        }
        // Leaves the first-visit page by choosing the local backup location, which the restore
        // options need.
        restore.findViewById(R.id.restore_first_time_local_backup_location_button).performClick();
        return restore;
    }

    /** "Change" on a SelectedFileView, then in the file browser tick only NAME and tap OK. */
    static void pick(RestoreActivity restore, int selectedFileViewId, String name) throws Exception {
        restore.findViewById(selectedFileViewId).findViewById(R.id.selected_file_view_action_textView).performClick();
        // The browser is started for a result, so the request keeps the intent the result must be
        // delivered against.
        ShadowActivity.IntentForResult request = shadowOf(restore).getNextStartedActivityForResult();
        assertEquals(11, request.intent.getIntExtra("FileOperation", 0));
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class, request.intent).setup().get();
        AppStart.settle();
        LocalFileListFragment local = CloudJobSupport.fileList(select, LocalFileListFragment.class);
        ListView list = local.getView().findViewById(android.R.id.list);
        // The browser lists files in the background; this waits at most 20 settles for the adapter
        // to fill.
        for (int wait = 0; wait < 20 && list.getAdapter().getCount() == 0; wait++) {
            AppStart.settle();
        }
        // For each listed file, compares whether it is ticked with whether it is the wanted one
        // and clicks only where the two differ, so the named file ends ticked and every other one
        // unticked, whatever the browser preselected. For example, a preselected sms-other.xml is
        // clicked off and sms-r.xml clicked on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BackupFile file = (BackupFile) list.getAdapter().getItem(i);
            boolean ticked = false;
            for (BackupFile selected : local.getSelectedFiles()) {
                ticked |= selected.getFileName().equals(file.getFileName());
            }
            if (ticked != name.equals(file.getFileName())) {
                list.performItemClick(null, i, i);
            }
        }
        select.findViewById(R.id.file_list_activity_ok_button).performClick();
        assertTrue(select.isFinishing());
        // Feeds the browser's result back to the restore screen as a finished activity would,
        // matched to the original request intent.
        shadowOf(restore).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
    }

    /**
     * Reads the text of the last shown dialog's message view; the dialog must have an
     * android.R.id.message view.
     */
    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void restoreFromTheDrawerPutsThePickedFilesIntoEmptyProvidersAndAgainAddsNoDuplicates() throws Exception {
        f.seed();
        // Writes backups of the seeded data under these two names in f.folder.
        f.backupNow("calls-r.xml", "sms-r.xml");
        // A newer messages backup, which the screen offers first; the user picks the other one.
        try (FileWriter writer = new FileWriter(new File(f.folder, "sms-other.xml"))) {
            writer.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<smses count=\"1\" backup_date=\"4102444800000\">"
                    + "<sms protocol=\"0\" address=\"+15550009999\" date=\"5000000\" type=\"1\" body=\"not picked\" read=\"1\" /></smses>");
        }
        DeviceProviders.register(); // an empty phone

        RestoreActivity restore = openFromDrawer();
        pick(restore, R.id.restore_calls_view, "calls-r.xml");
        pick(restore, R.id.restore_messages_view, "sms-r.xml");

        // Not yet the default SMS app: the phone takes the calls and refuses the messages, so the
        // screen asks for the role and restores again once it is granted.
        restore.findViewById(R.id.restore_restore_textView).performClick();
        // The tap only starts the service; the fixture then runs it.
        f.runStartedService();
        AppStart.settle();
        // All 3 calls land while the messages are refused.
        assertEquals(3, f.count("content://call_log/calls"));
        assertEquals(0, f.count("content://sms") + f.count("content://mms"));
        ScreenSupport.click(restore.getSupportFragmentManager(), "change_sms_app", DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(restore).getNextStartedActivityForResult();
        // The role request is sent for a result with request code 5000.
        assertEquals(5000, request.requestCode);
        f.holdSmsRole();
        // The role is granted before the result arrives, so the restore the screen starts again
        // can write the messages.
        shadowOf(restore).receiveResult(request.intent, Activity.RESULT_OK, null);

        // Run 0 checks the restore started after the grant; run 1 taps restore again and must
        // leave the same counts (3 calls, 3 SMS, 1 MMS with 2 parts), so restoring the same files
        // twice adds no duplicates.
        for (int run = 0; run < 2; run++) {
            if (run > 0) {
                restore.findViewById(R.id.restore_restore_textView).performClick();
            }
            f.runStartedService();
            AppStart.settle();
            assertEquals(3, f.count("content://call_log/calls"));
            assertEquals(3, f.count("content://sms"));
            assertEquals(1, f.count("content://mms"));
            assertEquals(2, f.count("content://mms/part"));
        }
    }

    @Test
    public void anIncomingMmsIsRestoredAtTheTimeZoneAdjustedDate() throws Exception {
        // Saves the default zone so finally can put it back for other tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            PreferenceHelper.setBooleanPreference(f.app, "adjust_timezone_restore", true);
            BackupFile backup = BackupViewActivitiesTest.writeBackup("sms-z.xml", "sms", "<smses count=\"1\">"
                    + BackupViewActivitiesTest.mms("+15551230001", 1700000400000L, 1, "Photo caption") + "</smses>");
            f.holdSmsRole();
            RestoreOptions options = new RestoreOptions();
            options.Sms = true;
            // Starts the restore directly, without the screen, with only messages selected.
            BackupRestoreService.startRestore(f.app, null, backup, options);
            f.runStartedService();

            try (Cursor mms = f.resolver().query(Uri.parse("content://mms"), null, null, null, null)) {
                assertTrue(mms.moveToFirst());
                // Tokyo is nine hours ahead, so the stored date is the backup time minus 9 ×
                // 3600000 ms, in seconds: (1700000400000 − 32400000) / 1000 = 1699968000.
                assertEquals((1700000400000L - 9 * 3600000L) / 1000, mms.getLong(mms.getColumnIndexOrThrow("date")));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void restoreWithNoFileChosenShowsTheAppsMessage() throws Exception {
        File empty = new File(f.app.getFilesDir(), "empty");
        empty.mkdirs();
        // An empty folder, given with a trailing slash, leaves the screen no backup to preselect.
        PreferenceHelper.setStringPreference(f.app, "backup_folder", empty.getAbsolutePath() + "/");

        RestoreActivity restore = openFromDrawer();
        restore.findViewById(R.id.restore_restore_textView).performClick();

        // With nothing chosen, the screen shows its own message in a dialog instead of restoring.
        assertEquals(restore.getString(R.string.select_at_least_one_file), latestDialogMessage());
        // No service was started.
        assertTrue(shadowOf(f.app).getNextStartedService() == null);
    }
}
