/*
 * Checks the home screen's optional cards and start-up dialogs against a local-only backup state
 * that the @Before method builds with BackupJobFixture. Each test first sets preferences, disk
 * statistics or installed packages, then opens MainActivity through start(). start() settles the
 * start-up work and records the controller, so closeScreens can destroy it after the test. Cards
 * are checked with ScreenSupport's visible and text, and dialog fragments are found by tag through
 * message and click. Several tests open a second screen to show that a dismissal or a rating is
 * remembered.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.mirazo.SMSBackupRestore.activities.ScreenSupport.*;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;


import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

/** The home screen's advisory, remote-config and ratings cards, and start-up prompts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MainActivityCardsTest {
    private BackupJobFixture fx;
    /**
     * Every screen that start() opened, so that none survives into the next test.
     */
    private final java.util.List<ActivityController<MainActivity>> screens = new java.util.ArrayList<>();

    @Before
    public void localBackupsOnly() throws Exception {
        fx = new BackupJobFixture(); // local folder, no cloud upload
        fx.seed();
        // Makes one backup of calls and messages before every test.
        fx.backupNow("calls-1.xml", "sms-1.xml");
    }

    @Test
    public void advisoryCardsShowForLocalOnlyBackupsAFullDiskAndARestoreAfterGoogleMessages() throws Exception {
        // Free and available blocks get the same count, so either reading gives the low figure.
        ShadowStatFs.registerStats(fx.folder, 1000, 20, 20); // 2 % free
        // The messaging app that was the default before the restore; the settings link later opens
        // its details page.
        PreferenceHelper.setStringPreference(fx.app, "previous_sms_app", "com.google.android.apps.messaging");
        fx.holdSmsRole();
        RestoreOptions options = new RestoreOptions();
        options.Sms = true;
        // A messages-only restore from the fixture's backup, run while that messaging app is
        // stored as the previous one.
        BackupRestoreService.startRestore(fx.app, null, fx.file("sms-1.xml"), options);
        fx.runStartedService();
        // Opened after the restore has run, so all three cards meet their conditions at start-up.
        MainActivity home = start().get();

        assertTrue(visible(home, R.id.main_unsafe_location_cardView));
        assertTrue(visible(home, R.id.main_storage_management_cardView));
        assertTrue(visible(home, R.id.main_messages_missing_cardView));

        home.findViewById(R.id.messages_missing_settings_textView).performClick();
        Intent settings = Shadows.shadowOf(fx.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details page belongs to the previous messaging app, built from the stored package
        // name.
        assertEquals(Uri.fromParts("package", "com.google.android.apps.messaging", null), settings.getData());
        home.findViewById(R.id.messages_missing_dismiss_textView).performClick();
        assertFalse(visible(home, R.id.main_messages_missing_cardView));

        home.findViewById(R.id.unsafe_location_popup_menu_imageView).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Invokes the popup's listener directly with the dismiss item, as a tap on that item
        // would.
        Shadows.shadowOf(menu).getOnMenuItemClickListener()
                .onMenuItemClick(menu.getMenu().findItem(R.id.unsafe_location_menu_dismiss));
        assertFalse(visible(home, R.id.main_unsafe_location_cardView));
        // A fresh screen still hides the dismissed card, so the dismissal is stored.
        assertFalse(visible(start().get(), R.id.main_messages_missing_cardView)); // dismissals stay
    }

    @Test
    public void storageCardLeadsToTheBackupsAndThenToAutomaticCleanup() throws Exception {
        // Low free space again, so the storage card appears.
        ShadowStatFs.registerStats(fx.folder, 1000, 20, 20);
        ActivityController<MainActivity> screen = start();
        MainActivity home = screen.get();
        String description = text(home, R.id.storage_management_description_textView);
        assertTrue(description, description.length() > 0);

        home.findViewById(R.id.storage_management_view_storage_textView).performClick();
        assertEquals(DeleteFilesActivity.class.getName(),
                Shadows.shadowOf(fx.app).getNextStartedActivity().getComponent().getClassName());
        // Runs the stop and resume that returning from DeleteFilesActivity causes; the policy
        // dialog appears on that return.
        screen.pause().stop().restart().start().resume(); // back from the backups list
        AppStart.settle();
        // Accepts the dialog tagged "storage_policy_update", which leads on to the automatic
        // cleanup settings.
        click(home.getSupportFragmentManager(), "storage_policy_update", DialogInterface.BUTTON_POSITIVE);
        Intent next = Shadows.shadowOf(fx.app).getNextStartedActivity();
        assertEquals(AutomaticCleanupActivity.class.getName(), next.getComponent().getClassName());

        AutomaticCleanupActivity cleanup = Robolectric.buildActivity(AutomaticCleanupActivity.class, next).setup().get();
        assertEquals(cleanup.getString(R.string.automatic_cleanup), cleanup.getTitle().toString());
        View local = ((ViewGroup) cleanup.findViewById(R.id.cleanup_sections_container)).getChildAt(0);
        // The first section is the local one, which offers no delete-permanently switch.
        assertEquals(View.GONE, local.findViewById(R.id.cleanup_delete_permanently_switch).getVisibility());
    }

    @Test
    public void remoteConfigDefaultsShowNoUpdateOrMessageButRatingsAfterManyBackups() throws Exception {
        // A backup count of 21, at which the ratings card shows.
        PreferenceHelper.setIntPreference(fx.app, "backups_created_count", 21);
        MainActivity home = start().get();

        // With remote config at its defaults, neither the update card nor the remote message card
        // has anything to show.
        assertFalse(visible(home, R.id.main_update_available_cardView));
        assertFalse(visible(home, R.id.main_remote_message_cardView));
        assertTrue(visible(home, R.id.main_ratings_cardView));
        home.findViewById(R.id.ratings_card_yes_textView).performClick();
        Intent play = Shadows.shadowOf(fx.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The store link names this app's own package.
        assertEquals("http://play.google.com/store/apps/details?id=" + fx.app.getPackageName(), play.getDataString());
        // After the yes answer, a fresh home screen no longer offers the ratings card.
        assertFalse(visible(start().get(), R.id.main_ratings_cardView));
    }

    @Test
    public void startUpPromptsAddOnUnfinishedScheduledBackupAndReminders() throws Exception {
        PackageInfo addOn = new PackageInfo();
        addOn.packageName = "com.mirazo.SMSBackupRestoreNetworkAddon";
        // Registers a package with the add-on's name, so the app finds it installed and offers to
        // uninstall it.
        Shadows.shadowOf(fx.app.getPackageManager()).installPackage(addOn);
        // A scheduled backup flagged as started, which the home screen reports as unfinished.
        PreferenceHelper.setBooleanPreference(fx.app, "scheduled_backup_started", true);
        PreferenceHelper.setLongPreference(fx.app, "last_backup_date", 0);
        MainActivity home = start().get();

        // The flag is cleared at start-up, so the next start does not report it again.
        assertFalse(PreferenceHelper.getBooleanPreference(fx.app, "scheduled_backup_started"));
        assertEquals(home.getString(R.string.scheduled_backup_did_not_complete),
                message(home.getSupportFragmentManager(), "scheduled_backup_not_finished"));
        // At least one alarm is scheduled at start-up.
        assertFalse(Shadows.shadowOf(fx.app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        click(home.getSupportFragmentManager(), "uninstall_add_on", DialogInterface.BUTTON_POSITIVE);
        Intent info = Shadows.shadowOf(fx.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("com.mirazo.SMSBackupRestoreNetworkAddon", info.getData().getSchemeSpecificPart());
    }

    /** The screens are closed, as in the app's process, so none hears the next test's broadcasts. */
    @org.junit.After
    public void closeScreens() {
        for (ActivityController<MainActivity> screen : screens) {
            // Screens that a test already destroyed are left alone.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    private ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(screen);
        // Lets start-up work and dialogs finish before the test reads the screen.
        AppStart.settle();
        return screen;
    }
}
