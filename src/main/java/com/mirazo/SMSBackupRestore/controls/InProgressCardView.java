/*
 * Mirrors the service's progress in the card. onShow registers a receiver for the service's local
 * broadcasts and announces a visible client. readProgress folds each broadcast's extras into the
 * fields, and updateDisplay redraws from those fields through post. onHide undoes both steps, so
 * onShow and onHide are expected to alternate. The result broadcast skips the fields and goes to
 * the card holder, while the cancel button sends the last reported FileOperation, guarded by
 * mCancelling until resetCancelButton clears it.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.OperationResult;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Card showing the progress of the running backup, restore or transfer. While it is visible it
 * registers as a visible client of the service and follows its progress broadcasts. The result
 * broadcast is handed to the card holder.
 */
public class InProgressCardView extends CustomCardView {
    /**
     * Every action this card sends or listens for is this prefix plus a suffix, so the suffixes
     * must match the service's action names.
     */
    private static final String ACTION_PREFIX = "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.";

    private TextView mTitleTextView;
    private TextView mLine2TextView;
    private TextView mNumberTextView;
    private TextView mUnitTextView;
    private TextView mPercentTextView;
    private TextView mActionTextView;
    private ProgressBar mProgressBar;
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mProgressReceiver;
    /**
     * True between the visible and hidden announcements. It stops a repeated onShow from
     * registering the receiver and announcing twice.
     */
    private boolean mClientRegistered;
    /**
     * Set by the first cancel tap and cleared by resetCancelButton.
     */
    private boolean mCancelling;

    // Last reported state. A maximum of 0 or less means the total is unknown.
    private CharSequence mOperationName;
    private CharSequence mMessage;
    private String mUnit;
    private int mMaxValue;
    private int mValue;
    /**
     * Sent with the cancel request. It carries over between broadcasts, because a broadcast
     * without the FileOperation extra leaves it unchanged.
     */
    private int mFileOperation = 4;

    public InProgressCardView(Context context) {
        super(context);
    }

    public InProgressCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called by the holder and on every result broadcast. The null check allows a call before
     * setupView has found the views.
     */
    public void resetCancelButton() {
        mCancelling = false;
        if (mActionTextView != null) {
            mActionTextView.setText(R.string.button_cancel);
        }
    }

    @Override
    protected void setupView(Context context) {
        inflate(context, R.layout.in_progress_card_view, this);

        mTitleTextView = findViewById(R.id.in_progress_title_textView);
        mLine2TextView = findViewById(R.id.in_progress_line_2_textView);
        mNumberTextView = findViewById(R.id.in_progress_number_textView);
        mUnitTextView = findViewById(R.id.in_progress_unit_textView);
        mPercentTextView = findViewById(R.id.in_progress_percent_textView);
        mActionTextView = findViewById(R.id.in_progress_action_textView);
        mProgressBar = findViewById(R.id.in_progress_progressBar);

        mActionTextView.setOnClickListener(view -> {
            // Repeated taps send one cancel request. The holder confirms it first and calls
            // resetCancelButton when the user keeps the operation running.
            if (!mCancelling) {
                mCancelling = true;
                mActionTextView.setText(R.string.cancelling);
                getCardHolder().onCancelCurrentOperation(mFileOperation);
            }
        });
    }

    @Override
    protected void onShow() {
        if (!mClientRegistered) {
            // The receiver is registered before the announcement so the status reply that follows
            // it is not missed.
            registerReceiver();

            // A visible client makes the service broadcast its current status at once.
            mLocalBroadcastManager.sendBroadcastSync(new Intent(ACTION_PREFIX + "register_client")
                    .putExtra("client_visible", true));
            mClientRegistered = true;
        }
        // Draws the last known state right away, before any new broadcast arrives.
        updateDisplay();
    }

    @Override
    protected void onHide() {
        // Null when onHide runs before the card was ever shown.
        if (mLocalBroadcastManager != null) {
            if (mClientRegistered) {
                mLocalBroadcastManager.sendBroadcastSync(new Intent(ACTION_PREFIX + "register_client")
                        .putExtra("client_visible", false));
                mClientRegistered = false;
            }

            if (mProgressReceiver != null) {
                // The receiver object is kept, so the next onShow registers the same instance
                // again.
                mLocalBroadcastManager.unregisterReceiver(mProgressReceiver);
            }
        }
    }

    @Override
    public void updateDisplay() {
        // Skips drawing until setupView has found the views.
        if (mTitleTextView == null) {
            return;
        }

        Context context = getContext();
        mTitleTextView.setText(TextUtils.isEmpty(mOperationName)
                ? context.getString(R.string.operation_in_progress) : mOperationName);
        mLine2TextView.setText(TextUtils.isEmpty(mMessage) ? context.getString(R.string.please_wait) : mMessage);

        // An unknown total, for example the -1 stored on set_indeterminate, shows a spinning bar
        // and blank counters.
        if (mMaxValue <= 0) {
            mProgressBar.setIndeterminate(true);
            mNumberTextView.setText("");
            mUnitTextView.setText("");
            mPercentTextView.setText("");
        } else {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(mMaxValue);
            mProgressBar.setProgress(mValue);
            // Locale.US keeps the counter in ASCII digits, as the progress dialog does.
            mNumberTextView.setText(String.format(Locale.US, "%d/%d", mValue, mMaxValue));
            mUnitTextView.setText(mUnit == null ? "" : mUnit);
            NumberFormat percentFormat = NumberFormat.getPercentInstance();
            percentFormat.setMaximumFractionDigits(0);
            // Rounded to a whole percent: a value of 37 out of 120 gives 0.308, shown as 31%,
            // formatted for the default locale.
            mPercentTextView.setText(percentFormat.format((double) mValue / mMaxValue));
        }
    }

    /**
     * The service broadcasts from its worker thread, so the views are updated through post.
     */
    private void registerReceiver() {
        // Stored so that onHide can send the hidden announcement and unregister through the same
        // manager.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Created once and reused across show and hide cycles.
        if (mProgressReceiver == null) {
            mProgressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ((ACTION_PREFIX + "set_result").equals(action)) {
                        // Read before posting so the lambda captures a final value. A missing
                        // extra gives null, and then only the cancel button is reset.
                        final OperationResult result = (OperationResult) intent.getSerializableExtra("result");
                        post(() -> {
                            resetCancelButton();
                            if (result != null) {
                                getCardHolder().onOperationComplete(result);
                            }
                        });
                        // A result broadcast never changes the progress fields.
                        return;
                    }

                    readProgress(action, intent);
                    post(InProgressCardView.this::updateDisplay);
                }
            };
        }

        // Only these actions reach onReceive. Other actions sharing the prefix are not delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PREFIX + "current_status");
        filter.addAction(ACTION_PREFIX + "reset_progress");
        filter.addAction(ACTION_PREFIX + "increment_progress");
        filter.addAction(ACTION_PREFIX + "set_progress");
        filter.addAction(ACTION_PREFIX + "set_max_progress");
        filter.addAction(ACTION_PREFIX + "set_indeterminate");
        filter.addAction(ACTION_PREFIX + "set_result");
        mLocalBroadcastManager.registerReceiver(mProgressReceiver, filter);
    }

    private void readProgress(String action, Intent intent) {
        // Text is replaced only when its extra is present, so a broadcast carrying only numbers
        // keeps the current message and name.
        if (intent.hasExtra("message")) {
            mMessage = intent.getCharSequenceExtra("message");
        }
        if (intent.hasExtra("operation_name")) {
            mOperationName = intent.getCharSequenceExtra("operation_name");
        }
        mFileOperation = intent.getIntExtra("FileOperation", mFileOperation);

        // mValue is left as it is. A later broadcast with a positive max_value brings back the
        // determinate bar.
        if ((ACTION_PREFIX + "set_indeterminate").equals(action)) {
            mMaxValue = -1;
            return;
        }
        // Reset sets the value to zero and replaces the unit, which becomes null if the extra is
        // missing. The same broadcast may also set a new max below.
        if ((ACTION_PREFIX + "reset_progress").equals(action)) {
            mValue = 0;
            mUnit = intent.getStringExtra("unit");
        }
        // Missing extras keep the current numbers, so a broadcast carrying only value 8 turns 7/20
        // into 8/20.
        mMaxValue = intent.getIntExtra("max_value", mMaxValue);
        mValue = intent.getIntExtra("value", mValue);
    }
}
