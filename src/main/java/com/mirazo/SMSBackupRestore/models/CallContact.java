/*
 * Builds call statistics for one number on top of BackupContact. The second constructor starts
 * from an existing contact and that contact's first call, and each addCall then folds in one more
 * call. The one-argument constructor gives an entry with an empty name.
 */
package com.mirazo.SMSBackupRestore.models;

/**
 * Aggregate over the calls of one number: the contact's call count and its latest call.
 */
public class CallContact extends BackupContact {
    private long mLastCallDate;
    private int mLastCallType;

    /**
     * A search key for the number.
     */
    public CallContact(String number) {
        super("", number);
    }

    public CallContact(BackupContact contact, long date, int type) {
        super(contact);
        mLastCallDate = date;
        mLastCallType = type;
    }

    /**
     * Counts one more call; the latest call is kept, the first one seen on equal dates.
     */
    public void addCall(long date, int type) {
        // For example, a call at 100 of type 1 followed by a call at 100 of type 2 keeps type 1. A
        // call at 90 only raises the count.
        if (mLastCallDate < date) {
            mLastCallDate = date;
            mLastCallType = type;
        }

        incrementCount();
    }
}
