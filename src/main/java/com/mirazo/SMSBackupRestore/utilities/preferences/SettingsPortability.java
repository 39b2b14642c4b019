/*
 * Converts the default preferences to a versioned JSON document and back. exportToJson walks every
 * stored value and drops excluded keys, plus credentials unless asked for them. It encrypts
 * secure-store secrets with CryptoHelper and wraps the result in an envelope holding format,
 * version, app version and export time. applyFromJson parses and checks that envelope, then
 * collectSettings sorts every value into per-type maps before anything is written, so a bad value
 * ends the import early. The maps are then written through PreferenceHelper with Backup Manager
 * notification held until the end. The returned SettingsTransferResult carries the applied count,
 * the folder-reselection flag and cloud reconnect flags.
 */
package com.mirazo.SMSBackupRestore.utilities.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mirazo.SMSBackupRestore.models.SettingsTransferResult;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Exports and imports the user-facing app settings as a portable JSON document.
 */
public final class SettingsPortability {
    /**
     * Written into every export; on import the format must match exactly and the version may be
     * equal or lower, so a version 2 file is rejected while version 0 or 1 is accepted.
     */
    static final String FORMAT = "smsbr-settings";
    static final int VERSION = 1;

    private static final String KEY_FORMAT = "format";
    private static final String KEY_VERSION = "version";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_EXPORTED_AT = "exportedAt";
    private static final String KEY_SETTINGS = "settings";

    /**
     * Formatted with Locale.US so the timestamp uses the same digits and layout whatever the
     * device locale.
     */
    private static final String EXPORTED_AT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Builds the union of the three exclusion sets as a read-only set. Static fields initialize in
     * source order, so EXCLUDED_KEYS must stay declared after NON_PORTABLE_KEYS,
     * CLOUD_AND_DEVICE_KEYS and STALE_STATE_KEYS, or this method would read a null set and class
     * loading would fail.
     */
    private static Set<String> buildExcludedKeys() {
        Set<String> keys = new HashSet<>(NON_PORTABLE_KEYS);
        // Cloud connections and device-specific locations.
        keys.addAll(CLOUD_AND_DEVICE_KEYS);
        // Per-backup state that is stale on another device.
        keys.addAll(STALE_STATE_KEYS);
        return Collections.unmodifiableSet(keys);
    }

    // Device-linked and ephemeral state; also left out of the Backup Manager copy.
    static final Set<String> NON_PORTABLE_KEYS = new HashSet<>(Arrays.asList(
            "add_on_transfer_status",
            "archive_conversations_not_backed_up_exclude",
            "archive_conversations_not_backed_up",
            "backup_reminder_1_month_shown",
            "backup_reminder_1_week_shown",
            "backup_reminder_2_days_shown",
            "backup_selected_conversations_only",
            "cloud_only_local_backup_list",
            "disable_ads",
            "dropbox_history",
            "dropbox_oauth2_secret",
            "dropbox_token_key",
            "dropbox_token_secret",
            "enqueue_archive_files_on_next_backup",
            "error_log",
            "first_run_date",
            "drive_folder",
            "drive_folder_id",
            "drive_history",
            "incremental_conversations_not_backed_up_exclude",
            "incremental_conversations_not_backed_up",
            "last_backup_had_errors",
            "last_backup_had_files_queued",
            "last_backup_locations",
            "last_backup_result",
            "last_failed_operation_result",
            "last_used_backup_folder",
            "last_backup_date",
            "one_drive_history",
            "one_drive_last_upload_session_url",
            "orphaned_files",
            "password",
            "password_enabled",
            "restore_started",
            "schedule_reminder_1_month_shown",
            "schedule_reminder_1_week_shown",
            "selected_conversations",
            "shown_schedule_backup_recommendation",
            "suppress_intro_screens",
            "upload_queue",
            "use_scheduled_backups",
            "version",
            "web_dav_history"));

    // Sensitive credentials, exported only when the caller opts in.
    private static final Set<String> SECRET_KEYS = new HashSet<>(Arrays.asList(
            "encryption_password",
            "web_dav_password",
            "email_password"));

    // Secrets kept in the secure store; exported encrypted.
    private static final Set<String> SECURE_STORE_SECRET_KEYS = new HashSet<>(
            Collections.singletonList("web_dav_password"));

    // Cloud account connections and device-specific locations; never carried to another device.
    private static final Set<String> CLOUD_AND_DEVICE_KEYS = new HashSet<>(Arrays.asList(
            "dropbox_account",
            "dropbox_authenticated",
            "dropbox_folder",
            "gmail_account",
            "gmail_authenticated",
            "drive_account",
            "drive_authenticated",
            "one_drive_account",
            "one_drive_authenticated",
            "one_drive_folder",
            "one_drive_folder_id",
            "primary_backup_location"));

    // Per-backup state that is stale on another device.
    private static final Set<String> STALE_STATE_KEYS = new HashSet<>(Arrays.asList(
            "calls_archive_filename",
            "archive_calls_status",
            "archive_messages_filename",
            "archive_messages_status",
            "archive_previous_calls_filename",
            "archive_previous_messages_filename",
            "incremental_calls_status",
            "incremental_messages_status",
            "last_schedule_date",
            "next_scheduled_backup_date"));

    // Numeric keys stored as long rather than int.
    private static final Set<String> LONG_KEYS = new HashSet<>(Arrays.asList(
            "backup_date_filter_end",
            "backup_date_filter_start"));

    // Keys that are never exported: non-portable, cloud/device-specific and stale per-backup state.
    static final Set<String> EXCLUDED_KEYS = buildExcludedKeys();

    /**
     * Only static members; the class is never instantiated.
     */
    private SettingsPortability() {
    }

    /**
     * Leaves out all credentials, both the plain ones and the secure-store ones.
     */
    public static String exportToJson(Context context) {
        return exportToJson(context, false);
    }

    /**
     * Serializes the portable preferences to a JSON document.
     *
     * @param includeSecrets when true, the credential keys are included; secure-store secrets are
     *                       added encrypted.
     */
    public static String exportToJson(Context context, boolean includeSecrets) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> allValues = preferences.getAll();

        JsonObject settings = new JsonObject();
        for (Map.Entry<String, ?> entry : allValues.entrySet()) {
            String key = entry.getKey();
            // Secure-store keys are always skipped here, even with includeSecrets, because their
            // value comes from the secure store instead. For example, web_dav_password is in both
            // secret sets: with includeSecrets false it is left out entirely, and with true it is
            // added encrypted below. With includeSecrets true, encryption_password and
            // email_password are written as stored.
            if (EXCLUDED_KEYS.contains(key)
                    || (!includeSecrets && SECRET_KEYS.contains(key))
                    || SECURE_STORE_SECRET_KEYS.contains(key)) {
                continue;
            }
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            // Longs are written as plain JSON numbers with no type marker; on import only keys in
            // LONG_KEYS are read back as long, and every other number becomes an int.
            if (value instanceof Boolean) {
                settings.addProperty(key, (Boolean) value);
            } else if (value instanceof Integer) {
                settings.addProperty(key, (Integer) value);
            } else if (value instanceof Long) {
                settings.addProperty(key, (Long) value);
            } else if (value instanceof String) {
                settings.addProperty(key, (String) value);
            } else if (value instanceof Set) {
                // String sets are exported as JSON arrays.
                JsonArray array = new JsonArray();
                // Null items are dropped and the rest are written through toString, so the array
                // keeps only the set's non-null entries.
                for (Object item : (Set<?>) value) {
                    if (item != null) {
                        array.add(item.toString());
                    }
                }
                settings.add(key, array);
            }
            // Other value types are skipped.
        }

        // Secure-store secrets are added after the main loop, so they are placed at the end of the
        // settings object.
        if (includeSecrets) {
            for (String secretKey : SECURE_STORE_SECRET_KEYS) {
                addSecureSecret(context, settings, secretKey);
            }
        }

        JsonObject root = new JsonObject();
        root.addProperty(KEY_FORMAT, FORMAT);
        root.addProperty(KEY_VERSION, VERSION);
        // Only format and version are checked on import; appVersion and exportedAt are
        // informational.
        root.addProperty(KEY_APP_VERSION, "10.30.009");
        root.addProperty(KEY_EXPORTED_AT, new SimpleDateFormat(EXPORTED_AT_DATE_FORMAT, Locale.US)
                .format(new Date()));
        root.add(KEY_SETTINGS, settings);

        // Pretty-printing only changes whitespace; applyFromJson parses either form.
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    /** Encrypts a secure-store secret into the document; failures are logged, never re-thrown. */
    private static void addSecureSecret(Context context, JsonObject settings, String key) {
        try {
            String value = PreferenceHelper.getSecureStringPreference(context, key);
            // A missing or empty secure value adds no key, so the import then leaves the device's
            // existing secret as it is.
            if (!TextUtils.isEmpty(value)) {
                settings.addProperty(key, CryptoHelper.encryptData(value));
            }
        } catch (Exception ex) {
            // Catching here means a failed encryption drops only this key and the rest of the
            // export still completes.
            LogHelper.logError(context, "Could not export secure secret '" + key + "'", ex);
        }
    }

    /**
     * Parses a settings document and writes every recognized value to the preferences store.
     *
     * <p>The whole settings object is decoded before anything is written; any unsupported value
     * aborts the import with nothing written.
     */
    public static SettingsTransferResult applyFromJson(Context context, String json) {
        SettingsTransferResult result = new SettingsTransferResult();

        JsonObject root;
        try {
            // Malformed JSON makes parseString throw, and a top-level array or primitive makes
            // getAsJsonObject throw; either way nothing is written and a failed result is
            // returned.
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not parse settings file", ex);
            result.IsSuccessful = false;
            return result;
        }

        if (!isValidEnvelope(root)) {
            LogHelper.logWarn("Settings file is missing the expected format/version envelope");
            result.IsSuccessful = false;
            return result;
        }

        // Values are split by type so each can be written with its matching setter; LinkedHashMap
        // keeps document order within each type, although writes happen type by type.
        Map<String, Boolean> booleanValues = new LinkedHashMap<>();
        Map<String, Integer> intValues = new LinkedHashMap<>();
        Map<String, Long> longValues = new LinkedHashMap<>();
        Map<String, String> stringValues = new LinkedHashMap<>();
        Map<String, Set<String>> stringSetValues = new LinkedHashMap<>();
        Map<String, String> secretValues = new LinkedHashMap<>();

        try {
            // A missing or non-object settings member yields null and is skipped, so such a file
            // still counts as a successful import with zero applied.
            JsonObject settings = getBucket(root, KEY_SETTINGS);
            if (settings != null) {
                collectSettings(settings, booleanValues, intValues, longValues, stringValues,
                        stringSetValues, secretValues);
            }
        } catch (Exception ex) {
            LogHelper.logError(context, "Settings file has an invalid value; nothing was imported", ex);
            result.IsSuccessful = false;
            return result;
        }

        // Counts only writes that were attempted without throwing; secrets that fail to decrypt
        // are not counted.
        int appliedCount = 0;

        // Suppress the Backup Manager notification while writing in bulk; it's sent once at the end.
        PreferenceHelper.setDisableNotifyBackupManager(true);
        // The finally block re-enables notification even if a setter throws. In that case the
        // exception propagates and the single notify below is skipped.
        try {
            for (Map.Entry<String, Boolean> entry : booleanValues.entrySet()) {
                PreferenceHelper.setBooleanPreference(context, entry.getKey(), entry.getValue());
                appliedCount++;
            }
            for (Map.Entry<String, Integer> entry : intValues.entrySet()) {
                PreferenceHelper.setIntPreference(context, entry.getKey(), entry.getValue());
                appliedCount++;
            }
            for (Map.Entry<String, Long> entry : longValues.entrySet()) {
                PreferenceHelper.setLongPreference(context, entry.getKey(), entry.getValue());
                appliedCount++;
            }
            for (Map.Entry<String, String> entry : stringValues.entrySet()) {
                PreferenceHelper.setStringPreference(context, entry.getKey(), entry.getValue());
                appliedCount++;
            }
            for (Map.Entry<String, Set<String>> entry : stringSetValues.entrySet()) {
                PreferenceHelper.setStringSet(context, entry.getKey(), entry.getValue());
                appliedCount++;
            }
            // Each secret is decrypted separately; a failure is logged and skips just that key,
            // and the result is still reported as successful.
            for (Map.Entry<String, String> entry : secretValues.entrySet()) {
                try {
                    String decrypted = CryptoHelper.decryptData(entry.getValue());
                    PreferenceHelper.setSecureStringPreference(context, entry.getKey(), decrypted);
                    appliedCount++;
                } catch (Exception ex) {
                    LogHelper.logError(context, "Could not import secure secret '" + entry.getKey() + "'", ex);
                }
            }
        } finally {
            PreferenceHelper.setDisableNotifyBackupManager(false);
        }
        PreferenceHelper.notifyBackupManagerPreferenceChanged(context);

        result.IsSuccessful = true;
        result.AppliedCount = appliedCount;
        // The backup folder has to be picked again when one is configured.
        String importedBackupFolder = PreferenceHelper.getStringPreference(
                context, "backup_folder");
        result.NeedsFolderSelection = !TextUtils.isEmpty(importedBackupFolder);
        // Reconnect flags reflect the preferences after the import, including destinations enabled
        // before it that the file did not change.
        applyCloudReconnectFlags(context, result);

        LogHelper.logInfo("Applied " + appliedCount + " settings from imported file");
        return result;
    }

    /**
     * Sets a reconnect flag on {@code result} for each enabled cloud destination.
     */
    public static void applyCloudReconnectFlags(Context context, SettingsTransferResult result) {
        // Flags are only ever set to true here, never cleared, so a caller can reuse a result that
        // already has some flags set.
        if (PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox")) {
            result.NeedsDropbox = true;
        }
        if (PreferenceHelper.getBooleanPreference(context, "send_backup_drive")) {
            result.NeedsGoogleDrive = true;
        }
        if (PreferenceHelper.getBooleanPreference(context, "send_backup_one_drive")) {
            result.NeedsOneDrive = true;
        }
        if (PreferenceHelper.getBooleanPreference(context, "send_backup_email")) {
            result.NeedsGmail = true;
        }
    }

    private static boolean isValidEnvelope(JsonObject root) {
        // Without both envelope keys, the file is rejected before any type conversion is tried.
        if (root == null || !root.has(KEY_FORMAT) || !root.has(KEY_VERSION)) {
            return false;
        }
        try {
            String format = root.get(KEY_FORMAT).getAsString();
            // A format or version that is not a convertible primitive, such as an object, makes
            // these getters throw, and the catch turns that into a rejection.
            int version = root.get(KEY_VERSION).getAsInt();
            // Files newer than this app understands are rejected.
            return FORMAT.equals(format) && version <= VERSION;
        } catch (Exception ex) {
            return false;
        }
    }

    // Buckets every value by type, throwing on any unsupported one so nothing is written.
    private static void collectSettings(JsonObject settings,
                                        Map<String, Boolean> booleanValues,
                                        Map<String, Integer> intValues,
                                        Map<String, Long> longValues,
                                        Map<String, String> stringValues,
                                        Map<String, Set<String>> stringSetValues,
                                        Map<String, String> secretValues) {
        for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
            String key = entry.getKey();
            if (EXCLUDED_KEYS.contains(key)) {
                // Keys that are never exported are not imported either.
                continue;
            }
            JsonElement value = entry.getValue();
            // Array items must be primitives and are stored as their string form, so [1, true]
            // becomes the set {"1", "true"}. A null or nested item throws and aborts the whole
            // import. An empty array stores an empty set.
            if (value != null && value.isJsonArray()) {
                Set<String> set = new LinkedHashSet<>();
                for (JsonElement item : value.getAsJsonArray()) {
                    if (item != null && item.isJsonPrimitive()) {
                        set.add(item.getAsString());
                    } else {
                        throw new IllegalArgumentException(
                                "Expected a primitive array item for '" + key + "'");
                    }
                }
                stringSetValues.put(key, set);
            } else if (value != null && value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    booleanValues.put(key, primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    // LONG_KEYS alone decides between long and int, so a date filter such as
                    // backup_date_filter_start keeps its full range while every other number is
                    // narrowed to an int.
                    if (LONG_KEYS.contains(key)) {
                        longValues.put(key, primitive.getAsLong());
                    } else {
                        intValues.put(key, primitive.getAsInt());
                    }
                } else if (primitive.isString()) {
                    // A string under a secure-store key is treated as ciphertext and decrypted
                    // during the write phase; every other string is stored as given.
                    if (SECURE_STORE_SECRET_KEYS.contains(key)) {
                        secretValues.put(key, primitive.getAsString());
                    } else {
                        stringValues.put(key, primitive.getAsString());
                    }
                } else {
                    throw new IllegalArgumentException("Unsupported value for '" + key + "'");
                }
            } else {
                // Reached for JSON null and nested objects, so a single {"key": null} entry stops
                // the import before anything is written.
                throw new IllegalArgumentException("Unsupported value for '" + key + "'");
            }
        }
    }

    /**
     * Returns null when the member is absent or is not an object; applyFromJson then skips
     * collecting values.
     */
    private static JsonObject getBucket(JsonObject root, String key) {
        if (!root.has(key)) {
            return null;
        }
        JsonElement bucket = root.get(key);
        return bucket.isJsonObject() ? bucket.getAsJsonObject() : null;
    }
}
