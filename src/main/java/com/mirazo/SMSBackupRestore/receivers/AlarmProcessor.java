/*
 * Schedules and handles alarms for recurring backups and for reminder notifications, and runs the
 * work each alarm triggers. updateAlarm works out the next backup time from the stored repeat
 * settings and the last run, arms it through setAlarm, saves it and broadcasts the change locally.
 * addBackupReminder and addScheduledBackupReminder arm one-off reminders via createAlarm.
 * onReceive sends each incoming action to its handler, and reminders are processed off the main
 * thread under goAsync. When a scheduled alarm fires, last_schedule_date is written before
 * updateAlarm runs again, because updateAlarm computes the next time from that preference.
 */
package com.mirazo.SMSBackupRestore.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.ScheduleSettingsActivity;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.NotificationHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Every alarm built here targets this receiver, so onReceive must handle every action that this
 * class's methods set on a PendingIntent.
 */
public class AlarmProcessor extends BroadcastReceiver {

    /**
     * Sent through LocalBroadcastManager at the end of each updateAlarm call that actually
     * schedules a backup.
     */
    public static final String SCHEDULED_BACKUP_CHANGED_ACTION_NAME =
            "com.mirazo.SMSBackupRestore.reminders.action.scheduled_backup_changed";

    /**
     * Private, like the 1-week variant: these two actions are only set by
     * addScheduledBackupReminder and handled in onReceive.
     */
    private static final String SCHEDULE_BACKUP_REMINDER_1_MONTH_ACTION_NAME =
            "com.mirazo.SMSBackupRestore.reminders.action.schedule_backups_1_month";

    private static final String SCHEDULE_BACKUP_REMINDER_1_WEEK_ACTION_NAME =
            "com.mirazo.SMSBackupRestore.reminders.action.schedule_backups_1_week";

    /**
     * Each of the three first-backup reminder actions gets its own PendingIntent, so arming one
     * does not replace another.
     */
    public static final String BACKUP_REMINDER_1_MONTH_ACTION_NAME =
            "com.mirazo.SMSBackupRestore.reminders.action.backups_1_month";

    public static final String BACKUP_REMINDER_1_WEEK_ACTION_NAME =
            "com.mirazo.SMSBackupRestore.reminders.action.backups_1_week";

    public static final String BACKUP_REMINDER_2_DAYS_ACTION_NAME =
            "com.mirazo.SMSBackupRestore.reminders.action.backups_2_days";

    /**
     * This value is left out of the ScheduleRepeatType IntDef below; the others are the values
     * updateAlarm compares with the schedule_repeat_type preference.
     */
    public static final int REPEAT_TYPE_NONE = -1;

    public static final int REPEAT_TYPE_HOURLY = 0;

    public static final int REPEAT_TYPE_DAILY = 1;

    public static final int REPEAT_TYPE_MINUTE = 2;

    public static final int REPEAT_TYPE_WEEKLY = 3;

    /**
     * The action, target component and request code 0 together identify the backup alarm, so
     * cancelAlarm, updateAlarm and setAlarm all address the same pending alarm.
     */
    private static final String ALARM_ACTION_NAME = "com.mirazo.BackupRestore.Backup";

    private static final String LOCALE_FIRE_ACTION_NAME = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";

    /**
     * Builds a PendingIntent equal to the one updateAlarm arms, so AlarmManager cancels the
     * existing backup alarm; the flags do not affect which alarm matches.
     */
    public static void cancelAlarm(final Context context) {
        Intent dummyIntent = createAlarmProcessorIntent(context);
        dummyIntent.setAction(ALARM_ACTION_NAME);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingLaunchIntent = PendingIntent.getBroadcast(context, 0, dummyIntent, flags);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            mgr.cancel(pendingLaunchIntent);
        }
    }

    /**
     * Updates the Backup Schedule Alarm. Call this after updating the Repeat Type
     */
    public static void updateAlarm(Context context) {
        // When scheduled backups are off, nothing is armed, saved or broadcast, and any existing
        // alarm stays as it is.
        if (PreferenceHelper.getBooleanPreference(context, "use_scheduled_backups")) {
            Intent dummyIntent = createAlarmProcessorIntent(context);
            dummyIntent.setAction(ALARM_ACTION_NAME);

            int flags = PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingLaunchIntent = PendingIntent.getBroadcast(context, 0, dummyIntent, flags);

            GregorianCalendar calendar = new GregorianCalendar();
            long now = calendar.getTimeInMillis();
            long timeInterval = 0;
            int repeatType = PreferenceHelper.getIntPreference(context, "schedule_repeat_type");

            // A value of 0 means the scheduled alarm has never fired, and this chooses between the
            // first-run branch and the interval branch below.
            long lastScheduledDate = PreferenceHelper.getLongPreference(context, "last_schedule_date");
            if (lastScheduledDate == 0) {
                // No scheduled backup has ever been performed before
                long nextScheduledDate = PreferenceHelper.getLongPreference(context, "next_scheduled_backup_date");
                // Starts from the date saved by an earlier updateAlarm call, if there is one, so
                // that rescheduling (after boot or a time zone change, for example) keeps the
                // planned day.
                if (nextScheduledDate > 0) {
                    LogHelper.logDebug("Using saved schedule date to set alarm");
                    calendar.setTimeInMillis(nextScheduledDate);
                } else {
                    LogHelper.logDebug("Using current time to schedule next alarm");
                }

                //noinspection IfCanBeSwitch
                if (repeatType == AlarmProcessor.REPEAT_TYPE_DAILY ||
                        repeatType == AlarmProcessor.REPEAT_TYPE_WEEKLY) {

                    String hour = PreferenceHelper.getStringPreference(context, "schedule_hour");
                    // An empty hour preference is treated as midnight rather than passed to
                    // parseInt.
                    hour = hour.length() != 0 ? hour : "0";

                    // Set the time as selected by the user
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                    calendar.set(Calendar.MINUTE, PreferenceHelper.getIntPreference(context, "schedule_minute"));

                    if (repeatType == AlarmProcessor.REPEAT_TYPE_WEEKLY) {
                        // Set the day of week as selected by the user
                        calendar.set(Calendar.DAY_OF_WEEK, PreferenceHelper.getIntPreference(context, "schedule_day_of_week"));
                        if (calendar.getTimeInMillis() < now) {
                            // If the chosen time has already passed, add a week to reschedule the backup
                            calendar.add(Calendar.WEEK_OF_MONTH, 1);
                        }
                    } else {
                        // For example, with the base at Thu 09:00, now Tue 22:00 and a chosen
                        // 08:00, the result is Thu 08:00, which is 34 hours ahead, so it is pulled
                        // back to Wed 08:00. With a chosen time earlier than now, one day is added
                        // instead.
                        if (calendar.getTimeInMillis() < now) {
                            // If the chosen time has already passed, add a day to reschedule the backup
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                        } else if (calendar.getTimeInMillis() - now > DateUtils.DAY_IN_MILLIS) {
                            // The scheduled time should be less than 24 hours
                            calendar.add(Calendar.DAY_OF_MONTH, -1);
                        }
                    }
                } else if (repeatType == AlarmProcessor.REPEAT_TYPE_HOURLY && nextScheduledDate == 0) {
                    // Fresh hourly schedule: move to the start of the next hour
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                    // Only the minute is zeroed and seconds are kept, so 14:37:20 becomes
                    // 15:00:20. A hourly schedule that has a saved date keeps that date unchanged,
                    // and a minute schedule keeps the base time as it is.
                    calendar.set(Calendar.MINUTE, 0);
                }
            } else {
                String repeatInterval = PreferenceHelper.getStringPreference(context, "schedule_repeat_every");
                // An empty repeat-every value counts as 1 interval.
                repeatInterval = repeatInterval.length() == 0 ? "1" : repeatInterval;
                int repeatEvery = Integer.parseInt(repeatInterval);

                // For example, hourly with repeatEvery 3 gives 3 × 3,600,000 = 10,800,000 ms.
                // Weekly always uses 7 days and ignores repeatEvery. Any other repeat type leaves
                // the interval at 0.
                switch (repeatType) {
                    case REPEAT_TYPE_MINUTE:
                        timeInterval = repeatEvery * 60000L;
                        break;
                    case REPEAT_TYPE_HOURLY:
                        timeInterval = repeatEvery * AlarmManager.INTERVAL_HOUR;
                        break;
                    case REPEAT_TYPE_DAILY:
                        timeInterval = repeatEvery * AlarmManager.INTERVAL_DAY;
                        break;
                    case REPEAT_TYPE_WEEKLY:
                        timeInterval = AlarmManager.INTERVAL_DAY * 7;
                        break;
                }

                // The next time is the last fire time plus the interval; the adjustments below run
                // only when that result is still in the future.
                calendar.setTimeInMillis(lastScheduledDate + timeInterval);
                if (calendar.getTimeInMillis() > now) {
                    //noinspection IfCanBeSwitch
                    if (repeatType == AlarmProcessor.REPEAT_TYPE_DAILY ||
                            repeatType == AlarmProcessor.REPEAT_TYPE_WEEKLY) {

                        String hour = PreferenceHelper.getStringPreference(context, "schedule_hour");
                        hour = hour.length() != 0 ? hour : "0";

                        // Set the time as selected by the user
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                        calendar.set(Calendar.MINUTE, PreferenceHelper.getIntPreference(context, "schedule_minute"));

                        if (repeatType == AlarmProcessor.REPEAT_TYPE_WEEKLY) {
                            // Set the day of week as selected by the user
                            calendar.set(Calendar.DAY_OF_WEEK, PreferenceHelper.getIntPreference(context, "schedule_day_of_week"));
                            // After the weekday is forced to the user's choice, a date beyond now
                            // plus this fixed threshold is moved back by one week.
                            if (calendar.getTimeInMillis() > (long) (now + 608400000)) {
                                // Next backup is more than a week away, pull back a week
                                long oldDate = calendar.getTimeInMillis();
                                calendar.add(Calendar.WEEK_OF_MONTH, -1);
                                LogHelper.logWarn(context,"updateAlarm pulling back a week otherwise next backup will " +
                                        "be more than a week away. Old - " + LogHelper.getDateTimeForLogging(oldDate) + ", New - " +
                                        LogHelper.getDateTimeForLogging(calendar.getTimeInMillis()));
                            }
                        } else {
                            // If the new day has also passed, add a day to reschedule the backup
                            // Do not check here if difference between time is more than a day - that happens
                            // when the generated time is tomorrow
                            if (calendar.getTimeInMillis() < now) {
                                // For example, last run Mon 23:50 with a chosen 00:10 gives Tue
                                // 23:50, which becomes Tue 00:10. Only a time already in the past
                                // moves forward a day, so a result that is tomorrow is left alone.
                                calendar.add(Calendar.DAY_OF_YEAR, 1);
                            }
                        }
                    } else if (repeatType == AlarmProcessor.REPEAT_TYPE_HOURLY) {
                        // For an hourly backup, clear out any fractional minutes. Else the backup times will keep drifting each time the backups are run
                        calendar.set(Calendar.MINUTE, 0);
                    }
                }

                long nextDate = calendar.getTimeInMillis();
                long nextDateAdjustLimit = nextDate + 60000L;
                long prevDateAdjustLimit = nextDate - 60000L;

                // The window is from 60,000 ms before nextDate, exclusive, to 60,000 ms after,
                // inclusive. For example, last = 10:00:30 and next = 10:00:00 differ by 30 s, so
                // next becomes 10:00:00 plus the interval, which avoids firing twice for the same
                // slot.
                if (lastScheduledDate > prevDateAdjustLimit && lastScheduledDate <= nextDateAdjustLimit) {
                    // If the next schedule date is within 1 minute of the previous scheduled date, skip to the next interval date
                    calendar.setTimeInMillis(nextDate + timeInterval);
                    LogHelper.logWarn(context, "updateAlarm skipping to next interval as its within 1 minute of the previous scheduled backup. Old - " +
                            LogHelper.getDateTimeForLogging(nextDate) + ", New - " + LogHelper.getDateTimeForLogging(calendar.getTimeInMillis()));
                }
            }

            // Backup alarms are the only ones that ask for exact timing; setAlarm falls back to a
            // window when exact alarms are not permitted.
            setAlarm(context, pendingLaunchIntent, calendar, "Backup", true);
            // The saved date is what the first-run branch above reuses, and it is what other
            // screens can read as the upcoming backup.
            PreferenceHelper.setLongPreference(context, "next_scheduled_backup_date", calendar.getTimeInMillis());

            // Send the broadcast that the scheduled backup has changed
            Intent intent = new Intent(SCHEDULED_BACKUP_CHANGED_ACTION_NAME);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * On releases older than the level SdkHelper.hasAndroid13 checks, this returns true without a
     * query. If the AlarmManager service cannot be obtained, it returns false.
     */
    public static boolean canScheduleExactAlarm(Context context) {
        if (SdkHelper.hasAndroid13()) {
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (mgr == null) {
                return false;
            }
            return mgr.canScheduleExactAlarms();
        } else {
            return true;
        }
    }

    /**
     * Runs only while no backup has ever been made. Reminders already marked shown are skipped,
     * and the install date is set to now if it was never recorded.
     */
    public static void addBackupReminder(final Context context) {
        if (PreferenceHelper.getLongPreference(context, "last_backup_date") <= 0) {
            // No backup has ever been performed before.
            boolean day2Shown = PreferenceHelper.getBooleanPreference(context, "backup_reminder_2_days_shown");
            boolean week1Shown = PreferenceHelper.getBooleanPreference(context, "backup_reminder_1_week_shown");
            boolean month1Shown = PreferenceHelper.getBooleanPreference(context, "backup_reminder_1_month_shown");

            if (!day2Shown || !week1Shown || !month1Shown) {
                long installDate = PreferenceHelper.getLongPreference(context, "first_run_date");
                if (installDate <= 0) {
                    // First run date was not recorded, use the current time
                    installDate = System.currentTimeMillis();
                    PreferenceHelper.setLongPreference(context, "first_run_date", installDate);
                }

                // One calendar is reused: createAlarm resets it to the install date on each call,
                // and the addFutureReminder checks read the trigger time it leaves behind.
                GregorianCalendar calendar = new GregorianCalendar();
                boolean addFutureReminder = true;

                if (!month1Shown) {
                    createAlarm(context, installDate, calendar, Calendar.MONTH, 1,
                            BACKUP_REMINDER_1_MONTH_ACTION_NAME, "Backup Reminder");
                    // Reminders are armed from the latest to the earliest. If the 1-month time has
                    // already passed, the shorter ones have passed too and are not armed. For
                    // example, with an install 40 days ago only the 1-month alarm is set, and
                    // since its time is past AlarmManager fires it right away.
                    addFutureReminder = calendar.getTimeInMillis() >= System.currentTimeMillis();
                }

                if (!week1Shown && addFutureReminder) {
                    createAlarm(context, installDate, calendar, Calendar.WEEK_OF_MONTH, 1,
                            BACKUP_REMINDER_1_WEEK_ACTION_NAME, "Backup Reminder");
                    addFutureReminder = calendar.getTimeInMillis() >= System.currentTimeMillis();
                }

                if (!day2Shown && addFutureReminder) {
                    createAlarm(context, installDate, calendar, Calendar.DAY_OF_MONTH, 2,
                            BACKUP_REMINDER_2_DAYS_ACTION_NAME, "Backup Reminder");
                }
            }
        }
    }

    /**
     * Offers scheduled-backup reminders only to users who have made a backup but have not turned
     * on scheduled backups, counting from the last backup date rather than from install.
     */
    public static void addScheduledBackupReminder(final Context context) {
        if (!PreferenceHelper.getBooleanPreference(context, "use_scheduled_backups")) {
            long lastBackupDate = PreferenceHelper.getLongPreference(context, "last_backup_date");
            if (lastBackupDate > 0) {
                // Add a reminder to set scheduled backups, if a backup has been performed in the past
                boolean week1Shown = PreferenceHelper.getBooleanPreference(context, "schedule_reminder_1_week_shown");
                boolean month1Shown = PreferenceHelper.getBooleanPreference(context, "schedule_reminder_1_month_shown");

                if (!week1Shown || !month1Shown) {
                    GregorianCalendar calendar = new GregorianCalendar();
                    boolean addFutureReminder = true;

                    if (!month1Shown) {
                        // As in addBackupReminder, the 1-week reminder is armed only while the
                        // 1-month trigger time is not yet past.
                        createAlarm(context, lastBackupDate, calendar, Calendar.MONTH, 1,
                                SCHEDULE_BACKUP_REMINDER_1_MONTH_ACTION_NAME, "Schedule Reminder");
                        addFutureReminder = calendar.getTimeInMillis() >= System.currentTimeMillis();
                    }

                    if (!week1Shown && addFutureReminder) {
                        createAlarm(context, lastBackupDate, calendar, Calendar.WEEK_OF_MONTH, 1,
                                SCHEDULE_BACKUP_REMINDER_1_WEEK_ACTION_NAME, "Schedule Reminder");
                    }
                }

            }
        }
    }

    /**
     * Reminder actions finish under goAsync. The scheduled-backup and boot work run on AsyncTask's
     * executor, and the time zone and Locale actions run inline.
     */
    @Override
    public void onReceive(final Context context, @Nullable Intent originalIntent) {
        // Guards the framework callback, since the parameter is declared nullable; an intent
        // without an action is also rejected just below.
        if (originalIntent == null) {
            LogHelper.logDebug("AlarmProcessor.onReceive called with null intent.");
            return;
        }

        LogHelper.logDebug("AlarmProcessor.onReceive called with intentAction: " + originalIntent.getAction());

        try {
            String intentAction = originalIntent.getAction();
            if (intentAction == null) {
                LogHelper.logError(context, "AlarmProcessor.onReceive called with null intent action.");
                return;
            }

            switch (intentAction) {
                case BACKUP_REMINDER_1_MONTH_ACTION_NAME:
                case BACKUP_REMINDER_1_WEEK_ACTION_NAME:
                case BACKUP_REMINDER_2_DAYS_ACTION_NAME:
                    // Reminder for creating first backup
                    LogHelper.logInfo("Alarm triggered for reminding to set backups");
                    runReminderAsync(context, () -> processBackupReminder(context, originalIntent));
                    break;

                case SCHEDULE_BACKUP_REMINDER_1_MONTH_ACTION_NAME:
                case SCHEDULE_BACKUP_REMINDER_1_WEEK_ACTION_NAME:
                    // Reminder for setting up scheduled backups
                    LogHelper.logInfo("Alarm triggered for reminding to set scheduled backups");
                    runReminderAsync(context, () -> processScheduleBackupReminder(context, originalIntent));
                    break;

                case ALARM_ACTION_NAME:
                    // Scheduled backup alarm
                    AsyncTask.execute(() -> {
                        // A scheduled run that is skipped still counts as a run:
                        // last_schedule_date is updated and the next alarm is armed, so one busy
                        // moment does not stop the schedule.
                        if (BackupRestoreRunner.isOperationInProgress()) {
                            LogHelper.logWarn(context, "Skipping scheduled backup as there is a backup/restore " +
                                    "operation in progress.");
                        } else {
                            WakeLocker.acquireLock(context);
                            BackupRestoreService.startScheduledBackup(context, 0, true);
                        }

                        // This must come before updateAlarm, which computes the next alarm as this
                        // timestamp plus the interval.
                        PreferenceHelper.setLongPreference(context, "last_schedule_date", System.currentTimeMillis());
                        // Reset the next alarm as well using the repeat type
                        updateAlarm(context);
                    });
                    break;

                case LOCALE_FIRE_ACTION_NAME:
                    int backupType;
                    // The backup type is read from a direct int extra first, then from the Locale
                    // bundle extra, and defaults to 0 when neither is present.
                    if (originalIntent.hasExtra("com.mirazo.SMSBackupRestoreBase.backup_type")) {
                        backupType = originalIntent.getIntExtra("com.mirazo.SMSBackupRestoreBase.backup_type", 0);
                        LogHelper.logDebug("Received Locale BackupType extra in Int: " + backupType);
                    } else {
                        BaseBundle localeBundle = originalIntent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
                        if (localeBundle != null) {
                            backupType = localeBundle.getInt("com.mirazo.SMSBackupRestoreBase.backup_type", 0);
                            LogHelper.logDebug("Received Locale BackupType extra in Bundle: " + backupType);
                        } else {
                            backupType = 0;
                        }
                    }
                    BackupRestoreService.startScheduledBackup(context, backupType, false);
                    break;

                // Recomputes the next backup so the wall-clock hour and minute chosen by the user
                // keep their meaning in the new zone.
                case Intent.ACTION_TIMEZONE_CHANGED:
                    LogHelper.logInfo("Time Zone Changed, Updating the Backup Alarms");
                    updateAlarm(context);
                    break;

                // AlarmManager alarms do not survive a reboot, so the backup alarm and both kinds
                // of reminder are armed again here.
                case Intent.ACTION_BOOT_COMPLETED:
                    AsyncTask.execute(() -> {
                        updateAlarm(context);
                        addScheduledBackupReminder(context);
                        addBackupReminder(context);
                        performActionsOnBoot(context);
                    });
                    break;

            }

        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the dispatch above is logged and swallowed so the
            // receiver returns normally.
            LogHelper.logError(context, "AlarmProcessor.onReceive called with null intent.", e);
        }
    }

    /**
     * Protected so that a subclass can add to or replace the work done after boot.
     */
    protected void performActionsOnBoot(Context context) {
        // Start Upload Worker
        PendingUploadWorker.checkConditionsAndStartUpload(context);
    }

    /**
     * Cancels any alarm already registered for the same PendingIntent before setting a new one.
     * Exact timing is used only when the caller allows it and, on releases that hasAndroid12
     * covers, only when the app may schedule exact alarms.
     */
    private static void setAlarm(final Context context, PendingIntent pendingLaunchIntent,
                                 GregorianCalendar calendar, final String alarmType,
                                 boolean allowExactAlarm) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            mgr.cancel(pendingLaunchIntent);
            LogHelper.logDebug("Setting next " + alarmType + " for " + LogHelper.getDateTimeForLogging(calendar.getTimeInMillis()));
            boolean useExact = allowExactAlarm;
            if (allowExactAlarm && SdkHelper.hasAndroid12()) {
                useExact = mgr.canScheduleExactAlarms();
            }
            if (allowExactAlarm && !useExact) {
                LogHelper.logInfo("Cannot use exact alarms due to permission restrictions");
            }
            if (useExact) {
                mgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingLaunchIntent);
            } else {
                // Inexact alarm within a 10 minute window
                mgr.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 600000L, pendingLaunchIntent);
            }
        }
    }

    /**
     * Sets the calendar to the base date plus the given amount of the calendar field, then arms a
     * windowed (never exact) alarm with the given action. The caller reads the resulting trigger
     * time from the calendar.
     */
    private static void createAlarm(Context context, long installDate,
                                    GregorianCalendar calendar, int calendarField, int amount,
                                    String intentName, String alarmType) {
        calendar.setTimeInMillis(installDate);
        calendar.add(calendarField,  amount);

        Intent dummyIntent = createAlarmProcessorIntent(context);
        dummyIntent.setAction(intentName);

        int flags = PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingLaunchIntent = PendingIntent.getBroadcast(context, 0, dummyIntent, flags);

        setAlarm(context, pendingLaunchIntent, calendar, alarmType,false);
    }

    private static Intent createAlarmProcessorIntent(Context context) {
        return new Intent(context, AlarmProcessor.class);
    }

    /**
     * Returns null when a backup already exists or when there are no pending calls or messages
     * among the enabled types; otherwise it picks the text matching the reminder action.
     */
    @Nullable
    private static String getBackupReminderMessage(Context context, String originalIntentAction) {
        if (PreferenceHelper.getLongPreference(context, "last_backup_date") > 0) {
            return null;
        }

        int totalCalls = 0;
        int totalMessages = 0;

        if (PreferenceHelper.getBooleanPreference(context, "backup_call_logs")) {
            // A since-date of 0 counts all records of that type, since no backup has been made
            // yet.
            totalCalls = BackupProcessor.getRecordsPendingBackup(context, "calls", 0);
        }

        if (PreferenceHelper.getBooleanPreference(context, "backup_text_messages")) {
            totalMessages = BackupProcessor.getRecordsPendingBackup(context, "sms", 0);
        }

        if (totalCalls != 0 || totalMessages != 0) {
            String message;

            //noinspection ConstantConditions
            if (BACKUP_REMINDER_2_DAYS_ACTION_NAME.equals(originalIntentAction)) {
                // Any action other than the 2-day and 1-week ones gets the 1-month text.
                message = context.getString(R.string.backup_reminder_2_days);
            } else if (BACKUP_REMINDER_1_WEEK_ACTION_NAME.equals(originalIntentAction)) {
                message = context.getString(R.string.backup_reminder_1_week);
            } else {
                message = context.getString(R.string.backup_reminder_1_month);
            }

            return message;
        }

        return null;
    }

    /**
     * goAsync keeps the broadcast alive after onReceive returns, and finish is called in the
     * finally block so it is released even when the reminder work throws.
     */
    private void runReminderAsync(final Context context, final Runnable runnable) {
        final PendingResult result = goAsync();
        AsyncTask.execute(() -> {
            try {
                runnable.run();
            }
            catch (Exception ex) {
                LogHelper.logError(context, "Could not process reminder", ex);
            }
            finally {
                if (result != null) {
                    result.finish();
                }
            }
        });
    }

    /**
     * A later reminder also marks every earlier one as shown, so addBackupReminder never re-arms a
     * reminder that has already been overtaken. The flags are set even when no notification ends
     * up being shown.
     */
    private void processBackupReminder(final Context context, Intent originalIntent) {
        String originalIntentAction = originalIntent.getAction();
        if (BACKUP_REMINDER_2_DAYS_ACTION_NAME.equals(originalIntentAction)) {
            PreferenceHelper.setBooleanPreference(context, "backup_reminder_2_days_shown", true);
        } else if (BACKUP_REMINDER_1_WEEK_ACTION_NAME.equals(originalIntentAction)) {
            PreferenceHelper.setBooleanPreference(context, "backup_reminder_1_week_shown", true);
            PreferenceHelper.setBooleanPreference(context, "backup_reminder_2_days_shown", true);
        } else if (BACKUP_REMINDER_1_MONTH_ACTION_NAME.equals(originalIntentAction)) {
            PreferenceHelper.setBooleanPreference(context, "backup_reminder_1_month_shown", true);
            PreferenceHelper.setBooleanPreference(context, "backup_reminder_1_week_shown", true);
            PreferenceHelper.setBooleanPreference(context, "backup_reminder_2_days_shown", true);
        } else {
            LogHelper.logDebug("Invalid action " + originalIntentAction);
            return;
        }

        String message = getBackupReminderMessage(context, originalIntentAction);
        // No notification is posted when there is nothing to back up or a backup already exists.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // The action of the tapped notification carries the reminder action through to
        // MainActivity.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(originalIntentAction);
        NotificationHelper.showReminderNotification(context, intent,
                context.getString(R.string.create_first_backup), message, 6);
    }

    /**
     * Each schedule reminder marks only its own flag. The notification is dropped if scheduled
     * backups have been turned on since the alarm was armed, or if nothing changed since the last
     * backup.
     */
    private void processScheduleBackupReminder(final Context context, Intent originalIntent) {
        String originalIntentAction = originalIntent.getAction();
        if (SCHEDULE_BACKUP_REMINDER_1_WEEK_ACTION_NAME.equals(originalIntentAction)) {
            PreferenceHelper.setBooleanPreference(context, "schedule_reminder_1_week_shown", true);
        }
        if (SCHEDULE_BACKUP_REMINDER_1_MONTH_ACTION_NAME.equals(originalIntentAction)) {
            PreferenceHelper.setBooleanPreference(context, "schedule_reminder_1_month_shown", true);
        }

        boolean scheduledBackupEnabled = PreferenceHelper.getBooleanPreference(context, "use_scheduled_backups");
        if (scheduledBackupEnabled) {
            return;
        }

        long lastBackupDate = PreferenceHelper.getLongPreference(context, "last_backup_date");
        if (lastBackupDate > 0) {
            int totalCalls = 0;
            int totalMessages = 0;

            if (PreferenceHelper.getBooleanPreference(context, "backup_call_logs")) {
                // Only records newer than the last backup date are counted, so the reminder
                // reflects what a new backup would add.
                totalCalls = BackupProcessor.getRecordsPendingBackup(context, "calls", lastBackupDate);
            }
            if (PreferenceHelper.getBooleanPreference(context, "backup_text_messages")) {
                totalMessages = BackupProcessor.getRecordsPendingBackup(context, "sms", lastBackupDate);
            }

            if (totalCalls != 0 || totalMessages != 0) {
                Resources res = context.getResources();

                String itemCount;
                // Builds text such as "3 calls and 5 messages" when both are pending, otherwise
                // only the non-zero part.
                if (totalCalls > 0 && totalMessages > 0) {
                    itemCount = context.getString(R.string.one_and_two,
                            res.getQuantityString(R.plurals.number_of_calls, totalCalls, totalCalls),
                            res.getQuantityString(R.plurals.number_of_messages, totalMessages, totalMessages));
                } else if (totalCalls > 0) {
                    itemCount = res.getQuantityString(R.plurals.number_of_calls, totalCalls, totalCalls);
                } else {
                    itemCount = res.getQuantityString(R.plurals.number_of_messages, totalMessages, totalMessages);
                }

                int totalItems = totalCalls + totalMessages;

                // The last backup date is shown relative to now, at day resolution and without the
                // year.
                String lastBackupDateString = DateUtils.getRelativeTimeSpanString(lastBackupDate,
                        System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_NO_YEAR).toString();
                // The plural form is chosen from the combined count, and the phrase built above is
                // the first format argument.
                String message = res.getQuantityString(R.plurals.schedule_backup_reminder, totalItems,
                        itemCount, lastBackupDateString);

                NotificationHelper.showReminderNotification(context, new Intent(context, ScheduleSettingsActivity.class), context.getString(R.string.schedule_your_backups),
                        message, 2);
            }
        }
    }

    /**
     * A source-only constraint for repeat-type ints; it has no effect at runtime.
     */
    @IntDef({REPEAT_TYPE_HOURLY, REPEAT_TYPE_DAILY, REPEAT_TYPE_MINUTE, REPEAT_TYPE_WEEKLY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScheduleRepeatType {}
}
