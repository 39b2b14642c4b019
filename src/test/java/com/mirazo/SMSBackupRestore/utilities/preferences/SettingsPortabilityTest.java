/*
 * Drives ImportExportSettingsActivity through its export and import buttons, answering each file
 * picker with a file in the cache folder, then checks that the portable settings come back while
 * the device-only password does not. A second test feeds SettingsPortability.applyFromJson
 * documents it must refuse and checks that nothing reaches the preferences.
 */
package com.mirazo.SMSBackupRestore.utilities.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ImportExportSettingsActivity;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Settings exported to a JSON file by ImportExportSettingsActivity come back on import. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SettingsPortabilityTest {

    /**
     * Clicks the button, checks that it asked for the expected picker action, answers as if the
     * user picked the file, then waits for the work the answer starts to finish.
     */
    private static void pickFile(Activity activity, int buttonId, String action, File file) throws Exception {
        activity.findViewById(buttonId).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppStart.settle();
    }

    @Test
    public void exportThenImportRestoresPortableSettingsOnly() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        PreferenceHelper.setStringPreference(context, "schedule_hour", "5");
        PreferenceHelper.setBooleanPreference(context, "backup_call_logs", false);
        // The password is device-only, so it must not come back from the file.
        PreferenceHelper.setStringPreference(context, "password", "device-only");
        File file = new File(context.getCacheDir(), "settings.json");

        Activity activity = Robolectric.buildActivity(ImportExportSettingsActivity.class).setup().get();
        pickFile(activity, R.id.import_export_export_button, Intent.ACTION_CREATE_DOCUMENT, file);
        assertTrue(file.length() > 0);

        // Clearing every setting before the import means anything found afterwards came from the
        // file.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        pickFile(activity, R.id.import_export_import_button, Intent.ACTION_OPEN_DOCUMENT, file);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation dialog's OK button starts the import, and settle lets that finish
        // before the checks.
        AppStart.settle();

        assertEquals("5", PreferenceHelper.getStringPreference(context, "schedule_hour"));
        // The stored false must be told apart from a missing key, whose default here would be
        // true, so existence is checked first.
        assertTrue(PreferenceHelper.preferenceExists(context, "backup_call_logs"));
        assertFalse(PreferenceHelper.getBooleanPreference(context, "backup_call_logs", true));
        assertFalse(PreferenceHelper.preferenceExists(context, "password"));
    }

    @Test
    public void importRejectsForeignDocumentAndWritesNothing() {
        Application context = RuntimeEnvironment.getApplication();
        // A well-formed document whose format is not the expected one fails, as does text that is
        // not JSON at all, and neither writes schedule_hour.
        assertFalse(SettingsPortability.applyFromJson(context,
                "{\"format\":\"other\",\"version\":1,\"settings\":{\"schedule_hour\":\"9\"}}").IsSuccessful);
        assertFalse(SettingsPortability.applyFromJson(context, "not json").IsSuccessful);
        assertFalse(PreferenceHelper.preferenceExists(context, "schedule_hour"));
    }
}
