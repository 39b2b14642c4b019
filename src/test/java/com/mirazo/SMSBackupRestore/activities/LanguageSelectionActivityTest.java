/*
 * Runs LanguageSelectionActivity through picking a row and confirming it, then checks the stored
 * preferences and the restart. chooseRow builds the screen, clicks a list row and presses the
 * confirm dialog's positive button, settling after each step so the dialog and its result are in
 * place. Row 1 stores English and restarts the home screen as a new task; row 0 removes any stored
 * choice.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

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

/** The chosen language is stored, the app restarts, and LanguageHelper applies it to screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class LanguageSelectionActivityTest {
    /**
     * The test application, whose preferences the screen reads and writes.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    private LanguageSelectionActivity chooseRow(int position) throws Exception {
        LanguageSelectionActivity activity = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        AppStart.settle();
        ListView list = activity.findViewById(android.R.id.list);
        // Passes the row's own view, so the click listener gets a real item view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppStart.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        return activity;
    }

    @Test
    public void choosingEnglishStoresItAndRestartsFromTheHomeScreen() throws Exception {
        LanguageSelectionActivity activity = chooseRow(1);

        assertEquals("en", PreferenceHelper.getStringPreference(mApp, "selected_language"));
        assertEquals("English", PreferenceHelper.getStringPreference(mApp, "selected_language_name"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK removes the old screens, so they are rebuilt in the chosen
        // language.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStoredLanguageIsAppliedAndTheDeviceLanguageChoiceRemovesIt() throws Exception {
        PreferenceHelper.setStringPreference(mApp, "selected_language", "pt_BR");
        PreferenceHelper.setStringPreference(mApp, "selected_language_name", "Português");

        LanguageSelectionActivity activity = chooseRow(0);

        // The locale was applied when the screen was built, while pt_BR was still stored; the tag
        // form uses a hyphen.
        assertEquals("pt-BR", activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        // Row 0 is the device-language choice, which deletes both keys instead of storing a value.
        assertFalse(PreferenceHelper.preferenceExists(mApp, "selected_language"));
        assertFalse(PreferenceHelper.preferenceExists(mApp, "selected_language_name"));
    }
}
