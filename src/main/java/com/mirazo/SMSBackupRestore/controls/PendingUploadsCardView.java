/*
 * Drives a card that shows either an upload in progress, with a cancel action, or the number of
 * files waiting, with a link to the queue. onShow registers a local receiver for the
 * upload_finished broadcast and announces a visible client, and onHide announces the opposite and
 * unregisters it. mClientRegistered keeps these two calls paired, so repeated shows or hides send
 * one announcement each. The upload state is read from PendingUploadWorker's static state on every
 * refresh. The card holder receives cancel requests, queue-opening requests and completion
 * results.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

public class PendingUploadsCardView extends CustomCardView {

    /**
     * True from the first cancel tap until resetCancelButton, so repeated taps send only one
     * cancel request.
     */
    private boolean mCancelling;
    private TextView mActionTextView;
    private TextView mTitleTextView;
    private BroadcastReceiver mProgressReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;
    private ProgressBar mPendingProgressBar;
    private View mFillerLayout;
    private boolean mClientRegistered;

    public PendingUploadsCardView(Context context) {
        super(context);
    }

    public PendingUploadsCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupView(Context context) {
    	inflate(context, R.layout.pending_uploads_card_view, this);

        mPendingProgressBar = findViewById(R.id.pending_progressBar);
        mActionTextView = findViewById(R.id.pending_action_textView);
        mTitleTextView = findViewById(R.id.pending_backup_title_textView);
        mFillerLayout = findViewById(R.id.pending_filler_layout);

        mActionTextView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The same text view acts as "cancel" during an upload and as "view queue"
                // otherwise, chosen at tap time and not by its label.
                if (PendingUploadWorker.isUploadInProgress()) {
                    if (!mCancelling) {
                        mActionTextView.setText(R.string.cancelling);
                        getCardHolder().onCancelCurrentOperation(13);
                        mCancelling = true;
                    }
                }
                else {
                    getCardHolder().openPendingUploadsActivity();
                }
            }
        });
    }

    @Override
    protected void onShow() {
        if (!mClientRegistered) {
            // The receiver is registered before the visible-client broadcast, and
            // sendBroadcastSync delivers that broadcast to receivers before returning.
            registerReceiver();

            // Register visible client
			mLocalBroadcastManager.sendBroadcastSync(new Intent(
                    "com.mirazo.SMSBackupRestore.services.PendingUploadWorker.action.client_registration").putExtra(
                    "client_visible", true));
            mClientRegistered = true;
        }
        updateDisplay();
    }

    @Override
    protected void onHide() {
        // Null when onShow has never run, in which case there is nothing to announce or
        // unregister.
        if (mLocalBroadcastManager != null) {
            if (mClientRegistered) {
                // Register non-visible client
                mLocalBroadcastManager.sendBroadcastSync(new Intent(
                        "com.mirazo.SMSBackupRestore.services.PendingUploadWorker.action.client_registration")
                        .putExtra("client_visible", false));
                mClientRegistered = false;
            }

            if (mProgressReceiver != null) {
                mLocalBroadcastManager.unregisterReceiver(mProgressReceiver);
            }
        }
    }

    private void registerReceiver() {
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // The receiver object is created once and reused, so the instance unregistered in onHide
        // matches the one registered here on each show.
        if (mProgressReceiver == null) {
            mProgressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.mirazo.SMSBackupRestore.services.PendingUploadWorker.action.upload_finished".equals(intent
                            .getAction())) {
                        // View.post moves the card update and the completion callback onto the UI
                        // thread's queue, whichever thread delivered the broadcast.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                resetCancelButton();
                                getCardHolder()
                                        .onOperationComplete(
                                                new OperationResult(FileOperation.Upload));
                            }
                        });
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirazo.SMSBackupRestore.services.PendingUploadWorker.action.upload_finished");
		mLocalBroadcastManager.registerReceiver(mProgressReceiver, filter);
    }

    /**
     * Both branches guard against a null view, so this can be called before setupView has looked
     * up the text view.
     */
    public void resetCancelButton() {
        // mCancelling is cleared in both states, re-enabling a cancel for the running or the next
        // upload.
        if (PendingUploadWorker.isUploadInProgress()) {
            if (mActionTextView != null) {
                mActionTextView.setText(R.string.button_cancel);
            }
        } else {
            if (mActionTextView != null) {
                mActionTextView.setText(R.string.view_upload_queue);
            }
        }
        mCancelling = false;
    }

    @Override
    public void updateDisplay() {
        Context context = getContext();
        Resources resources = getResources();

        if (PendingUploadWorker.isUploadInProgress()) {
            mPendingProgressBar.setVisibility(View.VISIBLE);
            mFillerLayout.setBackgroundColor(Common.getThemeColor(context,
                    R.attr.pendingInProgressFillerColor));
            mFillerLayout.setAlpha(0.5f);
            mTitleTextView.setTextColor(Common.getThemeColor(context,
                    R.attr.carboniteGreenColor));
            mTitleTextView.setText(R.string.pending_upload_in_progress);
            mActionTextView.setText(R.string.button_cancel);
        } else {
            // For example, a count of 3 selects the plural form for three and also fills its
            // number placeholder with 3.
            int pendingFilesCount = PendingUploadWorker
                    .getFileCountInCurrentQueue(context);

            mPendingProgressBar.setVisibility(View.GONE);
            mFillerLayout.setBackgroundColor(Common.getThemeColor(context,
                    R.attr.pendingFillerColor));
            mFillerLayout.setAlpha(1.0f);
            mTitleTextView.setTextColor(Common.getThemeColor(context,
                    R.attr.pendingTitleColor));
            mTitleTextView.setText(resources.getQuantityString(
                    R.plurals.number_of_uploads_pending, pendingFilesCount,
                    pendingFilesCount));
            mActionTextView.setText(R.string.view_upload_queue);
        }
    }

    @Override
    public void initialize() {
        // Clears any leftover cancelling state before the base class initialisation runs.
        resetCancelButton();
        super.initialize();
    }
}
