/*
 * Checks the local backup browser, the email and send actions and the delete screen, all reached
 * from the home screen's drawer, against two small backups written into the fixture's folder. Each
 * test writes the files first, then opens its screen through fromDrawer, which asserts the target
 * class before building it. The file rows fill in the background inside a LocalFileListFragment,
 * so tap waits for the named row before clicking it. Email and send each open a second
 * SelectFileActivity for picking a file. Tapping a file there starts a chooser whose stream URI
 * must read back the file's exact bytes.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.LocalFileListFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudJobSupport;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Browse local backups, email or share one, "Manage space" deletes the chosen files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BackupFileScreensTest {
    /**
     * Supplies the backup folder and a content resolver for reading shared URIs. JUnit makes a new
     * test instance for each test, so every test gets a fresh fixture.
     */
    private final BackupJobFixture f = new BackupJobFixture();

    /**
     * Writes one call backup and one message backup, each with a single record. The list then has
     * exactly two entries, and deleting one leaves the other to check.
     */
    private void writeBackups() throws Exception {
        try (FileWriter w = new FileWriter(new File(f.folder, "calls-1.xml"))) {
            w.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<calls count=\"1\" backup_date=\"1700000900000\">"
                    + "<call number=\"+15551230001\" duration=\"30\" date=\"1700000100000\" type=\"1\" /></calls>");
        }
        try (FileWriter w = new FileWriter(new File(f.folder, "sms-1.xml"))) {
            w.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<smses count=\"1\" backup_date=\"1700000900000\">"
                    + "<sms protocol=\"0\" address=\"+15551230001\" date=\"1700000100000\" type=\"1\" body=\"Hi\" read=\"1\" /></smses>");
        }
    }

    /** Opens a drawer item from the home screen and builds the screen it starts. */
    private static <T extends FragmentActivity> T fromDrawer(int item, Class<T> screen) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        // Clearing drops anything the home screen started during its own set-up, so the next
        // started activity is the one the drawer item opens.
        shadowOf(main).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.drawer_navigationView)).getMenu().performIdentifierAction(item, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppStart.settle();
        return activity;
    }

    /**
     * Finds the local tab's fragment and returns its list. The fragment's view must already exist,
     * so the screen has to be set up first.
     */
    private static ListView localList(FragmentActivity activity) {
        return CloudJobSupport.fileList(activity, LocalFileListFragment.class).getView().findViewById(android.R.id.list);
    }

    /**
     * Collects each adapter row's file name. Every item must be a BackupFile, or the cast throws.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((BackupFile) list.getAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    /** Taps the file's row once the tab's background listing shows it. */
    private static void tap(ListView list, String name) throws Exception {
        // Settles up to 20 times while the name is absent. If it never shows, indexOf gives -1 and
        // the click goes to position -1.
        for (int wait = 0; wait < 20 && !names(list).contains(name); wait++) {
            AppStart.settle();
        }
        int i = names(list).indexOf(name);
        list.performItemClick(null, i, i);
    }

    @Test
    public void viewListsTheLocalBackupsAndOpensOne() throws Exception {
        writeBackups();
        SelectFileActivity select = fromDrawer(R.id.drawer_view_menu, SelectFileActivity.class);
        ListView list = localList(select);
        assertEquals(2, names(list).size());
        assertTrue(names(list).containsAll(Arrays.asList("calls-1.xml", "sms-1.xml")));

        tap(list, "calls-1.xml");
        Intent opened = shadowOf(select).getNextStartedActivity();
        assertEquals(CallsSummaryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("calls-1.xml", ((BackupFile) opened.getSerializableExtra("CurrentBackupFile")).getFileName());
    }

    @Test
    public void emailAndSendFromTheMenuStartAnIntentCarryingTheFile() throws Exception {
        writeBackups();
        SelectFileActivity select = fromDrawer(R.id.drawer_view_menu, SelectFileActivity.class);
        // The two menu items are paired by index with the MIME type their send intent must carry,
        // "message/rfc822" for email and "application/octet-stream" for send.
        int[] items = {R.id.select_file_menu_email, R.id.select_file_menu_send};
        String[] types = {"message/rfc822", "application/octet-stream"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(select).clickMenuItem(items[i]);
            Intent pickIntent = shadowOf(select).getNextStartedActivity();
            // The menu item does not act on this list. It starts another SelectFileActivity with
            // FileOperation set to 1, and that intent builds the picking screen.
            assertEquals(1, pickIntent.getIntExtra("FileOperation", 0));
            SelectFileActivity pick = Robolectric.buildActivity(SelectFileActivity.class, pickIntent).setup().get();
            AppStart.settle();
            tap(localList(pick), "sms-1.xml");

            Intent chooser = shadowOf(pick).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(types[i], send.getType());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            try (InputStream in = f.resolver().openInputStream(stream)) {
                // Compares every byte on disk with what the stream URI serves, so a shortened or
                // altered share fails.
                assertTrue(Arrays.equals(Files.readAllBytes(new File(f.folder, "sms-1.xml").toPath()), in.readAllBytes()));
            }
        }
    }

    @Test
    public void manageSpaceDeletesTheChosenFiles() throws Exception {
        writeBackups();
        DeleteFilesActivity delete = fromDrawer(R.id.drawer_manage_space_menu, DeleteFilesActivity.class);
        tap(localList(delete), "sms-1.xml");
        delete.findViewById(R.id.file_list_activity_ok_button).performClick();
        AppStart.settle();
        // Deletion is confirmed through a dialog fragment tagged confirm_delete_files. Its
        // positive button runs the deletion, and the settle after it lets that work finish before
        // the files are checked.
        DialogFragment confirm = (DialogFragment) delete.getSupportFragmentManager().findFragmentByTag("confirm_delete_files");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        // Only the tapped file is gone, and the other backup in the same folder stays.
        assertFalse(new File(f.folder, "sms-1.xml").exists());
        assertTrue(new File(f.folder, "calls-1.xml").exists());
        TextView title = ScreenSupport.await(() -> { // the result dialog, after the untitled confirmation
            TextView shown = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
            return shown != null && shown.length() > 0 ? shown : null;
        });
        // The expected title is the operation_completed format filled with the delete_backups
        // string.
        assertEquals(delete.getString(R.string.operation_completed, delete.getString(R.string.delete_backups)),
                title.getText().toString());
    }
}
