/*
 * Extends a backup contact with summary data for one conversation. It keeps the first and last
 * message dates, the latest message's body, the date of the last group name applied, and a flag
 * for records without an address. updateDateAndIncrementCount widens the date range, keeps the
 * newest body and increments the inherited count.
 */
package com.mirazo.SMSBackupRestore.models;

public class MessageContact extends BackupContact {
    private String mBody;
    private long mFirstMessageDate;
    /**
     * -1 lets the first updateGroupName call win for any non-negative date.
     */
    private long mGroupNameDate = -1;
    private long mLastMessageDate;
    private boolean mHasRecordWithoutAddress;

    public MessageContact(BackupContact contact, long date, String body) {
        super(contact);
        mLastMessageDate = date;
        mFirstMessageDate = date;
        mBody = body;
    }

    public MessageContact(String number) {
        super("", number);
    }

    public String getBody() {
        return mBody;
    }

    public long getLastMessageDate() {
        return mLastMessageDate;
    }

    public long getFirstMessageDate() {
        return mFirstMessageDate;
    }

    /**
     * e.g. starting at 100..100, updates with 50 and then 200 give first 50, last 200 and the body
     * from 200. An equal last date keeps the earlier body.
     */
    public void updateDateAndIncrementCount(long date, String body) {
        if (mLastMessageDate < date) {
            mLastMessageDate = date;
            mBody = body;
        }

        if (mFirstMessageDate > date) {
            mFirstMessageDate = date;
        }

        incrementCount();
    }

    public void updateGroupName(String groupName, long date) {
        // Equal dates also replace the name, so on a tie the later call wins.
        if (date >= mGroupNameDate) {
            setName(groupName);
            mGroupNameDate = date;
        }
    }

    public void markHasRecordWithoutAddress() {
        mHasRecordWithoutAddress = true;
    }

    public boolean hasRecordWithoutAddress() {
        return mHasRecordWithoutAddress;
    }
}
