/*
 * Lets the user choose call logs and text messages, their file names, message filters and backup
 * destinations, then saves those choices as preferences and starts the backup service. setupView
 * inflates the layout and fills every control from preferences. Switch listeners act only once
 * mProcessSelectionChangeEvents is set, which happens after creation or after state restoration.
 * The backup button runs validateBackupFileNamesAndStartBackup, which may pause on overwrite
 * dialogs, then validateLocationSettings, updateBackupSettingsAndStartBackup and startBackup,
 * which ends in the service start and finish(). Dialog answers come back through callbacks keyed
 * by dialog tag, and permission denials are resolved against mLastPermissionResultRequestCode.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.fragments.BackupLocationSelectionDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.ConversationProcessor;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupDateFilterHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupLocationValidationHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreRunner;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.ExpandableCardHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.AddOnHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.MailHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Receives alert, checkbox and location-selection dialog callbacks for the dialogs shown from
 * here. Each callback branches on the tag the dialog was shown with, so a tag must be changed both
 * where the dialog is shown and in the matching switch statement.
 */
public class CreateBackupActivity extends ProtectedActivity implements DialogFragmentCommon.IAlertDialogClickHandler,
        DialogFragmentCommon.ICheckBoxDialogOnClickHandler,
        BackupLocationSelectionDialogFragment.IBackupLocationSelectionHandler {
    /**
     * Dialog tags: the two overwrite tags pause the file-name check, and the settings and retry
     * tags carry a permission denial through to the cancel or retry handling.
     */
    private static final String OVERWRITE_CALLS_DIALOG_TAG = "overwrite_calls";
    private static final String OVERWRITE_MESSAGES_DIALOG_TAG = "overwrite_messages";
    private static final String RETRY_PERMISSION_DIALOG_TAG = "retry_permission_dialog";
    private static final String SETTINGS_DIALOG_TAG = "settings_dialog";

    /**
     * Request codes passed to PermissionManager. The code of the last result is kept so the cancel
     * and retry handlers know which switch or permission group it concerned, so each code must
     * stay distinct.
     */
    private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_DRIVE = 101;
    private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX = 102;
    private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_EMAIL = 103;
    private static final int PERMISSION_REQUEST_MESSAGES = 104;
    private static final int PERMISSION_REQUEST_CALLS = 105;
    private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE = 107;
    private static final int PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV = 108;

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back, for state the views
     * themselves do not keep.
     */
    private static final String ADVANCED_OPTIONS_VISIBLE_BUNDLE_NAME = "advanced_options_visible";
    private static final String ALL_LOCATIONS_VISIBLE_BUNDLE_NAME = "all_locations_visible";
    private static final String LAST_PERMISSION_RESULT_REQUEST_CODE_BUNDLE_NAME = "last_permission_result_request_code";
    private static final String CALLS_BACKUP_FILE_BUNDLE_NAME = "calls_backup_file";
    private static final String MESSAGES_BACKUP_FILE_BUNDLE_NAME = "messages_backup_file";

    private TextView mAdditionalLocationsTextView;
    /**
     * Expanded state of the advanced options card, kept in sync by the ExpandableCardHelper
     * callback and saved across recreation.
     */
    private boolean mAdvancedOptionsVisible = false;

    private SwitchCompat mCallLogsSwitch;
    private SwitchCompat mBackupAsDefaultSmsAppSwitch;
    private View mBackupAsDefaultSmsAppLayout;
    private SwitchCompat mMessagesSwitch;

    private SwitchCompat mMediaSwitch;
    private SwitchCompat mSelectedConversationsSwitch;
    private TextView mSelectedConversationsTextView;

    private TextView mDriveConfigureTextView;
    private ViewGroup mDriveLayout;
    private SwitchCompat mDriveSwitch;
    private ViewGroup mDropboxLayout;
    private TextView mDropboxConfigureTextView;
    private SwitchCompat mDropboxSwitch;
    private TextView mLocalConfigureTextView;
    private ViewGroup mLocalLayout;
    private SwitchCompat mLocalSwitch;
    private TextView mOneDriveConfigureTextView;
    private ViewGroup mOneDriveLayout;
    private SwitchCompat mOneDriveSwitch;
    private TextView mWebDavConfigureTextView;
    private ViewGroup mWebDavLayout;
    private SwitchCompat mWebDavSwitch;
    private TextView mEmailConfigureTextView;
    private ViewGroup mEmailLayout;
    private SwitchCompat mEmailSwitch;

    private View mAdvancedOptionsCard;
    private ViewGroup mAdvancedOptionsLayout;
    private ImageView mAdvancedOptionsExpandIndicator;

    private TextView mBackupTextView;
    private TextView mDisabledHintTextView;

    private RadioGroup mDateFilterRadioGroup;
    /**
     * Only one date picker is kept; opening another first copies this one's current date and then
     * dismisses it.
     */
    private DatePickerDialog mDatePickerDialog;
    private View mDateRangeLayout;
    private View mLastDaysLayout;
    private EditText mLastDaysEditText;
    private TextView mLastDaysUnitTextView;
    private TextView mEndDateTextView;
    /**
     * Filter bounds in milliseconds. A value of zero or less means not set: formatDateForDisplay
     * shows it that way, and the picker's clear button writes 0.
     */
    private GregorianCalendar mEndDateCalendar;
    private TextView mStartDateTextView;
    private GregorianCalendar mStartDateCalendar;

    /**
     * Local folder setup dialog. It is found again by tag after recreation so onActivityResult can
     * keep forwarding results to it.
     */
    private BackupLocationSelectionDialogFragment mBackupLocationSelectionDialogFragment;

    /**
     * The view tags of these fields hold the default file names shown at setup, so a later
     * comparison can tell whether the user kept the default.
     */
    private EditText mCallLogsFileNameEditText;
    private EditText mTextMessagesFileNameEditText;

    private View mAdditionalLocationsDivider;
    private ViewGroup mUploadLayout;
    private SwitchCompat mUploadOnChargingSwitch;
    private SwitchCompat mUploadOnWifiSwitch;

    private ViewGroup mLocationsLayout;

    /**
     * Tracks pending permission requests; every request path checks it first, so only one request
     * is in flight at a time.
     */
    private PermissionManager mPermissionManager;
    /**
     * Request code of the most recent permission result. It is zero until a result arrives, and
     * then the cancel and retry switch statements match no case and change nothing.
     */
    private int mLastPermissionResultRequestCode;
    /**
     * Set once the more-locations link is used, so updateBackupLocationsList shows every location
     * again after recreation.
     */
    private boolean mAllLocationsVisible;
    /**
     * Read in onResume so local folder setup runs there, after the restored switch states are in
     * place.
     */
    private boolean mStartLocalFolderSetupOnResume;
    /**
     * Set when the add-on info screen is opened for an uninstall. On the next resume the five
     * remote location switches are turned off.
     */
    private boolean mAddOnUninstallRequested;

    /**
     * Files chosen by the file-name check, null for a category that is not backed up. They are
     * saved across recreation so an overwrite confirmation still has its file after rotation, and
     * both are handed to the service.
     */
    private BackupFile mCallsBackupFile;
    private BackupFile mMessagesBackupFile;

    // Switch change events are processed only after initialization has completed
    private boolean mProcessSelectionChangeEvents = false;

    /**
     * When local folder setup is cancelled, the local switch is turned off unless the current
     * backup folder already has storage permission, so local backup is not left on without access.
     */
    @Override
    public void onBackupLocationSelectionDialogCancelled(String dialogTag) {
        if (!PermissionManager.checkPermissionsForLocalStorage(this, BackupFileHelper.Instance().getBackupFolder(this)))
            mLocalSwitch.setChecked(false);
    }

    @Override
    public void onBackupLocationSelected(String dialogTag, String backupLocation, boolean useStandardLocation) {
    }

    /**
     * Handles the confirm_local_only dialog. A ticked box stores the preference that turns that
     * warning off for later. Only the positive button stores the local switch state and goes on to
     * save settings and start the backup, the same step a successful validateLocationSettings
     * reaches.
     */
    @Override
    public void onCheckBoxDialogButtonClick(String dialogTag, DialogInterface dialog, int whichButton, boolean isChecked) {
        if ("confirm_local_only".equals(dialogTag)) {
            if (isChecked) {
                PreferenceHelper.setBooleanPreference(this, "disable_local_only_backup_warning", Boolean.TRUE);
            }

            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                PreferenceHelper.setBooleanPreference(this, "keep_backups_locally", mLocalSwitch.isChecked());
                updateBackupSettingsAndStartBackup();
            }
        }
    }

    /**
     * Dismissing either permission dialog counts as declining: the switch that asked for the
     * permission is turned off.
     */
    @Override
    public void onDialogCancel(String dialogTag, DialogInterface dialog) {
        switch (dialogTag) {
            case SETTINGS_DIALOG_TAG:
            case RETRY_PERMISSION_DIALOG_TAG:
                onPermissionRequestCancelled();
                break;
        }
    }

    /**
     * A negative answer on an overwrite dialog is not handled, so declining an overwrite simply
     * leaves the backup unstarted.
     */
    @Override
    public void onDialogNegativeClick(String dialogTag, DialogInterface dialog, int whichButton) {
        switch (dialogTag) {
            case SETTINGS_DIALOG_TAG:
            case RETRY_PERMISSION_DIALOG_TAG:
                onPermissionRequestCancelled();
                break;
        }
    }

    @Override
    public void onDialogNeutralClick(String dialogTag, DialogInterface dialog, int whichButton) {
    }

    @Override
    public void onDialogDismiss(String dialogTag, DialogInterface dialog) {
    }

    /**
     * Positive answers continue the flow that showed the dialog. Confirming the calls overwrite
     * re-enters the file-name check with calls marked done, so the messages file is checked next.
     * Confirming the messages overwrite goes straight to location validation, because messages are
     * the last file checked.
     */
    @Override
    public void onDialogPositiveClick(String dialogTag, DialogInterface dialog, int whichButton) {
        switch (dialogTag) {
            case OVERWRITE_MESSAGES_DIALOG_TAG:
                validateLocationSettings();
                break;
            case SETTINGS_DIALOG_TAG:
                // The requesting switch is turned off before system settings open, so it is not
                // left on while the permission is still denied.
                onPermissionRequestCancelled();
                startActivity(Common.createSettingsIntent(this));
                break;
            case "change_sms_app":
                DefaultSmsAppHelper.onChangeSmsAppDialogPositiveButtonClick(this, null);
                break;
            case "uninstall_add_on":
                // Remembered so onResume can turn off the remote locations once the user comes
                // back from the add-on info screen.
                mAddOnUninstallRequested = true;
                AddOnHelper.openAddOnInfoScreen(this);
                break;
            case OVERWRITE_CALLS_DIALOG_TAG:
                validateBackupFileNamesAndStartBackup(true, false, mCallsBackupFile, mMessagesBackupFile);
                break;
            case RETRY_PERMISSION_DIALOG_TAG:
                onRetryPermissionRequest();
                break;
            default:
                break;
        }
    }

    /**
     * Turns a denied permission result into a dialog. The request code is stored first, so the
     * dialog's later answer can be matched to the switch that asked. No dialog appears when the
     * manager returns no result or every permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Guards against a result arriving while the manager is null; such a result is only logged
        // and nothing else changes.
        if (mPermissionManager == null) {
            LogHelper.logWarn("Permission request result received but permission manager not initialized.");
            return;
        }

        mLastPermissionResultRequestCode = requestCode;
        PermissionManager.PermissionRequestResult result = mPermissionManager.parsePermissionResult(permissions, grantResults, requestCode);
        if (result != null && !result.wereAllPermissionsGranted()) {
            String message = result.getRequestDenialRationale();

            String positiveButtonText;
            String tag;

            // Without a rationale, the positive button sends the user to system settings, where
            // permissions can be granted by hand. With a rationale, the request can simply be
            // retried.
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.permission_required_operation, getString(R.string.app_name));
                positiveButtonText = getString(R.string.settings);
                tag = SETTINGS_DIALOG_TAG;
            } else {
                positiveButtonText = getString(R.string.retry);
                tag = RETRY_PERMISSION_DIALOG_TAG;
            }

            String negativeButtonText = getString(R.string.button_cancel);

            // The tag chosen above decides whether the positive answer goes to settings or to
            // onRetryPermissionRequest; both cancel paths end in onPermissionRequestCancelled.
            showDialogSafely(AlertDialogFragment.newInstance(null, message, positiveButtonText, negativeButtonText), tag);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update conversations count - if it is showing on screen, at least
        updateConversationsCount();

        // After an add-on uninstall was requested, turn off the cloud locations
        if (mAddOnUninstallRequested) {
            // When change events are processed, each setChecked(false) that changes a switch fires
            // its listener, which refreshes the location status. Turning a switch off never starts
            // a configuration.
            mDriveSwitch.setChecked(false);
            mDropboxSwitch.setChecked(false);
            mOneDriveSwitch.setChecked(false);
            mWebDavSwitch.setChecked(false);
            mEmailSwitch.setChecked(false);
            mAddOnUninstallRequested = false;
        }

        // Need to do this here to ensure that the state of all the different
        // switches has been restored
        if (mStartLocalFolderSetupOnResume) {
            // The flag is cleared before setup starts, so a later resume does not open the dialog
            // again.
            mStartLocalFolderSetupOnResume = false;
            startLocalFolderSetup();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5000 is answered by asking DefaultSmsAppHelper whether the result allows
        // default SMS app operations. If it does, the service starts; otherwise the user is told
        // the backup was cancelled.
        if (requestCode == 5000) {
            if (DefaultSmsAppHelper.defaultSmsAppOperationsAllowed(this, resultCode)) {
                startBackupService();
            } else {
                String message = getString(R.string.backup_cancelled_default_sms_app_declined);

                AlertDialogHelper.DisplayMessage(this, message);
            }
        } else {
            // Every other result goes first to the local folder dialog, when one exists, and then
            // to the superclass.
            if (mBackupLocationSelectionDialogFragment != null) {
                mBackupLocationSelectionDialogFragment.processActivityResult(requestCode, resultCode, data, this);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters here: the permission manager and restored fields must exist before
        // setupView, which reads mAdvancedOptionsVisible and mAllLocationsVisible and attaches
        // listeners that use the manager.
        super.onCreate(savedInstanceState);

        mPermissionManager = new PermissionManager(this);

        Fragment fragment;
        // A folder dialog left showing by the previous instance is picked up here so activity
        // results still reach it.
        fragment = getSupportFragmentManager().findFragmentByTag("backup_location_selection_dialog_fragment");
        if (fragment != null) {
            mBackupLocationSelectionDialogFragment = (BackupLocationSelectionDialogFragment) fragment;
        }

        if (savedInstanceState != null) {
            mAdvancedOptionsVisible = savedInstanceState.getBoolean(ADVANCED_OPTIONS_VISIBLE_BUNDLE_NAME);
            mAllLocationsVisible = savedInstanceState.getBoolean(ALL_LOCATIONS_VISIBLE_BUNDLE_NAME);
            mPermissionManager.restoreState(savedInstanceState);
            mLastPermissionResultRequestCode = savedInstanceState.getInt(LAST_PERMISSION_RESULT_REQUEST_CODE_BUNDLE_NAME);
            // The backup files are written only when set, so containsKey leaves them null
            // otherwise.
            if (savedInstanceState.containsKey(CALLS_BACKUP_FILE_BUNDLE_NAME)) {
                mCallsBackupFile = (BackupFile) savedInstanceState.getSerializable(CALLS_BACKUP_FILE_BUNDLE_NAME);
            }
            if (savedInstanceState.containsKey(MESSAGES_BACKUP_FILE_BUNDLE_NAME)) {
                mMessagesBackupFile = (BackupFile) savedInstanceState.getSerializable(MESSAGES_BACKUP_FILE_BUNDLE_NAME);
            }
        }

        setupView();

        // On a fresh start, listeners may act at once. After recreation they wait for
        // onRestoreInstanceState, because the framework restores switch states after onCreate, and
        // those restored changes would otherwise fire configuration and permission requests.
        if (savedInstanceState == null) {
            mProcessSelectionChangeEvents = true;
        }

        setDrawerEnabled(true);
        setDrawerMenuItem(R.id.drawer_backup_menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // super restores the view states while listeners still ignore changes. Only afterwards are
        // events enabled and the location status recomputed from the restored switches.
        super.onRestoreInstanceState(savedInstanceState);

        mProcessSelectionChangeEvents = true;

        // Refresh the location status from the restored switch states
        updateBackupLocationStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(ADVANCED_OPTIONS_VISIBLE_BUNDLE_NAME, mAdvancedOptionsVisible);
        outState.putBoolean(ALL_LOCATIONS_VISIBLE_BUNDLE_NAME, mAllLocationsVisible);
        outState.putInt(LAST_PERMISSION_RESULT_REQUEST_CODE_BUNDLE_NAME, mLastPermissionResultRequestCode);
        if (mCallsBackupFile != null) {
            outState.putSerializable(CALLS_BACKUP_FILE_BUNDLE_NAME, mCallsBackupFile);
        }
        if (mMessagesBackupFile != null) {
            outState.putSerializable(MESSAGES_BACKUP_FILE_BUNDLE_NAME, mMessagesBackupFile);
        }

        // Permission manager state is saved only while a request is pending, which is the only
        // time a result still has to be matched to it.
        if (mPermissionManager.isAwaitingPermissionResult()) {
            mPermissionManager.saveState(outState);
        }
    }

    /**
     * Builds a label such as the from or to text. Values of zero or less show the not-set string;
     * any other value is formatted with Common's date format. The result is passed as the format
     * argument of the given string resource.
     */
    private CharSequence formatDateForDisplay(long timeInMilliseconds, @StringRes int textToDisplay) {
        CharSequence formattedTime;

        if (timeInMilliseconds <= 0) {
            formattedTime = getString(R.string.not_set);
        } else {
            formattedTime = Common.getDateFormatToUse(this).format(timeInMilliseconds);
        }

        return getString(textToDisplay, formattedTime);
    }

    /**
     * Each location switch is filled from its preference before its listener is attached, so
     * filling triggers nothing. Turning a switch on runs that location's configuration without
     * force, which opens setup only when settings or permission are missing; the configure link
     * forces setup. Every change refreshes the location status.
     */
    private void initializeBackupLocations() {
        // Initializing backup locations status
        mLocalSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "keep_backups_locally"));
        mLocalSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mProcessSelectionChangeEvents == false) return;

            if (isChecked) {
                startLocalConfiguration(false);
            }
            updateBackupLocationStatus();
        });
        mLocalConfigureTextView.setOnClickListener(view -> startLocalConfiguration(true));

        mDriveSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "send_backup_drive"));
        mDriveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mProcessSelectionChangeEvents == false) return;

            if (isChecked) {
                startDriveConfiguration(false);
            }
            updateBackupLocationStatus();
        });
        mDriveConfigureTextView.setOnClickListener(view -> startDriveConfiguration(true));

        mDropboxSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox"));
        mDropboxSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mProcessSelectionChangeEvents == false) return;

            if (isChecked) {
                startDropboxConfiguration(false);
            }
            updateBackupLocationStatus();
        });
        mDropboxConfigureTextView.setOnClickListener(view -> startDropboxConfiguration(true));

        mOneDriveSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "send_backup_one_drive"));
        mOneDriveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mProcessSelectionChangeEvents == false) return;

            if (isChecked) {
                startOneDriveConfiguration(false);
            }
            updateBackupLocationStatus();
        });
        mOneDriveConfigureTextView.setOnClickListener(view -> startOneDriveConfiguration(true));

        mWebDavSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "send_backup_web_dav"));
        mWebDavSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mProcessSelectionChangeEvents == false) return;

            if (isChecked) {
                startWebDavConfiguration(false);
            }
            updateBackupLocationStatus();
        });
        mWebDavConfigureTextView.setOnClickListener(view -> startWebDavConfiguration(true));

        mEmailSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "send_backup_email"));
        mEmailSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mProcessSelectionChangeEvents == false) return;

            if (isChecked) {
                startEmailConfiguration(false);
            }
            updateBackupLocationStatus();
        });
        mEmailConfigureTextView.setOnClickListener(view -> startEmailConfiguration(true));

        // Expanding reveals every location and records it, so the list stays expanded after
        // recreation.
        mAdditionalLocationsTextView.setOnClickListener(view -> {
            showAllLocations();
            mAllLocationsVisible = true;
        });
    }

    /**
     * Fills the content options from preferences and attaches their listeners: file names, the
     * options card, media, selected conversations and the date filter. The messages and call log
     * switches are filled last, and each then applies its dependent views directly.
     */
    private void initializeBackupOptions() {
        // File names
        BackupFileHelper backupFileHelper = BackupFileHelper.Instance();

        String callLogsDefaultFileName = backupFileHelper.getBackupFileName(this, "calls", 1);
        mCallLogsFileNameEditText.setText(callLogsDefaultFileName);
        // The tag records the default file name used while displaying the screen so we can check if the user has changed the file name later
        mCallLogsFileNameEditText.setTag(callLogsDefaultFileName);

        String messageDefaultFileName = BackupFileHelper.Instance().getBackupFileName(this, "sms", 1);
        mTextMessagesFileNameEditText.setText(messageDefaultFileName);
        // The tag records the default file name used while displaying the screen so we can check if the user has changed the file name later
        mTextMessagesFileNameEditText.setTag(messageDefaultFileName);

        // Advanced options
        View advancedOptionsHeader = findViewById(R.id.create_backup_options_header);
        ExpandableCardHelper.bind(
                advancedOptionsHeader,
                mAdvancedOptionsLayout,
                mAdvancedOptionsExpandIndicator,
                mAdvancedOptionsVisible,
                expanded -> mAdvancedOptionsVisible = expanded
        );

        mMediaSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "enable_media_backup", true));

        mSelectedConversationsTextView.setOnClickListener(view -> startActivity(new Intent(this, ConversationListActivity.class)));

        // This listener is attached before the switch is filled and ignores
        // mProcessSelectionChangeEvents, so the filling call itself sets the link's visibility.
        mSelectedConversationsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mSelectedConversationsTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE));

        mSelectedConversationsSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "backup_selected_conversations_only"));

        // A stored timestamp of zero or less means no bound was set. It is kept as it is and shown
        // as not set.
        mStartDateCalendar = new GregorianCalendar();
        mStartDateCalendar.setTimeInMillis(PreferenceHelper.getLongPreference(this, "backup_date_filter_start"));

        mEndDateCalendar = new GregorianCalendar();
        mEndDateCalendar.setTimeInMillis(PreferenceHelper.getLongPreference(this, "backup_date_filter_end"));

        mStartDateTextView.setText(formatDateForDisplay(mStartDateCalendar.getTimeInMillis(), R.string.from_colon_something));
        // The start date keeps midnight of the picked day; the end date is moved to the day's last
        // millisecond so the whole end day is included.
        mStartDateTextView.setOnClickListener(v -> showDatePickerDialog(mStartDateCalendar, mStartDateTextView, R.string.from_colon_something, false));

        mEndDateTextView.setText(formatDateForDisplay(mEndDateCalendar.getTimeInMillis(), R.string.to_colon_something));
        mEndDateTextView.setOnClickListener(v -> showDatePickerDialog(mEndDateCalendar, mEndDateTextView, R.string.to_colon_something, true));

        // The stored day count is clamped by BackupDateFilterHelper before it is shown, and 30 is
        // the default when nothing is stored.
        int defaultLastDays = BackupDateFilterHelper.clampDays(PreferenceHelper.getIntPreference(this, "backup_last_days", 30));
        mLastDaysEditText.setText(String.valueOf(defaultLastDays));
        updateLastDaysUnitLabel();
        // Only afterTextChanged acts, keeping the unit label's plural form in step with the typed
        // number.
        mLastDaysEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLastDaysUnitLabel();
            }
        });

        // The listener is attached before the first check() call, so the chosen mode's layout
        // shows right away. Only the range and last-days modes have layouts; the all-messages
        // choice hides both.
        mDateFilterRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            mDateRangeLayout.setVisibility(checkedId == R.id.create_backup_date_range_radioButton ? View.VISIBLE : View.GONE);
            mLastDaysLayout.setVisibility(checkedId == R.id.create_backup_last_days_radioButton ? View.VISIBLE : View.GONE);
        });
        // Last-days wins when both filter flags are stored, and with neither the all-messages
        // button is checked.
        if (PreferenceHelper.getBooleanPreference(this, "backup_last_days_enabled")) {
            mDateFilterRadioGroup.check(R.id.create_backup_last_days_radioButton);
        } else if (PreferenceHelper.getBooleanPreference(this, "backup_date_filter_enabled")) {
            mDateFilterRadioGroup.check(R.id.create_backup_date_range_radioButton);
        } else {
            mDateFilterRadioGroup.check(R.id.create_backup_all_messages_radioButton);
        }

        // A stored yes is shown only if SMS backup permission is still granted, so a revoked
        // permission makes the switch start off.
        mMessagesSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "backup_text_messages", true) &&
                PermissionManager.checkPermissionsForBackup(this, false, "sms"));
        mBackupAsDefaultSmsAppSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "backup_as_default_sms_app", false));
        // Called directly because the listener is not attached yet. It matches the file name
        // field, the default SMS app row and the options card to the filled state.
        toggleBackupTextMessagesOptions(mMessagesSwitch.isChecked());
        mMessagesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mProcessSelectionChangeEvents == false) return;

            // Turning the switch on without permission starts a request unless one is already
            // pending. The switch stays on meanwhile, and cancelling the denial dialog turns it
            // off again through PERMISSION_REQUEST_MESSAGES.
            if (isChecked && !PermissionManager.checkPermissionsForBackup(this, false, "sms")) {
                if (!mPermissionManager.isAwaitingPermissionResult()) {
                    mPermissionManager.requestBackupPermissions("sms", PERMISSION_REQUEST_MESSAGES);
                }
            }

            toggleBackupTextMessagesOptions(isChecked);
        });

        // Same rule as for messages, using the calls permission group and
        // PERMISSION_REQUEST_CALLS.
        mCallLogsSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "backup_call_logs", true) &&
                (PermissionManager.checkPermissionsForBackup(this, false, "calls")));
        toggleBackupCallLogOptions(mCallLogsSwitch.isChecked());
        mCallLogsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mProcessSelectionChangeEvents == false) return;

            if (isChecked && !PermissionManager.checkPermissionsForBackup(this, false, "calls")) {
                if (!mPermissionManager.isAwaitingPermissionResult()) {
                    mPermissionManager.requestBackupPermissions("calls", PERMISSION_REQUEST_CALLS);
                }
            }

            toggleBackupCallLogOptions(isChecked);
        });
    }

    /**
     * Switches off the option whose permission result came last. Any code not listed, including
     * zero before any result, changes nothing. setChecked(false) fires the switch's listener,
     * which updates the views that depend on it.
     */
    private void onPermissionRequestCancelled() {
        switch (mLastPermissionResultRequestCode) {
            case PERMISSION_REQUEST_CLOUD_UPLOAD_DRIVE:
                mDriveSwitch.setChecked(false);
                break;
            case PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX:
                mDropboxSwitch.setChecked(false);
                break;
            case PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE:
                mOneDriveSwitch.setChecked(false);
                break;
            case PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV:
                mWebDavSwitch.setChecked(false);
                break;
            case PERMISSION_REQUEST_CLOUD_UPLOAD_EMAIL:
                mEmailSwitch.setChecked(false);
                break;
            case PERMISSION_REQUEST_MESSAGES:
                mMessagesSwitch.setChecked(false);
                break;
            case PERMISSION_REQUEST_CALLS:
                mCallLogsSwitch.setChecked(false);
                break;
        }
    }

    /**
     * Repeats the last request with the same code, so a second denial again maps back to the same
     * switch. All five remote locations share the cloud upload permission request.
     */
    private void onRetryPermissionRequest() {
        switch (mLastPermissionResultRequestCode) {
            case PERMISSION_REQUEST_CLOUD_UPLOAD_DRIVE:
            case PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX:
            case PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE:
            case PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV:
            case PERMISSION_REQUEST_CLOUD_UPLOAD_EMAIL:
                mPermissionManager.requestCloudUploadPermissions(mLastPermissionResultRequestCode);
                break;
            case PERMISSION_REQUEST_MESSAGES:
                mPermissionManager.requestBackupPermissions("sms", mLastPermissionResultRequestCode);
                break;
            case PERMISSION_REQUEST_CALLS:
                mPermissionManager.requestBackupPermissions("calls", mLastPermissionResultRequestCode);
                break;
        }
    }

    /**
     * Opens a date picker for one filter bound and writes the picked date into targetCalendar and
     * its label. roundToInclusiveEnd is true only for the end date.
     */
    private void showDatePickerDialog(GregorianCalendar targetCalendar, TextView targetTextView, @StringRes int labelResourceId, boolean roundToInclusiveEnd) {
        try {
            Context themedContext = this;
            // On devices matched by Common's check, the picker uses the Holo light dialog theme
            // instead of the activity theme.
            if (Common.isBrokenSamsungDevice()) {
                themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
            }

            Calendar initialCalendar;
            // If a picker is already open, its current selection becomes the starting date of the
            // new one and the old dialog is dismissed, so two pickers never stack.
            if (mDatePickerDialog != null && mDatePickerDialog.isShowing()) {
                DatePicker datePicker = mDatePickerDialog.getDatePicker();
                initialCalendar = Calendar.getInstance();
                initialCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                mDatePickerDialog.dismiss();
            } else {
                // An unset bound starts the picker at today; otherwise it starts at the stored
                // date. targetCalendar is only read here until the user picks a date.
                if (targetCalendar.getTimeInMillis() <= 0) {
                    initialCalendar = Calendar.getInstance();
                } else {
                    initialCalendar = targetCalendar;
                }
            }

            mDatePickerDialog = new DatePickerDialog(themedContext, (view, year, month, day) -> {
                // clear() drops the time fields, so the date that is set lands on midnight in the
                // calendar's time zone.
                targetCalendar.clear();
                targetCalendar.set(year, month, day);

                if (roundToInclusiveEnd) {
                    // Move to the last millisecond of the selected day so the whole day is included
                    targetCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    // For a picked day D this gives D at 00:00, plus one day, minus 1 ms, which is
                    // 23:59:59.999 on D.
                    targetCalendar.add(Calendar.MILLISECOND, -1);
                }

                targetTextView.setText(formatDateForDisplay(targetCalendar.getTimeInMillis(), labelResourceId));
            }, initialCalendar.get(Calendar.YEAR), initialCalendar.get(Calendar.MONTH), initialCalendar.get(Calendar.DAY_OF_MONTH));

            // Clear stores 0, which is shown as not set and is saved as an unset bound when the
            // backup starts.
            mDatePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear), (dialogInterface, i) -> {
                targetCalendar.setTimeInMillis(0);
                targetTextView.setText(formatDateForDisplay(targetCalendar.getTimeInMillis(), labelResourceId));
            });
            mDatePickerDialog.show();
        } catch (Exception e) {
            LogHelper.logError(this, "Could not updateDate in picker", e);
            mDatePickerDialog = null;
        }
    }

    private void updateLastDaysUnitLabel() {
        // parseDays gets 30 as its fallback, and that number then picks the plural unit form.
        int days = BackupDateFilterHelper.parseDays(mLastDaysEditText.getText(), 30);

        mLastDaysUnitTextView.setText(getResources().getQuantityString(R.plurals.cleanup_days_unit, days));
    }

    /**
     * Binds every view before any initialization, because initializeBackupOptions and
     * initializeBackupLocations both read the fields set here.
     */
    private void setupView() {
        setContentView(R.layout.create_backup_activity);

        mCallLogsSwitch = findViewById(R.id.create_backup_call_logs_switch);
        mCallLogsFileNameEditText = findViewById(R.id.create_backup_call_logs_editText);
        mMessagesSwitch = findViewById(R.id.create_backup_messages_switch);
        mTextMessagesFileNameEditText = findViewById(R.id.create_backup_messages_editText);
        mBackupAsDefaultSmsAppLayout = findViewById(R.id.create_backup_as_default_sms_app_layout);
        mBackupAsDefaultSmsAppSwitch = findViewById(R.id.create_backup_as_default_sms_app_switch);
        ImageView backupAsDefaultSmsAppInfoImageView = findViewById(R.id.create_backup_as_default_sms_app_info);
        backupAsDefaultSmsAppInfoImageView.setOnClickListener((view) ->
                AlertDialogHelper.DisplayMessage(this,
                        Common.fromHtml(getString(R.string.backup_as_default_sms_app_info)),
                        R.string.button_ok,
                        null,
                        -1,
                        null)
        );

        mAdvancedOptionsCard = findViewById(R.id.create_backup_options_card);
        mAdvancedOptionsExpandIndicator = findViewById(R.id.create_backup_options_expand_indicator);
        mMediaSwitch = findViewById(R.id.create_backup_media_switch);
        mSelectedConversationsSwitch = findViewById(R.id.create_backup_selected_conversations_switch);
        mSelectedConversationsTextView = findViewById(R.id.create_backup_conversations_selected_textView);
        mLocationsLayout = findViewById(R.id.create_backup_locations_layout);

        mLocalSwitch = findViewById(R.id.create_backup_local_switch);
        mLocalConfigureTextView = findViewById(R.id.create_backup_local_configure_textView);
        mLocalLayout = findViewById(R.id.create_backup_local_layout);

        mDriveSwitch = findViewById(R.id.create_backup_drive_switch);
        mDriveConfigureTextView = findViewById(R.id.create_backup_drive_configure_textView);
        mDriveLayout = findViewById(R.id.create_backup_drive_layout);

        mOneDriveSwitch = findViewById(R.id.create_backup_one_drive_switch);
        mOneDriveConfigureTextView = findViewById(R.id.create_backup_one_drive_configure_textView);
        mOneDriveLayout = findViewById(R.id.create_backup_one_drive_layout);

        mWebDavSwitch = findViewById(R.id.create_backup_web_dav_switch);
        mWebDavConfigureTextView = findViewById(R.id.create_backup_web_dav_configure_textView);
        mWebDavLayout = findViewById(R.id.create_backup_web_dav_layout);

        mDropboxSwitch = findViewById(R.id.create_backup_dropbox_switch);
        mDropboxConfigureTextView = findViewById(R.id.create_backup_dropbox_configure_textView);
        mDropboxLayout = findViewById(R.id.create_backup_dropbox_layout);

        mEmailSwitch = findViewById(R.id.create_backup_email_switch);
        mEmailConfigureTextView = findViewById(R.id.create_backup_email_configure_textView);
        mEmailLayout = findViewById(R.id.create_backup_email_layout);

        mAdditionalLocationsTextView = findViewById(R.id.create_backup_additional_textView);
        mAdditionalLocationsDivider = findViewById(R.id.create_backup_more_locations_divider);

        mUploadOnWifiSwitch = findViewById(R.id.create_backup_wifi_switch);
        mUploadOnChargingSwitch = findViewById(R.id.create_backup_charging_switch);
        mAdvancedOptionsLayout = findViewById(R.id.create_backup_options_layout);
        mUploadLayout = findViewById(R.id.create_backup_upload_layout);

        mBackupTextView = findViewById(R.id.create_backup_now_textView);
        mDisabledHintTextView = findViewById(R.id.create_backup_disabled_hint_textView);
        mDateFilterRadioGroup = findViewById(R.id.create_backup_date_filter_radioGroup);
        mDateRangeLayout = findViewById(R.id.create_backup_date_range_layout);
        mLastDaysLayout = findViewById(R.id.create_backup_last_days_layout);
        mLastDaysEditText = findViewById(R.id.create_backup_last_days_editText);
        mLastDaysUnitTextView = findViewById(R.id.create_backup_last_days_unit_textView);
        mStartDateTextView = findViewById(R.id.create_backup_start_date_textView);
        mEndDateTextView = findViewById(R.id.create_backup_end_date_textView);

        initializeBackupOptions();

        // The first pass of the file-name check starts with no category marked done and no files
        // chosen.
        mBackupTextView.setOnClickListener((view) -> validateBackupFileNamesAndStartBackup(false, false, null, null));

        // Locations come after options; updateBackupLocationStatus then sets the email switch's
        // enabled state, which the backup button check reads.
        initializeBackupLocations();

        updateBackupLocationStatus();

        // Called only from setupView, so the order of the location rows stays fixed while the
        // screen is open.
        updateBackupLocationsList();

        // Initializing upload options

        mUploadOnWifiSwitch.setChecked(Common.checkAndMergeWifiUploadSettings(this));

        mUploadOnChargingSwitch.setChecked(PreferenceHelper.getBooleanPreference(this, "upload_charging_only"));
    }

    private void showAllLocations() {
        setMoreLocationsLinkVisible(false);
        mDriveLayout.setVisibility(View.VISIBLE);
        mEmailLayout.setVisibility(View.VISIBLE);
        mLocalLayout.setVisibility(View.VISIBLE);
        mDropboxLayout.setVisibility(View.VISIBLE);
        mOneDriveLayout.setVisibility(View.VISIBLE);
        mWebDavLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Refuses to start while another backup or restore is running. When the default-SMS-app option
     * applies and this app is not the default, DefaultSmsAppHelper handles the change request and
     * the service is not started here.
     */
    private void startBackup() {
        if (BackupRestoreRunner.isOperationInProgress()) {
            String message = getString(R.string.backup_restore_in_progress_try_later);

            AlertDialogHelper.DisplayMessage(this, message);
        } else if (shouldUseDefaultSmsAppWorkaround() && !DefaultSmsAppHelper.isDefaultSmsApp(this)) {
            DefaultSmsAppHelper.checkAndChangeToDefaultApp(
                    this,
                    getString(R.string.back_up_lowercase),
                    getString(R.string.backup_lowercase)
            );
        } else {
            startBackupService();
        }
    }

    /**
     * Hands both chosen files to the service, either of which is null for a category left off, and
     * closes the screen.
     */
    private void startBackupService() {
        BackupRestoreService.startBackup(this, mCallsBackupFile, mMessagesBackupFile);
        finish();
    }

    private boolean shouldUseDefaultSmsAppWorkaround() {
        // True only when SdkHelper.hasAndroid16() is true and both the default-SMS-app switch and
        // the messages switch are on.
        return SdkHelper.hasAndroid16() && mBackupAsDefaultSmsAppSwitch.isChecked() && mMessagesSwitch.isChecked();
    }

    private void updateDefaultSmsAppSwitchVisibility(boolean messagesEnabled) {
        // Uses the same SDK and messages conditions as shouldUseDefaultSmsAppWorkaround, so the
        // option is visible whenever it can take effect.
        mBackupAsDefaultSmsAppLayout.setVisibility(SdkHelper.hasAndroid16() && messagesEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Pattern shared by the remote locations. With cloud upload permission granted, setup opens
     * when forced or when the current settings are not valid. Without it, a request with this
     * location's code starts unless one is pending, and cancelling a later denial dialog turns
     * this switch off through that code.
     */
    private void startDriveConfiguration(boolean forceMode) {
        if (PermissionManager.checkPermissionsForCloudUpload(this)) {
            GoogleDriveHelper helper = GoogleDriveHelper.getInstance();

            if (forceMode || !helper.areSettingsValid(this)) {
                startActivity(new Intent(this, DriveSetupActivity.class));
            }
        } else if (!mPermissionManager.isAwaitingPermissionResult()) {
            mPermissionManager.requestCloudUploadPermissions(PERMISSION_REQUEST_CLOUD_UPLOAD_DRIVE);
        }
    }

    private void startDropboxConfiguration(boolean forceMode) {
        if (PermissionManager.checkPermissionsForCloudUpload(this)) {
            DropboxHelper helper = DropboxHelper.getInstance();

            if (forceMode || !helper.areSettingsValid(this)) {
                startActivity(new Intent(this, DropboxSetupActivity.class));
            }
        } else if (!mPermissionManager.isAwaitingPermissionResult()) {
            mPermissionManager.requestCloudUploadPermissions(PERMISSION_REQUEST_CLOUD_UPLOAD_DROPBOX);
        }
    }

    /**
     * Email checks its settings through MailHelper's static method instead of a helper instance;
     * otherwise it follows the same rules as the other remote locations.
     */
    private void startEmailConfiguration(boolean forceMode) {
        if (PermissionManager.checkPermissionsForCloudUpload(this)) {
            if (forceMode || !MailHelper.areMailSettingsValid(this)) {
                startActivity(new Intent(this, EmailSetupActivity.class));
            }
        } else if (!mPermissionManager.isAwaitingPermissionResult()) {
            mPermissionManager.requestCloudUploadPermissions(PERMISSION_REQUEST_CLOUD_UPLOAD_EMAIL);
        }
    }

    /**
     * Local setup needs no cloud permission. It opens when forced, when no backup folder
     * preference is stored, or when the stored folder lacks storage permission.
     */
    private void startLocalConfiguration(boolean forceMode) {
        if (forceMode ||
                TextUtils.isEmpty(PreferenceHelper.getStringPreference(this, "backup_folder")) ||
                !PermissionManager.checkPermissionsForLocalStorage(this, BackupFileHelper.Instance().getBackupFolder(this))) {
            startLocalFolderSetup();
        }
    }

    private void startLocalFolderSetup() {
        // A new dialog is created on each call, and the field is replaced so onActivityResult
        // forwards results to the newest one.
        mBackupLocationSelectionDialogFragment = BackupLocationSelectionDialogFragment.createLocalBackupOptionsDialog(false);

        showDialogSafely(mBackupLocationSelectionDialogFragment, null);
    }

    private void startOneDriveConfiguration(boolean forceMode) {
        if (PermissionManager.checkPermissionsForCloudUpload(this)) {
            OneDriveHelper helper = OneDriveHelper.getInstance();

            if (forceMode || !helper.areSettingsValid(this)) {
                startActivity(new Intent(this, OneDriveSetupActivity.class));
            }
        } else if (!mPermissionManager.isAwaitingPermissionResult()) {
            mPermissionManager.requestCloudUploadPermissions(PERMISSION_REQUEST_CLOUD_UPLOAD_ONE_DRIVE);
        }
    }

    private void startWebDavConfiguration(boolean forceMode) {
        if (PermissionManager.checkPermissionsForCloudUpload(this)) {
            if (forceMode || !WebDavHelper.INSTANCE.areSettingsValid(this)) {
                // The WebDav setup intent is built by ProductHelper rather than naming a setup
                // activity here.
                startActivity(ProductHelper.getWebDavActivityIntent(this));
            }
        } else if (!mPermissionManager.isAwaitingPermissionResult()) {
            mPermissionManager.requestCloudUploadPermissions(PERMISSION_REQUEST_CLOUD_UPLOAD_WEB_DAV);
        }
    }

    private void setMoreLocationsLinkVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        mAdditionalLocationsTextView.setVisibility(visibility);
        mAdditionalLocationsDivider.setVisibility(visibility);
    }

    private void toggleBackupCallLogOptions(boolean isChecked) {
        mCallLogsFileNameEditText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        // Re-evaluated on every toggle, because the backup button needs at least one content type.
        updateBackupButtonStatus();
    }

    private void toggleBackupTextMessagesOptions(boolean isChecked) {
        mTextMessagesFileNameEditText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        updateDefaultSmsAppSwitchVisibility(isChecked);

        // Hiding messages also hides the whole options card. When the card is shown again, its
        // expanded state is restored from mAdvancedOptionsVisible rather than reset.
        mAdvancedOptionsCard.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) {
            ExpandableCardHelper.setExpanded(mAdvancedOptionsLayout, mAdvancedOptionsExpandIndicator, mAdvancedOptionsVisible);
        }

        updateBackupButtonStatus();
    }

    /**
     * The backup button needs some content and a location. The email switch's enabled state stands
     * in for a checked location, because updateBackupLocationStatus enables it exactly when
     * another location switch is on. Content is checked first, so with neither selected the hint
     * asks for content.
     */
    @SuppressLint("NewApi")
    private void updateBackupButtonStatus() {
        boolean isSomethingSelected = mMessagesSwitch.isChecked() || mCallLogsSwitch.isChecked();
        boolean isLocationSelected = mEmailSwitch.isEnabled();

        mBackupTextView.setEnabled(isSomethingSelected && isLocationSelected);

        if (!isSomethingSelected) {
            mDisabledHintTextView.setText(R.string.backup_disabled_select_content);
            mDisabledHintTextView.setVisibility(View.VISIBLE);
        } else if (!isLocationSelected) {
            mDisabledHintTextView.setText(R.string.backup_disabled_select_location);
            mDisabledHintTextView.setVisibility(View.VISIBLE);
        } else {
            mDisabledHintTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the configure link for each checked location and decides whether upload options apply.
     * Local counts as a location but not as an upload, so local only hides the upload options,
     * while local plus email shows them because of email.
     */
    private void updateBackupLocationStatus() {
        boolean showUpload = false;
        boolean cloudBackupEnabled = false;

        if (mLocalSwitch.isChecked()) {
            cloudBackupEnabled = true;
            mLocalConfigureTextView.setVisibility(View.VISIBLE);
        } else {
            mLocalConfigureTextView.setVisibility(View.GONE);
        }

        if (mDropboxSwitch.isChecked()) {
            cloudBackupEnabled = true;
            showUpload = true;
            mDropboxConfigureTextView.setVisibility(View.VISIBLE);
        } else {
            mDropboxConfigureTextView.setVisibility(View.GONE);
        }

        if (mDriveSwitch.isChecked()) {
            cloudBackupEnabled = true;
            showUpload = true;
            mDriveConfigureTextView.setVisibility(View.VISIBLE);
        } else {
            mDriveConfigureTextView.setVisibility(View.GONE);
        }

        if (mOneDriveSwitch.isChecked()) {
            cloudBackupEnabled = true;
            showUpload = true;
            mOneDriveConfigureTextView.setVisibility(View.VISIBLE);
        } else {
            mOneDriveConfigureTextView.setVisibility(View.GONE);
        }

        if (mWebDavSwitch.isChecked()) {
            cloudBackupEnabled = true;
            showUpload = true;
            mWebDavConfigureTextView.setVisibility(View.VISIBLE);
        } else {
            mWebDavConfigureTextView.setVisibility(View.GONE);
        }

        // Email can be enabled only when another backup location is enabled
        // Showing email configure link only when email is enabled as well
        if (cloudBackupEnabled) {
            mEmailSwitch.setEnabled(true);
            if (mEmailSwitch.isChecked()) {
                showUpload = true;
                mEmailConfigureTextView.setVisibility(View.VISIBLE);
            } else {
                mEmailConfigureTextView.setVisibility(View.GONE);
            }
        } else {
            // When change events are processed, this uncheck fires the email listener, which calls
            // this method again. The second pass finds email already unchecked, and setChecked on
            // an unchanged state fires nothing, so the recursion ends there.
            mEmailSwitch.setChecked(false);
            mEmailSwitch.setEnabled(false);
            mEmailConfigureTextView.setVisibility(View.GONE);
        }

        updateBackupButtonStatus();

        // Upload options apply only to the remote locations, including email.
        mUploadLayout.setVisibility(showUpload ? View.VISIBLE : View.GONE);
    }

    /**
     * Decides which location rows appear at setup and reorders them so checked locations come
     * first. The more-locations link stays visible unless all six switches are on.
     */
    private void updateBackupLocationsList() {
        boolean showDriveAndEmail = false;
        boolean allLocationsSelected = true;

        if (mLocalSwitch.isChecked()) {
            showDriveAndEmail = true;
            mLocalLayout.setVisibility(View.VISIBLE);
        } else {
            mLocalLayout.setVisibility(View.GONE);
            allLocationsSelected = false;
        }

        if (mDropboxSwitch.isChecked()) {
            showDriveAndEmail = true;
            mDropboxLayout.setVisibility(View.VISIBLE);
        } else {
            mDropboxLayout.setVisibility(View.GONE);
            allLocationsSelected = false;
        }

        if (mOneDriveSwitch.isChecked()) {
            showDriveAndEmail = true;
            mOneDriveLayout.setVisibility(View.VISIBLE);
        } else {
            mOneDriveLayout.setVisibility(View.GONE);
            allLocationsSelected = false;
        }

        if (mWebDavSwitch.isChecked()) {
            showDriveAndEmail = true;
            mWebDavLayout.setVisibility(View.VISIBLE);
        } else {
            mWebDavLayout.setVisibility(View.GONE);
            allLocationsSelected = false;
        }

        if (mEmailSwitch.isChecked()) {
            showDriveAndEmail = true;
            mEmailLayout.setVisibility(View.VISIBLE);
        } else {
            mEmailLayout.setVisibility(View.GONE);
            allLocationsSelected = false;
        }

        // When no other location is selected, Drive is always shown
        if (showDriveAndEmail) {
            if (mDriveSwitch.isChecked()) {
                mDriveLayout.setVisibility(View.VISIBLE);
            } else {
                mDriveLayout.setVisibility(View.GONE);
                allLocationsSelected = false;
            }
        } else {
            mDriveLayout.setVisibility(View.VISIBLE);
        }

        // The 'more locations' link is hidden only when every location is already selected
        if (allLocationsSelected) {
            setMoreLocationsLinkVisible(false);
        } else {
            setMoreLocationsLinkVisible(true);
        }

        // Rows are added again in the fixed order Drive, Dropbox, OneDrive, WebDav, Local, Email.
        // A checked row is inserted at previousLayout, the count of checked rows already placed,
        // and an unchecked row is appended with -1.
        mLocationsLayout.removeAllViews();

        int previousLayout = 0;
        mLocationsLayout.addView(mDriveLayout);

        // Example with only Dropbox and Local checked: Drive goes to 0, Dropbox is inserted at 0
        // ahead of it, OneDrive and WebDav are appended, Local goes in at 1 and Email is appended,
        // giving Dropbox, Local, Drive, OneDrive, WebDav, Email.
        if (mDriveSwitch.isChecked()) ++previousLayout;
        mLocationsLayout.addView(mDropboxLayout,
                mDropboxSwitch.isChecked() ? previousLayout : -1);

        if (mDropboxSwitch.isChecked()) ++previousLayout;
        mLocationsLayout.addView(mOneDriveLayout,
                mOneDriveSwitch.isChecked() ? previousLayout : -1);

        if (mOneDriveSwitch.isChecked()) ++previousLayout;
        mLocationsLayout.addView(mWebDavLayout,
                mWebDavSwitch.isChecked() ? previousLayout : -1);

        if (mWebDavSwitch.isChecked()) ++previousLayout;
        mLocationsLayout.addView(mLocalLayout,
                mLocalSwitch.isChecked() ? previousLayout : -1);

        if (mLocalSwitch.isChecked()) ++previousLayout;
        mLocationsLayout.addView(mEmailLayout,
                mEmailSwitch.isChecked() ? previousLayout : -1);

        // If 'more locations' has already been clicked, make additional locations visible
        if (mAllLocationsVisible) {
            showAllLocations();
        }
    }

    /**
     * Saves every on-screen choice before starting, so the service reads the same settings the
     * screen showed. Both date-filter flags come from the single checked radio button, so at most
     * one of them is true; the day count uses the 30-day fallback.
     */
    private void updateBackupSettingsAndStartBackup() {
        // Updating backup options
        PreferenceHelper.setBooleanPreference(this, "enable_media_backup", mMediaSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "backup_selected_conversations_only", mSelectedConversationsSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "backup_text_messages", mMessagesSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "backup_as_default_sms_app", mBackupAsDefaultSmsAppSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "backup_call_logs", mCallLogsSwitch.isChecked());

        // Updating cloud settings
        PreferenceHelper.setBooleanPreference(this, "upload_wifi_only", mUploadOnWifiSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "upload_charging_only", mUploadOnChargingSwitch.isChecked());

        // Updating backup locations
        PreferenceHelper.setBooleanPreference(this, "send_backup_drive", mDriveSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "send_backup_one_drive", mOneDriveSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "send_backup_web_dav", mWebDavSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "send_backup_dropbox", mDropboxSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "send_backup_email", mEmailSwitch.isChecked());
        PreferenceHelper.setBooleanPreference(this, "keep_backups_locally", mLocalSwitch.isChecked());

        int selectedDateFilterId = mDateFilterRadioGroup.getCheckedRadioButtonId();
        PreferenceHelper.setBooleanPreference(this, "backup_date_filter_enabled", selectedDateFilterId == R.id.create_backup_date_range_radioButton);
        PreferenceHelper.setBooleanPreference(this, "backup_last_days_enabled", selectedDateFilterId == R.id.create_backup_last_days_radioButton);
        PreferenceHelper.setIntPreference(this, "backup_last_days", BackupDateFilterHelper.parseDays(mLastDaysEditText.getText(), 30));
        PreferenceHelper.setLongPreference(this, "backup_date_filter_start", mStartDateCalendar.getTimeInMillis());
        PreferenceHelper.setLongPreference(this, "backup_date_filter_end", mEndDateCalendar.getTimeInMillis());

        startBackup();
    }

    private void updateConversationsCount() {
        int conversationsCount = ConversationProcessor.getSelectedConversationsCount(this);
        // The count is passed twice, once to pick the plural form and once as the format argument.
        mSelectedConversationsTextView.setText(getResources().getQuantityString(R.plurals.number_of_conversations_selected, conversationsCount, conversationsCount));
    }

    /**
     * Checks the target files one step at a time and is re-entered after an overwrite
     * confirmation. The flags tell which categories are done, and the files passed in replace the
     * fields, so the first call clears any leftover files. Calls are checked before messages, and
     * when nothing remains, location validation follows.
     */
    private void validateBackupFileNamesAndStartBackup(boolean checkedForCallLogs, boolean checkedForTextMessages, BackupFile callsBackupFile, BackupFile messagesBackupFile) {
        mCallsBackupFile = callsBackupFile;
        mMessagesBackupFile = messagesBackupFile;

        BackupFileHelper backupFileHelper = BackupFileHelper.Instance();
        String folderName = null;

        // A folder is needed only while some file still has to be built; the folder depends on
        // whether local backup is on.
        if (!checkedForCallLogs || !checkedForTextMessages) {
            folderName = backupFileHelper.getFolderForCreatingBackup(this, mLocalSwitch.isChecked());
        }

        // Check for file override if required
        if (!checkedForCallLogs && mCallLogsSwitch.isChecked()) {
            String newName = BackupFileHelper.getNewBackupFileName(this, "calls", false);

            // The helper turns the typed text into the final name, given a freshly generated name
            // as well.
            String fileName = backupFileHelper.fixFileName(this, mCallLogsFileNameEditText.getText().toString(), newName);

            mCallsBackupFile = new BackupFile(folderName, fileName);
            // The name counts as default when it equals the name shown at setup (the view tag) or
            // the freshly generated one, as with a field the user never edited.
            mCallsBackupFile.setUsingDefaultName(fileName.equals(mCallLogsFileNameEditText.getTag().toString()) ||
                    fileName.equals(newName));

            // An existing file pauses here on a yes/no dialog. Yes re-enters with calls done; no
            // leaves the backup unstarted.
            if (backupFileHelper.backupExists(this, mCallsBackupFile)) {
                String title = null;
                String message = getString(R.string.backup_confirm_text, mCallsBackupFile.getFileName());
                String positiveButton = getString(R.string.button_yes);
                String negativeButton = getString(R.string.button_no);

                AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, message, positiveButton, negativeButton);

                showDialogSafely(dialog, OVERWRITE_CALLS_DIALOG_TAG);
            } else {
                // No conflict, so the check continues at once with calls marked done.
                validateBackupFileNamesAndStartBackup(true, false, mCallsBackupFile, mMessagesBackupFile);
            }
        } else if (!checkedForTextMessages && mMessagesSwitch.isChecked()) {
            String newName = BackupFileHelper.getNewBackupFileName(this, "sms", false);

            String fileName = backupFileHelper.fixFileName(this, mTextMessagesFileNameEditText.getText().toString(), newName);

            mMessagesBackupFile = new BackupFile(folderName, fileName);
            mMessagesBackupFile.setUsingDefaultName(fileName.equals(mTextMessagesFileNameEditText.getTag().toString()) ||
                    fileName.equals(newName));

            if (backupFileHelper.backupExists(this, mMessagesBackupFile)) {
                String title = null;
                String message = getString(R.string.backup_confirm_text, mMessagesBackupFile.getFileName());
                String positiveButton = getString(R.string.button_yes);
                String negativeButton = getString(R.string.button_no);

                AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, message, positiveButton, negativeButton);

                showDialogSafely(dialog, OVERWRITE_MESSAGES_DIALOG_TAG);
            } else {
                validateLocationSettings();
            }
        } else {
            validateLocationSettings();
        }
    }

    private void validateLocationSettings() {
        // Only a return value of 1 from BackupLocationValidationHelper continues here; any other
        // value stops this path. In this class the only other route to the same next step is the
        // positive button of the confirm_local_only checkbox dialog.
        if (1 == BackupLocationValidationHelper.validateAndWarn(this,
                null,
                mDriveSwitch.isChecked(),
                mDropboxSwitch.isChecked(),
                mOneDriveSwitch.isChecked(),
                mWebDavSwitch.isChecked(),
                mEmailSwitch.isChecked(),
                mLocalSwitch.isChecked(),
                true)) {
            updateBackupSettingsAndStartBackup();
        }
    }
}
