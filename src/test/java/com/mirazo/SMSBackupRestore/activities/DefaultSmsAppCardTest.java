/*
 * Installs a fake messaging app in Robolectric's package manager and records it as
 * previous_sms_app. It then opens MainActivity with the SMS role held or not held, using
 * holdSmsRole from DeleteDuplicatesActivityTest. With the role, the home card must be visible,
 * show the app's label and open that app's launcher activity. Without the role, the card must be
 * gone.
 */
package com.mirazo.SMSBackupRestore.activities;

import static com.mirazo.SMSBackupRestore.activities.DeleteDuplicatesActivityTest.holdSmsRole;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** TL5: while this app holds the SMS role, the home card leads back to the previous SMS app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class DefaultSmsAppCardTest {
    /**
     * One package name serves both the installed app and the previous_sms_app preference, so the
     * two always match.
     */
    private static final String MESSAGING = "com.example.messaging";

    /** The phone's own messaging app, with a launcher activity. */
    private static ComponentName installMessagingApp() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = MESSAGING;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MESSAGING;
        // The label is set as nonLocalizedLabel so it can be read without any resources, and the
        // card text is checked for it.
        info.applicationInfo.nonLocalizedLabel = "Phone Messages";
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(MESSAGING, MESSAGING + ".Conversations");
        packages.addActivityIfNotPresent(launcher);
        // A MAIN and LAUNCHER filter is registered so that a launch intent for the package can
        // resolve to this activity, which is the component the first test expects.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    /**
     * Each test sets the role and the preference before calling this, so the home screen already
     * has them when it starts.
     */
    private static MainActivity home() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        return main;
    }

    @Test
    public void withTheRoleTheCardOpensThePreviousSmsApp() throws Exception {
        ComponentName launcher = installMessagingApp();
        PreferenceHelper.setStringPreference(RuntimeEnvironment.getApplication(), "previous_sms_app", MESSAGING);
        holdSmsRole(true);
        MainActivity main = home();

        assertEquals(View.VISIBLE, main.findViewById(R.id.main_default_sms_app_cardView).getVisibility());
        String description = ((TextView) main.findViewById(R.id.default_sms_app_description_textView)).getText().toString();
        // The description is also the assert message, so a failure shows the actual text.
        assertTrue(description, description.contains("Phone Messages"));
        main.findViewById(R.id.default_sms_app_change_textView).performClick();

        Intent opened = shadowOf(main).getNextStartedActivity();
        // The started intent must name the exact launcher component registered by
        // installMessagingApp.
        assertEquals(launcher, opened.getComponent());
    }

    @Test
    public void withoutTheRoleThereIsNoCard() throws Exception {
        installMessagingApp();
        PreferenceHelper.setStringPreference(RuntimeEnvironment.getApplication(), "previous_sms_app", MESSAGING);
        // The app and the preference are set up as in the first test, so the role is the only
        // difference.
        holdSmsRole(false);
        MainActivity main = home();

        assertEquals(View.GONE, main.findViewById(R.id.main_default_sms_app_cardView).getVisibility());
    }
}
