/*
 * Gives each setting and piece of saved state a single named key, so callers such as
 * CustomApplication pass a constant to PreferenceHelper instead of repeating the literal. The
 * class holds only public string constants and no logic. At startup, checkVersion reads VERSION to
 * detect a version change; on a change it consults PRIMARY_BACKUP_LOCATION and BACKUP_FOLDER and
 * may write KEEP_BACKUPS_LOCALLY. Stored values are looked up by the string, not by the constant's
 * name. Several strings do not match their names, so a constant can be renamed freely, but
 * changing a string leaves values saved under the old one unread.
 */
package com.mirazo.SMSBackupRestore;

public class PreferenceKeys {
    public static final String PASSWORD = "password";
    public static final String CLEANUP_PROMPT_SHOWN = "cleanup_prompt_shown";
    /**
     * Holds the version recorded at the last startup. checkVersion compares it with
     * ApplicationHelper.getVersion, ignoring case. On any mismatch it runs the upgrade steps: the
     * primary-location migration, removing obsolete preferences, and updating the alarm. Only then
     * does it write the current version here. For example, stored "1.0" against current "1.1" runs
     * the steps once, and the next start sees "1.1" on both sides and skips them. Changing this
     * string would make every existing install look like an upgrade on its next start.
     */
    public static final String VERSION = "version";
    public static final String SUPPRESS_PRIVACY_CARD = "suppress_privacy_card";
    public static final String SUPPRESS_RATINGS_CARD = "suppress_ratings_card";
    public static final String RESTORED_ENOUGH_FOR_RATINGS = "restored_enough_for_ratings";
    public static final String SUPPRESS_INTRO_SCREENS = "suppress_intro_screens";
    public static final String PRINT_STARTED = "print_started";
    public static final String FIRST_RUN_DATE = "first_run_date";
    public static final String SHOWN_SCHEDULE_STORAGE_UPDATE = "shown_schedule_storage_update";
    public static final String SHOWN_SCHEDULE_BACKUP_RECOMMENDATION = "shown_schedule_backup_recommendation";
    public static final String BACKUP_REMINDER_2_DAYS_SHOWN = "backup_reminder_2_days_shown";
    public static final String BACKUP_REMINDER_1_WEEK_SHOWN = "backup_reminder_1_week_shown";
    public static final String BACKUP_REMINDER_1_MONTH_SHOWN = "backup_reminder_1_month_shown";
    public static final String SCHEDULE_REMINDER_1_WEEK_SHOWN = "schedule_reminder_1_week_shown";
    public static final String SCHEDULE_REMINDER_1_MONTH_SHOWN = "schedule_reminder_1_month_shown";
    public static final String READABLE_DATE_FORMAT = "readable_date_format";
    public static final String ADD_READABLE_DATE = "add_readable_date";
    public static final String FILENAME_DATE_FORMAT = "filename_date_format";
    public static final String EMAIL_SERVICE_TYPE = "email_service_type";
    public static final String EMAIL_SERVER = "email_server";
    public static final String EMAIL_PORT = "email_port";
    public static final String EMAIL_SECURITY_TYPE = "email_security_type";
    public static final String EMAIL_SENDER = "email_sender";
    public static final String EMAIL_RECIPIENT = "email_recipient";
    public static final String EMAIL_SUBJECT = "email_subject";
    public static final String EMAIL_BODY = "email_body";
    public static final String EMAIL_USE_AUTHENTICATION = "email_use_authentication";
    /**
     * The stored string is "email_username", one word, while the constant splits it as USER_NAME;
     * the string is what matches saved data.
     */
    public static final String EMAIL_USER_NAME = "email_username";
    public static final String EMAIL_PASSWORD = "email_password";
    public static final String DELETE_DIALOG_SMS_CHECKED = "delete_dialog_sms_checked";
    public static final String DELETE_DIALOG_MMS_CHECKED = "delete_dialog_mms_checked";
    public static final String DELETE_DIALOG_RCS_CHECKED = "delete_dialog_rcs_checked";
    public static final String DELETE_DIALOG_CALLS_CHECKED = "delete_dialog_calls_checked";
    public static final String DELETE_DUPLICATES_SMS_CHECKED = "delete_duplicates_sms_checked";
    public static final String DELETE_DUPLICATES_MMS_CHECKED = "delete_duplicates_mms_checked";
    /**
     * The name reads as a reminder setting, but the saved key is worded
     * "disable_default_sms_app_reminder". Anyone searching stored data must use the string. The
     * same holds for the Textra key on the next line.
     */
    public static final String DO_NOT_REMIND_ABOUT_DEFAULT_SMS_APP = "disable_default_sms_app_reminder";
    public static final String DO_NOT_REMIND_ABOUT_TEXTRA = "disable_textra_warning";
    public static final String DISABLE_SAMSUNG_FILTER = "disable_samsung_filter";
    public static final String EMAIL_WIFI_ONLY = "email_wifi_only";
    public static final String USE_DARK_THEME = "use_dark_theme";
    public static final String BACKUP_SELECTED_CONVERSATIONS_ONLY = "backup_selected_conversations_only";
    public static final String SELECTED_CONVERSATIONS = "selected_conversations";
    /**
     * Word order is reversed from the constant ("exclude_selected_conversations"), unlike its
     * neighbour SELECTED_CONVERSATIONS, so a prefix search for "selected_conversations" misses it.
     */
    public static final String SELECTED_CONVERSATIONS_EXCLUDE = "exclude_selected_conversations";
    public static final String SELECTED_LANGUAGE = "selected_language";
    public static final String SELECTED_LANGUAGE_NAME = "selected_language_name";
    public static final String LANGUAGE_PREFERENCES = "language_preferences";
    public static final String ADD_CONTACT_NAMES = "add_contact_names";

    public static final String BACKUP_AS_DEFAULT_SMS_APP = "backup_as_default_sms_app";
    /**
     * The stored key is "previous_sms_app", without the "default" that the constant name carries.
     */
    public static final String PREVIOUS_DEFAULT_SMS_APP = "previous_sms_app";
    public static final String BACKUP_DATE_FILTER_ENABLED = "backup_date_filter_enabled";
    public static final String BACKUP_DATE_FILTER_START = "backup_date_filter_start";
    public static final String BACKUP_DATE_FILTER_END = "backup_date_filter_end";
    public static final String BACKUP_LAST_DAYS_ENABLED = "backup_last_days_enabled";
    public static final String BACKUP_LAST_DAYS = "backup_last_days";
    public static final String EXPORT_SORT_ASCENDING = "export_sort_ascending";
    public static final String DISABLE_KEEP_SCREEN_AWAKE = "disable_keep_screen_awake";
    public static final String DISABLE_LOCAL_ONLY_BACKUP_WARNING = "disable_local_only_backup_warning";
    public static final String DISABLE_LARGE_FILE_WARNING = "disable_large_file_warning";
    public static final String LAST_FAILED_OPERATION_ACTIVITY = "last_failed_operation_activity";
    public static final String LAST_FAILED_OPERATION_RESULT = "last_failed_operation_result";
    public static final String SCHEDULE_DAY_OF_WEEK = "schedule_day_of_week";
    public static final String SCHEDULE_HOUR = "schedule_hour";
    public static final String SCHEDULE_MINUTE = "schedule_minute";
    public static final String SCHEDULE_REPEAT_TYPE = "schedule_repeat_type";
    public static final String SCHEDULE_REPEAT_EVERY = "schedule_repeat_every";
    public static final String SCHEDULE_BACKUPS_TO_KEEP = "schedule_backups_to_keep";
    public static final String USE_SCHEDULED_BACKUPS = "use_scheduled_backups";
    public static final String NEXT_SCHEDULED_BACKUP_DATE = "next_scheduled_backup_date";
    public static final String LAST_SCHEDULE_DATE = "last_schedule_date";
    public static final String WEB_DAV_FOLDER = "web_dav_folder";
    public static final String WEB_DAV_URL = "web_dav_url";
    public static final String WEB_DAV_USER_NAME = "web_dav_user_name";
    public static final String WEB_DAV_PASSWORD = "web_dav_password";
    public static final String WEB_DAV_HISTORY = "web_dav_history";
    public static final String SEND_BACKUP_WEB_DAV = "send_backup_web_dav";
    public static final String WEB_DAV_DELETE_OLD_FILES = "web_dav_delete_old_files";
    public static final String WEB_DAV_CLEANUP_MODE = "web_dav_cleanup_mode";
    public static final String WEB_DAV_CLEANUP_COUNT = "web_dav_cleanup_count";
    public static final String WEB_DAV_USE_NEXTCLOUD_CHUNKING = "web_dav_use_nextcloud_chunking";
    public static final String WEB_DAV_ACCEPT_SELF_SIGNED_CERT = "web_dav_accept_self_signed_cert";
    public static final String LOCAL_CLEANUP_DAYS = "local_cleanup_days";
    public static final String LOCAL_CLEANUP_COUNT = "local_cleanup_count";
    public static final String LOCAL_CLEANUP_MODE = "local_cleanup_mode";
    public static final String LOCAL_CLEANUP_DELETE_NOT_UPLOADED = "local_cleanup_delete_not_uploaded";
    public static final String ONE_DRIVE_AUTHENTICATED = "one_drive_authenticated";
    public static final String ONE_DRIVE_ACCOUNT = "one_drive_account";
    public static final String ONE_DRIVE_FOLDER = "one_drive_folder";
    public static final String ONE_DRIVE_FOLDER_ID = "one_drive_folder_id";
    public static final String ONE_DRIVE_FOLDER_ACCESS_ONLY = "one_drive_folder_access_only";
    public static final String ONE_DRIVE_HISTORY = "one_drive_history";
    public static final String ONE_DRIVE_LAST_UPLOAD_SESSION_URL = "one_drive_last_upload_session_url";
    /**
     * The constant says TO_ONE_DRIVE, but the key is "send_backup_one_drive", without "to". The
     * Dropbox, Drive and email send flags follow the same pattern.
     */
    public static final String SEND_BACKUP_TO_ONE_DRIVE = "send_backup_one_drive";
    public static final String ONE_DRIVE_DELETE_OLD_FILES = "one_drive_delete_old_files";
    public static final String ONE_DRIVE_CLEANUP_MODE = "one_drive_cleanup_mode";
    public static final String ONE_DRIVE_CLEANUP_COUNT = "one_drive_cleanup_count";
    public static final String BACKUP_FILE_SORT_ORDER = "backup_file_sort_order";
    public static final String DO_NOT_KEEP_LAST_BACKUP_LOCALLY = "do_not_keep_last_backup_locally";
    /**
     * setPrimaryBackupLocationForExistingUsers sets this to true whenever it writes "Local" to
     * PRIMARY_BACKUP_LOCATION. A migrated user therefore gets both values together, never one
     * without the other.
     */
    public static final String KEEP_BACKUPS_LOCALLY = "keep_backups_locally";
    /**
     * The migration tests whether this key exists, not what it holds. Any stored value, even an
     * empty string, stops "Local" from being written over it. The migration writes "Local"; no
     * other value for this key is written in the code here.
     */
    public static final String PRIMARY_BACKUP_LOCATION = "primary_backup_location";
    public static final String LAST_BACKUP_RESULT = "last_backup_result";
    public static final String LAST_BACKUP_HAD_FILES_QUEUED = "last_backup_had_files_queued";
    public static final String LAST_BACKUP_LOCATIONS = "last_backup_locations";
    public static final String LAST_BACKUP_DATE = "last_backup_date";
    public static final String UPLOAD_QUEUE = "upload_queue";
    public static final String UPLOAD_WIFI_ONLY = "upload_wifi_only";
    public static final String ENQUEUE_ARCHIVE_FILES_ON_NEXT_BACKUP = "enqueue_archive_files_on_next_backup";
    public static final String UPLOAD_CHARGING_ONLY = "upload_charging_only";
    public static final String SHOW_UNSAFE_LOCATION_CARD = "show_unsafe_location_card";
    public static final String SHOW_AUTO_REVOKE_CARD = "show_auto_revoke_card";
    public static final String SHOW_STORAGE_MANAGEMENT_CARD = "show_storage_management_card";
    public static final String SHOW_MESSAGES_MISSING_CARD = "show_messages_missing_card";
    public static final String STORAGE_THRESHOLD_VALUE = "storage_threshold_value";
    public static final String LAST_BACKUP_HAD_ERRORS = "last_backup_had_errors";
    public static final String SORT_MESSAGE_ASCENDING = "sort_message_ascending";
    /**
     * Stored as "send_backup_email", again without the "to" in the constant name.
     */
    public static final String SEND_BACKUP_TO_EMAIL = "send_backup_email";
    // Dropbox
    public static final String DROPBOX_AUTHENTICATED = "dropbox_authenticated";
    public static final String DROPBOX_ACCOUNT = "dropbox_account";
    /**
     * The Dropbox keys share the "dropbox_" prefix in both the constant and the string, unlike the
     * Google Drive group further down.
     */
    public static final String DROPBOX_TOKEN_KEY = "dropbox_token_key";
    public static final String DROPBOX_TOKEN_SECRET = "dropbox_token_secret";
    public static final String DROPBOX_OAUTH2_SECRET = "dropbox_oauth2_secret";
    public static final String DROPBOX_FOLDER = "dropbox_folder";
    public static final String DROPBOX_HISTORY = "dropbox_history";
    /**
     * Stored as "send_backup_dropbox", matching the pattern of the other send flags rather than
     * the constant name.
     */
    public static final String SEND_BACKUP_TO_DROPBOX = "send_backup_dropbox";
    public static final String DROPBOX_WIFI_ONLY = "dropbox_wifi_only";
    public static final String DROPBOX_DELETE_OLD_FILES = "dropbox_delete_old_files";
    public static final String DROPBOX_CLEANUP_MODE = "dropbox_cleanup_mode";
    public static final String DROPBOX_CLEANUP_COUNT = "dropbox_cleanup_count";

    public static final String BACKUP_CALL_LOGS = "backup_call_logs";
    public static final String BACKUP_TEXT_MESSAGES = "backup_text_messages";
    public static final String DISABLE_NOTIFICATIONS = "disable_notifications";
    public static final String ARCHIVE_SPLIT_AFTER_DAYS = "archive_split_after_days";
    public static final String ARCHIVE_SPLIT_TYPE = "archive_split_type";
    public static final String ARCHIVE_MESSAGES_FILENAME = "archive_messages_filename";
    /**
     * The sibling key ARCHIVE_MESSAGES_FILENAME starts with "archive_", but this one is stored as
     * "calls_archive_filename". Code that builds or matches these keys by pattern would miss it.
     */
    public static final String ARCHIVE_CALLS_FILENAME = "calls_archive_filename";
    public static final String CLOUD_ONLY_LOCAL_BACKUP_LIST = "cloud_only_local_backup_list";
    public static final String GMAIL_ACCOUNT = "gmail_account";
    public static final String GMAIL_AUTHENTICATED = "gmail_authenticated";

    // Google Analytics
    public static final String GOOGLE_ANALYTICS_PREF = "google_analytics_pref";

    /**
     * Every Google Drive key is stored under a bare "drive_" prefix without "google", so the
     * strings and constant names differ across this whole group.
     */
    public static final String GOOGLE_DRIVE_AUTHENTICATED = "drive_authenticated";
    public static final String GOOGLE_DRIVE_ACCOUNT = "drive_account";
    public static final String GOOGLE_DRIVE_FOLDER = "drive_folder";
    public static final String GOOGLE_DRIVE_FOLDER_ID = "drive_folder_id";
    public static final String GOOGLE_DRIVE_HISTORY = "drive_history";
    public static final String SEND_BACKUP_TO_DRIVE = "send_backup_drive";
    public static final String GOOGLE_DRIVE_OWN_FILES_ACCESS_ONLY = "drive_own_files_access_only";
    public static final String GOOGLE_DRIVE_DELETE_OLD_FILES = "drive_delete_old_files";
    /**
     * Extends GOOGLE_DRIVE_DELETE_OLD_FILES's string with a "_permanently" suffix. The two keys
     * share a prefix, so a prefix match on the shorter one also matches this one.
     */
    public static final String GOOGLE_DRIVE_DELETE_OLD_FILES_PERMANENTLY = "drive_delete_old_files_permanently";
    public static final String GOOGLE_DRIVE_CLEANUP_MODE = "drive_cleanup_mode";
    public static final String GOOGLE_DRIVE_CLEANUP_COUNT = "drive_cleanup_count";
    public static final String GOOGLE_DRIVE_WIFI_ONLY = "drive_wifi_only";
    public static final String INITIAL_PREFERENCE_EVENT_SENT = "initial_preference_event_sent";
    public static final String DISABLE_ADS = "disable_ads";
    public static final String DISMISSED_REMOTE_MESSAGE_IDS = "dismissed_remote_message_ids";
    public static final String DISMISSED_UPDATE_VERSION = "dismissed_update_version";
    public static final String BACKUP_TYPE = "backup_type";
    /**
     * In the startup migration, a non-empty value here marks an install as an existing user.
     * TextUtils.isEmpty treats both null and "" as empty, so a missing or blank folder leaves
     * PRIMARY_BACKUP_LOCATION unset.
     */
    public static final String BACKUP_FOLDER = "backup_folder";
    public static final String LAST_USED_BACKUP_FOLDER = "last_used_backup_folder";
    public static final String FULL_BACKUP_ONLY_WHEN_NEW_RECORDS = "full_backup_only_when_new_records";
    /**
     * This key and INCREMENTAL_FORCE_FULL_TYPE on the next line share the
     * "incremental_force_full_" prefix, so the same prefix-matching caution applies to them.
     */
    public static final String INCREMENTAL_FORCE_FULL_ON_NEXT = "incremental_force_full_on_next";
    public static final String INCREMENTAL_FORCE_FULL_TYPE = "incremental_force_full_type";
    public static final String INCREMENTAL_FULL_AFTER_DAYS = "incremental_full_after_days";
    public static final String ARCHIVE_FORCE_SPLIT_ON_NEXT = "archive_force_split_on_next";
    public static final String RESTORE_FIRST_TIME_SHOWN = "restore_first_time_shown";
    public static final String ARCHIVE_MESSAGES_STATUS = "archive_messages_status";
    public static final String INCREMENTAL_MESSAGES_STATUS = "incremental_messages_status";
    public static final String INCREMENTAL_CALLS_STATUS = "incremental_calls_status";
    public static final String ARCHIVE_CALLS_STATUS = "archive_calls_status";
    /**
     * The previous-filename keys mirror ARCHIVE_MESSAGES_FILENAME and ARCHIVE_CALLS_FILENAME. The
     * calls variant here does start with "archive_", unlike its current-filename counterpart.
     */
    public static final String ARCHIVE_PREVIOUS_MESSAGES_FILENAME = "archive_previous_messages_filename";
    public static final String ARCHIVE_PREVIOUS_CALLS_FILENAME = "archive_previous_calls_filename";
    public static final String ERROR_LOG = "error_log";
    public static final String ORPHANED_FILES = "orphaned_files";
    /**
     * The three time-zone keys drop the "on" in their names and shorten the stored word "timezone"
     * to match, for example "adjust_timezone_backup".
     */
    public static final String ADJUST_TIMEZONE_ON_BACKUP = "adjust_timezone_backup";
    public static final String ADJUST_TIMEZONE_ON_RESTORE = "adjust_timezone_restore";
    public static final String ADJUST_TIMEZONE_ON_VIEW = "adjust_timezone_view";
    /**
     * The constant says NOT_PROCESSED_FOR_INCLUSION, while the stored string says "not_backed_up"
     * and carries no inclusion marker. Only the exclusion variant, on the next line, adds the
     * "_exclude" suffix.
     */
    public static final String INCREMENTAL_CONVERSATIONS_NOT_PROCESSED_FOR_INCLUSION = "incremental_conversations_not_backed_up";
    public static final String INCREMENTAL_CONVERSATIONS_NOT_PROCESSED_FOR_EXCLUSION = "incremental_conversations_not_backed_up_exclude";
    /**
     * These archive keys follow the same scheme as the incremental pair above: a base string for
     * inclusion, with "_exclude" appended for exclusion.
     */
    public static final String ARCHIVE_CONVERSATIONS_NOT_PROCESSED_FOR_INCLUSION = "archive_conversations_not_backed_up";
    public static final String ARCHIVE_CONVERSATIONS_NOT_PROCESSED_FOR_EXCLUSION = "archive_conversations_not_backed_up_exclude";
    /**
     * COMPRESSION_ENABLED, PASSWORD_ENABLED and ENCRYPTION_ENABLED are three separate keys. Each
     * flag is stored independently of the others.
     */
    public static final String COMPRESSION_ENABLED = "compression_enabled";
    public static final String PASSWORD_ENABLED = "password_enabled";
    public static final String ENCRYPTION_ENABLED = "encryption_enabled";
    /**
     * Kept under a different key from PASSWORD, EMAIL_PASSWORD and WEB_DAV_PASSWORD. Each of these
     * four strings addresses its own stored value.
     */
    public static final String ENCRYPTION_PASSWORD = "encryption_password";
    public static final String ADD_XSL_TAG = "add_xsl_tag";
    public static final String ENABLE_MEDIA_BACKUP = "enable_media_backup";
    public static final String ENABLE_RCS_BACKUP = "enable_rcs_backup";
    public static final String ADD_ON_TRANSFER_STATUS = "add_on_transfer_status";
    /**
     * This is the only value here that ends in an underscore, and its name marks it as a prefix
     * rather than a complete key. Lookups using it alone match no full key built from it.
     */
    public static final String LAST_FULL_BACKUP_DATE_PREFIX = "last_full_backup_date_";
    public static final String BACKUPS_CREATED_COUNT = "backups_created_count";
    public static final String RESTORE_STARTED = "restore_started";
    public static final String SCHEDULED_BACKUP_STARTED = "scheduled_backup_started";
    /**
     * The stored string matches the constant name word for word, so a search by either finds this
     * key.
     */
    public static final String CLEANUP_PRUNE_INCREMENTAL_BEFORE_LAST_FULL = "cleanup_prune_incremental_before_last_full";
}
