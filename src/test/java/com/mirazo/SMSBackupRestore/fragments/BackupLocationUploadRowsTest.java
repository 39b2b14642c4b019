/*
 * Robolectric tests for the WebDAV and email switches on the backup-location settings screen.
 * open() builds BackupLocationPreferencesActivity and finds a switch by key. turnOnAndLeaveSetup()
 * clicks the switch and checks that a setup screen was started for a result with upload_enabled
 * set. It then builds that screen from the same intent, backs out of it, and feeds its result code
 * back to the settings activity. Both helpers share mActivity, so open() must run before
 * turnOnAndLeaveSetup(). Each test checks the switch on screen and the stored boolean preference,
 * because either could disagree with the other.
 */
package com.mirazo.SMSBackupRestore.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupLocationPreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.activities.EmailSetupActivity;
import com.mirazo.SMSBackupRestore.activities.WebDavSetupActivity;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.LocalServers;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The WebDAV and email switches of the backup-location settings open their setup and stay on only when it succeeds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BackupLocationUploadRowsTest {
    /**
     * Set by open() and read by turnOnAndLeaveSetup(); it stays null until open() has run.
     */
    private BackupLocationPreferencesActivity mActivity;

    /** Turns the switch on, runs the setup screen it opens, leaves it with Back and hands back its result. */
    private void turnOnAndLeaveSetup(TwoStatePreference upload, Class<? extends CustomActionBarActivity> screen) throws Exception {
        upload.performClick();
        ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        assertTrue(request.intent.getBooleanExtra("upload_enabled", false));
        // The setup screen is built from the captured intent, so it receives the same
        // upload_enabled extra the settings screen sent.
        CustomActionBarActivity setup = Robolectric.buildActivity(screen, request.intent).setup().get();
        setup.getOnBackPressedDispatcher().onBackPressed();
        // Back has to finish the setup screen; otherwise no result code would be set for the next
        // step to pass along.
        assertTrue(setup.isFinishing());
        // Whatever code the setup screen set on Back goes back with no data intent, as if the
        // system had delivered the result.
        shadowOf(mActivity).receiveResult(request.intent, shadowOf(setup).getResultCode(), null);
        // Settling here lets the settings screen finish handling the result before the caller
        // checks the switch.
        AppStart.settle();
    }

    private TwoStatePreference open(String key) throws Exception {
        mActivity = Robolectric.buildActivity(BackupLocationPreferencesActivity.class).setup().get();
        AppStart.settle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.preference_activity_fragment_container);
        // findPreference returns null for an unknown key, and the tests would then fail at the
        // click.
        return fragment.findPreference(key);
    }

    @Test
    public void theWebDavSwitchGoesBackOffWithoutSettingsAndStaysOnWithThem() throws Exception {
        TwoStatePreference webDav = open("send_backup_web_dav");

        // No WebDAV settings are saved yet, so leaving setup with Back must turn the switch back
        // off.
        turnOnAndLeaveSetup(webDav, WebDavSetupActivity.class);
        assertFalse(webDav.isChecked());
        assertFalse(PreferenceHelper.getBooleanPreference(mActivity, "send_backup_web_dav"));

        // With settings saved, the identical Back-out must now leave the switch and its preference
        // on.
        LocalServers.saveWebDavSettings(LocalServers.get("webdav.password"));
        turnOnAndLeaveSetup(webDav, WebDavSetupActivity.class);
        assertTrue(webDav.isChecked());
        assertTrue(PreferenceHelper.getBooleanPreference(mActivity, "send_backup_web_dav"));
    }

    @Test
    public void theEmailSwitchGoesBackOffWithoutSettings() throws Exception {
        TwoStatePreference email = open("send_backup_email");

        // Only the no-settings case is covered for email: leaving setup must switch it back off.
        turnOnAndLeaveSetup(email, EmailSetupActivity.class);
        assertFalse(email.isChecked());
        assertFalse(PreferenceHelper.getBooleanPreference(mActivity, "send_backup_email"));
    }
}
