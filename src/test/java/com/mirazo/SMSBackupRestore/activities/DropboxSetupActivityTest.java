/*
 * Checks Dropbox setup against a local Dropbox server. The authenticate tap starts the sign-in,
 * DropboxSignInStandIn.signIn completes it for mServer, and the activity is paused and resumed so
 * it picks the sign-in up. The screen then shows the server's account email and the preferences
 * hold the login, after which the test button uploads one file that the server records.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.CloudJobSupport;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.LocalServers;
import com.mirazo.host.DropboxPinnedCertsStandIn;
import com.mirazo.host.DropboxServerStandIn;
import com.mirazo.host.DropboxSignInStandIn;
import com.mirazo.host.HostApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

/** Dropbox setup signs in through the SDK's AuthActivity and passes the test upload. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = DropboxPinnedCertsStandIn.class)
public class DropboxSetupActivityTest {
    private DropboxServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        // The server keeps its files in a new directory under the JVM temp directory, named with
        // nanoTime so separate runs do not share it.
        mServer = DropboxServerStandIn.start(new File(System.getProperty("java.io.tmpdir"), "dropbox-" + System.nanoTime()));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void signInThenTestUploadStoresTheTestFile() throws Exception {
        ActivityController<DropboxSetupActivity> controller = Robolectric.buildActivity(DropboxSetupActivity.class).setup();
        DropboxSetupActivity activity = controller.get();

        activity.findViewById(R.id.dropbox_authenticate_textView).performClick();
        DropboxSignInStandIn.signIn(mServer);
        controller.pause().resume();
        TextView user = activity.findViewById(R.id.dropbox_user_textView);
        // The account lookup finishes in the background; waiting until the user view shows the
        // server's email means the login preferences were written before they are checked.
        LocalServers.waitFor(() -> DropboxServerStandIn.EMAIL.equals(user.getText().toString()));

        assertTrue(PreferenceHelper.getBooleanPreference(activity, "dropbox_authenticated"));
        assertEquals(DropboxServerStandIn.EMAIL, PreferenceHelper.getStringPreference(activity, "dropbox_account"));

        activity.findViewById(R.id.dropbox_test_button).performClick();
        // Passing null means there is no earlier dialog to skip, so the first message dialog is
        // returned; afterwards the server must hold only BackupRestoreTest.txt.
        assertEquals(activity.getString(R.string.upload_test_successful), LocalServers.awaitDialogMessage(null));
        assertEquals(Collections.singletonList("BackupRestoreTest.txt"), mServer.fileNames());
    }
}
