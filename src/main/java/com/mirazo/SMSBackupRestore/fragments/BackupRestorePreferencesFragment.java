/*
 * Builds the app's main settings screen from R.xml.preferences, pointing most entries at
 * sub-activities and attaching click handlers for analytics, theme, licenses, logs and similar
 * actions. While BackupRestoreRunner reports an operation in progress, the backup settings and
 * backup location entries are disabled. A local broadcast receiver disables them on the
 * backup_started action and re-enables them on set_result. updateSummaries writes the schedule,
 * password and backup summaries and runs on create, on every resume and on each of those
 * broadcasts, while the receiver and the shared-preference listener are registered in onResume and
 * unregistered in onPause.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirazo.SMSBackupRestore.CustomApplication;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupLocationPreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.BackupPreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.activities.ImportExportSettingsActivity;
import com.mirazo.SMSBackupRestore.activities.LanguageSelectionActivity;
import com.mirazo.SMSBackupRestore.activities.PasswordSettingsActivity;
import com.mirazo.SMSBackupRestore.activities.PrivacyPolicyActivity;
import com.mirazo.SMSBackupRestore.activities.ScheduleSettingsActivity;
import com.mirazo.SMSBackupRestore.activities.TimezonePreferencesActivity;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsHelper;
import com.mirazo.SMSBackupRestore.utilities.ApplicationHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public class BackupRestorePreferencesFragment extends BasePreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String OTHER_CATEGORY_KEY = "category_other";
    private static final String APP_DISPLAY_VERSION_PREFERENCE_KEY = "app_display_version";
    private static final String PASSWORD_PREFERENCES_KEY = "password_preferences";
    private static final String BACKUP_PREFERENCES_KEY = "backup_preferences";
    private static final String LICENSES_PREFERENCE_KEY = "licenses";
    private static final String PRIVACY_PREFERENCE_KEY = "privacy_policy";
    private static final String CONTACT_DEVELOPER_PREFERENCE_KEY = "contact_developer";
    private static final String SEND_LOGS_PREFERENCE_KEY = "send_logs";
    private static final String ADJUST_TIMEZONE_PREFERENCE_KEY = "adjust_timezone";
    private static final String IMPORT_EXPORT_SETTINGS_PREFERENCE_KEY = "import_export_settings";
    private static final String SCHEDULE_PREFERENCES_KEY = "schedule_preferences";
    private static final String BACKUP_LOCATIONS_PREFERENCE_KEY = "backup_location_selection";

    /**
     * Kept as fields because updateSummaries and the broadcast receiver change them after
     * creation; updateSummaries uses the schedule, password and backup entries without null
     * checks, so those keys must exist in the XML.
     */
    private Preference mPasswordPreference;
    private Preference mBackupPreference;
    private Preference mBackupLocationsPreference;
    /**
     * Created on the first resume and reused afterwards; it is registered on each resume and
     * unregistered on each pause.
     */
    private BroadcastReceiver mBackupStateReceiver;
    private Preference mSchedulePreference;
    private Preference mLanguagePreference;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.preferences);

        final CustomActionBarActivity activity = (CustomActionBarActivity) getActivity();

        // Returns before wiring anything when the fragment has no activity.
        if (activity == null) {
            return;
        }

        mBackupLocationsPreference = findPreference(BACKUP_LOCATIONS_PREFERENCE_KEY);
        if (mBackupLocationsPreference != null) {
            // Starts disabled if a backup or restore is already running; the receiver re-enables
            // it when a set_result broadcast arrives.
            if (BackupRestoreRunner.isOperationInProgress()) {
                mBackupLocationsPreference.setEnabled(false);
            }
            mBackupLocationsPreference.setIntent(new Intent(activity, BackupLocationPreferencesActivity.class));
        }

        Preference analyticsPreference = findPreference("google_analytics_pref");
        if (analyticsPreference != null) {
            analyticsPreference.setOnPreferenceClickListener(preference -> {
                // On each click, reads the stored opt-in and applies it to Firebase Analytics
                // collection.
                boolean enableAnalytics = AnalyticsHelper.hasOptedInForAnalytics(activity);

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
                firebaseAnalytics.setAnalyticsCollectionEnabled(enableAnalytics);
                return true;
            });
        }

        Preference themePreference = findPreference("use_dark_theme");
        if (themePreference != null) {
            // Asks the host, cast to BackupRestorePreferencesActivity, to refresh its theme;
            // returning true still lets the new value be saved.
            themePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                ((BackupRestorePreferencesActivity) activity).refreshTheme();
                return true;
            });
        }

        Preference licensesPreference = findPreference(LICENSES_PREFERENCE_KEY);
        if (licensesPreference != null) {
            licensesPreference.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(activity, OssLicensesMenuActivity.class));
                return true;
            });
        }

        Preference privacyPreference = findPreference(PRIVACY_PREFERENCE_KEY);
        if (privacyPreference != null) {
            privacyPreference.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(activity, PrivacyPolicyActivity.class));
                return true;
            });
        }

        mSchedulePreference = findPreference(SCHEDULE_PREFERENCES_KEY);
        // Returning false leaves the click unhandled, so default handling, such as launching any
        // intent set on the entry, also runs; the listener itself opens the schedule screen.
        mSchedulePreference.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(activity, ScheduleSettingsActivity.class));
            return false;
        });

        mBackupPreference = findPreference(BACKUP_PREFERENCES_KEY);
        mBackupPreference.setIntent(new Intent(activity, BackupPreferencesActivity.class));
        // Disabled for the same in-progress reason as the locations entry, and re-enabled by the
        // receiver.
        if (BackupRestoreRunner.isOperationInProgress()) {
            mBackupPreference.setEnabled(false);
        }

        mPasswordPreference = findPreference(PASSWORD_PREFERENCES_KEY);
        if (mPasswordPreference != null) {
            mPasswordPreference.setIntent(new Intent(activity, PasswordSettingsActivity.class));
        }

        mLanguagePreference = findPreference("language_preferences");
        if (mLanguagePreference != null) {
            mLanguagePreference.setIntent(new Intent(activity, LanguageSelectionActivity.class));
        }

        Preference adjustTimezonePreference = findPreference(ADJUST_TIMEZONE_PREFERENCE_KEY);
        if (adjustTimezonePreference != null) {
            adjustTimezonePreference.setIntent(new Intent(activity, TimezonePreferencesActivity.class));
        }

        Preference appVersionPreference = findPreference(APP_DISPLAY_VERSION_PREFERENCE_KEY);
        if (appVersionPreference != null) {
            // The title is filled with the version string that ApplicationHelper returns.
            appVersionPreference.setTitle(getString(R.string.app_version,
                    ApplicationHelper.getVersion(getActivity())));
        }

        Preference contactPreference = findPreference(CONTACT_DEVELOPER_PREFERENCE_KEY);
        if (contactPreference != null) {
            contactPreference.setOnPreferenceClickListener(preference -> {
                LogHelper.contactUs(activity);
                return true;
            });
        }

        Preference sendLogsPreference = findPreference(SEND_LOGS_PREFERENCE_KEY);
        if (sendLogsPreference != null) {
            sendLogsPreference.setOnPreferenceClickListener(preference -> {
                LogHelper.sendLogs(activity, "Settings");
                return true;
            });
        }

        // The entry is removed through the category that holds it, so otherCategory must be
        // present whenever disable_ads exists.
        final PreferenceCategory otherCategory = (PreferenceCategory) findPreference(OTHER_CATEGORY_KEY);

        // Remove the disable ads preference from the other category
        Preference disableAdsPreference = findPreference("disable_ads");
        if (disableAdsPreference != null) {
            otherCategory.removePreference(disableAdsPreference);
        }

        Preference importExportPreference = findPreference(IMPORT_EXPORT_SETTINGS_PREFERENCE_KEY);
        if (importExportPreference != null) {
            importExportPreference.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(activity, ImportExportSettingsActivity.class));
                return true;
            });
        }

        // Summaries are set here and again on each resume, and after that a UserAction event is
        // sent every time this screen is created.
        updateSummaries();

        ((CustomApplication) activity.getApplication()).sendEvent("UserAction",
                "Preference Configuration");
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // The receiver is null until the first resume, so this check avoids unregistering one that
        // was never created.
        if(mBackupStateReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBackupStateReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reread on each resume so a language chosen in LanguageSelectionActivity shows up; an
        // empty name is displayed as Default.
        String name = PreferenceHelper.getStringPreference(getActivity(),
                "selected_language_name");

        if (TextUtils.isEmpty(name)) {
            name = "Default";
        }

        mLanguagePreference.setSummary(name);
        updateSummaries();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Undone in onPause, so backup state broadcasts are received only while this screen is in
        // front.
        registerBackupStateReceiver();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Do Nothing
    }

    private void registerBackupStateReceiver() {
        if(mBackupStateReceiver == null) {
            mBackupStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Only the start and result actions matter: start disables the two entries and
                    // result re-enables them.
                    if ("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_started".equals(action) ||
                            "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result".equals(action)) {
                        Activity activity = getActivity();
                        // Ignored when the fragment is detached or its activity is destroyed,
                        // since the entries are no longer on screen.
                        if (activity != null && !activity.isDestroyed()) {
                            activity.runOnUiThread(() -> {
                                // enable is true only for set_result, so backup_started disables
                                // both entries; the summaries are then rebuilt to show or drop the
                                // please-wait text.
                                boolean enable = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result"
                                        .equals(action);
                                if (mBackupLocationsPreference != null) {
                                    mBackupLocationsPreference.setEnabled(enable);
                                }
                                if (mBackupPreference != null) {
                                    mBackupPreference.setEnabled(enable);
                                }
                                updateSummaries();
                            });
                        }
                    }
                }
            };
        }
        // The filter lists exactly the two actions that the receiver checks.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_started");
        intentFilter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result");
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(mBackupStateReceiver, intentFilter);
    }

    /**
     * Requires the schedule, password and backup entries to be non-null; called from
     * onCreatePreferences, onResume and the receiver.
     */
    private void updateSummaries() {
        Context context = getContext();

        // Each stored boolean flag maps to the enabled or disabled string resource.
        mSchedulePreference.setSummary(PreferenceHelper.getBooleanPreference(context,
                "use_scheduled_backups").booleanValue() ? R.string.enabled : R.string.disabled);

        mPasswordPreference.setSummary(PreferenceHelper.getBooleanPreference(context,
                "password_enabled").booleanValue() ? R.string.enabled : R.string.disabled);

        // While an operation runs, the backup entry shows a please-wait summary instead of its
        // normal description.
        if (BackupRestoreRunner.isOperationInProgress()) {
            mBackupPreference.setSummary(R.string.please_wait_backup_in_progress);
        } else {
            mBackupPreference.setSummary(R.string.backup_settings_summary);
        }
    }
}
