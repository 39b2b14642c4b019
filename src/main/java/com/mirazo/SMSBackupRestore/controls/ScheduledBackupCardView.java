/*
 * Fills a card summarising scheduled backup state: whether scheduling is on, when the next run is
 * due, a warning once that time is more than five minutes past, and how many calls and messages
 * are waiting to be backed up. setupView inflates the layout and binds the views that
 * updateDisplay and applyPendingCounts write to, so it must run first. Pending counts are drawn at
 * once from a cache and then refreshed by a background load that calls applyPendingCounts again.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.PendingRecordsCounter;

import java.util.concurrent.TimeUnit;

public class ScheduledBackupCardView extends CustomCardView {

    /**
     * Grace period after the due time before a scheduled backup counts as missed.
     */
    private static final long FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5);
    private static final Uri HELP_URL = Uri.parse("https://support.example/ufaqs/why-is-the-scheduled-backup-not-making-any-backups-for-me/");

    private TextView mActionTextView;
    private TextView mCallsTextView;
    private TextView mErrorTextView;
    private TextView mHelpTextView;
    private TextView mLine2TextView;
    private TextView mMessagesTextView;
    private TextView mReadyTextView;
    private ViewGroup mRecordsLayout;
    private TextView mTitleTextView;

    public ScheduledBackupCardView(Context context) {

        super(context);
    }

    public ScheduledBackupCardView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    public void updateDisplay() {

        final Context context = getContext();

        // The warning views start hidden on every refresh and are only reshown when the missed
        // check below holds.
        mHelpTextView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.GONE);

        // Update the title and schedule labels
        if (PreferenceHelper.getBooleanPreference(context, "use_scheduled_backups")) {

            mTitleTextView.setText(R.string.next_scheduled_backup);

            long nextScheduledBackupTimeStamp = PreferenceHelper.getLongPreference(context, "next_scheduled_backup_date");
            // A stored time of 0 or less is shown as "now" and never triggers the warning.
            if (nextScheduledBackupTimeStamp > 0) {

                mLine2TextView.setText(Common.getDateTimeFormattedForDisplay(context, nextScheduledBackupTimeStamp));

                // Strictly more than five minutes late: with a due time of 1,000,000 ms, a clock
                // of 1,300,001 ms shows the warning and 1,300,000 ms does not.
                if (nextScheduledBackupTimeStamp + FIVE_MINUTES < System.currentTimeMillis()) {

                    mHelpTextView.setVisibility(View.VISIBLE);
                    mErrorTextView.setVisibility(View.VISIBLE);
                }
            } else {

                mLine2TextView.setText(R.string.now);
            }

            mReadyTextView.setText(R.string.ready_for_backup);
            mActionTextView.setText(R.string.edit_schedule);
        } else {

            mLine2TextView.setText(R.string.setup_scheduled_backups);
            mTitleTextView.setText(R.string.no_scheduled_backups);
            mReadyTextView.setText(R.string.unprotected);
            mActionTextView.setText(R.string.setup_schedule);
        }

        // The ready label set above is shown or hidden by applyPendingCounts according to the
        // counts.
        final long lastBackupDateTimeStamp = PreferenceHelper.getLongPreference(context, "last_backup_date");
        // Cached counts for the last backup time are drawn straight away; a null result hides the
        // records row.
        final PendingRecordsCounter.Counts counts = PendingRecordsCounter.getCached(lastBackupDateTimeStamp);
        applyPendingCounts(counts);

        final LifecycleOwner lifecycleOwner = ViewTreeLifecycleOwner.get(ScheduledBackupCardView.this);
        // When no lifecycle owner is found up the view tree, only the cached counts are shown.
        if (lifecycleOwner != null) {

            // The background result goes to applyPendingCounts, the same path the cached value
            // took.
            PendingRecordsCounter.loadAsyncIfCurrent(
                    lifecycleOwner,
                    context,
                    lastBackupDateTimeStamp,
                    this::applyPendingCounts);
        }
    }

    private void applyPendingCounts(@Nullable PendingRecordsCounter.Counts counts) {
        // Null counts, or counts where calls and messages are both zero or below, hide the records
        // row and the ready label together.
        if (counts == null || (counts.calls <= 0 && counts.messages <= 0)) {
            mRecordsLayout.setVisibility(View.GONE);
            mReadyTextView.setVisibility(View.GONE);
        } else {
            mCallsTextView.setText(String.valueOf(counts.calls));
            mMessagesTextView.setText(String.valueOf(counts.messages));
            mRecordsLayout.setVisibility(View.VISIBLE);
            mReadyTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onHide() {

    }

    @Override
    protected void onShow() {

        // Each time the card is shown it rereads the preferences and counts.
        updateDisplay();
    }

    @Override
    protected void setupView(final Context context) {

        View.inflate(context, R.layout.scheduled_backup_card_view, this);

        mCallsTextView = findViewById(R.id.scheduled_backup_calls_textView);
        mMessagesTextView = findViewById(R.id.scheduled_backup_messages_textView);
        mReadyTextView = findViewById(R.id.scheduled_backup_ready_textView);
        mLine2TextView = findViewById(R.id.scheduled_backup_line_2_textView);
        mTitleTextView = findViewById(R.id.scheduled_backup_title_textView);
        mErrorTextView = findViewById(R.id.scheduled_backup_missed_textView);
        mRecordsLayout = findViewById(R.id.scheduled_backup_records_layout);
        mActionTextView = findViewById(R.id.scheduled_backup_edit_textView);

        // One view carries both the set-up and edit labels, so either way the click starts the
        // schedule flow on the card holder.
        mActionTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                getCardHolder().startScheduleProcess();
            }
        });

        mHelpTextView = findViewById(R.id.scheduled_backup_help_textView);

        mHelpTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    // Opens the help page in whatever app handles the link; if none does,
                    // startActivity throws and the error is logged instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, HELP_URL));
                } catch (Exception e) {

                    LogHelper.logError(context, "Could not open help", e);
                }
            }
        });
    }
}
