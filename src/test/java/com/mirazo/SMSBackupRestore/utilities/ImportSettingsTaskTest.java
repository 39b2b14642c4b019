/*
 * Drives the import screen's import-from-free path end to end: openImportScreen sets the free
 * app's installed version, the test registers FreeAppSettingsProviderStandIn with the settings and
 * backup folder to serve, clicks the import button, confirms the dialog and lets the background
 * work finish. Afterwards it checks the preferences the import wrote, the archive file copied into
 * the default backup folder and the result buttons shown. The other tests cover a version that
 * leaves the button disabled and an archive already present in the destination, which fails the
 * import without changing settings.
 */
package com.mirazo.SMSBackupRestore.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ImportExportSettingsActivity;
import com.mirazo.host.AppStart;
import com.mirazo.host.FreeAppSettingsProviderStandIn;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** "Import from free" copies the free app's settings and its archive file through its provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ImportSettingsTaskTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * The free app's package name is this host's own package name under Robolectric, so its
     * installed version is set on that package.
     */
    private Activity openImportScreen(int freeAppVersionCode) {
        // Robolectric's package entry for the host package is changed in place, before the
        // activity's setup reads it.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .versionCode = freeAppVersionCode;
        return Robolectric.buildActivity(ImportExportSettingsActivity.class).setup().get();
    }

    @Test
    public void importFromFreeAppCopiesSettingsAndArchiveFile() throws Exception {
        // The free app's folder lives in the cache directory, apart from the default backup folder
        // the import copies into.
        File freeFolder = new File(mApp.getCacheDir(), "free-app-backups");
        freeFolder.mkdirs();
        Files.write(new File(freeFolder, "sms-archive.xml").toPath(),
                "<smses count=\"0\" />".getBytes(StandardCharsets.UTF_8));
        String defaultFolder = BackupFileHelper.Instance().getDefaultBackupFolder(mApp);
        Map<String, String> settings = new HashMap<>();
        // Settings travel as strings; the checks below show backup_type read back as an int while
        // schedule_hour stays a string.
        settings.put("backup_folder", defaultFolder);
        settings.put("backup_type", "2");
        // Points at the folder holding sms-archive.xml, the file archive_messages_filename names.
        settings.put("last_used_backup_folder", freeFolder.getPath());
        settings.put("backup_text_messages", "true");
        settings.put("backup_call_logs", "false");
        settings.put("archive_messages_filename", "sms-archive.xml");
        settings.put("use_scheduled_backups", "true");
        settings.put("schedule_hour", "4");
        // The "On View" key comes back as the adjust_timezone_view preference, checked below.
        settings.put("On View", "true");
        settings.put("send_backup_dropbox", "true");
        FreeAppSettingsProviderStandIn.register(settings, freeFolder);

        // 1005600 enables the import button; the second test shows that 1005599 leaves it
        // disabled.
        Activity activity = openImportScreen(1005600);
        activity.findViewById(R.id.import_from_free_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the import's background work finish before the checks.
        AppStart.settle();

        assertEquals(defaultFolder, PreferenceHelper.getStringPreference(mApp, "backup_folder"));
        assertEquals(2, PreferenceHelper.getIntPreference(mApp, "backup_type"));
        assertEquals("sms-archive.xml", PreferenceHelper.getStringPreference(mApp, "archive_messages_filename"));
        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "use_scheduled_backups"));
        assertEquals("4", PreferenceHelper.getStringPreference(mApp, "schedule_hour"));
        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "adjust_timezone_view"));
        assertFalse(PreferenceHelper.getBooleanPreference(mApp, "backup_call_logs"));
        File copied = new File(defaultFolder, "sms-archive.xml");
        // The archive is copied byte for byte into the default folder.
        assertEquals("<smses count=\"0\" />", new String(Files.readAllBytes(copied.toPath()), StandardCharsets.UTF_8));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.import_export_result_layout).getVisibility());
        // With send_backup_dropbox set, the result offers the Dropbox button and keeps the folder
        // button hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.import_result_dropbox_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.import_result_folder_button).getVisibility());
    }

    @Test
    public void olderFreeAppLeavesTheImportButtonDisabled() {
        // One below the version the first test uses.
        Activity activity = openImportScreen(1005599);

        assertFalse(activity.findViewById(R.id.import_from_free_button).isEnabled());
    }

    @Test
    public void archiveFileAlreadyPresentFailsTheImportAndKeepsTheSettings() throws Exception {
        File freeFolder = new File(mApp.getCacheDir(), "free-app-backups");
        freeFolder.mkdirs();
        // The same archive name exists in both folders with different one-byte contents, so the
        // copy would overwrite.
        Files.write(new File(freeFolder, "calls-archive.xml").toPath(), new byte[]{1});
        File defaultFolder = new File(BackupFileHelper.Instance().getDefaultBackupFolder(mApp));
        defaultFolder.mkdirs();
        Files.write(new File(defaultFolder, "calls-archive.xml").toPath(), new byte[]{2});
        Map<String, String> settings = new HashMap<>();
        settings.put("backup_type", "2");
        settings.put("last_used_backup_folder", freeFolder.getPath());
        settings.put("backup_call_logs", "true");
        settings.put("calls_archive_filename", "calls-archive.xml");
        FreeAppSettingsProviderStandIn.register(settings, freeFolder);
        // Differs from the imported "2", so an applied import would show here.
        PreferenceHelper.setIntPreference(mApp, "backup_type", 1);

        Activity activity = openImportScreen(1005600);
        activity.findViewById(R.id.import_from_free_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        // The failed import leaves backup_type at 1 and the existing archive byte at 2, and shows
        // no result layout.
        assertEquals(1, PreferenceHelper.getIntPreference(mApp, "backup_type"));
        assertEquals(2, Files.readAllBytes(new File(defaultFolder, "calls-archive.xml").toPath())[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.import_export_result_layout).getVisibility());
    }
}
