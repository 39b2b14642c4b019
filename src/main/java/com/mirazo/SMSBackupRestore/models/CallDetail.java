/*
 * Setters fill in a call as its record is read, together with the backup file it came from. The
 * only logic here is the date order and the name shown for the caller.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.io.Serializable;

/**
 * One call read from a backup or from a restore. Its natural order is newest first.
 */
public class CallDetail implements Comparable<CallDetail>, Serializable {
    private static final long serialVersionUID = -6520863914306428051L;

    private long mDate;
    private long mDuration;
    private int mCallType;
    private String mNumber;
    /**
     * Has a setter but no getter, so only getNameAndNumberForDisplay reads it.
     */
    private String mName;
    private int mSim;
    private BackupFile mBackupFile;

    @Override
    public int compareTo(CallDetail another) {
        // The arguments are reversed. For example, this call at 200 against another at 100 gives
        // Long.compare(100, 200), which is negative, so the later call sorts first. Long.compare
        // also avoids the overflow that subtracting two longs could cause.
        return Long.compare(another.mDate, mDate);
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    /**
     * In seconds.
     */
    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * A CallLog.Calls type: incoming, outgoing, missed and so on.
     */
    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int callType) {
        mCallType = callType;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setSim(int sim) {
        mSim = sim;
    }

    public BackupFile getBackupFile() {
        return mBackupFile;
    }

    public void setBackupFile(BackupFile backupFile) {
        mBackupFile = backupFile;
    }

    /**
     * "Name (number)" when a name is known, else the number, or "Unknown" for a hidden number.
     */
    public String getNameAndNumberForDisplay(Context context) {
        // Checked first, so a hidden number shows "Unknown" even when a name is set.
        if (Common.isUnknownNumber(mNumber)) {
            return context.getString(R.string.unknown);
        }

        // The name is dropped when it is empty, when it is "(Unknown)" in any case, or when it
        // equals the number. For example, name "Ann" with number "555" gives "Ann (555)", while
        // name "555" gives "555".
        if (TextUtils.isEmpty(mName) || mName.equalsIgnoreCase("(Unknown)") || mName.equals(mNumber)) {
            return mNumber;
        }

        return mName + " (" + mNumber + ")";
    }
}
