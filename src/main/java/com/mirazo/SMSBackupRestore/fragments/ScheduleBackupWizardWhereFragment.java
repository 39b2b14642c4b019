/*
 * Lets the user pick where scheduled backups go and under which conditions cloud uploads run,
 * keeping the choice in the wizard's shared data object. initializeStep copies that object into
 * the switches, and storeSelection copies the switches back whenever the wizard moves or the state
 * is saved. Every switch change ends in updateLocationStatus, which sets the configure links, the
 * upload-conditions block, the title and the Next button. A cloud switch turned on without the
 * upload permission goes back off until onPermissionGranted turns it on again. Clouds left without
 * valid settings are unchecked on resume.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.DriveSetupActivity;
import com.mirazo.SMSBackupRestore.activities.DropboxSetupActivity;
import com.mirazo.SMSBackupRestore.activities.OneDriveSetupActivity;
import com.mirazo.SMSBackupRestore.models.ScheduleBackupWizardData;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.ICloudHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;

/**
 * Wizard step that picks where scheduled backups go: this phone and any of the clouds, plus the
 * upload conditions. Turning on a cloud that is not set up yet opens its setup screen. At least
 * one location must stay on for Next to be enabled.
 */
public class ScheduleBackupWizardWhereFragment extends WizardStepBaseFragment implements
        BackupLocationSelectionDialogFragment.IBackupLocationSelectionHandler {
    /**
     * Key passed to getWizardData in initializeStep; storeSelection writes into the object fetched
     * under it.
     */
    private static final String WIZARD_DATA_KEY = "schedule_backup_wizard_data";
    /**
     * Used both when showing the folder dialog and in onCreate to find it again after recreation,
     * so activity results still reach it.
     */
    private static final String TAG_LOCAL_FOLDER_DIALOG = "backup_location_selection_dialog_fragment";
    // Request codes of the cloud upload permission, one per cloud
    private static final int PERMISSION_REQUEST_DRIVE = 41;
    private static final int PERMISSION_REQUEST_DROPBOX = 42;
    private static final int PERMISSION_REQUEST_ONE_DRIVE = 43;
    private static final int PERMISSION_REQUEST_WEB_DAV = 44;

    /**
     * Null until initializeStep runs, which is why onResume and onSaveInstanceState check it
     * before touching the switches.
     */
    private ScheduleBackupWizardData mWizardData;
    private CompoundButton mLocalSwitch;
    private CompoundButton mDriveSwitch;
    private CompoundButton mDropboxSwitch;
    private CompoundButton mOneDriveSwitch;
    private CompoundButton mWebDavSwitch;
    private CompoundButton mWifiSwitch;
    private CompoundButton mChargingSwitch;
    private TextView mLocalConfigureTextView;
    private TextView mDriveConfigureTextView;
    private TextView mDropboxConfigureTextView;
    private TextView mOneDriveConfigureTextView;
    private TextView mWebDavConfigureTextView;
    private TextView mTitleTextView;
    private ViewGroup mUploadLayout;
    /**
     * Kept so onActivityResult can hand the folder picker's result to the dialog; it is replaced
     * each time a new dialog is opened.
     */
    private BackupLocationSelectionDialogFragment mBackupLocationSelectionDialogFragment;

    @Override
    public boolean onBeforeNextStep() {
        // Saving on both Next and Previous means coming back to this step shows the same choice
        // again through initializeStep.
        storeSelection();
        return true;
    }

    @Override
    public boolean onBeforePreviousStep() {
        storeSelection();
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when no folder dialog was showing before the fragment was recreated.
        mBackupLocationSelectionDialogFragment = (BackupLocationSelectionDialogFragment)
                getChildFragmentManager().findFragmentByTag(TAG_LOCAL_FOLDER_DIALOG);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_backup_wizard_where_fragment, container, false);

        mTitleTextView = view.findViewById(R.id.schedule_backup_where_title_textView);
        mLocalSwitch = view.findViewById(R.id.schedule_backup_where_local_switch);
        mDriveSwitch = view.findViewById(R.id.schedule_backup_where_drive_switch);
        mDropboxSwitch = view.findViewById(R.id.schedule_backup_where_dropbox_switch);
        mOneDriveSwitch = view.findViewById(R.id.schedule_backup_where_one_drive_switch);
        mWebDavSwitch = view.findViewById(R.id.schedule_backup_where_web_dav_switch);
        mWifiSwitch = view.findViewById(R.id.schedule_backup_where_wifi_switch);
        mChargingSwitch = view.findViewById(R.id.schedule_backup_where_charging_switch);
        mLocalConfigureTextView = view.findViewById(R.id.schedule_backup_where_local_configure_textView);
        mDriveConfigureTextView = view.findViewById(R.id.schedule_backup_where_drive_configure_textView);
        mDropboxConfigureTextView = view.findViewById(R.id.schedule_backup_where_dropbox_configure_textView);
        mOneDriveConfigureTextView = view.findViewById(R.id.schedule_backup_where_one_drive_configure_textView);
        mWebDavConfigureTextView = view.findViewById(R.id.schedule_backup_where_web_dav_configure_textView);
        mUploadLayout = view.findViewById(R.id.schedule_backup_where_upload_layout);

        // The WebDAV rows exist only in builds that offer WebDAV.
        if (ProductHelper.getWebDavActivityIntent(requireContext()) == null) {
            mWebDavSwitch.setVisibility(View.GONE);
            mWebDavConfigureTextView.setVisibility(View.GONE);
            view.findViewById(R.id.schedule_backup_where_web_dav_divider_view).setVisibility(View.GONE);
        }

        // The local switch needs no permission or setup, so changing it only refreshes the status.
        mLocalSwitch.setOnCheckedChangeListener((button, checked) -> updateLocationStatus());
        mLocalConfigureTextView.setOnClickListener(v -> startLocalFolderSelection());

        // The request code lets onPermissionGranted find which switch asked, through
        // getSwitchForRequestCode.
        setupCloudSwitch(mDriveSwitch, mDriveConfigureTextView, PERMISSION_REQUEST_DRIVE);
        setupCloudSwitch(mDropboxSwitch, mDropboxConfigureTextView, PERMISSION_REQUEST_DROPBOX);
        setupCloudSwitch(mOneDriveSwitch, mOneDriveConfigureTextView, PERMISSION_REQUEST_ONE_DRIVE);
        // Wired even when the WebDAV rows are hidden; the status loop and getHelperForSwitch treat
        // it like any other cloud.
        setupCloudSwitch(mWebDavSwitch, mWebDavConfigureTextView, PERMISSION_REQUEST_WEB_DAV);

        return view;
    }

    /**
     * A cloud switched on while the app was in its setup screen is switched off again when the
     * setup did not complete.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Before initializeStep the switches do not hold the saved choice yet, so there is nothing
        // to check.
        if (mWizardData == null) {
            return;
        }

        Context context = requireContext();
        // Unchecking fires the switch's listener with checked false, which only refreshes the
        // status; the call below covers the case where nothing changed.
        uncheckIfNotSetUp(mDriveSwitch, GoogleDriveHelper.getInstance(), context);
        uncheckIfNotSetUp(mDropboxSwitch, DropboxHelper.getInstance(), context);
        uncheckIfNotSetUp(mOneDriveSwitch, OneDriveHelper.getInstance(), context);
        uncheckIfNotSetUp(mWebDavSwitch, WebDavHelper.INSTANCE, context);
        updateLocationStatus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped before the view exists or before the step was initialized, since storeSelection
        // reads both the switches and mWizardData.
        if (mWizardData != null && mLocalSwitch != null) {
            storeSelection();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The folder picker started by the dialog reports back to this fragment; results are only
        // forwarded while a dialog is known.
        if (mBackupLocationSelectionDialogFragment != null) {
            mBackupLocationSelectionDialogFragment.processActivityResult(requestCode, resultCode, data, requireActivity());
        }
    }

    @Override
    public void onBackupLocationSelected(String tag, String path, boolean selectedPrimaryBackupLocation) {
        // setChecked does not fire the listener when the switch was already on, so the status is
        // refreshed explicitly.
        mLocalSwitch.setChecked(true);
        updateLocationStatus();
    }

    /**
     * Cancelling leaves every switch as it was.
     */
    @Override
    public void onBackupLocationSelectionDialogCancelled(String tag) {
    }

    @Override
    protected void initializeStep() {
        // The object stored under the key must be a ScheduleBackupWizardData or this cast throws.
        mWizardData = (ScheduleBackupWizardData) getWizardData(WIZARD_DATA_KEY);

        // Restoring a cloud switch as on fires its listener, so a saved cloud whose settings are
        // no longer valid opens its setup screen, or asks for the permission, right away.
        mLocalSwitch.setChecked(mWizardData.LocalEnabled);
        mDriveSwitch.setChecked(mWizardData.GoogleDriveEnabled);
        mDropboxSwitch.setChecked(mWizardData.DropboxEnabled);
        mOneDriveSwitch.setChecked(mWizardData.OneDriveEnabled);
        mWebDavSwitch.setChecked(mWizardData.WebDavEnabled);
        mWifiSwitch.setChecked(mWizardData.WifiOnly);
        mChargingSwitch.setChecked(mWizardData.ChargingOnly);
        // Needed even when no switch changed state, because the listeners fire only on a change.
        updateLocationStatus();
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        // An unknown request code maps to null and is ignored.
        CompoundButton cloudSwitch = getSwitchForRequestCode(requestCode);
        if (cloudSwitch != null) {
            // If the switch was off, setChecked(true) fires its listener, which now has the
            // permission and starts setup itself; if it was already on, no listener fires, so
            // setup is started here instead.
            boolean wasChecked = cloudSwitch.isChecked();
            cloudSwitch.setChecked(true);
            if (wasChecked) {
                startCloudSetup(cloudSwitch, false);
            }
        }
    }

    @Override
    protected void onRetryPermissionRequest(int requestCode, PermissionManager permissionManager) {
        // The same request code is reused so a later grant still maps to the same switch.
        permissionManager.requestCloudUploadPermissions(requestCode);
    }

    private void setupCloudSwitch(CompoundButton cloudSwitch, TextView configureTextView, int permissionRequestCode) {
        cloudSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Turning a switch off needs no permission or setup and goes straight to the status
            // refresh.
            if (checked) {
                if (PermissionManager.checkPermissionsForCloudUpload(requireContext())) {
                    startCloudSetup(cloudSwitch, false);
                } else {
                    // The switch stays off until the permission is granted.
                    button.setChecked(false);
                    // Unchecking above re-enters this listener with checked false, which only
                    // refreshes the status. The guard keeps a second request from starting while
                    // one is pending, so a second cloud flipped meanwhile simply stays off.
                    if (!getPermissionManager().isAwaitingPermissionResult()) {
                        getPermissionManager().requestCloudUploadPermissions(permissionRequestCode);
                    }
                }
            }
            updateLocationStatus();
        });
        // The configure link opens the setup screen even when the cloud is already set up.
        configureTextView.setOnClickListener(v -> startCloudSetup(cloudSwitch, true));
    }

    /**
     * Opens the cloud's setup screen when forced or when the cloud is not set up yet.
     */
    private void startCloudSetup(CompoundButton cloudSwitch, boolean forceMode) {
        Context context = requireContext();
        ICloudHelper helper = getHelperForSwitch(cloudSwitch);
        // Without force, a cloud whose settings are valid opens nothing; a switch with no helper
        // never opens a screen.
        if (helper == null || (!forceMode && helper.areSettingsValid(context))) {
            return;
        }

        Intent intent;
        if (cloudSwitch == mDriveSwitch) {
            intent = new Intent(context, DriveSetupActivity.class);
        } else if (cloudSwitch == mDropboxSwitch) {
            intent = new Intent(context, DropboxSetupActivity.class);
        } else if (cloudSwitch == mOneDriveSwitch) {
            intent = new Intent(context, OneDriveSetupActivity.class);
        } else {
            // Any other switch that gets here is the WebDAV one, whose setup screen comes from
            // ProductHelper.
            intent = ProductHelper.getWebDavActivityIntent(context);
        }

        // A screen that fails to open is only logged; the switch stays on until onResume finds the
        // settings still invalid and unchecks it.
        try {
            startActivity(intent);
        } catch (Exception e) {
            LogHelper.logError(context, "Could not open the cloud setup screen", e);
        }
    }

    private void startLocalFolderSelection() {
        // A new dialog is built on every click and replaces the reference kept for
        // onActivityResult.
        mBackupLocationSelectionDialogFragment = BackupLocationSelectionDialogFragment.createLocalBackupOptionsDialog(false);
        showDialogSafely(mBackupLocationSelectionDialogFragment, TAG_LOCAL_FOLDER_DIALOG);
    }

    /**
     * Switches are matched by identity with the fields, so the local switch or any other view
     * gives null.
     */
    private ICloudHelper getHelperForSwitch(CompoundButton cloudSwitch) {
        if (cloudSwitch == mDriveSwitch) {
            return GoogleDriveHelper.getInstance();
        } else if (cloudSwitch == mDropboxSwitch) {
            return DropboxHelper.getInstance();
        } else if (cloudSwitch == mOneDriveSwitch) {
            return OneDriveHelper.getInstance();
        } else if (cloudSwitch == mWebDavSwitch) {
            return WebDavHelper.INSTANCE;
        }
        return null;
    }

    private CompoundButton getSwitchForRequestCode(int requestCode) {
        switch (requestCode) {
            case PERMISSION_REQUEST_DRIVE:
                return mDriveSwitch;
            case PERMISSION_REQUEST_DROPBOX:
                return mDropboxSwitch;
            case PERMISSION_REQUEST_ONE_DRIVE:
                return mOneDriveSwitch;
            case PERMISSION_REQUEST_WEB_DAV:
                return mWebDavSwitch;
            default:
                return null;
        }
    }

    private static void uncheckIfNotSetUp(CompoundButton cloudSwitch, ICloudHelper helper, Context context) {
        // Only ever clears a switch, never turns one on.
        if (cloudSwitch.isChecked() && !helper.areSettingsValid(context)) {
            cloudSwitch.setChecked(false);
        }
    }

    /**
     * Shows each location's configure link while it is on and the upload conditions while a cloud
     * is on. Next is enabled only while at least one location is on.
     */
    private void updateLocationStatus() {
        boolean cloudEnabled = false;
        mLocalConfigureTextView.setVisibility(mLocalSwitch.isChecked() ? View.VISIBLE : View.GONE);
        for (CompoundButton cloudSwitch : new CompoundButton[]{mDriveSwitch, mDropboxSwitch, mOneDriveSwitch, mWebDavSwitch}) {
            boolean checked = cloudSwitch.isChecked();
            // The OR keeps the flag true once any cloud is on, which shows the upload conditions.
            cloudEnabled |= checked;
            getConfigureTextView(cloudSwitch).setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        mUploadLayout.setVisibility(cloudEnabled ? View.VISIBLE : View.GONE);
        boolean anyLocation = cloudEnabled || mLocalSwitch.isChecked();
        mTitleTextView.setText(anyLocation ? R.string.backup_locations : R.string.backup_disabled_select_location);
        setNextState(anyLocation);
    }

    private TextView getConfigureTextView(CompoundButton cloudSwitch) {
        if (cloudSwitch == mDriveSwitch) {
            return mDriveConfigureTextView;
        } else if (cloudSwitch == mDropboxSwitch) {
            return mDropboxConfigureTextView;
        } else if (cloudSwitch == mOneDriveSwitch) {
            return mOneDriveConfigureTextView;
        }
        // Any switch other than the first three falls through to the WebDAV link.
        return mWebDavConfigureTextView;
    }

    /**
     * Mirror of initializeStep; it needs both the view and mWizardData, so callers must run after
     * both exist.
     */
    private void storeSelection() {
        mWizardData.LocalEnabled = mLocalSwitch.isChecked();
        mWizardData.GoogleDriveEnabled = mDriveSwitch.isChecked();
        mWizardData.DropboxEnabled = mDropboxSwitch.isChecked();
        mWizardData.OneDriveEnabled = mOneDriveSwitch.isChecked();
        mWizardData.WebDavEnabled = mWebDavSwitch.isChecked();
        mWizardData.WifiOnly = mWifiSwitch.isChecked();
        mWizardData.ChargingOnly = mChargingSwitch.isChecked();
    }
}
