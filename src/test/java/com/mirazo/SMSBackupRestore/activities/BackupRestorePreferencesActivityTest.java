/*
 * Walks the settings hub built fresh in setUp. Each entry must start its own screen, and switches
 * on those screens must store their new state under the same key. The analytics test counts logged
 * events whose action parameter marks a hub opening, then builds extra hub activities to see when
 * a new one is logged. The about entries open a privacy page, whose loaded address is checked, and
 * the open-source licence list.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings hub opens each settings screen, and those screens save; analytics opt-in; about. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BackupRestorePreferencesActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private BackupRestorePreferencesActivity mHub;

    @Before
    public void setUp() throws Exception {
        mHub = Robolectric.buildActivity(BackupRestorePreferencesActivity.class).setup().get();
        AppStart.settle();
    }

    private static PreferenceFragmentCompat preferences(Activity activity) {
        // The hub and every screen it opens keep their preference fragment in the same container
        // id, so one lookup serves all of them.
        return (PreferenceFragmentCompat) ((CustomActionBarActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.preference_activity_fragment_container);
    }

    /** Clicks the hub's entry and opens the screen it starts. */
    private Activity open(String key, Class<? extends Activity> screen) throws Exception {
        Preference entry = preferences(mHub).findPreference(key);
        entry.performClick();
        Intent intent = shadowOf(mHub).getNextStartedActivity();
        // The key is the assertion message, so a failure names the entry that started the wrong
        // screen.
        assertEquals(key, screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppStart.settle();
        return activity;
    }

    /** Flips a switch of the screen and checks the setting stored under its key. */
    private void flipAndCheckSaved(Activity screen, String key) {
        TwoStatePreference toggle = preferences(screen).findPreference(key);
        // The stored value is read with the switch's shown state as the default, since the key may
        // not be stored yet. After the click it must differ from before and match the switch.
        boolean before = PreferenceHelper.getBooleanPreference(mApp, key, toggle.isChecked());
        toggle.performClick();
        assertNotEquals(key, before, PreferenceHelper.getBooleanPreference(mApp, key, before));
        assertEquals(key, toggle.isChecked(), PreferenceHelper.getBooleanPreference(mApp, key));
    }

    @Test
    public void eachEntryOpensItsScreenAndTheScreensSave() throws Exception {
        flipAndCheckSaved(open("backup_preferences", BackupPreferencesActivity.class), "add_contact_names");
        flipAndCheckSaved(open("backup_location_selection", BackupLocationPreferencesActivity.class), "upload_charging_only");
        Activity timezone = open("adjust_timezone", TimezonePreferencesActivity.class);
        // The three time-zone switches are flipped one after another on the same screen instance.
        for (String key : new String[]{"adjust_timezone_backup", "adjust_timezone_view", "adjust_timezone_restore"}) {
            flipAndCheckSaved(timezone, key);
        }
        // These screens are only checked to start and build without error.
        open("schedule_preferences", ScheduleSettingsActivity.class);
        open("password_preferences", PasswordSettingsActivity.class);
        open("import_export_settings", ImportExportSettingsActivity.class);
        open("language_preferences", LanguageSelectionActivity.class);
    }

    /** How often the app reported opening the settings hub, which it does on each opening. */
    private static int hubOpenings(FirebaseAnalytics analytics) {
        int count = 0;
        for (FirebaseAnalytics.LoggedEvent event : analytics.getLoggedEvents()) {
            // Events without parameters are skipped. Each event whose action is Preference
            // Configuration counts once.
            count += event.params != null && "Preference Configuration".equals(event.params.getString("action")) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theAppReportsItsEventsOnlyWhileTheUserHasOptedIn() throws Exception {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(mApp);
        // Counts are compared against this baseline because the shared analytics log already holds
        // whatever was logged before this point.
        int reported = hubOpenings(analytics);
        Robolectric.buildActivity(BackupRestorePreferencesActivity.class).setup();
        assertEquals(reported, hubOpenings(analytics)); // off from the start until the user opts in

        // The click turns the opt-in switch on, and the next hub built must log exactly one more
        // opening. The second click turns it off again, and a hub built after that adds nothing.
        preferences(mHub).findPreference("google_analytics_pref").performClick();
        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "google_analytics_pref"));
        Robolectric.buildActivity(BackupRestorePreferencesActivity.class).setup();
        assertEquals(reported + 1, hubOpenings(analytics));

        preferences(mHub).findPreference("google_analytics_pref").performClick();
        Robolectric.buildActivity(BackupRestorePreferencesActivity.class).setup();
        assertEquals(reported + 1, hubOpenings(analytics));
    }

    @Test
    public void aboutEntriesOpenThePrivacyPolicyAndTheLicences() throws Exception {
        Activity privacy = open("privacy_policy", PrivacyPolicyActivity.class);
        WebView page = privacy.findViewById(R.id.privacy_policy_webView);
        // The privacy screen's web view must have loaded the policy page address.
        assertEquals("https://support.example/privacy-policy/", shadowOf(page).getLastLoadedUrl());
        open("licenses", OssLicensesMenuActivity.class);
    }
}
