/*
 * Checks the app password lock end to end through MainActivity and PasswordSettingsActivity, with
 * PasswordHelper holding the stored hash and the logged-in flag. That flag is static, so each test
 * logs out in a finally block; otherwise a passing login would leave later tests in the same
 * process unlocked.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** With the app password on, a protected screen stays covered until the right password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ProtectedActivityTest {

    /**
     * Types into the lock screen's field and presses OK. settle() runs last because callers assert
     * on the views as soon as this returns.
     */
    private static void enter(MainActivity activity, String password) throws Exception {
        EditText field = activity.findViewById(R.id.password_activity_password_editText);
        field.setText(password);
        activity.findViewById(R.id.password_activity_ok_button).performClick();
        AppStart.settle();
    }

    @Test
    public void lockStaysUntilRightPassword() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        PreferenceHelper.setBooleanPreference(context, "password_enabled", true);
        // The public getSHA1Hash draws a fresh 128-bit salt and stores "salt:hash" (32 hex digits,
        // a colon, then 40), which is the form the settings screen saves.
        PreferenceHelper.setStringPreference(context, "password", PasswordHelper.getSHA1Hash(context, "open sesame"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        try {
            // The OK button exists only while the lock screen is in the view tree, so its presence
            // means the screen is locked.
            assertNotNull(activity.findViewById(R.id.password_activity_ok_button));
            // Opaque, so the protected screen is not readable behind it.
            assertNotNull(((View) activity.findViewById(R.id.password_activity_ok_button).getParent()).getBackground());

            enter(activity, "wrong");
            assertNotNull(activity.findViewById(R.id.password_activity_ok_button));
            // logIn assigns the flag on every attempt, so a mismatch clears it rather than leaving
            // an earlier value.
            assertFalse(PasswordHelper.isLoggedIn());

            enter(activity, "open sesame");
            // Once the password matches, the lock screen is removed from the hierarchy, so
            // findViewById returns null.
            assertNull(activity.findViewById(R.id.password_activity_ok_button));
            assertTrue(PasswordHelper.isLoggedIn());
        } finally {
            PasswordHelper.logOut(activity);
        }
    }

    /** Turns the app password on with the given password on its settings screen; returns what is stored. */
    private static String setPassword(String password) {
        PasswordSettingsActivity settings = Robolectric.buildActivity(PasswordSettingsActivity.class).setup().get();
        ((CompoundButton) settings.findViewById(R.id.password_switch)).setChecked(true);
        ((EditText) settings.findViewById(R.id.password_preference_password_editText)).setText(password);
        ((EditText) settings.findViewById(R.id.password_preference_confirm_password_editText)).setText(password);
        settings.findViewById(R.id.password_preference_save_button).performClick();
        return PreferenceHelper.getStringPreference(settings, "password");
    }

    @Test
    public void thePasswordIsStoredSaltedAndAnEarlierUnsaltedHashStillOpens() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String unsaltedHash = "5bcaff7f22ff533ca099b3408ead876c0ebba9a7"; // SHA-1 of "open sesame"
        String stored = setPassword("open sesame");
        // Each save draws a new random salt, so saving the same password twice stores different
        // strings.
        assertNotEquals(stored, setPassword("open sesame"));
        assertFalse(stored, stored.contains(unsaltedHash));
        try {
            assertTrue(PasswordHelper.logIn(context, "open sesame"));

            // A value with no colon makes logIn pass a null salt, so it compares the value against
            // plain SHA-1 hex of the entry.
            PreferenceHelper.setStringPreference(context, "password", unsaltedHash);
            assertFalse(PasswordHelper.logIn(context, "open sesame!"));
            assertTrue(PasswordHelper.logIn(context, "open sesame"));
        } finally {
            // logOut ignores its argument, so null is enough here.
            PasswordHelper.logOut(null);
        }
    }
}
