/*
 * Extends contact numbers with the newest message's date and body. compareTo orders entries by
 * date, newest first, then by comparison name, then by number.
 */
package com.mirazo.SMSBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.ContactNumbers;

import java.io.Serializable;

public class MessageContactNumbers extends ContactNumbers implements Serializable, Comparable<MessageContactNumbers>
{
    private long    mDate;
    private String  mBody;

    public MessageContactNumbers()
    {
    }

    public MessageContactNumbers(String name, String number, String body, int count, long date)
    {
        super(name, number, count);
        this.mDate = date;
        this.mBody = body;
    }

    public void addNumber(String number, String body, int count, long date)
    {
        addNumber(number, count);

        // A strictly later date replaces both date and body; the number and count are added in
        // every case.
        if (mDate < date)
        {
            mDate = date;
            mBody = body;
        }
    }

    @Override
    public int compareTo(MessageContactNumbers contact)
    {
        // Return reverse order (descending) by date
        int result = contact.getDate().compareTo(this.getDate());

        // Equal dates fall back to the comparison name; equal names then fall back to the number.
        if (result == 0)
        {
            // Compare by name
            result = this.getComparisionName().compareTo(contact.getComparisionName());

            if (result == 0)
            {
                // Compare by number
                result = this.getNumber().compareTo(contact.getNumber());
            }
        }

        return result;
    }

    public String getBody()
    {
        return mBody;
    }

    public Long getDate()
    {
        return mDate;
    }
}
