/*
 * A home-screen card summarising the most recent backup. updateDisplay, which onShow also runs,
 * reads the last backup date and a Gson-encoded result from preferences. It then shows one of
 * three states: waiting for upload, a backed-up summary coloured fresh or stale, or no backup yet
 * with counts from PendingRecordsCounter. The calls and messages results decoded there are kept in
 * fields so that the overflow menu can pass them to the activities listing invalid records. The
 * buttons delegate to the card holder, and the isInitialized check keeps updateDisplay from
 * touching views before setupView has found them.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import com.google.gson.Gson;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.InvalidCallsActivity;
import com.mirazo.SMSBackupRestore.activities.InvalidMessagesActivity;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.PendingRecordsCounter;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

import java.util.Locale;

public class SteadyStateCardView extends CustomCardView {
    private TextView mTitleTextView;
    private TextView mInfoTextView;
    private TextView mLastBackupDateTextView;
    private TextView mCallsTextView;
    private TextView mMessagesTextView;
    private TextView mRecordTypeTextView;
    private TextView mLastBackupLocationTextView;
    private TextView mLastBackupTypeTextView;
    private TextView mViewDetailsTextView;
    private TextView mUploadNowTextView;
    private TextView mBackupNowTextView;
    private View mMmsWithoutAddressLayout;
    private TextView mMmsWithoutAddressTextView;
    private View mLeftBarView;

    private PopupMenu mPopupMenu;
    private ImageView mPopupImageView;
    /**
     * Set by updateLastBackupDetails from the saved result and sent as an extra under the key
     * "BackupRestoreOperationResult" by the menu listener. Each one is null until a saved result
     * has been read.
     */
    private BackupRestoreOperationResult mCallsResult;
    private BackupRestoreOperationResult mMessagesResult;

    private MenuItem mInvalidCallsMenu;
    private MenuItem mInvalidMessagesMenu;

    /**
     * Returns true for the two invalid-record items to mark the click handled. Any other item
     * returns false.
     */
    private final PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener =
            new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();

                    if (itemId == R.id.steady_state_menu_invalid_calls) {
                        Intent invalidCallsIntent = new Intent(getContext(), InvalidCallsActivity.class);
                        invalidCallsIntent.putExtra("BackupRestoreOperationResult", mCallsResult);
                        getContext().startActivity(invalidCallsIntent);
                        return true;
                    } else if (itemId == R.id.steady_state_menu_invalid_messages) {
                        Intent invalidMessagesIntent = new Intent(getContext(), InvalidMessagesActivity.class);
                        invalidMessagesIntent.putExtra("BackupRestoreOperationResult", mMessagesResult);
                        getContext().startActivity(invalidMessagesIntent);
                        return true;
                    }

                    return false;
                }
            };

    public SteadyStateCardView(Context context) {
        super(context);
    }

    public SteadyStateCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onBackupCompleted() {
        // Only the title text changes here; colours and the other lines keep their values until
        // the next updateDisplay. The null check covers calls made before inflation.
        if (mTitleTextView != null) {
            mTitleTextView.setText(getContext().getString(R.string.backup_complete));
        }
    }

    @Override
    public void updateDisplay() {
        // Nothing to update before the views are inflated, as on a home screen that showed the
        // error card instead after a failed operation.
        if (!isInitialized()) {
            return;
        }
        Context context = getContext();

        updateLastBackupDetails();

        // An empty string hides the location line with GONE, so it takes no space in the card.
        String backupLocationsForDisplay = Common.getLastBackupLocationsForDisplay(context);
        if (TextUtils.isEmpty(backupLocationsForDisplay)) {
            mLastBackupLocationTextView.setVisibility(GONE);
        } else {
            mLastBackupLocationTextView.setText(backupLocationsForDisplay);
            mLastBackupLocationTextView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onShow() {
        updateDisplay();
    }

    @Override
    protected void onHide() {
    }

    @Override
    protected void setupView(Context context) {
        inflate(context, R.layout.steady_state_card_view, this);

        mLeftBarView = findViewById(R.id.steady_state_left_bar_view);

        mTitleTextView = findViewById(R.id.steady_state_title_textView);
        mInfoTextView = findViewById(R.id.steady_state_info_textView);
        mLastBackupDateTextView = findViewById(R.id.steady_state_last_backup_date_textView);
        mCallsTextView = findViewById(R.id.steady_state_calls_textView);
        mMessagesTextView = findViewById(R.id.steady_state_messages_textView);
        mRecordTypeTextView = findViewById(R.id.steady_state_record_type_textView);
        mLastBackupLocationTextView = findViewById(R.id.steady_state_last_backup_location_textView);
        mLastBackupTypeTextView = findViewById(R.id.steady_state_last_backup_type_textView);
        mViewDetailsTextView = findViewById(R.id.steady_state_view_details_textView);
        // The three actions are handled by the card holder that the base card supplies, not by
        // this view.
        mViewDetailsTextView.setOnClickListener(v -> getCardHolder().onViewBackupDetails());
        mUploadNowTextView = findViewById(R.id.steady_state_upload_now_textView);
        mUploadNowTextView.setOnClickListener(v -> getCardHolder().openPendingUploadsActivity());
        mBackupNowTextView = findViewById(R.id.steady_state_backup_now_textView);
        mBackupNowTextView.setOnClickListener(v -> getCardHolder().startBackup());
        mMmsWithoutAddressLayout = findViewById(R.id.steady_state_mms_without_address_layout);
        mMmsWithoutAddressTextView = findViewById(R.id.steady_state_mms_without_address_textView);
        mPopupImageView = findViewById(R.id.steady_state_view_popup_menu_imageView);
        // The menu is anchored to the overflow icon. Its two invalid-record items are looked up
        // once here, then shown or hidden on each update.
        mPopupMenu = new PopupMenu(context, mPopupImageView);
        mPopupMenu.inflate(R.menu.steady_state);

        Menu popupMenu = mPopupMenu.getMenu();
        mInvalidCallsMenu = popupMenu.findItem(R.id.steady_state_menu_invalid_calls);
        mInvalidMessagesMenu = popupMenu.findItem(R.id.steady_state_menu_invalid_messages);

        mPopupImageView.setOnClickListener(v -> {
            // The listener is set again on every tap, replacing the previous one, before the menu
            // opens.
            mPopupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
            mPopupMenu.show();
        });
    }

    private void updateLastBackupDetails() {
        Context context = getContext();
        // A date of zero or less takes the no-backup branch at the end of this method. A positive
        // date shows the summary branch.
        long lastBackupDate = PreferenceHelper.getLongPreference(context, "last_backup_date");

        if (lastBackupDate > 0) {
            Resources resources = getResources();
            // The result is JSON decoded by Gson into OperationResult. When the string is empty,
            // the per-type lines are hidden but the date summary is still shown.
            String previousResult = PreferenceHelper.getStringPreference(context, "last_backup_result");
            if (!TextUtils.isEmpty(previousResult)) {
                Gson gson = new Gson();
                OperationResult result = gson.fromJson(previousResult, OperationResult.class);

                mCallsResult = result.getCallsResult();

                boolean hasInvalidCalls = false;
                boolean hasCalls = false;

                // A record type is shown only when it is enabled and its display total is
                // non-zero. Its menu item is shown only when that type also has invalid records.
                if (mCallsResult.isEnabled() && mCallsResult.getTotalCountForDisplay() != 0) {
                    hasCalls = true;

                    mCallsTextView.setVisibility(VISIBLE);
                    mCallsTextView.setText(mCallsResult.getResultForCardDisplay(context));
                    mCallsTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_calls_complete, 0, 0, 0);

                    if (mCallsResult.getInvalidCount() > 0) {
                        hasInvalidCalls = true;
                        mInvalidCallsMenu.setVisible(true);
                    } else {
                        mInvalidCallsMenu.setVisible(false);
                    }
                } else {
                    mCallsTextView.setVisibility(GONE);
                }

                mMessagesResult = result.getMessagesResult();
                boolean hasInvalidMessages = false;
                boolean hasMessages = false;

                if (mMessagesResult.isEnabled() && mMessagesResult.getTotalCountForDisplay() != 0) {
                    hasMessages = true;

                    mMessagesTextView.setVisibility(VISIBLE);
                    mMessagesTextView.setText(mMessagesResult.getResultForCardDisplay(context));
                    mMessagesTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_messages_complete, 0, 0, 0);

                    if (mMessagesResult.getInvalidCount() > 0) {
                        hasInvalidMessages = true;
                        mInvalidMessagesMenu.setVisible(true);
                    } else
                        mInvalidMessagesMenu.setVisible(false);
                } else {
                    mMessagesTextView.setVisibility(GONE);
                }

                // The "included in backup" label appears only when at least one record type line
                // is shown.
                if (hasMessages || hasCalls)
                    mRecordTypeTextView.setText(R.string.included_in_backup);
                else
                    mRecordTypeTextView.setText("");

                updateMmsWithoutAddressNote(mMessagesResult);

                String backupType = Common.getBackupTypeForDisplay(context, result.getBackupType());

                // With a date filter, a positive day count picks the plural form, e.g. 7 gives the
                // seven-day wording. Any other count uses the generic date-range text, and the
                // result is joined to the backup type with one_comma_two.
                if (result.hasDateFilter()) {
                    int lastDaysFilter = result.getLastDaysFilter();
                    String dateRange;
                    if (lastDaysFilter > 0)
                        dateRange = context.getResources().getQuantityString(R.plurals.backup_last_x_days, lastDaysFilter, lastDaysFilter);
                    else
                        dateRange = context.getString(R.string.backup_date_range);
                    mLastBackupTypeTextView.setText(context.getString(R.string.one_comma_two, backupType, dateRange));
                } else {
                    mLastBackupTypeTextView.setText(backupType);
                }

                mLastBackupTypeTextView.setVisibility(VISIBLE);

                UploadBackupTaskResult uploadResult = result.getUploadBackupTaskResult();

                // The pending state needs three things: an upload result, queued files in that
                // result, and files still queued in PendingUploadWorker. Once the queue drains,
                // the next update falls back to the normal summary.
                if (uploadResult != null &&
                        uploadResult.hasQueuedFiles() &&
                        PendingUploadWorker.hasFilesQueued(context)) {

                    mTitleTextView.setText(R.string.backup_pending_upload);
                    mTitleTextView.setTextColor(Common.getThemeColor(context, R.attr.pendingTitleColor));
                    mLeftBarView.setBackgroundColor(Common.getThemeColor(context, R.attr.pendingFillerColor));

                    boolean wifiOnly = PreferenceHelper.getBooleanPreference(context, "upload_wifi_only");
                    boolean chargingOnly = PreferenceHelper.getBooleanPreference(context, "upload_charging_only");

                    // The two upload preferences choose one of four waiting messages. Both on
                    // waits for Wi-Fi and charging; Wi-Fi only waits for Wi-Fi; charging only
                    // waits for network and charging; neither waits for network.
                    if (wifiOnly && chargingOnly) {
                        mInfoTextView.setText(resources.getString(R.string.waiting_for_wifi_and_charging));
                    } else if (wifiOnly) {
                        mInfoTextView.setText(resources.getString(R.string.waiting_for_wifi));
                    } else if (chargingOnly) {
                        mInfoTextView.setText(resources.getString(R.string.waiting_for_network_and_charging));
                    } else {
                        mInfoTextView.setText(resources.getString(R.string.waiting_for_network));
                    }
                    mInfoTextView.setVisibility(VISIBLE);
                    // In the pending state, upload-now replaces both view-details and backup-now.
                    mViewDetailsTextView.setVisibility(GONE);
                    mBackupNowTextView.setVisibility(GONE);
                    mUploadNowTextView.setVisibility(VISIBLE);
                } else {
                    updateLastBackupSummary(context, lastBackupDate, resources);
                }

                // The overflow icon appears only when some invalid record exists, since the menu
                // leads only to invalid-record lists.
                if (hasInvalidCalls || hasInvalidMessages) {
                    mPopupImageView.setVisibility(VISIBLE);
                } else {
                    mPopupImageView.setVisibility(GONE);
                }
            } else {
                // With no saved result, every per-type line, the overflow icon, the backup type
                // and the MMS note are hidden. The title and colours still come from the last
                // backup date.
                mCallsTextView.setVisibility(GONE);
                mMessagesTextView.setVisibility(GONE);
                mPopupImageView.setVisibility(GONE);
                mRecordTypeTextView.setText("");
                mLastBackupTypeTextView.setVisibility(GONE);
                mMmsWithoutAddressLayout.setVisibility(GONE);

                updateLastBackupSummary(context, lastBackupDate, resources);
            }

            // Both backed-up branches end here and show the left bar and the formatted date. The
            // no-backup branch hides both of them.
            mLeftBarView.setVisibility(VISIBLE);
            mLastBackupDateTextView.setVisibility(View.VISIBLE);
            mLastBackupDateTextView.setText(Common.getDateTimeFormattedForDisplay(context, lastBackupDate));
        } else {
            // The cached counts are shown at once, and null blanks the numbers. When a
            // LifecycleOwner is attached to the view tree, PendingRecordsCounter is then asked to
            // load counts tied to it and deliver them to applyUnprotectedCounts. Without an owner,
            // only the cached value is shown.
            applyUnprotectedCounts(PendingRecordsCounter.getCached(lastBackupDate));
            LifecycleOwner lifecycleOwner = ViewTreeLifecycleOwner.get(this);
            if (lifecycleOwner != null) {
                PendingRecordsCounter.loadAsyncIfCurrent(
                    lifecycleOwner,
                    context,
                    lastBackupDate,
                    this::applyUnprotectedCounts);
            }

            mRecordTypeTextView.setText(R.string.unprotected);
            mTitleTextView.setText(R.string.no_backups_yet);
            mInfoTextView.setText(R.string.messages_and_calls_currently_unprotected);
            mLeftBarView.setVisibility(View.GONE);
            mInfoTextView.setVisibility(VISIBLE);
            mBackupNowTextView.setVisibility(VISIBLE);
            mLastBackupDateTextView.setVisibility(View.GONE);
            mPopupImageView.setVisibility(GONE);
            mMmsWithoutAddressLayout.setVisibility(GONE);
        }
    }

    private void updateMmsWithoutAddressNote(BackupRestoreOperationResult messagesResult) {
        // Messages that are disabled count as zero, so the note stays hidden whatever count the
        // result holds.
        int mmsWithoutAddressCount = messagesResult.isEnabled() ? messagesResult.getMmsWithoutAddressCount() : 0;
        if (mmsWithoutAddressCount > 0) {
            mMmsWithoutAddressTextView.setText(getResources().getQuantityString(
                    R.plurals.mms_without_address_note, mmsWithoutAddressCount, mmsWithoutAddressCount));
            mMmsWithoutAddressLayout.setVisibility(VISIBLE);
        } else {
            mMmsWithoutAddressLayout.setVisibility(GONE);
        }
    }

    private void applyUnprotectedCounts(@Nullable PendingRecordsCounter.Counts counts) {
        // Null counts leave both numbers blank. The icons switch to their incomplete variants in
        // either case.
        mCallsTextView.setText(counts != null ? String.valueOf(counts.calls) : "");
        mCallsTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_calls_incomplete, 0, 0, 0);
        mMessagesTextView.setText(counts != null ? String.valueOf(counts.messages) : "");
        mMessagesTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_messages_incomplete, 0, 0, 0);
    }

    private void updateLastBackupSummary(Context context, long lastBackupDate, Resources resources) {
        // Build the title line from the last backup date
        CharSequence lastBackupDateForDisplay = Common.getDateFormattedForDisplay(lastBackupDate);

        try {
            // Lower-casing uses the default locale, so the date reads inside the
            // backed_up_time_ago sentence. If it throws, Common's formatting is kept and the error
            // is logged.
            lastBackupDateForDisplay = lastBackupDateForDisplay.toString().toLowerCase(Locale.getDefault());
        } catch (Exception e) {
            LogHelper.logError(context,
                    "Exception converting date format charsequence to lower case. Using the default provided by Common." , e);
        }

        mTitleTextView.setText(
                String.format(context.getString(R.string.backed_up_time_ago), lastBackupDateForDisplay));

        @ColorInt int leftBarColor;
        @ColorInt int titleTextColor;
        long weekInMilliseconds = DateUtils.WEEK_IN_MILLIS;
        // Backup is considered stale if the last backup was more than a week ago
        if (lastBackupDate + weekInMilliseconds < System.currentTimeMillis()) {
            leftBarColor = ResourcesCompat.getColor(resources, R.color.stale_backup_color, null);
            titleTextColor = Common.getThemeColor(context, R.attr.staleTitleColor);
        } else {
            leftBarColor = Common.getThemeColor(context, R.attr.carboniteGreenColor);
            titleTextColor = Common.getThemeColor(context, R.attr.steadyStateTitleColor);
        }
        mTitleTextView.setTextColor(titleTextColor);

        mLeftBarView.setBackgroundColor(leftBarColor);

        // These four lines undo the pending state: view-details and backup-now are shown, and the
        // info and upload-now lines are hidden.
        mViewDetailsTextView.setVisibility(VISIBLE);
        mInfoTextView.setVisibility(GONE);
        mUploadNowTextView.setVisibility(GONE);
        mBackupNowTextView.setVisibility(VISIBLE);
    }
}
