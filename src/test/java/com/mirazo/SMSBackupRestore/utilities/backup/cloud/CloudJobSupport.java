package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import com.mirazo.host.AppStart;
import com.mirazo.host.DropboxServerStandIn;
import com.mirazo.host.DropboxSignInStandIn;
import com.mirazo.host.GraphServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test support for the Dropbox and OneDrive jobs: waiting on the app's background work. */
public final class CloudJobSupport {
    private CloudJobSupport() {
    }

    /** Runs the main looper until the condition holds, at most 60 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The message of the newest showing dialog, once there is one other than previous. */
    public static String dialogMessage(Dialog previous) throws InterruptedException {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null || dialog == previous ? null : dialog.findViewById(android.R.id.message);
            return message != null && dialog.isShowing() && message.getText().length() > 0;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Signs in on the Dropbox setup screen, as the user does, through the sign-in stand-in. */
    public static void signInToDropbox(DropboxServerStandIn server) throws InterruptedException {
        ActivityController<DropboxSetupActivity> setup = Robolectric.buildActivity(DropboxSetupActivity.class).setup();
        setup.get().findViewById(R.id.dropbox_authenticate_textView).performClick();
        DropboxSignInStandIn.signIn(server);
        setup.pause().resume();
        waitFor(() -> ((TextView) setup.get().findViewById(R.id.dropbox_user_textView)).getText().toString()
                .equals(DropboxServerStandIn.EMAIL));
        setup.pause().stop().destroy();
    }

    /** Logs in on the OneDrive setup screen with app-folder access, through the MSAL stand-in. */
    public static void signInToOneDrive() throws InterruptedException {
        ActivityController<OneDriveSetupActivity> setup = Robolectric.buildActivity(OneDriveSetupActivity.class).setup();
        setup.get().findViewById(R.id.one_drive_authenticate_textView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((TextView) setup.get().findViewById(R.id.one_drive_user_textView)).getText().toString()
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
        ShadowStatFs.registerStats(new File(f.app.getApplicationInfo().dataDir), 1000000, 500000, 500000);
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        AppStart.settle();
        restore.findViewById(R.id.restore_first_time_local_backup_location_button).performClick();

        restore.findViewById(R.id.restore_messages_view).findViewById(R.id.selected_file_view_action_textView).performClick();
        ShadowActivity.IntentForResult request = shadowOf(restore).getNextStartedActivityForResult();
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class, request.intent).setup().get();
        select.switchBackupLocationTab(tab, false);
        T list = fileList(select, type);
        List<String> names = rowNames(list);
        ((ListView) list.getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        select.findViewById(R.id.file_list_activity_ok_button).performClick();
        shadowOf(restore).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        restore.findViewById(R.id.restore_restore_textView).performClick();
        waitFor(() -> shadowOf(f.app).peekNextStartedService() != null);
        f.runStartedService();
        return names;
    }

    /** The message a cloud tab of the backup browser (View) shows once it has loaded. */
    public static <T extends BackupFileListFragmentBase> String tabMessage(int tab, Class<T> type) throws InterruptedException {
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SelectFileActivity.class)
                        .putExtra("FileOperation", 3)).setup().get();
        select.switchBackupLocationTab(tab, false);
        T list = fileList(select, type);
        rowNames(list);
        return ((TextView) list.getView().findViewById(R.id.file_list_empty_textView)).getText().toString();
    }

    /** The file list fragment of the given type that the screen shows. */
    public static <T extends BackupFileListFragmentBase> T fileList(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The file names of a file list's rows, once it has loaded. */
    public static List<String> rowNames(BackupFileListFragmentBase fileList) throws InterruptedException {
        waitFor(() -> fileList.getView().findViewById(R.id.file_list_empty_textView).getVisibility() != android.view.View.VISIBLE
                || !((TextView) fileList.getView().findViewById(R.id.file_list_empty_textView)).getText().toString()
                .equals(fileList.getString(R.string.loading)));
        ListView list = fileList.getView().findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((BackupFile) list.getAdapter().getItem(i)).getFileName());
        }
        names.sort(null);
        return names;
    }
}
