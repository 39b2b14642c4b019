/*
 * Tests the WebDAV setup screen against the local WebDAV server that LocalServers points to. fill
 * enters the server URL, folder, user and a given password. The test button uploads a test file
 * and shows the outcome in a dialog, which LocalServers.awaitDialogMessage waits for. With the
 * right password, the upload lands, and save closes the screen with RESULT_OK and stores the
 * settings. With a wrong one, the dialog reports invalid credentials and no file reaches the
 * server.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;


import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.LocalServers;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** WebDAV setup against the local Apache mod_dav server (servers/servers.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WebDavSetupActivityTest {
    private WebDavSetupActivity mActivity;

    @Before
    public void setUp() {
        // The server's state is cleared before each test, so file checks see only what this test
        // uploaded.
        LocalServers.clear();
        mActivity = Robolectric.buildActivity(WebDavSetupActivity.class).setup().get();
    }

    private void fill(String password) {
        ((EditText) mActivity.findViewById(R.id.webdav_server_editText)).setText(LocalServers.webDavUrl());
        ((EditText) mActivity.findViewById(R.id.webdav_folder_editText)).setText(LocalServers.WEBDAV_FOLDER);
        ((EditText) mActivity.findViewById(R.id.webdav_username_editText)).setText(LocalServers.get("webdav.user"));
        ((EditText) mActivity.findViewById(R.id.webdav_password_editText)).setText(password);
    }

    @Test
    public void theTestUploadReachesTheServerAndSaveStoresTheSettings() throws Exception {
        fill(LocalServers.get("webdav.password"));
        mActivity.findViewById(R.id.webdav_test_button).performClick();

        // The test upload runs off the main thread, so the dialog message is awaited rather than
        // read right after the click.
        assertEquals(mActivity.getString(R.string.upload_test_successful), LocalServers.awaitDialogMessage(null));
        // A successful test leaves Test.txt in the server's WebDAV folder.
        assertTrue(new File(LocalServers.webDavFolder(), "Test.txt").isFile());

        mActivity.findViewById(R.id.webdav_save_button).performClick();

        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(LocalServers.webDavUrl(), PreferenceHelper.getStringPreference(mActivity, "web_dav_url"));
        // The folder is saved as "/webdav", the value fill entered from
        // LocalServers.WEBDAV_FOLDER.
        assertEquals("/webdav", PreferenceHelper.getStringPreference(mActivity, "web_dav_folder"));
        // The password is stored through the secure preference helper and read back through it,
        // not as a plain string preference.
        assertEquals(LocalServers.get("webdav.password"), PreferenceHelper.getSecureStringPreference(mActivity, "web_dav_password"));
    }

    @Test
    public void aWrongPasswordShowsTheInvalidCredentialsMessage() throws Exception {
        fill("not-the-password");
        mActivity.findViewById(R.id.webdav_test_button).performClick();

        String message = LocalServers.awaitDialogMessage(null);
        // The error message contains the invalid-credentials text rather than being equal to it.
        assertTrue(message, message.contains(mActivity.getString(R.string.invalid_username_or_password)));
        // A rejected login leaves the server's WebDAV folder with no files.
        assertTrue(LocalServers.webDavFiles().isEmpty());
    }
}
