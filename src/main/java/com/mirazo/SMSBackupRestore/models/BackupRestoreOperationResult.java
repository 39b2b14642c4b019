/*
 * Extends the shared counts with what belongs to one record type. It records whether that type
 * took part, its file size, a count of MMS without an address, an optional total to display, and
 * the calls and messages that turned out invalid. Counts grow one record at a time through the
 * increment methods, which read and write the base class's counts. Two display methods turn this
 * state into localized text, one for the result dialog and one for the last-backup card.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;

import com.mirazo.SMSBackupRestore.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The result of one record type ("calls" or "sms") of a backup or restore: the counts, the file
 * size, and the records that could not be restored, which the invalid-records screens list.
 */
public class BackupRestoreOperationResult extends BaseOperationResult {
    private static final long serialVersionUID = 7734062219580512934L;

    /**
     * getResultForCardDisplay treats any value other than "calls" as messages.
     */
    private final String mBackupMode;
    private boolean mEnabled;
    private long mFileSizeKB;
    private int mMmsWithoutAddressCount;
    /**
     * -1 until the backup sets it; the total count is shown until then.
     */
    private int mTotalCountForDisplay = -1;
    /**
     * The getters return these live lists, not copies.
     */
    private final ArrayList<CallDetail> mInvalidCalls = new ArrayList<>();
    private final ArrayList<Message> mInvalidMessages = new ArrayList<>();

    public BackupRestoreOperationResult(String backupMode) {
        mBackupMode = backupMode;
    }

    public String getBackupMode() {
        return mBackupMode;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public long getFileSizeKB() {
        return mFileSizeKB;
    }

    public void setFileSizeKB(long fileSizeKB) {
        mFileSizeKB = fileSizeKB;
    }

    public int getMmsWithoutAddressCount() {
        return mMmsWithoutAddressCount;
    }

    public void setMmsWithoutAddressCount(int mmsWithoutAddressCount) {
        mMmsWithoutAddressCount = mmsWithoutAddressCount;
    }

    /**
     * The records the backup file holds in the end, which for an archive backup includes the
     * records it already had. Without such a count, the records of this run.
     */
    public int getTotalCountForDisplay() {
        // Only a negative value falls back, so 0 counts as set. For example, with 118 successful
        // and 2 invalid records this returns 120; after setTotalCountForDisplay(200) it returns
        // 200.
        return mTotalCountForDisplay >= 0 ? mTotalCountForDisplay : getTotalCount();
    }

    public void setTotalCountForDisplay(int totalCountForDisplay) {
        mTotalCountForDisplay = totalCountForDisplay;
    }

    public void incrementSuccessfulCount() {
        // Goes through the base getter and setter, so the count changes only in the base class.
        setSuccessfulCount(getSuccessfulCount() + 1);
    }

    public void incrementInvalidCount() {
        setInvalidCount(getInvalidCount() + 1);
    }

    public void addInvalidCall(CallDetail call) {
        mInvalidCalls.add(call);
    }

    public void addInvalidMessage(Message message) {
        mInvalidMessages.add(message);
    }

    public List<CallDetail> getInvalidCalls() {
        return mInvalidCalls;
    }

    public List<Message> getInvalidMessages() {
        return mInvalidMessages;
    }

    /**
     * For the result dialog: "Failed", or the successful count, followed by the invalid count when
     * there is one, e.g. "118, 2 Invalid".
     */
    public String getResultForDisplay(Context context) {
        // A failed result shows only the failure text, whatever counts were collected.
        if (isFailed()) {
            return context.getString(R.string.failed);
        }

        // Formatted with the default locale, so the digits follow the user's locale.
        String result = String.format(Locale.getDefault(), "%d", getSuccessfulCount());
        if (getInvalidCount() > 0) {
            // Two resource strings combine the parts. one_space_two joins the invalid count with
            // the "Invalid" label, and one_comma_two joins that with the successful count.
            result = context.getString(R.string.one_comma_two, result,
                    context.getString(R.string.one_space_two,
                            String.format(Locale.getDefault(), "%d", getInvalidCount()),
                            context.getString(R.string.invalid)));
        }

        return result;
    }

    /**
     * For the last-backup card: "120 calls" or "120 messages".
     */
    public String getResultForCardDisplay(Context context) {
        int count = getTotalCountForDisplay();
        // Any mode other than exactly "calls", including null, uses the messages plurals.
        int pluralsId = "calls".equals(mBackupMode) ? R.plurals.number_of_calls : R.plurals.number_of_messages;
        // The count is passed twice, once to choose the plural form and once as the format
        // argument.
        return context.getResources().getQuantityString(pluralsId, count, count);
    }
}
