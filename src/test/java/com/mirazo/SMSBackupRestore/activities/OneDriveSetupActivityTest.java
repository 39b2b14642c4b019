/*
 * Runs OneDriveSetupActivity end to end against mServer, a local Graph server started per test
 * with MsalStandIn installed for it. The test logs in and waits for the user's email. It opens
 * SelectFileActivity from the activity's for-result request and picks the Backups folder. The
 * result goes back to the setup screen, and then an upload test and the save run. It checks the
 * test file reached Backups and that saving stores the folder's name, id and access-only flag as
 * preferences. LocalServers waits on work that finishes off the main thread.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.OneDriveFileListFragment;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudJobSupport;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.LocalServers;
import com.mirazo.host.GraphServerStandIn;
import com.mirazo.host.HostApplication;
import com.mirazo.host.MsalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** OneDrive setup logs in, picks a folder and passes the test upload. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class OneDriveSetupActivityTest {
    /**
     * Started in setUp and stopped in tearDown; its files live under a temp folder unique to each
     * run.
     */
    private GraphServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        // System.nanoTime in the folder name keeps each run's server files apart from earlier
        // runs.
        mServer = GraphServerStandIn.start(new File(System.getProperty("java.io.tmpdir"), "graph-" + System.nanoTime()));
        // Installed after the server starts, so login in the activity resolves against this run's
        // server.
        MsalStandIn.install(mServer);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void logInPickAFolderAndTestUpload() throws Exception {
        // A Backups folder in the app folder gives the picker exactly one row to choose.
        File backups = new File(mServer.appFolder(), "Backups");
        backups.mkdirs();
        OneDriveSetupActivity setup = Robolectric.buildActivity(OneDriveSetupActivity.class).setup().get();

        // Authenticating shows a dialog; its positive button goes on with the login.
        setup.findViewById(R.id.one_drive_authenticate_textView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView user = setup.findViewById(R.id.one_drive_user_textView);
        // Login completes in the background, so the test polls until the user view shows the
        // server's email.
        LocalServers.waitFor(() -> GraphServerStandIn.EMAIL.equals(user.getText().toString()));

        setup.findViewById(R.id.one_drive_change_folder_textView).performClick();
        // Changing the folder starts an activity for result. The test builds SelectFileActivity
        // from that request and later delivers its result back by hand.
        ShadowActivity.IntentForResult request = shadowOf(setup).getNextStartedActivityForResult();
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class, request.intent).setup().get();
        OneDriveFileListFragment list = CloudJobSupport.fileList(select, OneDriveFileListFragment.class);
        assertEquals(Arrays.asList("Backups"), CloudJobSupport.rowNames(list));
        ((ListView) list.getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        CloudJobSupport.rowNames(list);
        list.getView().findViewById(R.id.file_list_configure_button).performClick();
        // The picker's result intent goes back to the setup screen as an OK result for the
        // original request.
        shadowOf(setup).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        setup.findViewById(R.id.one_drive_test_button).performClick();
        assertEquals(setup.getString(R.string.upload_test_successful), LocalServers.awaitDialogMessage(null));
        // The upload test leaves exactly one file, BackupRestoreTest.txt, in the chosen folder.
        assertEquals(Collections.singletonList("BackupRestoreTest.txt"), GraphServerStandIn.fileNames(backups));

        // Saving closes the screen and stores the folder's name, the server's id for it and the
        // access-only flag.
        setup.findViewById(R.id.one_drive_save_button).performClick();
        assertTrue(setup.isFinishing());
        assertEquals("Backups", PreferenceHelper.getStringPreference(setup, "one_drive_folder"));
        assertEquals(mServer.idOf(backups), PreferenceHelper.getStringPreference(setup, "one_drive_folder_id"));
        assertTrue(PreferenceHelper.getBooleanPreference(setup, "one_drive_folder_access_only"));
    }
}
