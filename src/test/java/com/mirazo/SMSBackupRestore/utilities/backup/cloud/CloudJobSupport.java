/*
 * Helpers for the cloud job tests that put the app into a signed-in state and then drive its
 * screens and background work to an outcome. Drive sign-in is reproduced by writing the
 * preferences the setup screen would leave, while Dropbox and OneDrive sign-in go through their
 * setup screens and the sign-in helper classes. restoreMessagesFromTab and tabMessage open the
 * file browser on a cloud tab and use rowNames to wait for it to load; assertAttachedBackupFiles
 * compares emailed attachments with the files in the fixture's backup folder.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.DropboxSetupActivity;
import com.mirazo.SMSBackupRestore.activities.OneDriveSetupActivity;
import com.mirazo.SMSBackupRestore.activities.RestoreActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.fragments.BackupFileListFragmentBase;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.DriveServerStandIn;
import com.mirazo.host.GoogleSignInStandIn;
import com.mirazo.host.DropboxServerStandIn;
import com.mirazo.host.DropboxSignInStandIn;
import com.mirazo.host.GraphServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

/** Test support for the Drive, Dropbox and OneDrive jobs: signing in and waiting on the app's background work. */
public final class CloudJobSupport {
    private CloudJobSupport() {
    }

    /** What DriveSetupActivity leaves after logging in and saving a "Backups" folder; returns its id. */
    public static String signedInToDrive(BackupJobFixture f, DriveServerStandIn server) throws Exception {
        // The folder is created on DriveServerStandIn first, so its id can be stored as
        // drive_folder_id.
        String folderId = server.addFolder("Backups", "root");
        GoogleSignInStandIn.addAccount("someone@example.com");
        PreferenceHelper.setBooleanPreference(f.app, "drive_authenticated", true);
        PreferenceHelper.setStringPreference(f.app, "drive_account", "someone@example.com");
        PreferenceHelper.setStringPreference(f.app, "drive_folder", "Backups");
        PreferenceHelper.setStringPreference(f.app, "drive_folder_id", folderId);
        PreferenceHelper.setBooleanPreference(f.app, "send_backup_drive", true);
        PreferenceHelper.setBooleanPreference(f.app, "upload_wifi_only", false);
        // The helper is initialized last, once the account and folder preferences are written.
        GoogleDriveHelper.getInstance().initialize(f.app);
        return folderId;
    }

    /** Signs in on the Dropbox setup screen, as the user does, through the sign-in stand-in. */
    public static void signInToDropbox(DropboxServerStandIn server) throws InterruptedException {
        ActivityController<DropboxSetupActivity> setup = Robolectric.buildActivity(DropboxSetupActivity.class).setup();
        setup.get().findViewById(R.id.dropbox_authenticate_textView).performClick();
        // DropboxSignInStandIn completes the sign-in; pausing and resuming the screen then mimics
        // the user coming back to it.
        DropboxSignInStandIn.signIn(server);
        setup.pause().resume();
        // Waits until the screen shows the server's account email, meaning the sign-in has
        // finished.
        LocalServers.waitFor(() -> ((TextView) setup.get().findViewById(R.id.dropbox_user_textView)).getText().toString()
                .equals(DropboxServerStandIn.EMAIL));
        // The activity is torn down so it does not linger into the test's own steps.
        setup.pause().stop().destroy();
    }

    /** Logs in on the OneDrive setup screen with app-folder access, through the MSAL stand-in. */
    public static void signInToOneDrive() throws InterruptedException {
        ActivityController<OneDriveSetupActivity> setup = Robolectric.buildActivity(OneDriveSetupActivity.class).setup();
        // The authenticate link opens a dialog whose positive button starts the login.
        setup.get().findViewById(R.id.one_drive_authenticate_textView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServers.waitFor(() -> ((TextView) setup.get().findViewById(R.id.one_drive_user_textView)).getText().toString()
                .equals(GraphServerStandIn.EMAIL));
        setup.pause().stop().destroy();
    }

    /**
     * On the restore screen, picks the messages backup on a cloud tab of the file browser, restores
     * it and returns the names the tab listed.
     */
    public static <T extends BackupFileListFragmentBase> List<String> restoreMessagesFromTab(
            BackupJobFixture f, int tab, Class<T> type) throws Exception {
        f.holdSmsRole();
        // Registers disk stats for the app's data directory, 1000000 blocks with 500000 free and
        // available, so a free-space query there gets a value.
        ShadowStatFs.registerStats(new File(f.app.getApplicationInfo().dataDir), 1000000, 500000, 500000);
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        // Lets the restore screen's startup work finish before its location button is clicked.
        AppStart.settle();
        restore.findViewById(R.id.restore_first_time_local_backup_location_button).performClick();

        restore.findViewById(R.id.restore_messages_view).findViewById(R.id.selected_file_view_action_textView).performClick();
        // The file picker is launched for a result; Robolectric only records it, so its intent is
        // built into a SelectFileActivity by hand.
        ShadowActivity.IntentForResult request = shadowOf(restore).getNextStartedActivityForResult();
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class, request.intent).setup().get();
        select.switchBackupLocationTab(tab, false);
        T list = fileList(select, type);
        List<String> names = rowNames(list);
        ((ListView) list.getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // The first row in adapter order was clicked above; OK returns it as the picker's result.
        select.findViewById(R.id.file_list_activity_ok_button).performClick();
        // Hands the picker's result intent back to the restore screen, as Android delivers
        // onActivityResult.
        shadowOf(restore).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        restore.findViewById(R.id.restore_restore_textView).performClick();
        // The restore starts the service asynchronously, so this waits for its start intent before
        // running it.
        LocalServers.waitFor(() -> shadowOf(f.app).peekNextStartedService() != null);
        f.runStartedService();
        return names;
    }

    /** The message a cloud tab of the backup browser (View) shows once it has loaded. */
    public static <T extends BackupFileListFragmentBase> String tabMessage(int tab, Class<T> type) throws InterruptedException {
        // Built from a plain intent carrying only the FileOperation extra, unlike the restore
        // path, which reuses the restore screen's request.
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SelectFileActivity.class)
                        .putExtra("FileOperation", 3)).setup().get();
        select.switchBackupLocationTab(tab, false);
        T list = fileList(select, type);
        // Called only to wait until loading ends; the names are not used.
        rowNames(list);
        return ((TextView) list.getView().findViewById(R.id.file_list_empty_textView)).getText().toString();
    }

    /** Puts a file with the given content and date in a cloud server stand-in's folder. */
    public static void putFile(File folder, String name, String content, long lastModified) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Sets the file's modification time to the given date.
        file.setLastModified(lastModified);
    }

    /**
     * Checks that each message has the subject and that the messages' attachments together are the
     * named backup files, byte for byte.
     */
    public static void assertAttachedBackupFiles(BackupJobFixture f, List<MimeMessage> messages, String subject,
                                                 String names) throws Exception {
        // A TreeMap keeps names sorted, so keySet().toString() gives a fixed order such as
        // "[calls-a.xml, sms-a.xml]"; a name repeated in two messages keeps the last one's bytes.
        Map<String, byte[]> attachments = new TreeMap<>();
        for (MimeMessage message : messages) {
            assertEquals(subject, message.getSubject());
            Multipart parts = (Multipart) message.getContent();
            for (int i = 0; i < parts.getCount(); i++) {
                BodyPart part = parts.getBodyPart(i);
                // Parts without a file name, such as body text, are not attachments and are
                // skipped.
                if (part.getFileName() != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    part.getDataHandler().writeTo(bytes);
                    attachments.put(part.getFileName(), bytes.toByteArray());
                }
            }
        }
        // names must be given in that sorted, bracketed list form.
        assertEquals(names, attachments.keySet().toString());
        for (String name : attachments.keySet()) {
            // Each attachment must equal, byte for byte, the file of the same name in the
            // fixture's folder.
            assertArrayEquals(name, Files.readAllBytes(new File(f.folder, name).toPath()), attachments.get(name));
        }
    }

    /** The file list fragment of the given type that the screen shows. */
    public static <T extends BackupFileListFragmentBase> T fileList(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the type, or fails the test when the screen has none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The file names of a file list's rows, once it has loaded. */
    public static List<String> rowNames(BackupFileListFragmentBase fileList) throws InterruptedException {
        // Loading is over once the empty text is hidden or shows anything other than the loading
        // string, such as an error or no-files message.
        LocalServers.waitFor(() -> fileList.getView().findViewById(R.id.file_list_empty_textView).getVisibility() != android.view.View.VISIBLE
                || !((TextView) fileList.getView().findViewById(R.id.file_list_empty_textView)).getText().toString()
                .equals(fileList.getString(R.string.loading)));
        ListView list = fileList.getView().findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a BackupFile; only its file name is kept.
            names.add(((BackupFile) list.getAdapter().getItem(i)).getFileName());
        }
        // Sorted in natural order, so callers can compare lists whatever order the server listed
        // them in.
        names.sort(null);
        return names;
    }
}
