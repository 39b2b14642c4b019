/*
 * Wizard step where the user picks what a scheduled backup covers: call logs, messages, media, and
 * whether messages are limited to selected conversations. initializeStep loads the shared
 * ScheduleBackupWizardData and sets each switch from it, but only where the backup permission is
 * already held. Turning on a switch without permission unchecks it and requests the permission;
 * onPermissionGranted checks it again. storeSelection writes the switches back into the same data
 * object when moving to the next step or saving instance state. Unprotected-record counts beside
 * the switches come first from a cache, then from an async load.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ConversationListActivity;
import com.mirazo.SMSBackupRestore.models.ConversationProcessor;
import com.mirazo.SMSBackupRestore.models.ScheduleBackupWizardData;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.PendingRecordsCounter;

public class ScheduleBackupWizardWhatFragment extends WizardStepBaseFragment {
    /**
     * Request codes tell onPermissionGranted and onRetryPermissionRequest which request a result
     * belongs to, so the three values must stay distinct.
     */
    private static final int PERMISSION_REQUEST_BACKUP_CALLS = 13;
    private static final int PERMISSION_REQUEST_BACKUP_MESSAGES = 29;
    private static final int PERMISSION_REQUEST_READ_CONTACTS = 30;

    private static final String ADVANCED_OPTIONS_VISIBLE_BUNDLE_NAME =
            "advanced_options_visible";

    private ScheduleBackupWizardData mWizardData;
    /**
     * mInitialized makes the wizard data fetch happen once. mViewCreated tells onSaveInstanceState
     * whether the view fields have been assigned yet.
     */
    private boolean mInitialized = false;
    private boolean mViewCreated = false;
    private SwitchMaterial mCallLogsSwitch;
    private SwitchMaterial mMessagesSwitch;
    private SwitchMaterial mMediaSwitch;
    private TextView mAdvancedOptionsTextView;
    private TextView mChangeSelectedConversationsTextView;
    private ViewGroup mAdvancedOptionsLayout;
    private RadioButton mAllConversationsRadioButton;
    private RadioButton mSelectedConversationsRadioButton;
    private TextView mSelectedConversationsTextView;
    private TextView mErrorTextView;
    private TextView mMessagesTextView;
    private TextView mPhoneCallsTextView;
    /**
     * Whether the user expanded the advanced options; saved in the bundle so the choice survives
     * recreation.
     */
    private boolean mAdvancedOptionsVisible = false;

    /**
     * Shared by the calls and messages switches, so toggling either one re-evaluates both.
     * Programmatic setChecked calls elsewhere in this class also pass through here.
     */
    private final CompoundButton.OnCheckedChangeListener mSwitchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
            if (!isChecked) {
                // Next is disabled only when both calls and messages are off; the media switch is
                // not counted.
                if (!mCallLogsSwitch.isChecked() && !mMessagesSwitch.isChecked()) {
                    // Tried to disable both checkboxes; display warning
                    mErrorTextView.setText(getString(R.string.nothing_selected_to_backup));
                    mErrorTextView.setVisibility(View.VISIBLE);
                    setNextState(false);
                }
                // The advanced options hold only the conversation filter, so they are hidden
                // whenever messages are off.
                if (!mMessagesSwitch.isChecked()) {
                    // Hide advanced options
                    mAdvancedOptionsLayout.setVisibility(View.GONE);
                    mAdvancedOptionsTextView.setVisibility(View.GONE);
                }
            } else {
                // Request permissions if needed
                FragmentActivity activity = getActivity();
                boolean needsCallLogsPermission = false;
                boolean needsMessageLogsPermission = false;

                // Both switches are checked here, not just the one toggled, so enabling one also
                // re-tests the permission of the other if it is on.
                if (mCallLogsSwitch.isChecked()) {
                    needsCallLogsPermission = !PermissionManager.checkPermissionsForBackup(activity, false, "calls");
                }

                if (mMessagesSwitch.isChecked()) {
                    needsMessageLogsPermission = !PermissionManager.checkPermissionsForBackup(activity, false, "sms");

                    // Re-showing the link restores the expanded layout if the user had opened it
                    // before messages were turned off.
                    mAdvancedOptionsTextView.setVisibility(View.VISIBLE);
                    if (mAdvancedOptionsVisible) {
                        mAdvancedOptionsTextView.setText(R.string.hide_advanced_options);
                        mAdvancedOptionsLayout.setVisibility(View.VISIBLE);
                    } else {
                        mAdvancedOptionsTextView.setText(R.string.advanced_options);
                    }
                }

                PermissionManager permissionManager = getPermissionManager();
                // Requests are skipped while an earlier permission dialog is still pending, which
                // avoids stacking overlapping requests.
                if (!permissionManager.isAwaitingPermissionResult()) {
                    if (needsCallLogsPermission) {
                        permissionManager.requestBackupPermissions("calls",
                                PERMISSION_REQUEST_BACKUP_CALLS);
                        // The switch stays off until the permission arrives. This
                        // setChecked(false) re-enters the listener with isChecked false, which may
                        // show the nothing-selected error.
                        mCallLogsSwitch.setChecked(false);
                    }
                    if (needsMessageLogsPermission) {
                        permissionManager.requestBackupPermissions("sms",
                                PERMISSION_REQUEST_BACKUP_MESSAGES);
                        mMessagesSwitch.setChecked(false);
                    }
                }
                // Only when neither enabled switch lacks permission is the error cleared and Next
                // allowed.
                if (!needsCallLogsPermission && !needsMessageLogsPermission) {
                    mErrorTextView.setVisibility(View.GONE);
                    setNextState(true);
                }
            }
        }
    };

    @Override
    public boolean onBeforeNextStep() {
        // Copies the current choices into the shared wizard data before the wizard advances;
        // returning true lets it proceed.
        storeSelection();
        return true;
    }

    @Override
    public boolean onBeforePreviousStep() {
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the flag is restored here. The layout itself becomes visible once the messages
        // switch is checked and the listener reads this flag.
        if (savedInstanceState != null) {
            mAdvancedOptionsVisible = savedInstanceState.getBoolean(ADVANCED_OPTIONS_VISIBLE_BUNDLE_NAME);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule_backup_wizard_what_fragment, container, false);
        mCallLogsSwitch = (SwitchMaterial) view.findViewById(R.id.schedule_backup_what_phone_switch);
        mMessagesSwitch = (SwitchMaterial) view.findViewById(R.id.schedule_backup_what_messages_switch);
        mMediaSwitch = (SwitchMaterial) view.findViewById(R.id.schedule_backup_what_media_switch);
        mErrorTextView = (TextView) view.findViewById(R.id.schedule_backup_what_error_textView);
        mMessagesTextView = (TextView) view.findViewById(R.id.schedule_backup_what_messages_textView);
        mPhoneCallsTextView = (TextView) view.findViewById(R.id.schedule_backup_what_phone_textView);

        // One listener serves both switches, so their combined state decides the error text and
        // the Next button.
        mCallLogsSwitch.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
        mMessagesSwitch.setOnCheckedChangeListener(mSwitchCheckedChangeListener);

        mAdvancedOptionsTextView = (TextView) view.findViewById(R.id.schedule_backup_what_advanced_textView);
        mAdvancedOptionsLayout =
                (ViewGroup) view.findViewById(R.id.schedule_backup_what_options_layout);
        mAllConversationsRadioButton =
                (RadioButton) view.findViewById(R.id.schedule_backup_what_conversations_all_radioButton);
        mSelectedConversationsRadioButton =
                (RadioButton) view.findViewById(R.id.schedule_backup_what_conversations_selected_radioButton);
        mSelectedConversationsTextView =
                (TextView) view.findViewById(R.id.schedule_backup_what_conversations_selected_textView);
        mChangeSelectedConversationsTextView =
                (TextView) view.findViewById(R.id.schedule_backup_what_conversations_change_selected_textView);

        mAdvancedOptionsTextView.setOnClickListener(v -> ScheduleBackupWizardWhatFragment.this.toggleAdvancedOptions());
        // Picking conversations needs contacts access. Without it, a request is made and
        // onPermissionGranted opens the screen afterwards.
        mChangeSelectedConversationsTextView.setOnClickListener(v -> {
            if (PermissionManager.checkPermissionsForReadingContacts(getActivity())) {
                openConversationSelectionScreen();
            } else {
                getPermissionManager().requestReadContactsPermissions(PERMISSION_REQUEST_READ_CONTACTS);
            }
        });
        // INVISIBLE rather than GONE keeps the layout space, so the radio group does not shift
        // when toggling.
        mSelectedConversationsRadioButton.setOnCheckedChangeListener((compoundButton, checked) -> {
            mSelectedConversationsTextView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            mChangeSelectedConversationsTextView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        });

        mViewCreated = true;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the count on every resume, which covers returning from
        // ConversationListActivity after changing the selection.
        updateConversationsCount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before onCreateView the switch fields are still null, so storeSelection would fail.
        if (mViewCreated) {
            storeSelection();
            outState.putBoolean(ADVANCED_OPTIONS_VISIBLE_BUNDLE_NAME, mAdvancedOptionsVisible);
        }
    }

    @Override
    protected void initializeStep() {
        // Fetched only once; afterwards storeSelection keeps mutating this same object, so choices
        // persist across repeated calls.
        if (!mInitialized) {
            mInitialized = true;
            mWizardData = (ScheduleBackupWizardData) getWizardData("schedule_backup_wizard_data");
        }

        FragmentActivity activity = getActivity();
        // Without the permission, the switch is forced off and its count cleared, whatever value
        // the wizard data holds.
        if (PermissionManager.checkPermissionsForBackup(activity, false, "calls")) {
            updateCheckboxWithPendingRecords("calls");
            mCallLogsSwitch.setChecked(mWizardData.CallsEnabled);
        } else {
            mCallLogsSwitch.setChecked(false);
            mPhoneCallsTextView.setText("");
        }

        if (PermissionManager.checkPermissionsForBackup(activity, false, "sms")) {
            updateCheckboxWithPendingRecords("sms");
            mMessagesSwitch.setChecked(mWizardData.MessagesEnabled);
        } else {
            mMessagesSwitch.setChecked(false);
            mMessagesTextView.setText("");
        }

        // Hide advanced options if messages are not selected
        if (!mMessagesSwitch.isChecked()) {
            mAdvancedOptionsTextView.setVisibility(View.GONE);
        }

        mMediaSwitch.setChecked(mWizardData.MediaEnabled);
        if (mWizardData.SelectedConversationsOnly) {
            mSelectedConversationsRadioButton.setChecked(true);
        } else {
            mAllConversationsRadioButton.setChecked(true);
        }

        // Media alone is not enough to continue; at least calls or messages must be on.
        boolean canGoToNextStep = mCallLogsSwitch.isChecked() || mMessagesSwitch.isChecked();
        setNextState(canGoToNextStep);
        if (canGoToNextStep) {
            mErrorTextView.setVisibility(View.GONE);
        } else {
            mErrorTextView.setText(getString(R.string.nothing_selected_to_backup));
            mErrorTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        // The count refreshes before the switch is checked. setChecked(true) then runs the
        // listener, whose permission check now passes and enables Next.
        if (requestCode == PERMISSION_REQUEST_BACKUP_CALLS) {
            updateCheckboxWithPendingRecords("calls");
            mCallLogsSwitch.setChecked(true);
        } else if (requestCode == PERMISSION_REQUEST_BACKUP_MESSAGES) {
            updateCheckboxWithPendingRecords("sms");
            mMessagesSwitch.setChecked(true);
        } else if (requestCode == PERMISSION_REQUEST_READ_CONTACTS) {
            openConversationSelectionScreen();
        }
    }

    @Override
    protected void onRetryPermissionRequest(int requestCode, PermissionManager permissionManager) {
        // Retries repeat the same kind of request under the original code, so a later grant still
        // routes to the matching branch above.
        if (requestCode == PERMISSION_REQUEST_BACKUP_CALLS) {
            permissionManager.requestBackupPermissions("calls", requestCode);
        } else if (requestCode == PERMISSION_REQUEST_BACKUP_MESSAGES) {
            permissionManager.requestBackupPermissions("sms", requestCode);
        } else if (requestCode == PERMISSION_REQUEST_READ_CONTACTS) {
            permissionManager.requestReadContactsPermissions(requestCode);
        }
    }

    private void openConversationSelectionScreen() {
        try {
            // A failure to launch the selection screen is logged and swallowed, leaving the wizard
            // usable.
            startActivity(new Intent(getContext(), ConversationListActivity.class));
        } catch (Exception ex) {
            LogHelper.logError(getContext(), "Could not start Conversation View", ex);
        }
    }

    private void storeSelection() {
        mWizardData.CallsEnabled = mCallLogsSwitch.isChecked();
        mWizardData.MessagesEnabled = mMessagesSwitch.isChecked();
        mWizardData.MediaEnabled = mMediaSwitch.isChecked();
        mWizardData.SelectedConversationsOnly = mSelectedConversationsRadioButton.isChecked();
    }

    private void toggleAdvancedOptions() {
        if (mAdvancedOptionsVisible) {
            mAdvancedOptionsLayout.setVisibility(View.GONE);
            mAdvancedOptionsTextView.setText(R.string.advanced_options);
        } else {
            mAdvancedOptionsLayout.setVisibility(View.VISIBLE);
            mAdvancedOptionsTextView.setText(R.string.hide_advanced_options);
        }
        mAdvancedOptionsVisible = !mAdvancedOptionsVisible;
    }

    private void updateCheckboxWithPendingRecords(final String entry) {
        final Context context = getActivity();
        // The last backup date keys both the cache and the async load, since the counts are
        // records newer than that date.
        final long lastBackupDate = PreferenceHelper.getLongPreference(context, "last_backup_date");
        PendingRecordsCounter.Counts cachedCounts = PendingRecordsCounter.getCached(lastBackupDate);
        // Cached counts are shown at once when present; the async load below still runs and may
        // overwrite them.
        if (cachedCounts != null) {
            applyPendingRecordsCount(entry, cachedCounts);
        }

        PendingRecordsCounter.loadAsync(this, context, lastBackupDate, counts -> {
            // The callback can arrive after the fragment is detached, when getResources in
            // applyPendingRecordsCount would fail.
            if (!isAdded()) {
                return;
            }
            long currentBackupDate = PreferenceHelper.getLongPreference(context, "last_backup_date");
            // If a backup finished during the load, the last backup date moved. Those counts are
            // stale and are dropped, so the text is not overwritten.
            if (currentBackupDate == lastBackupDate) {
                applyPendingRecordsCount(entry, counts);
            }
        });
    }

    private void applyPendingRecordsCount(final String entry, PendingRecordsCounter.Counts counts) {
        // Any entry other than "calls" is treated as messages. A zero count clears the text
        // instead of showing a zero plural; for example calls = 3 picks the plural form with "3"
        // filled in.
        if ("calls".equals(entry)) {
            if (counts.calls > 0) {
                mPhoneCallsTextView.setText(getResources()
                        .getQuantityString(R.plurals.number_of_calls_unprotected, counts.calls, counts.calls));
            } else {
                mPhoneCallsTextView.setText("");
            }
        } else {
            if (counts.messages > 0) {
                mMessagesTextView.setText(getResources()
                        .getQuantityString(R.plurals.number_of_messages_unprotected, counts.messages, counts.messages));
            } else {
                mMessagesTextView.setText("");
            }
        }
    }

    private void updateConversationsCount() {
        // The count is passed both as the plural selector and as the format argument. A count of 1
        // selects the singular string and fills in "1".
        int count = ConversationProcessor.getSelectedConversationsCount(getContext());
        mSelectedConversationsTextView.setText(
                getResources().getQuantityString(R.plurals.number_of_conversations_selected, count, count));
    }
}
