/*
 * Tests the drawer on MainActivity and the preference screens built on CustomActionBarActivity.
 * The first test taps each drawer item, builds the started screen from its intent and looks up one
 * known preference key in that screen's fragment. The second test switches use_dark_theme on and
 * expects the same controller to hold a new activity with the dark style.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.google.android.material.navigation.NavigationView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The drawer opens Settings, Tools and Help with their preference screens; dark theme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class CustomActionBarActivityTest {
    /**
     * The Robolectric application whose preferences the dark-theme test reads after the switch is
     * toggled.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Each of these screens hosts its PreferenceFragmentCompat in
     * preference_activity_fragment_container, so one lookup serves all three.
     */
    private static PreferenceFragmentCompat preferences(CustomActionBarActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.preference_activity_fragment_container);
    }

    @Test
    public void drawerItemsOpenSettingsToolsAndHelpWithTheirPreferenceScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        NavigationView navigation = main.findViewById(R.id.drawer_navigationView);
        // The three arrays are read with the same index: the drawer item, the screen it must
        // start, and a key that only has to exist on that screen.
        int[] items = {R.id.drawer_settings_menu, R.id.drawer_tools_menu, R.id.drawer_help_menu};
        Class<?>[] screens = {BackupRestorePreferencesActivity.class, ToolsPreferenceActivity.class, HelpFeedbackPreferencesActivity.class};
        String[] keys = {"use_dark_theme", "delete_duplicates", "contact_developer"};

        for (int i = 0; i < items.length; i++) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            CustomActionBarActivity screen = (CustomActionBarActivity) Robolectric
                    .buildActivity(screens[i].asSubclass(CustomActionBarActivity.class), intent).setup().get();
            AppStart.settle();
            // The key is passed as the message, so a failure names the missing preference.
            assertNotNull(keys[i], preferences(screen).findPreference(keys[i]));
        }
    }

    @Test
    public void switchingOnTheDarkThemeRecreatesSettingsWithTheDarkTheme() throws Exception {
        ActivityController<BackupRestorePreferencesActivity> controller =
                Robolectric.buildActivity(BackupRestorePreferencesActivity.class).setup();
        BackupRestorePreferencesActivity before = controller.get();
        AppStart.settle();
        // The light style is expected before use_dark_theme is switched on.
        assertEquals(R.style.BackupRestoreAppThemeLight, before.getThemeId());

        TwoStatePreference darkTheme = preferences(before).findPreference("use_dark_theme");
        darkTheme.performClick();
        AppStart.settle();

        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "use_dark_theme"));
        // Calling controller.get() again returns the activity held after the toggle. A different
        // instance with the dark style shows the theme came in through a new activity.
        BackupRestorePreferencesActivity after = controller.get();
        assertNotSame(before, after);
        assertEquals(R.style.BackupRestoreAppThemeDark, after.getThemeId());
    }
}
