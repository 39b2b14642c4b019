/*
 * Checks that the backup settings screen and the compression screen change what later backups
 * write. openSettings builds the settings activity and finds its fragment by tag. openCompression
 * clicks that fragment's compression entry and builds the screen it starts. Each test changes
 * settings through the UI, runs a backup through the fixture, then inspects the written XML or
 * reads the zip back with BackupFileHelper and BackupContentHelper. Refused input shows its
 * message in the latest dialog, which latestMessage reads.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BackupPreferencesFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The backup settings screen and the compression screen, each changing what a backup writes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BackupOptionsScreensTest {
    /**
     * Supplies the app, the backup folder, seeded content and backup runs for each test.
     */
    private final BackupJobFixture f = new BackupJobFixture();

    private BackupPreferencesFragment openSettings() throws Exception {
        BackupPreferencesActivity settings = Robolectric.buildActivity(BackupPreferencesActivity.class).setup().get();
        AppStart.settle();
        return (BackupPreferencesFragment) settings.getSupportFragmentManager().findFragmentByTag("backup_preferences_fragment");
    }

    private CompressionActivity openCompression() throws Exception {
        BackupPreferencesFragment settings = openSettings();
        settings.findPreference("compression_preference").performClick();
        Intent next = Shadows.shadowOf(settings.requireActivity()).getNextStartedActivity();
        CompressionActivity activity = Robolectric.buildActivity(CompressionActivity.class, next).setup().get();
        AppStart.settle();
        return activity;
    }

    /**
     * Fills the password and confirmation fields without saving. The caller presses save.
     */
    private static void type(CompressionActivity activity, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.compression_password_editText)).setText(password);
        ((EditText) activity.findViewById(R.id.compression_confirm_password_editText)).setText(confirm);
    }

    private static String latestMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void mediaOffAndReadableDateOnChangeTheWrittenMessages() throws Exception {
        f.seed();
        BackupPreferencesFragment settings = openSettings();
        // Each click flips its switch from the state it starts in. The assertion below confirms
        // media backup ended up off.
        settings.findPreference("enable_media_backup").performClick();
        settings.findPreference("add_readable_date").performClick();
        assertFalse(PreferenceHelper.getBooleanPreference(f.app, "enable_media_backup"));

        f.backupNow("calls-o.xml", "sms-o.xml");
        // With media off, the image type is absent while the MMS text stays and the message
        // carries text_only="1". The readable_date attribute comes from the second switch.
        String xml = new String(Files.readAllBytes(new File(f.folder, "sms-o.xml").toPath()), "UTF-8");
        assertFalse(xml.contains("image/png"));
        assertTrue(xml.contains("mms text"));
        assertTrue(xml.contains("text_only=\"1\""));
        assertTrue(xml.contains("readable_date=\""));
    }

    @Test
    public void compressionWithPasswordGivesAZipThatReadsOnlyWithThatPassword() throws Exception {
        f.seed();
        CompressionActivity compression = openCompression();
        // Compression is switched on before encryption and the password. Save finishes the screen
        // only when the input passes validation, which the isFinishing check confirms.
        compression.findViewById(R.id.compression_switch).performClick();
        compression.findViewById(R.id.compression_encryption_switch).performClick();
        type(compression, "secret", "secret");
        compression.findViewById(R.id.compression_save_button).performClick();
        assertTrue(compression.isFinishing());

        CreateBackupActivity create = Robolectric.buildActivity(CreateBackupActivity.class).setup().get();
        AppStart.settle();
        // The create screen proposes a message file name. Once compression is saved it must end in
        // .xml.zip, and the backup runs under that exact name.
        String name = ((EditText) create.findViewById(R.id.create_backup_messages_editText)).getText().toString();
        assertTrue(name, name.endsWith(".xml.zip"));
        f.backupNow("calls-z.xml.zip", name);

        // Each read uses its own BackupFile from the fixture. The wrong-password result marks that
        // object through hasWrongPassword and does not carry into the read with the right
        // password.
        BackupFile wrong = f.file(name);
        assertFalse(BackupFileHelper.Instance().setFileDetails(f.app, wrong, "other"));
        assertTrue(wrong.hasWrongPassword());
        BackupFile right = f.file(name);
        assertTrue(BackupFileHelper.Instance().setFileDetails(f.app, right, "secret"));
        // The seeded content yields four records, counted once from the file details and once from
        // the export list.
        assertEquals(4, right.getRecordCount());
        assertEquals(4, BackupContentHelper.instance().getMessageListForExport(f.app, f.file(name), null, 0, 0, false).size());
    }

    @Test
    public void encryptionNeedsAPasswordAndAMatchingConfirmation() throws Exception {
        CompressionActivity compression = openCompression();
        compression.findViewById(R.id.compression_switch).performClick();
        compression.findViewById(R.id.compression_encryption_switch).performClick();
        // Saving with encryption on and both fields empty is refused with the enter-password
        // message.
        compression.findViewById(R.id.compression_save_button).performClick();
        assertEquals(compression.getString(R.string.please_enter_password_validation), latestMessage());

        // The confirmation differs only in letter case and is still refused as a mismatch, so the
        // comparison is case-sensitive.
        type(compression, "secret", "secreT");
        compression.findViewById(R.id.compression_save_button).performClick();
        assertEquals(compression.getString(R.string.password_mismatch), latestMessage());
        // Neither refusal finishes the screen or stores compression as enabled.
        assertFalse(compression.isFinishing());
        assertFalse(PreferenceHelper.getBooleanPreference(f.app, "compression_enabled"));
    }
}
