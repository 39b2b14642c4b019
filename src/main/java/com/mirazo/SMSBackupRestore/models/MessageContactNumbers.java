/*
 * Merges the numbers of one or more message contacts into a single entry. An instance starts from
 * one MessageContact and absorbs more through addNumber, which passes each number and count to the
 * base class. It keeps the body of the newest message, widens the first and last message dates,
 * and sets a flag when any merged record had no address. compareTo sorts bucket addresses first,
 * then newest last message, then comparison name, then number.
 */
package com.mirazo.SMSBackupRestore.models;

import com.mirazo.SMSBackupRestore.utilities.BucketAddressHelper;

import java.io.Serializable;

public class MessageContactNumbers extends ContactNumbers implements
        Comparable<MessageContactNumbers>, Serializable {
    public static final String BundleName = "MessageContactNumbers";
    private static final long serialVersionUID = 3448677512203671817L;

    /**
     * Body of the message with the latest date seen so far; it changes only when a strictly newer
     * date arrives.
     */
    private String mBody;
    private long mFirstMessageDate;
    private boolean mHasRecordWithoutAddress;
    private long mLastMessageDate;

    public MessageContactNumbers() {
        super();
    }

    public MessageContactNumbers(final MessageContact contact) {
        super(contact.getName(), contact.getNumber(), contact.getCount());

        mLastMessageDate = contact.getLastMessageDate();
        mFirstMessageDate = contact.getFirstMessageDate();
        mBody = contact.getBody();
        mHasRecordWithoutAddress = contact.hasRecordWithoutAddress();
    }

    public void addNumber(
            final String number,
            final String body,
            final int count,
            final long lastMessageDate) {
        addNumber(number, count);

        // Only a strictly newer date replaces the body, so on a tie the body merged first stays:
        // with a stored date of 500, a date of 500 keeps the old body and a date of 600 takes the
        // new one.
        if (mLastMessageDate < lastMessageDate) {
            mLastMessageDate = lastMessageDate;
            mBody = body;
        }
    }

    public void addNumber(final MessageContact contact) {
        addNumber(contact.getNumber(), contact.getCount());

        // The flag is sticky: merging a contact that has an address never clears it.
        if (contact.hasRecordWithoutAddress()) {
            mHasRecordWithoutAddress = true;
        }

        if (mLastMessageDate < contact.getLastMessageDate()) {
            mLastMessageDate = contact.getLastMessageDate();
            mBody = contact.getBody();
        }

        // The first date only moves earlier; a contact whose first date is later leaves it
        // unchanged.
        if (mFirstMessageDate > contact.getFirstMessageDate()) {
            mFirstMessageDate = contact.getFirstMessageDate();
        }
    }

    @Override
    public int compareTo(final MessageContactNumbers another) {
        // Put any special addresses first
        final boolean isThisBucketAddress = BucketAddressHelper.isBucketAddress(getNumber());
        final boolean isOtherBucketAddress = BucketAddressHelper.isBucketAddress(another.getNumber());
        // When exactly one side is a bucket address, that side sorts first whatever its dates are.
        if (isThisBucketAddress != isOtherBucketAddress) {
            return isThisBucketAddress ? -1 : 1;
        }

        // Operands are reversed to give newest-first order: last dates 200 and 100 sort the 200
        // entry ahead. The name and then the number break ties in ascending order.
        int compareResult = another.getLastMessageDate().compareTo(this.getLastMessageDate());
        if (compareResult == 0) {
            compareResult = this.getComparisonName().compareTo(another.getComparisonName());

            if (compareResult == 0) {
                compareResult = this.getNumber().compareTo(another.getNumber());
            }
        }

        return compareResult;
    }

    public String getBody() {
        return mBody;
    }

    public boolean hasRecordWithoutAddress() {
        return mHasRecordWithoutAddress;
    }

    /**
     * Returned boxed so that compareTo can call Long.compareTo on it.
     */
    public Long getLastMessageDate() {
        return mLastMessageDate;
    }

    public long getFirstMessageDate() {
        return mFirstMessageDate;
    }

    public void setBody(final String body) {
        mBody = body;
    }
}
