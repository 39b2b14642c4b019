/*
 * Runs a three-step wizard (what, where, when) for backup settings. One ScheduleBackupWizardData
 * object carries the choices: onCreate loads it from preferences or from saved state and registers
 * it under WIZARD_DATA_KEY, and the step fragments work on it. finishWizard writes every choice
 * back, picks the primary backup location, and updates or cancels the alarm. It then goes one of
 * three ways: to the archive screen, to a request to become the default SMS app, or straight to a
 * backup. onActivityResult and the dialog callbacks complete the default-app and
 * cancel-confirmation paths.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.fragments.ScheduleBackupWizardWhatFragment;
import com.mirazo.SMSBackupRestore.fragments.ScheduleBackupWizardWhenFragment;
import com.mirazo.SMSBackupRestore.fragments.ScheduleBackupWizardWhereFragment;
import com.mirazo.SMSBackupRestore.models.ScheduleBackupWizardData;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.annotation.Nonnull;

public class ScheduleBackupWizardActivity extends WizardActivityBase
        implements DialogFragmentCommon.IAlertDialogClickHandler
{
    /**
     * This tag links the confirmation dialog to the check in onDialogPositiveClick.
     */
    private static final String CONFIRM_CANCEL_TAG = "confirm_cancel_wizard";

    @Override
    public void cancelWizard()
    {
        // Cancelling asks first. The wizard only closes when the positive button of this dialog is
        // pressed.
        this.showDialogSafely(AlertDialogFragment.newInstance(null, this
                .getString(R.string.confirm_cancel_scheduled_backup), this.getString(R.string.button_yes), this
                .getString(R.string.button_no)), CONFIRM_CANCEL_TAG);
    }

    @Override
    public void finishWizard()
    {
        // The object registered in onCreate holds the edits made on every step.
        final ScheduleBackupWizardData localData = (ScheduleBackupWizardData) this.getWizardData(WIZARD_DATA_KEY);

        PreferenceHelper.setBooleanPreference(this, "backup_call_logs", localData.CallsEnabled);
        PreferenceHelper.setBooleanPreference(this, "backup_text_messages", localData.MessagesEnabled);
        PreferenceHelper.setBooleanPreference(this, "backup_selected_conversations_only",
                localData.SelectedConversationsOnly);
        PreferenceHelper.setBooleanPreference(this, "enable_media_backup", localData.MediaEnabled);

        PreferenceHelper.setBooleanPreference(this, "use_scheduled_backups", localData.ScheduleEnabled);
        PreferenceHelper.setStringPreference(this, "schedule_hour", String
                .valueOf(localData.RepeatHour));
        PreferenceHelper.setIntPreference(this, "schedule_minute", localData.RepeatMinute);
        PreferenceHelper.setStringPreference(this, "schedule_repeat_every", String
                .valueOf(localData.RepeatInterval));
        PreferenceHelper.setIntPreference(this, "schedule_repeat_type", localData.RepeatType);
        PreferenceHelper.setIntPreference(this, "schedule_day_of_week", localData.RepeatDay);

        PreferenceHelper.setBooleanPreference(this, "upload_wifi_only", localData.WifiOnly);

        PreferenceHelper.setBooleanPreference(this, "upload_charging_only", localData.ChargingOnly);

        PreferenceHelper.setBooleanPreference(this, "send_backup_drive", localData.GoogleDriveEnabled);
        PreferenceHelper.setBooleanPreference(this, "send_backup_dropbox", localData.DropboxEnabled);
        PreferenceHelper.setBooleanPreference(this, "send_backup_one_drive", localData.OneDriveEnabled);
        PreferenceHelper.setBooleanPreference(this, "send_backup_web_dav", localData.WebDavEnabled);
        PreferenceHelper.setBooleanPreference(this, "keep_backups_locally", localData.LocalEnabled);

        PreferenceHelper
                .setBooleanPreference(this, "disable_notifications", localData.DisableNotifications);

        // When several destinations are on, the first match in this order wins: Google Drive,
        // Dropbox, OneDrive, WebDAV, Local. If none is on, "primary_backup_location" keeps its old
        // value.
        if (localData.GoogleDriveEnabled)
        {
            PreferenceHelper.setStringPreference(this, "primary_backup_location", "GoogleDrive");
        }
        else if (localData.DropboxEnabled)
        {
            PreferenceHelper.setStringPreference(this, "primary_backup_location", "Dropbox");
        }
        else if (localData.OneDriveEnabled)
        {
            PreferenceHelper.setStringPreference(this, "primary_backup_location", "OneDrive");
        }
        else if (localData.WebDavEnabled)
        {
            PreferenceHelper.setStringPreference(this, "primary_backup_location", "WebDAV");
        }
        else if (localData.LocalEnabled)
        {
            PreferenceHelper.setStringPreference(this, "primary_backup_location", "Local");
        }

        // Both schedule markers are written before the alarm call below. The next date is cleared
        // to 0 and the last schedule date is set to now.
        PreferenceHelper.setLongPreference(this, "next_scheduled_backup_date", 0L);
        PreferenceHelper.setLongPreference(this, "last_schedule_date", new GregorianCalendar()
                .getTimeInMillis());

        if (localData.ScheduleEnabled)
        {
            AlarmProcessor.updateAlarm(this);
        }
        else
        {
            AlarmProcessor.cancelAlarm(this);
        }

        // backup_type defaults to 1. Only type 2 with an old "calls" or "sms" archive file sends
        // the user to ArchiveBackupActivity instead of starting a backup here.
        final int backupType = PreferenceHelper
                .getIntPreference(this, "backup_type", 1);

        if ((backupType == 2)
                && (BackupFileHelper.Instance().oldArchiveBackupFileFound(this, "calls") || BackupFileHelper
                .Instance().oldArchiveBackupFileFound(this, "sms")))
        {
            final Intent intent = new Intent(this, ArchiveBackupActivity.class);

            // Indicate that an old archive backup file was found
            intent.putExtra("old_archive_backup_found", true);

            this.startActivity(intent);
        }
        else if (!localData.BackupInProgress)
        {
            // When the default SMS app prompt applies, the method returns without calling finish.
            // The activity stays alive, and the backup starts later from onActivityResult.
            if (DefaultSmsAppHelper.shouldPromptToBackupAsDefaultSmsApp(this))
            {
                DefaultSmsAppHelper.checkAndChangeToDefaultApp(this, this.getString(R.string.back_up_lowercase), this
                        .getString(R.string.backup_lowercase));

                return;
            }
            else
            {
                BackupRestoreService.startScheduledBackup(this, backupType, true);
            }
        }

        this.finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the request to change the default SMS app
        if (requestCode == 5000)
        {
            // Request code 5000 is the default-SMS-app change. If it is allowed, the backup starts
            // and the screen closes. Otherwise a message is shown and the wizard stays open.
            if (DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(this, resultCode))
            {
                final int backupType = PreferenceHelper.getIntPreference(this, "backup_type", 1);

                BackupRestoreService.startScheduledBackup(this, backupType, true);

                this.finish();

                return;
            }

            AlertDialogHelper.DisplayMessage(this, this
                    .getString(R.string.backup_cancelled_default_sms_app_declined));
        }
    }

    @Override
    public void onDialogCancel(final String tag, final DialogInterface dialog)
    {

    }

    @Override
    public void onDialogDismiss(final String tag, final DialogInterface dialog)
    {

    }

    @Override
    public void onDialogNegativeClick(final String tag, final DialogInterface dialog, final int whichButton)
    {
    }

    @Override
    public void onDialogNeutralClick(final String tag, final DialogInterface dialog, final int whichButton)
    {
    }

    @Override
    public void onDialogPositiveClick(final String tag, final DialogInterface dialog, final int whichButton)
    {
        // Positive clicks are told apart by tag. "change_sms_app" is passed to DefaultSmsAppHelper
        // with a null second argument.
        if (CONFIRM_CANCEL_TAG.equals(tag))
        {
            this.finish();
        }
        else if ("change_sms_app".equals(tag))
        {
            DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(this, null);
        }
    }

    @Override
    protected int getFinishButtonText()
    {
        // The label depends on the in-progress flag captured in onCreate.
        if (mWizardData.BackupInProgress)
        {
            return R.string.finish;
        }

        return R.string.back_up_now;
    }

    @Nonnull
    @Override
    protected Fragment getFragment(final int currentStep)
    {
        // Steps are numbered from 1, which matches the count of 3 from getTotalStepsCount. Any
        // other step number throws.
        switch (currentStep)
        {
            case 1:
                return new ScheduleBackupWizardWhatFragment();
            case 2:
                return new ScheduleBackupWizardWhereFragment();
            case 3:
                return new ScheduleBackupWizardWhenFragment();
            default:
                throw new RuntimeException("Fragment for step " + currentStep + " requested but this wizard only has "
                        + this.getTotalStepsCount() + " steps");
        }
    }

    private ScheduleBackupWizardData mWizardData;
    private static final String WIZARD_DATA_KEY = "schedule_backup_wizard_data";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // A first launch loads the data from preferences. On re-creation the serialized copy is
        // restored, so the user's unsaved edits survive.
        if (savedInstanceState == null)
        {
            this.createWizardData();
        }
        else
        {
            mWizardData = (ScheduleBackupWizardData) savedInstanceState.getSerializable(WIZARD_DATA_KEY);
        }

        // The data is registered and its in-progress flag set before super.onCreate runs, so both
        // are in place before the base class does its own setup.
        this.setWizardData(WIZARD_DATA_KEY, mWizardData);

        // This is refreshed on every create, including after a restore, so it reflects the
        // runner's state now.
        mWizardData.BackupInProgress = BackupRestoreRunner.isOperationInProgress();

        super.onCreate(savedInstanceState);

        this.setUpButtonAsClose();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The object is serialized whole, so every wizard field is kept across re-creation.
        outState.putSerializable(WIZARD_DATA_KEY, mWizardData);
    }

    private void createWizardData()
    {
        mWizardData = new ScheduleBackupWizardData();

        // Calls, messages and media default to on when unset. The other boolean preferences fall
        // back to getBooleanPreference's default.
        mWizardData.CallsEnabled = PreferenceHelper.getBooleanPreference(this, "backup_call_logs",
                true);
        mWizardData.MessagesEnabled = PreferenceHelper.getBooleanPreference(this,
                "backup_text_messages", true);
        mWizardData.MediaEnabled = PreferenceHelper.getBooleanPreference(this, "enable_media_backup",
                true);
        mWizardData.SelectedConversationsOnly = PreferenceHelper.getBooleanPreference(this,
                "backup_selected_conversations_only");

        mWizardData.DropboxEnabled = PreferenceHelper.getBooleanPreference(this,
                "send_backup_dropbox");
        mWizardData.GoogleDriveEnabled = PreferenceHelper.getBooleanPreference(this,
                "send_backup_drive");
        mWizardData.OneDriveEnabled = PreferenceHelper.getBooleanPreference(this,
                "send_backup_one_drive");
        mWizardData.WebDavEnabled = PreferenceHelper.getBooleanPreference(this,
                "send_backup_web_dav");

        // Local backup only counts as on when the preference is set and the local storage
        // permission check passes for the backup folder.
        mWizardData.LocalEnabled = PreferenceHelper.getBooleanPreference(this,
                "keep_backups_locally")
                && PermissionManager.checkPermissionsForLocalStorage(this, BackupFileHelper.Instance()
                        .getBackupFolder(this));

        // Repeat type reads as -1 when it was never stored, and the weekday reads as 1.
        mWizardData.RepeatType = PreferenceHelper.getIntPreference(this, "schedule_repeat_type",
                -1);

        mWizardData.RepeatDay = PreferenceHelper
                .getIntPreference(this, "schedule_day_of_week", 1);

        // The hour is stored as a string. An empty value becomes "0", and text that will not parse
        // is only logged, leaving RepeatHour as it is.
        String hour = PreferenceHelper.getStringPreference(this, "schedule_hour");

        if (TextUtils.isEmpty(hour))
        {
            hour = "0";
        }

        try
        {
            mWizardData.RepeatHour = Integer.parseInt(hour);
        }
        catch (final NumberFormatException nfEx)
        {
            LogHelper.logError(this, "Could not parse schedule hour");
        }

        // When no minute is stored, the current minute is used; at 14:37 this gives 37.
        mWizardData.RepeatMinute = PreferenceHelper.getIntPreference(this, "schedule_minute", Calendar
                .getInstance().get(Calendar.MINUTE));

        mWizardData.ChargingOnly = PreferenceHelper
                .getBooleanPreference(this, "upload_charging_only");
        // Wi-Fi-only comes from Common.checkAndMergeWifiUploadSettings rather than a direct
        // preference read.
        mWizardData.WifiOnly = Common.checkAndMergeWifiUploadSettings(this);
        mWizardData.DisableNotifications = PreferenceHelper
                .getBooleanPreference(this, "disable_notifications");

        String interval = PreferenceHelper.getStringPreference(this, "schedule_repeat_every");

        // The interval is stored as a string. Empty becomes "1", and text such as "abc" is logged
        // and also falls back to 1.
        if (TextUtils.isEmpty(interval))
        {
            interval = "1";
        }

        try
        {
            mWizardData.RepeatInterval = Integer.parseInt(interval);
        }
        catch (final NumberFormatException nfEx)
        {
            LogHelper.logError(this, "Could not parse schedule repeat interval");

            mWizardData.RepeatInterval = 1;
        }
    }

    @Override
    protected int getTotalStepsCount()
    {
        return 3;
    }
}
