/*
 * Static helpers used across the app. They cover display text for dates, backup types and
 * locations, reads of theme attributes, backup-location preferences and a one-time merge of the
 * old Wi-Fi switches, and phone number cleanup for matching. They also supply the SMS and call log
 * columns a restore writes. loadColumnList pairs with the column name getters and
 * getDefaultColumnValue: it reports which columns the device provider actually has, falling back
 * to the mandatory list. Activity launches go through one private helper, so a missing handler app
 * is logged instead of crashing.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Small helpers shared by the screens and the backup engine: text and date display, theme values,
 * the backup locations, phone numbers and the provider columns that a restore copies.
 */
public class Common {
    private static final Uri HELP_URL = Uri.parse("https://support.example/faqs/");
    private static final Uri LOCAL_BACKUPS_FOR_CLOUD_FAQ_URL =
            Uri.parse("https://support.example/faqs/why-keep-local-backups-with-cloud-uploads/");

    /**
     * The backup location values, in display order, with their display names.
     */
    private static final String[] BACKUP_LOCATIONS = {"GoogleDrive", "Dropbox", "OneDrive", "WebDAV", "Email", "Local"};
    /**
     * Parallel to BACKUP_LOCATIONS: the name at index i belongs to the value at index i, so both
     * arrays must keep the same order and length.
     */
    private static final int[] BACKUP_LOCATION_NAMES = {R.string.google_drive, R.string.dropbox,
            R.string.one_drive, R.string.web_dav, R.string.email, R.string.local};

    private static final String[] SMS_COLUMN_NAMES = {"protocol", "address", "date", "type", "subject",
            "body", "toa", "sc_toa", "service_center", "read", "status", "locked", "date_sent", "sub_id"};
    /**
     * A subset of SMS_COLUMN_NAMES; each has a case or the "0" default in getDefaultColumnValue.
     */
    private static final String[] SMS_MANDATORY_COLUMN_NAMES = {"address", "date", "type", "read", "status"};
    private static final String[] CALL_LOGS_COLUMN_NAMES = {"number", "duration", "date", "type", "presentation",
            "subscription_id", "subscription_component_name", "post_dial_digits"};
    /**
     * A subset of CALL_LOGS_COLUMN_NAMES; "number" defaults to an empty string and the others as
     * getDefaultColumnValue sets out.
     */
    private static final String[] CALL_LOGS_MANDATORY_COLUMN_NAMES = {"number", "duration", "date", "type"};

    /**
     * Backup files write "null" for a column without a value, so that counts as empty too.
     */
    public static boolean isNullOrEmpty(String value) {
        // The "null" comparison is case-sensitive, so "NULL" is kept as a value.
        return TextUtils.isEmpty(value) || value.equals("null");
    }

    public static Spanned fromHtml(String html) {
        // Legacy mode separates block elements such as paragraphs with blank lines.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The system screen with this app's details and permissions. Callers read its data URI.
     */
    public static Intent createSettingsIntent(Context context) {
        // The "package:" URI names this app, so the system opens this app's details page.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
    }

    public static void openHelp(Context context) {
        openUrl(context, HELP_URL);
    }

    public static void openLocalBackupsForCloudFaq(Activity activity) {
        openUrl(activity, LOCAL_BACKUPS_FOR_CLOUD_FAQ_URL);
    }

    public static boolean isSamsungDevice() {
        // The manufacturer is compared ignoring case.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Samsung's Android 5 date picker dialog crashes with the app theme, so pickers there use a
     * plain system theme.
     */
    public static boolean isBrokenSamsungDevice() {
        return isSamsungDevice()
                && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    public static int getThemeColor(Context context, int attributeId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attributeId, typedValue, true);
        // A theme attribute holding a color literal yields the color itself in data.
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return typedValue.data;
        }
        // A color resource reference is resolved through ContextCompat; an attribute the theme
        // lacks leaves both fields 0, so the result is 0, which is transparent.
        return typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : typedValue.data;
    }

    /**
     * The drawable resource id the theme attribute points at.
     */
    public static int getThemeDrawable(Context context, int attributeId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attributeId, typedValue, true);
        // 0 when the attribute is missing or holds a literal instead of a resource reference.
        return typedValue.resourceId;
    }

    /**
     * The date format of the device settings.
     */
    public static DateFormat getDateFormatToUse(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    /**
     * The date and time formats of the device settings, 12 or 24 hour, joined.
     */
    public static DateFormat getDateTimeFormatToUse(Context context) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // For example, a date pattern "M/d/yy" and a time pattern "h:mm a" join to "M/d/yy h:mm a"
        // in the default locale.
        if (dateFormat instanceof SimpleDateFormat && timeFormat instanceof SimpleDateFormat) {
            return new SimpleDateFormat(((SimpleDateFormat) dateFormat).toPattern() + " "
                    + ((SimpleDateFormat) timeFormat).toPattern(), Locale.getDefault());
        }
        // Used when either format is not a SimpleDateFormat and so has no pattern to join.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    /**
     * Relative to now, for example "5 minutes ago" or "2 days ago".
     */
    public static CharSequence getDateFormattedForDisplay(long time) {
        // The minute is the smallest unit, so seconds are never shown.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }

    public static String getDateTimeFormattedForDisplay(Context context, long time) {
        // A new format is built on each call, so a change to the device's 12 or 24 hour setting
        // shows up at once.
        return getDateTimeFormatToUse(context).format(time);
    }

    /**
     * Backup types: 1 full, 2 archive, 3 incremental.
     */
    public static String getBackupTypeForDisplay(Context context, int backupType) {
        // Every value other than 2 and 3, including 1 and 0, shows as full backups.
        switch (backupType) {
            case 2:
                return context.getString(R.string.archive_mode);
            case 3:
                return context.getString(R.string.incremental_backups);
            default:
                return context.getString(R.string.full_backups);
        }
    }

    /**
     * A location value not known here is shown as it is.
     */
    public static String getBackupLocationNameForDisplay(Context context, String backupLocation) {
        for (int i = 0; i < BACKUP_LOCATIONS.length; i++) {
            // Matching ignores case, so "dropbox" also gets the Dropbox name.
            if (BACKUP_LOCATIONS[i].equalsIgnoreCase(backupLocation)) {
                return context.getString(BACKUP_LOCATION_NAMES[i]);
            }
        }
        return backupLocation;
    }

    /**
     * The locations of the last backup ("last_backup_locations"), comma separated, or an empty
     * string when none is stored.
     */
    public static String getLastBackupLocationsForDisplay(Context context) {
        Set<String> locations = PreferenceHelper.getStringSet(context, "last_backup_locations");
        // A missing or empty set gives the empty string without building a list.
        if (locations == null || locations.isEmpty()) {
            return "";
        }
        List<String> names = new ArrayList<>();
        // Walking the fixed list keeps the display order whatever the set's order; for example
        // {"Local", "Dropbox"} shows Dropbox first, and values not in the list are left out.
        for (String location : BACKUP_LOCATIONS) {
            if (locations.contains(location)) {
                names.add(getBackupLocationNameForDisplay(context, location));
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * True when backups go somewhere: kept on the phone or sent to a cloud or email.
     */
    public static boolean isBackupLocationSet(Context context) {
        return PreferenceHelper.getBooleanPreference(context, "keep_backups_locally") || isCloudUploadEnabled(context);
    }

    public static boolean isCloudUploadEnabled(Context context) {
        return PreferenceHelper.getBooleanPreference(context, "send_backup_drive")
                || PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox")
                || PreferenceHelper.getBooleanPreference(context, "send_backup_one_drive")
                || PreferenceHelper.getBooleanPreference(context, "send_backup_web_dav")
                || PreferenceHelper.getBooleanPreference(context, "send_backup_email");
    }

    /**
     * Older versions had a Wi-Fi-only switch per destination. The first time, those become the
     * one "upload_wifi_only" switch (on when any of them was on) and are removed. Returns that
     * switch.
     */
    public static boolean checkAndMergeWifiUploadSettings(Activity activity) {
        // Only these three destinations had the old switch.
        String[] legacyKeys = {"email_wifi_only", "dropbox_wifi_only", "drive_wifi_only"};
        boolean legacyFound = false;
        boolean legacyWifiOnly = false;
        for (String key : legacyKeys) {
            if (PreferenceHelper.preferenceExists(activity, key)) {
                legacyFound = true;
                // The values are ORed, so one legacy switch being on makes the merged switch on.
                legacyWifiOnly |= PreferenceHelper.getBooleanPreference(activity, key);
            }
        }

        if (legacyFound) {
            // A switch that already exists is left as it is; the legacy keys are removed either
            // way, so the merge runs only once.
            if (!PreferenceHelper.preferenceExists(activity, "upload_wifi_only")) {
                PreferenceHelper.setBooleanPreference(activity, "upload_wifi_only", legacyWifiOnly);
            }
            for (String key : legacyKeys) {
                PreferenceHelper.removePreference(activity, key);
            }
        }

        return PreferenceHelper.getBooleanPreference(activity, "upload_wifi_only");
    }

    public static void startIncrementalBackup(Activity activity) {
        // Type 3 is incremental, as getBackupTypeForDisplay reads it.
        BackupRestoreService.startScheduledBackup(activity, 3, true);
    }

    public static void startArchiveModeBackup(Activity activity) {
        // Type 2 is archive mode.
        BackupRestoreService.startScheduledBackup(activity, 2, true);
    }

    public static void startDialer(Activity activity, String number) {
        // Uri.fromParts encodes the number, so characters such as "#" reach the dialer intact.
        startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    public static void startMessaging(Activity activity, String number) {
        startActivity(activity, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
    }

    /**
     * Type "1" is the inbox, both for the type of an SMS and the msg_box of an MMS.
     */
    public static boolean isIncomingMessage(String type) {
        // A null type is not incoming.
        return "1".equals(type);
    }

    public static boolean isUnknownNumber(String number) {
        // An empty or null number, or one of the legacy placeholders such as "-2", counts as
        // unknown.
        return TextUtils.isEmpty(number) || BackupRestoreConstants.LEGACY_UNKNOWN_NUMBERS.contains(number);
    }

    /**
     * Removes the spaces, hyphens and parentheses that phone numbers are written with, for
     * example "+1 (555) 123-4567" becomes "+15551234567".
     */
    public static String cleanPhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // Only these four separators go; dots, "+" and all other characters stay.
            if (c != ' ' && c != '-' && c != '(' && c != ')') {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * A phone number without its separators; any other address (an email or a sender name) in
     * lower case, so that two spellings of one sender match.
     */
    public static String cleanPhoneNumberForDuplicateSearch(String number) {
        if (number == null) {
            return null;
        }
        // Trimming first keeps leading and trailing whitespace out of both branches.
        String cleaned = cleanPhoneNumber(number.trim());
        // The test is an optional "+" then only digits; for example " +1 555-1234 " gives
        // "+15551234", while "555.1234" keeps its dot and "Bank" becomes "bank".
        return cleaned.matches("\\+?[0-9]+") ? cleaned : number.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isDeviceFullException(IOException exception) {
        // The whole cause chain is checked, because a wrapped IOException may carry the
        // out-of-space message only in a cause.
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            String message = cause.getMessage();
            // ENOSPC is the errno name for a full device, and the other text is its usual message.
            if (message != null && (message.contains("ENOSPC") || message.contains("No space left on device"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The SMS columns that a restore copies from a backup record.
     */
    public static String[] getSmsColumnNames() {
        // A copy is returned so callers cannot change the shared array.
        return SMS_COLUMN_NAMES.clone();
    }

    /**
     * SMS columns that get a default value when a backup record has none.
     */
    public static String[] getSmsMandatoryColumnNames() {
        return SMS_MANDATORY_COLUMN_NAMES.clone();
    }

    public static String[] getCallLogsColumnNames() {
        return CALL_LOGS_COLUMN_NAMES.clone();
    }

    public static String[] getCallLogsMandatoryColumnNames() {
        return CALL_LOGS_MANDATORY_COLUMN_NAMES.clone();
    }

    public static String getDefaultColumnValue(String columnName) {
        // columnName must not be null, since a switch on a null string throws
        // NullPointerException.
        switch (columnName) {
            case "read":
            case "type":
                return "1";
            case "status":
                return "-1";
            case "date":
                // A missing date becomes the time of the restore, not of the original message.
                return String.valueOf(System.currentTimeMillis());
            case "address":
            case "number":
                return "";
            default:
                return "0";
        }
    }

    /**
     * The columns the device's provider has at the address, each with its index. When the
     * provider cannot be read, the mandatory columns are assumed.
     */
    public static HashMap<String, Integer> loadColumnList(Context context, Uri uri, String[] mandatoryColumnNames) {
        HashMap<String, Integer> columnList = new HashMap<>();
        // The selection matches no row; only the column names are wanted.
        try (Cursor cursor = context.getContentResolver().query(uri, null, "_id = ?", new String[]{"-1"}, null)) {
            if (cursor != null) {
                String[] columnNames = cursor.getColumnNames();
                for (int i = 0; i < columnNames.length; i++) {
                    // Each name maps to its position in the provider's column order.
                    columnList.put(columnNames[i], i);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing permission, is logged and treated like an empty
            // result.
            LogHelper.logError(context, "Could not read the columns of " + uri, e);
        }

        // Also reached when the query returned null; the indexes are then only positions in the
        // mandatory array, not provider columns.
        if (columnList.isEmpty()) {
            for (int i = 0; i < mandatoryColumnNames.length; i++) {
                columnList.put(mandatoryColumnNames[i], i);
            }
        }
        return columnList;
    }

    private static void openUrl(Context context, Uri url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, url));
    }

    /**
     * Every intent the helpers start goes through here.
     */
    private static void startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app to handle the intent, the failure is logged with its data URI and
            // nothing else happens.
            LogHelper.logError(context, "No app to open " + intent.getData(), e);
        }
    }
}
