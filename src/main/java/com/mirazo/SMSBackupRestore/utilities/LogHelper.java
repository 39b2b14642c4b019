/*
 * Collects the app's log entries in memory and writes them through one background thread to a
 * current and a previous text file. It also builds the support report: device details, recent log
 * text, sorted settings with secrets masked, permission states and a storage report. Debug, info
 * and warn calls are batched and drained after two seconds or at 32K characters; error and fatal
 * calls submit a drain at once and, except for errors on the main thread, wait for it. Until
 * init() creates the executor, entries sit in a capped pre-init list that init() moves to the
 * worker. One lock guards the buffers and the date-header state, and file writes, rotation and
 * reads all run on the single worker, so they never overlap.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mirazo.SMSBackupRestore.activities.SendSupportActivity;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.BackupStatus;
import com.mirazo.SMSBackupRestore.models.CallsBackupStatus;
import com.mirazo.SMSBackupRestore.models.MessagesBackupStatus;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so the logging state is shared by the whole process and no instance is
 * ever needed.
 */
public class LogHelper {
    public static final String CONTACT_EMAIL = "support@vendor.example";
    private static final String LOG_DIR_NAME = "logs";
    private static final String CURRENT_FILE = "app_log.txt";
    private static final String PREVIOUS_FILE = "app_log.1.txt";
    /**
     * This is a UTF-8 byte budget for app_log.txt, checked line by line in writeToFile. With one
     * previous segment kept, the disk use stays near twice this size.
     */
    private static final int MAX_SEGMENT_SIZE = 64 * 1024;
    /**
     * This is compared with the pending buffer's character count, not its encoded size. Once it is
     * reached, appendPending submits an immediate drain instead of waiting for the timer.
     */
    private static final int MAX_PENDING_BYTES = 32 * 1024;
    /**
     * Entries logged before init() beyond the 200th are dropped, so the pre-init list cannot grow
     * without bound.
     */
    private static final int PRE_INIT_CAP = 200;
    /**
     * truncateToRecent keeps only the last 131072 characters of the combined log files in a
     * report.
     */
    private static final int MAX_SEND_LOG_CHARS = 128 * 1024;
    /**
     * This is the delay between the first buffered entry and its timed drain. Later entries inside
     * that window join the same drain.
     */
    private static final long FLUSH_INTERVAL_MS = 2000L;
    /**
     * This bounds how long error and fatal calls wait for their entry to reach disk.
     */
    private static final long WRITE_TIMEOUT_MS = 5000L;
    /**
     * This bounds how long building a report waits for the worker to drain and read the files.
     */
    private static final long READ_TIMEOUT_MS = 10000L;
    private static final String LOG_TAG = "SMSBackupRestore";

    /**
     * Locale.US keeps the digits and separators in ASCII whatever the device locale is, so log
     * lines look the same on every device.
     */
    private static final DateFormat mDateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateFormat mDateFormat =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final DateFormat mTimeFormat =
            new SimpleDateFormat("HH:mm:ss", Locale.US);

    // Test hooks - shrink the rotation threshold so segments rotate after a few KB.
    private static int sMaxSegmentSize = MAX_SEGMENT_SIZE;
    /**
     * When this is set, every logging call drains on the calling thread instead of the executor,
     * so a test can read the files right after logging.
     */
    private static volatile boolean sSynchronousForTest;
    /**
     * A directory set here takes precedence over the app's files folder in getLogDir, and it also
     * turns off the cache-folder migration.
     */
    private static volatile File sLogDirForTest;

    // sPending, sPreInitBuffer, sFlushScheduled and sLastLoggedDate are guarded by sPendingLock.
    private static final Object sPendingLock = new Object();
    /**
     * This holds formatted entries that wait to be written. drain copies and clears it under the
     * lock, then writes outside the lock, so callers never wait on file I/O while holding it.
     */
    private static final StringBuilder sPending = new StringBuilder();
    /**
     * This list is used only while sExecutor is null; init() moves its contents into sPending on
     * the worker.
     */
    private static final List<String> sPreInitBuffer = new ArrayList<>();
    /**
     * This stays null until init(); the append paths check it to decide whether an entry goes to
     * the pre-init list. It has a single thread, which is why drains, rotation and reads run
     * strictly one after another.
     */
    private static volatile ScheduledExecutorService sExecutor;
    /**
     * This holds the application context, which getLogDir and the migration need. It stays null
     * before init(), so the file paths cannot be resolved until then.
     */
    private static volatile Context sAppContext;
    /**
     * This keeps at most one timed drain queued. drain clears it first, so the next entry after
     * any drain arms a new timer.
     */
    private static boolean sFlushScheduled;
    /**
     * This holds the date of the last header written. A null value forces the next formatted entry
     * to start with a [date] line, and rotate and resetForTest rely on that.
     */
    private static String sLastLoggedDate;

    // Failure of the logging system itself - reported together with the sent logs.
    private static volatile String sLastFailureText;
    /**
     * Only the most recent failure is kept: each recordFailure call overwrites both fields, and
     * getLocalLog prints them at the top of the log text.
     */
    private static volatile long sLastFailureTime;

    /**
     * The method is synchronized so that two concurrent calls cannot each create an executor. A
     * null context leaves everything unchanged, so entries keep going to the pre-init list. A
     * repeated call keeps the first executor but replaces the context and submits another pre-init
     * flush, which finds the list empty and only drains.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            return;
        }

        // Only the application context is stored, so the static field never holds on to an
        // activity.
        sAppContext = context.getApplicationContext();
        if (sExecutor == null) {
            sExecutor = Executors.newSingleThreadScheduledExecutor();
        }

        // Migrate older logs out of the cache folder and write out the pre-init buffer
        // on the worker thread.
        if (sSynchronousForTest) {
            // The flush goes to the single worker, so the migration and the write of pre-init
            // entries come before any drain submitted after this point.
            flushPreInitLogs();
        } else {
            sExecutor.submit(LogHelper::flushPreInitLogs);
        }

        // Cleanup of the legacy preference-based log.
        try {
            // Any exception here is swallowed because the logger is already usable at this point.
            PreferenceHelper.removePreference(sAppContext, "error_log");
        } catch (Exception e) {
            // never let init fail over the legacy preference cleanup
        }
    }

    /**
     * The same support screen is opened by sendLogs; the contact_mode extra tells the two uses
     * apart.
     */
    public static void contactUs(Context context)
    {
        Intent intent = new Intent(context, SendSupportActivity.class);
        intent.putExtra("contact_mode", true);
        context.startActivity(intent);
    }

    /**
     * Both overloads share one formatter, which gives "yyyy-MM-dd HH:mm:ss" in local time.
     */
    public static String getDateTimeForLogging(long time) {
        return mDateTimeFormat.format(time);
    }

    public static String getDateTimeForLogging(Date date) {
        return mDateTimeFormat.format(date);
    }

    /**
     * Each property lookup spawns a getprop process through getProp. A property that is empty,
     * unset or fails to read shows as n/a.
     */
    public static String getDeviceDetails(Context context)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Device: ").append(Build.BRAND).append(" ")
                .append(Build.MODEL).append(" ").append("(").append(Build.PRODUCT).append(")").append("\n");
        builder.append("OS: ").append(Build.VERSION.RELEASE).append("\n");
        builder.append("Kernel: ").append(System.getProperty("os.version")).append("\n");
        builder.append("Software: ").append(getProp("ro.product.version", "n/a")).append("\n");
        builder.append("Description: ").append(getProp("ro.build.description", "n/a")).append("\n");
        builder.append("Characteristics: ").append(getProp("ro.build.characteristics", "n/a")).append("\n");
        builder.append("App: ").append(ApplicationHelper.getVersion(context)).append("\n");
        return builder.toString();
    }

    /**
     * The settings, permissions and storage parts are built first but end up after the device
     * details and the log text. Reading the log blocks for up to READ_TIMEOUT_MS while the worker
     * drains and reads the files.
     */
    public static String getLogsToSend(Context context)
    {
        StringBuilder builder = new StringBuilder();
        addStoredPreferences(context, builder);
        addPermissions(context, builder);
        builder.append(AppStorageReport.build(context));
        return getDeviceDetails(context) + getLocalLog(context) + builder;
    }

    /**
     * This never blocks. The entry goes through the buffered path with no level prefix.
     */
    public static void logDebug(String message)
    {
        appendPending(message);
    }

    /**
     * The exception's message and full stack trace are appended to the text, which then goes
     * through the buffered path like any other debug entry.
     */
    public static void logDebug(String message, Throwable ex) {
        message = message + " : " + ex.getMessage() + ": " + getStackTraceString(ex);
        appendPending(message);
    }

    /**
     * A null throwable falls back to the plain overload. Otherwise the entry goes through
     * appendBlocking, so it reaches disk sooner than buffered output.
     */
    public static void logError(Context context, String message, Throwable ex) {
        if (ex == null) {
            logError(context, message);
        } else {
            message = message + " : " + ex.getMessage() + ": " + getStackTraceString(ex);
            appendBlocking("ERROR! " + message);
        }
    }

    public static void logError(Context context, String message) {
        // The ERROR! prefix sets error lines apart in the file, since info and debug entries carry
        // no level marker.
        appendBlocking("ERROR! " + message + ": ");
    }

    // Fatal events get written synchronously so they are on disk even if the process dies
    // right after this call.
    public static void logFatal(String threadName, Throwable ex) {
        String message = "FATAL on thread " + threadName + ": " + ex.getMessage() + ": " + getStackTraceString(ex);

        // The entry is formatted and queued under the same lock as every other path, so its date
        // header stays consistent with entries logged by other threads.
        synchronized (sPendingLock) {
            String entry = formatEntry("ERROR! " + message);
            // Before init() there is no worker and no known folder, so the entry can only join the
            // pre-init list, within its cap.
            if (sExecutor == null) {
                if (sPreInitBuffer.size() < PRE_INIT_CAP) {
                    sPreInitBuffer.add(entry);
                }
                return;
            }
            sPending.append(entry);
        }

        // In synchronous mode the entry is written on the calling thread before this method
        // returns.
        if  (sSynchronousForTest) {
            drain();
            return;
        }

        try
        {
            // Unlike appendBlocking, this waits even on the main thread, for up to
            // WRITE_TIMEOUT_MS. A timeout or write error is recorded in the failure fields and is
            // not thrown to the caller.
            sExecutor.submit(LogHelper::drain).get(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch (Exception flushException)
        {
            recordFailure("could not flush the crash log to disk", flushException);
        }
    }

    /**
     * Output is identical to logDebug: the entry is buffered and carries no prefix.
     */
    public static void logInfo(String message)
    {
        appendPending(message);
    }

    /**
     * This overload adds no WARN! prefix, so its lines look like info output.
     */
    public static void logWarn(String message)
    {
        appendPending(message);
    }

    public static void logWarn(Context context, String message)
    {
        // The WARN! prefix marks the line. The context argument is not used.
        appendPending("WARN! " + message + ": ");
    }

    /**
     * logCause travels to the support screen as an extra; this class does not record it in the
     * log.
     */
    public static void sendLogs(Context context, String logCause)
    {
        Intent intent = new Intent(context, SendSupportActivity.class);
        intent.putExtra("contact_mode", false);
        intent.putExtra("log_cause", logCause);
        context.startActivity(intent);
    }

    /**
     * This builds the permissions section by splitting the requested permissions into sorted
     * granted and declined lists. Any exception while reading the package info or the flags is
     * written as one line, and the end marker is still added.
     */
    private static void addPermissions(Context context, StringBuilder builder)
    {
        builder.append("\n== Permissions Start ==\n");
        try
        {
            // Get all of the permissions the app requires.
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            // The flags array runs in parallel with the names, so index i describes
            // permissions[i].
            int[] permissionFlags = packageInfo.requestedPermissionsFlags;

            // Lists for granted and declined permissions.
            List<String> granted = new ArrayList<>();
            List<String> declined = new ArrayList<>();

            for (int i = 0; i < permissions.length; i ++)
            {
                String permission = permissions[i];

                // The exact-alarm permission takes the AlarmManager route only when
                // SdkHelper.hasAndroid12() is true. Otherwise it is judged by its flag like any
                // other permission.
                boolean isExactAlarmPermission =
                        Manifest.permission.SCHEDULE_EXACT_ALARM.equals(permission)
                                && SdkHelper.hasAndroid12();

                boolean isGranted;

                if (isExactAlarmPermission)
                {
                    // SCHEDULE_EXACT_ALARM is granted through the system settings, not reported by
                    // the package manager permission flags, so ask the AlarmManager instead.
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    isGranted = alarmManager != null && alarmManager.canScheduleExactAlarms();
                }
                else
                {
                    // The granted bit is tested with a mask because the flag word can carry other
                    // bits too.
                    isGranted = (permissionFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                }

                String name = getShortPermissionName(permission);

                if (isGranted)
                {
                    granted.add(name);
                }
                else
                {
                    declined.add(name);
                }
            }

            // The lists are sorted by short name, so the report order does not depend on manifest
            // order.
            Collections.sort(granted);
            Collections.sort(declined);

            appendPermissionList(builder, "Granted", granted);
            // The leading newline puts a blank line between the granted and declined blocks.
            appendPermissionList(builder, "\nDeclined", declined);
        }
        catch (Exception exception)
        {
            builder.append("Could not fetch permissions: ").append(exception.getMessage()).append("\n");
        }
        builder.append("== Permissions End ==\n");
    }

    private static void appendPermissionList(StringBuilder builder, String heading, List<String> permissions)
    {
        // The heading carries the count, for example "Granted (12):". An empty list prints
        // "(none)", so the section never has a bare heading.
        builder.append(heading).append(" (").append(permissions.size()).append("):\n");

        if (permissions.isEmpty())
        {
            builder.append("  (none)\n");
            return;
        }

        for (String permission : permissions)
        {
            builder.append("  ").append(permission).append("\n");
        }
    }

    /**
     * For example, "android.permission.CAMERA" becomes "CAMERA". Names with any other prefix, and
     * null, are returned unchanged.
     */
    private static String getShortPermissionName(String permission)
    {
        // Strip the leading "android.permission." since it's the same for every system permission.
        return permission != null && permission.startsWith("android.permission.")
                ? permission.substring("android.permission.".length()) // 19 characters
                : permission;
    }

    /**
     * Adds the settings section: the default SMS app line first, then every stored preference in
     * key order. Each key is either skipped, formatted as a date, masked, decoded to a name or
     * count, or printed raw.
     */
    private static void addStoredPreferences(Context context, StringBuilder builder) {
        builder.append("\n\n== Settings Start ==\n");

        builder.append("Default SMS App: [").append(DefaultSmsAppHelper.getDefaultSmsAppDetails(context)).append("]\n");

        // Use a TreeMap to get the keys sorted.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The TreeMap copy orders keys alphabetically, so two reports can be compared line by
        // line.
        TreeMap<String, Object> preferencesSorted = new TreeMap<>(preferences.getAll());
        for (String key : preferencesSorted.keySet()) {
            Object value = preferencesSorted.get(key);

            switch (key) {
                // Ignore some properties
                case "one_drive_history":
                case "drive_history":
                case "dropbox_history":
                case "version":
                case "web_dav_history":
                case "error_log":
                    break;
                // Log some values as date time
                case "backup_date_filter_start":
                case "backup_date_filter_end":
                case "first_run_date":
                case "last_backup_date":
                case "last_schedule_date":
                case "next_scheduled_backup_date":
                    // The value is passed as an Object, so a Long prints as a date and time, while
                    // any other type falls back to its toString. A null value leaves the key out.
                    if (value != null) {
                        builder.append(key).append(": ").append(getDateTimeForLogging(value)).append("\n");
                    }
                    break;
                // Mask secrets
                case "password":
                case "dropbox_token_key":
                case "dropbox_token_secret":
                case "dropbox_oauth2_secret":
                case "dropbox_folder":
                case "dropbox_account":
                case "web_dav_user_name":
                case "web_dav_password":
                case "email_username":
                case "email_password":
                case "one_drive_folder":
                case "one_drive_folder_id":
                case "one_drive_account":
                case "one_drive_last_upload_session_url":
                case "gmail_account":
                case "drive_folder":
                case "drive_folder_id":
                case "drive_account":
                case "email_recipient":
                case "email_sender":
                case "email_subject":
                case "email_body":
                case "encryption_password":
                    // Only log whether a value is set
                    if (value != null && !TextUtils.isEmpty(value.toString())) {
                        builder.append(key).append(": ****\n");
                    }
                    break;
                // Handle backup type
                case "backup_type":
                    builder.append(key).append(": [");
                    if (value != null) {
                        // For example, 3 gives "Incremental", 2 gives "Archive Mode", and any
                        // other number gives "Full".
                        builder.append(getBackupTypeName((Integer)value));
                    }
                    builder.append("]\n");
                    break;
                // Handle schedule type
                case "schedule_repeat_type":
                    builder.append(key).append(": [");
                    if (value != null) {
                        // Numbers outside 0 to 3 print "None". A null value gives empty brackets.
                        switch ((Integer)value) {
                            case 0:
                                builder.append("Hourly");
                                break;
                            case 1:
                                builder.append("Daily");
                                break;
                            case 2:
                                builder.append("Minute");
                                break;
                            case 3:
                                builder.append("Weekly");
                                break;
                            default:
                                builder.append("None");
                                break;
                        }
                    }
                    builder.append("]\n");
                    break;
                case "cloud_only_local_backup_list":
                    builder.append(key).append(": [");
                    try {
                        // Only the size of the list is reported, not its contents. Any exception
                        // from the lookup prints "error" and the section continues.
                        builder.append(BackupProcessor.getCurrentCloudOnlyBackups(context).size());
                    } catch (Exception ex) {
                        builder.append("error");
                    }
                    builder.append("]\n");
                    break;
                case "upload_queue":
                    builder.append(key).append(": [");
                    try {
                        builder.append(PendingUploadWorker.getCurrentQueue(context).size());
                    } catch (Exception ex) {
                        builder.append("error");
                    }
                    builder.append("]\n");
                    break;
                case "archive_messages_status":
                case "incremental_messages_status":
                    builder.append(key).append(": [");
                    if (value == null) {
                        builder.append("null");
                    }
                    else {
                        try {
                            Gson gson = new Gson();
                            Type messagesStatusType = new TypeToken<MessagesBackupStatus>() {}.getType();
                            // The stored JSON is parsed to print a summary such as "[TotalCount:
                            // 120, 4 conversations]". A parse failure or a missing conversation
                            // list prints "error".
                            MessagesBackupStatus status = gson.fromJson(value.toString(), messagesStatusType);
                            builder.append("TotalCount: ").append(status.TotalCount)
                                    .append(", ").append(status.Conversations.size()).append(" conversations");
                        } catch (Exception ex) {
                            builder.append("error");
                        }
                    }
                    builder.append("]\n");
                    break;
                case "archive_calls_status":
                case "incremental_calls_status":
                    builder.append(key).append(": [");
                    if (value == null) {
                        builder.append("null");
                    }
                    else {
                        try {
                            Gson gson = new Gson();
                            Type callsStatusType = new TypeToken<CallsBackupStatus>() {}.getType();
                            // The calls status shows only its total, because no conversation list
                            // is printed for calls.
                            BackupStatus status = (CallsBackupStatus) gson.fromJson(value.toString(), callsStatusType);
                            builder.append("TotalCount: ").append(status.TotalCount);
                        } catch (Exception ex) {
                            builder.append("error");
                        }
                    }
                    builder.append("]\n");
                    break;
                case "last_backup_result":
                    builder.append(key).append(":\n");
                    // The result is printed as an indented block under the key, one field per
                    // line.
                    builder.append(formatLastBackupResult(value));
                    break;
                default:
                    // All other keys print their raw value in brackets, with "null" for a null
                    // value.
                    builder.append(key).append(": [").append(value).append("]\n");
            }
        }
        builder.append("== Settings End ==\n");
    }

    /**
     * The setting is stored as JSON. A value that fails to parse is printed raw on one indented
     * line, so the section never breaks the report.
     */
    private static String formatLastBackupResult(Object value) {
        if (value == null) {
            return "  null\n";
        }

        try {
            Gson gson = new Gson();
            OperationResult result = gson.fromJson(value.toString(), OperationResult.class);
            return formatOperationResult(result);
        } catch (Exception e) {
            return "  " + value + "\n";
        }
    }

    /**
     * This is public and is also used for values that were never stored as JSON. Any exception
     * from the getters falls back to the result's own toString.
     */
    public static String formatOperationResult(OperationResult result) {
        if (result == null) {
            return "  null\n";
        }

        try {
            StringBuilder builder = new StringBuilder();
            builder.append("  Date: ").append(getDateTimeForLogging(result.getDate())).append("\n");
            builder.append("  Operation: ").append(getFileOperationName(result.getFileOperation())).append("\n");
            builder.append("  Backup Type: ").append(getBackupTypeName(result.getBackupType())).append("\n");
            builder.append("  Cancelled: ").append(result.isCancelled()).append("\n");
            builder.append("  Failed: ").append(result.isFailed()).append("\n");
            // Zero means no failure, so the line appears only for a non-zero type.
            if (result.getFailureType() != 0) {
                builder.append("  Failure Type: ").append(getFailureTypeName(result.getFailureType())).append("\n");
            }
            if (!TextUtils.isEmpty(result.getMessage())) {
                builder.append("  Message: ").append(result.getMessage()).append("\n");
            }
            builder.append("  Has Date Filter: ").append(result.hasDateFilter()).append("\n");
            builder.append("  Last Days Filter: ").append(result.getLastDaysFilter()).append("\n");
            builder.append("  Successful Count: ").append(result.getSuccessfulCount()).append("\n");
            builder.append("  Invalid Count: ").append(result.getInvalidCount()).append("\n");
            builder.append("  Files Deleted: ").append(result.getFilesDeleted()).append("\n");
            builder.append("  Files Pending: ").append(result.getFilesPending()).append("\n");
            String exceptionMessage = result.getExceptionMessage();
            if (!TextUtils.isEmpty(exceptionMessage)) {
                builder.append("  Exception: ").append(exceptionMessage).append("\n");
            }
            // The calls section comes before the messages section. Each is left out entirely when
            // it is null.
            appendModeResult(builder, "Calls", result.getCallsResult());
            appendModeResult(builder, "Messages", result.getMessagesResult());
            appendUploadResult(builder, result.getUploadBackupTaskResult());
            return builder.toString();
        } catch (Exception e) {
            return "  " + result + "\n";
        }
    }

    /**
     * A disabled mode prints only "Enabled: false". Its counts and sizes are not shown.
     */
    private static void appendModeResult(StringBuilder builder, String modeTitle, BackupRestoreOperationResult modeResult) {
        if (modeResult == null) {
            return;
        }

        builder.append("  ").append(modeTitle).append(":\n");
        builder.append("    Enabled: ").append(modeResult.isEnabled()).append("\n");
        if (!modeResult.isEnabled()) {
            return;
        }

        builder.append("    Failed: ").append(modeResult.isFailed()).append("\n");
        builder.append("    Successful: ").append(modeResult.getSuccessfulCount()).append("\n");
        builder.append("    Invalid: ").append(modeResult.getInvalidCount()).append("\n");
        builder.append("    Total For Display: ").append(modeResult.getTotalCountForDisplay()).append("\n");
        builder.append("    File Size: ").append(modeResult.getFileSizeKB()).append(" KB\n");
        if (modeResult.getFailureType() != 0) {
            builder.append("    Failure Type: ").append(getFailureTypeName(modeResult.getFailureType())).append("\n");
        }
        if (!TextUtils.isEmpty(modeResult.getMessage())) {
            builder.append("    Message: ").append(modeResult.getMessage()).append("\n");
        }
    }

    /**
     * This prints the upload summary flags, then one line per service and backup type that was not
     * skipped, then any errors.
     */
    private static void appendUploadResult(StringBuilder builder, UploadBackupTaskResult uploadResult) {
        if (uploadResult == null) {
            return;
        }

        builder.append("  Cloud Uploads:\n");
        builder.append("    Cancelled: ").append(uploadResult.isCancelled()).append("\n");
        builder.append("    All Successful: ").append(uploadResult.wereAllCloudBackupsSuccessful()).append("\n");
        builder.append("    Any Successful: ").append(uploadResult.wasAnyCloudBackupSuccessful()).append("\n");
        builder.append("    Has Queued Files: ").append(uploadResult.hasQueuedFiles()).append("\n");

        // In each pair, the first element is the key passed to getCloudBackupStatus and the second
        // is the label printed. With five services and two types, the loop prints at most ten
        // lines.
        String[][] services = {
                {"GoogleDrive", "Google Drive"},
                {"Dropbox", "Dropbox"},
                {"OneDrive", "OneDrive"},
                {"WebDAV", "WebDAV"},
                {"Email", "Email"}};
        String[][] backupTypes = {
                {"calls", "Calls"},
                {"sms", "Messages"}};

        for (String[] service : services) {
            for (String[] backupType : backupTypes) {
                int status = uploadResult.getCloudBackupStatus(backupType[0], service[0]);
                // 2 = not being uploaded
                if (status == 2) {
                    continue;
                }

                builder.append("    ")
                        .append(service[1])
                        .append(" ")
                        .append(backupType[1])
                        .append(": ")
                        .append(getUploadStatusName(status))
                        .append("\n");
            }
        }

        String errors = uploadResult.getErrors();
        if (!TextUtils.isEmpty(errors)) {
            // Newlines are replaced so the errors stay on one line, for example "a\nb" becomes "a
            // | b".
            builder.append("    Errors: ").append(errors.replace("\n", " | ")).append("\n");
        }
    }

    /**
     * Numbers that are not mapped still show, for example 7 gives "Unknown (7)".
     */
    private static String getUploadStatusName(int status) {
        switch (status) {
            case -3:
                return "Entity Too Large";
            case -2:
                return "Storage Full";
            case -1:
                return "Needs Auth";
            case 0:
                return "Failed";
            case 1:
                return "Success";
            case 2:
                return "Skipped";
            case 3:
                return "Network Lost";
            case 4:
                return "Cancelled";
            default:
                return "Unknown (" + status + ")";
        }
    }

    /**
     * 0 and any unmapped number give "None". The callers ask for a name only when the type is
     * non-zero.
     */
    private static String getFailureTypeName(int failureType) {
        switch (failureType) {
            case 5:
                return "Incorrect Encryption Password";
            case 4:
                return "Permission Error";
            case 2:
                return "Local/SD Card Storage";
            case 3:
                return "SQL Error";
            case 1:
                return "Verification";
            default:
                return "None";
        }
    }

    /**
     * Unmapped codes keep their number, for example 7 gives "Operation 7".
     */
    private static String getFileOperationName(int operation) {
        switch (operation) {
            case 4:
                return "Backup";
            case 2:
                return "Restore";
            case 12:
                return "Transfer";
            case 16:
                return "Delete Records";
            case 13:
                return "Upload";
            case 15:
                return "Export";
            default:
                return "Operation " + operation;
        }
    }

    /**
     * Every number other than 2 and 3 counts as a full backup, including 0 and negatives.
     */
    private static String getBackupTypeName(int backupType) {
        switch (backupType) {
            case 3:
                return "Incremental";
            case 2:
                return "Archive Mode";
            default:
                return "Full";
        }
    }

    // Build one entry, including the [date] header whenever the date changes.
    // Must be called while holding sPendingLock.
    private static String formatEntry(String message) {
        Date now = new Date();
        String currentDate = mDateFormat.format(now);

        StringBuilder entry = new StringBuilder();
        if (!currentDate.equals(sLastLoggedDate)) {
            sLastLoggedDate = currentDate;
            entry.append('[').append(currentDate).append("]\n");
        }
        entry.append(mTimeFormat.format(now)).append(": ").append(message).append("\n");
        return entry.toString();
    }

    // Buffered debug/info/warn logging - flushed after 2 seconds or once 32 KB are pending.
    // Safe to call from any thread; never blocks.
    private static void appendPending(String message) {
        // drainNow lets synchronous mode write after leaving the lock, so no file I/O happens
        // while other threads wait to log.
        boolean drainNow = false;
        synchronized (sPendingLock) {
            String entry = formatEntry(message);

            if (sExecutor == null) {
                if (sPreInitBuffer.size() < PRE_INIT_CAP) {
                    sPreInitBuffer.add(entry);
                }
                return;
            }

            sPending.append(entry);

            if (sSynchronousForTest) {
                drainNow = true;
            } else if (sPending.length() >= MAX_PENDING_BYTES) {
                sExecutor.submit(LogHelper::drain);
            } else if (!sFlushScheduled) {
                sFlushScheduled = true;
                sExecutor.schedule(LogHelper::drain, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
        }

        if (drainNow) {
            drain();
        }
    }

    // Runs on the worker thread at init(): migrates legacy logs, then writes out
    // anything that was logged before the executor existed.
    private static void flushPreInitLogs() {
        // Migration runs before the drain because migrateLogs skips any file that already exists
        // in the new folder. If the drain wrote first, the legacy current file would be deleted
        // instead of moved.
        migrateLogsFromCacheDir();
        synchronized (sPendingLock) {
            for (String entry : sPreInitBuffer) {
                sPending.append(entry);
            }
            sPreInitBuffer.clear();
        }
        drain();
    }

    // Errors get written to disk right away. From the main thread the write is only
    // submitted; from any other thread it waits up to WRITE_TIMEOUT_MS for the write.
    private static void appendBlocking(String message) {
        // Formatting and queueing work as in appendPending. The difference is that this path
        // triggers the write itself instead of relying on the timer.
        synchronized (sPendingLock) {
            String entry = formatEntry(message);

            if (sExecutor == null) {
                if (sPreInitBuffer.size() < PRE_INIT_CAP) {
                    sPreInitBuffer.add(entry);
                }
                return;
            }

            sPending.append(entry);
        }

        if (sSynchronousForTest) {
            drain();
            return;
        }

        // On the main thread the drain is only submitted, so this call returns before the entry is
        // on disk.
        boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (onMainThread) {
            // Never block the UI thread.
            sExecutor.submit(LogHelper::drain);
            return;
        }

        try {
            // The wait is bounded by WRITE_TIMEOUT_MS. An error or timeout is recorded and never
            // thrown back into the caller's error handling.
            sExecutor.submit(LogHelper::drain).get(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch (Exception flushException) {
            recordFailure("could not flush the error log to disk", flushException);
        }
    }

    // Runs on the worker thread. Moves everything pending out to the log file.
    private static void drain() {
        String text;
        synchronized (sPendingLock) {
            // The flag is cleared even when nothing is pending, so an early timed drain cannot
            // leave later entries without a timer.
            sFlushScheduled = false;
            if (sPending.length() == 0) {
                return;
            }
            // Copying and clearing under the lock means entries logged during the file write land
            // in the next batch, not in this one.
            text = sPending.toString();
            sPending.setLength(0);
        }
        writeToFile(text);
    }

    // Appends complete lines to the current log file, rotating at the size threshold.
    // Rotation never splits a line.
    private static void writeToFile(String text) {
        try {
            File dir = getLogDir();
            // Before init(), with no test folder set, there is nowhere to write, and the text
            // handed to this method is dropped.
            if (dir == null) {
                return;
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File current = new File(dir, CURRENT_FILE);
            // The file's current length starts the running byte count. It is 0 when the file does
            // not exist yet.
            long size = current.length();
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(current, true));

                int length = text.length();
                // The text is split after each newline, so each piece is one complete line with
                // its terminator. A trailing fragment without a newline is written as a final
                // piece.
                for (int start = 0; start < length; ) {
                    int newline = text.indexOf('\n', start);
                    int end = newline == -1 ? length : newline + 1;
                    String line = text.substring(start, end);
                    int lineBytes = line.getBytes(StandardCharsets.UTF_8).length;

                    // Example: a limit of 65536, a size of 65500 and a 50-byte line gives 65550,
                    // which is over the limit, so the file rotates and the line starts the new
                    // file. The size > 0 guard means a line larger than the limit is still written
                    // whole into an empty file, which can then exceed the limit.
                    if (size > 0 && size + lineBytes > sMaxSegmentSize) {
                        // The writer is closed before rotate renames the file, so all buffered
                        // text is in the file that becomes the previous segment.
                        writer.close();
                        writer = null;
                        rotate();

                        current = new File(dir, CURRENT_FILE);
                        writer = new BufferedWriter(new FileWriter(current, true));
                        size = 0;
                    }

                    writer.write(line);
                    size += lineBytes;
                    start = end;
                }
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        } catch (Exception ex) {
            // Any write error is recorded and swallowed. That batch stays lost, because drain has
            // already cleared it from the buffer.
            recordFailure("could not write logs to file", ex);
        }
    }

    // Shifts app_log.txt -> app_log.1.txt (dropping the previous .1) and resets the
    // date header so the next entry re-states the date.
    private static void rotate() {
        // Only one previous segment is kept: the old one is deleted before the current file takes
        // its name.
        File dir = getLogDir();
        if (dir == null) {
            return;
        }

        File current = new File(dir, CURRENT_FILE);
        File previous = new File(dir, PREVIOUS_FILE);

        if (previous.exists()) {
            previous.delete();
        }
        if (current.exists()) {
            current.renameTo(previous);
        }

        // Lines of the same batch that were already formatted go into the new file without a
        // header. Only the next entry formatted after this point states the date again.
        synchronized (sPendingLock) {
            sLastLoggedDate = null;
        }
    }

    // Logging failures must never throw, and must never recursively log through LogHelper.
    private static void recordFailure(String context, Throwable ex) {
        Log.e(LOG_TAG, context, ex);

        StringBuilder failure = new StringBuilder();
        failure.append(context);
        if (ex != null) {
            // The text takes the form "context: ExceptionSimpleName - message". The message part
            // is left out when it is empty.
            failure.append(": ").append(ex.getClass().getSimpleName());
            if (!TextUtils.isEmpty(ex.getMessage())) {
                failure.append(" - ").append(ex.getMessage());
            }
        }
        sLastFailureText = failure.toString();
        sLastFailureTime = System.currentTimeMillis();
    }

    /**
     * The test folder wins when it is set. Otherwise the folder is "logs" under the app's files
     * folder, or null before init().
     */
    private static File getLogDir() {
        File testDir = sLogDirForTest;
        if (testDir != null) {
            return testDir;
        }

        Context context = sAppContext;
        if (context == null) {
            return null;
        }
        return new File(context.getFilesDir(), LOG_DIR_NAME);
    }

    // Moves logs left in the cache folder into the files folder.
    private static void migrateLogsFromCacheDir() {
        Context context = sAppContext;
        File destDir = getLogDir();
        // A test folder turns the migration off, so tests never touch the real cache folder.
        if (context == null || destDir == null || sLogDirForTest != null) {
            return;
        }

        File legacyDir = new File(context.getCacheDir(), LOG_DIR_NAME);
        migrateLogs(legacyDir, destDir);
    }

    // Moves legacyDir's logs into destDir (files existing in destDir win), then removes
    // the legacy folder. Does nothing once the legacy folder is gone.
    static void migrateLogs(File legacyDir, File destDir) {
        // This is package-private so it can be called with any pair of folders. A missing legacy
        // folder makes it return at once, so repeated calls are cheap.
        if (legacyDir == null || destDir == null || !legacyDir.exists()) {
            return;
        }

        try {
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            // The previous segment is handled before the current one, and both names are fixed.
            for (String fileName : new String[]{PREVIOUS_FILE, CURRENT_FILE}) {
                File source = new File(legacyDir, fileName);
                File dest = new File(destDir, fileName);
                // A file that already exists in the new folder wins. The legacy copy is deleted
                // either way, so it is dropped rather than merged.
                if (source.exists() && !dest.exists()) {
                    source.renameTo(dest);
                }
                source.delete();
            }
            // Deleting the folder succeeds only when it is empty, so any other files left in it
            // keep it in place.
            legacyDir.delete();
        }
        catch (Exception ex) {
            recordFailure("could not migrate logs out of the cache folder", ex);
        }
    }

    public static String getDateTimeForLogging(Object time)
    {
        try
        {
            // The cast needs a Long. An Integer or String value throws here, and the catch returns
            // its toString instead of a date.
            return getDateTimeForLogging((long)time);
        }
        catch (Exception ex)
        {
            return time.toString();
        }
    }

    private static String getLocalLog(Context context)
    {
        // Truncation happens before the empty check, so a read that timed out or found no files
        // shows NO_LOGS_MESSAGE.
        String logs = truncateToRecent(readAllLogs(), MAX_SEND_LOG_CHARS);
        if (TextUtils.isEmpty(logs))
        {
            logs = NO_LOGS_MESSAGE;
        }

        String failure = sLastFailureText;
        if (failure != null)
        {
            // The failure line goes above the log text, so it appears even when the oldest entries
            // were cut off.
            logs = "[Last logging failure: " + getDateTimeForLogging(sLastFailureTime)
                    + " " + failure + "]\n" + logs;
        }

        return "\nLogs:\n" + logs;
    }

    static final String NO_LOGS_MESSAGE =
            "(No log entries found. Either the app's storage was cleared, "
                    + "nothing has been logged since it was installed, or the log files could not be read.)\n";

    // Keeps only the most recent maxChars characters.
    private static String truncateToRecent(String logs, int maxChars)
    {
        // Null becomes an empty string, so callers only ever see text.
        if (logs == null || logs.length() <= maxChars)
        {
            return logs == null ? "" : logs;
        }

        // Example: 200000 characters with a limit of 131072 keeps the last 131072 and drops the
        // first 68928. The kept text can start in the middle of a line.
        return "[Older log entries truncated to keep the report within size limits]\n\n"
                + logs.substring(logs.length() - maxChars);
    }

    // Waits up to READ_TIMEOUT_MS while the worker drains pending entries and reads the files.
    private static String readAllLogs()
    {
        ScheduledExecutorService executor = sExecutor;
        if (executor == null)
        {
            // Before init() the append paths fill only the pre-init list, so its entries are the
            // whole log. sPending is appended as well.
            synchronized (sPendingLock)
            {
                // Init never ran - everything logged is still in the pre-init buffer.
                StringBuilder builder = new StringBuilder();
                for (String entry : sPreInitBuffer)
                {
                    builder.append(entry);
                }
                builder.append(sPending);
                return builder.toString();
            }
        }

        if (sSynchronousForTest)
        {
            drain();
            return readSegments();
        }

        try
        {
            // The drain and the read run as one task on the worker, so entries pending at submit
            // time are on disk before the files are read.
            return executor.submit(() ->
            {
                drain();
                return readSegments();
            }).get(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch (Exception ex)
        {
            // A timeout or error gives an empty string, which getLocalLog turns into
            // NO_LOGS_MESSAGE, with this failure shown above it.
            recordFailure("could not read logs (gave up after " + READ_TIMEOUT_MS + " ms)", ex);
            return "";
        }
    }

    // Runs on the worker thread.
    private static String readSegments()
    {
        File dir = getLogDir();
        if (dir == null)
        {
            return "";
        }

        // The previous segment comes first, so the combined text runs from oldest to newest.
        return readFile(new File(dir, PREVIOUS_FILE)) + readFile(new File(dir, CURRENT_FILE));
    }

    /**
     * A missing file gives an empty string. A read error keeps whatever was read before it and
     * records the failure.
     */
    private static String readFile(File file)
    {
        if (file == null || !file.exists())
        {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
        {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1)
            {
                builder.append(buffer, 0, read);
            }
        }
        catch (Exception ex)
        {
            recordFailure("could not read log file " + file.getName(), ex);
        }
        return builder.toString();
    }

    /**
     * This runs the getprop command and returns only the first line of its output. Empty output or
     * any exception gives defaultValue, and the process is destroyed in every case.
     */
    private static String getProp(String property, String defaultValue)
    {
        BufferedReader input = null;
        Process process = null;
        try
        {
            process = Runtime.getRuntime().exec("getprop " + property);
            input = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String result = input.readLine();
            if (TextUtils.isEmpty(result))
            {
                return defaultValue;
            }
            return result;
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
        finally
        {
            if (process != null)
            {
                process.destroy();
            }
        }
    }

    private static String getStackTraceString(Throwable ex)
    {
        // Log.getStackTraceString can return an empty string, which is when the fallback below is
        // used.
        String stackTrace = Log.getStackTraceString(ex);
        if (!TextUtils.isEmpty(stackTrace)) {
            return stackTrace;
        }

        // The platform produced nothing - fall back to the exception class and the
        // current thread's stack.
        StringBuilder builder = new StringBuilder();
        // The fallback shows the current thread's stack, which is where the logging call was made,
        // not where the exception was thrown.
        builder.append(ex.getClass().toString()).append("\n");
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        for (StackTraceElement elem : stackTraces) {
            builder.append(elem).append("\n");
        }
        return builder.toString();
    }

    // --- test hooks ---

    static void setMaxSegmentSizeForTest(int bytes) {
        sMaxSegmentSize = bytes;
    }

    static void setSynchronousForTest(boolean synchronousForTest) {
        sSynchronousForTest = synchronousForTest;
    }

    static void setLogDirForTest(File logDir) {
        sLogDirForTest = logDir;
    }

    /**
     * This flushes what is pending, stops the worker and clears every static field, so the next
     * test starts with init() not yet run.
     */
    static void resetForTest() {
        ScheduledExecutorService executor = sExecutor;
        if (executor != null) {
            try {
                // This flush waits without a timeout, and any failure is ignored so the reset
                // still completes.
                executor.submit(LogHelper::drain).get();
            } catch (Exception ignored) {
                // best effort flush
            }
            executor.shutdownNow();
            try {
                executor.awaitTermination(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            // The executor is cleared after shutdown, so append calls go to the pre-init list
            // again until the next init().
            sExecutor = null;
        }

        synchronized (sPendingLock) {
            sPending.setLength(0);
            sFlushScheduled = false;
            sPreInitBuffer.clear();
            sLastLoggedDate = null;
        }

        sMaxSegmentSize = MAX_SEGMENT_SIZE;
        sLastFailureText = null;
        sLastFailureTime = 0L;
        sAppContext = null;
    }
}
