/*
 * Holds a contact summary that keeps the date and body of its newest message, and counts each
 * message reported through updateDateAndIncrementCount.
 */
package com.mirazo.SMSBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.BackupContact;

public class MessageContact extends BackupContact
{
    private long mDate;
    private String mBody;

    public MessageContact()
    {
    }

    public MessageContact(BackupContact backupContact)
    {
        super(backupContact);
    }

    public MessageContact(String number)
    {
        super("", number);
    }

    public String getBody()
    {
        return mBody;
    }

    public Long getDate()
    {
        return mDate;
    }

    public void setBody(String body)
    {
        mBody = body;
    }

    public void setDate(long date)
    {
        mDate = date;
    }

    public void updateDateAndIncrementCount(long date, String body)
    {
        // Only a strictly later date replaces the stored date and body; on equal dates the first
        // body stays. The count rises on every call.
        if (mDate < date)
        {
            mDate = date;
            mBody = body;
        }

        incrementCount();
    }
}
