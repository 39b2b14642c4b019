/*
 * Stores one message from a backup, filled through its setters and read through its getters.
 * Attachment entries are kept in a list that is created on the first add. compareTo orders
 * messages newest first by date.
 */
package com.mirazo.SMSBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.BackupFile;

import java.util.ArrayList;
import java.util.List;

public class Message implements Comparable<Message>
{
    // =====================================
    // Fields
    // =====================================

    // Data
    private String          mAddress;
    /**
     * Plain value; it is set only by setIndex and holds 0 until then.
     */
    private int             mIndex;
    /**
     * Boxed, so it stays null until setIncoming is called; getIncoming returns it unchanged.
     */
    private Boolean         mIncoming;
    private long            mDate;
    private String          mBody;
    private String          mSenderName;
    private BackupFile      mBackupFile;
    private String          mMessageType;
    private List<AttachmentDetail> mAttachments;

    // ===================================
    // Setters
    // ===================================

    public void addAttachmentDetail(int ordinal, String attachmentType)
    {
        // The list is created lazily, so a message with no attachments has none;
        // getAttachmentsCount reports that case as 0.
        if (mAttachments == null)
        {
            mAttachments = new ArrayList<AttachmentDetail>();
        }

        AttachmentDetail detail = new AttachmentDetail();
        detail.AttachmentType = attachmentType;
        detail.Ordinal = ordinal;

        mAttachments.add(detail);
    }

    public void setIndex(int index)
    {
        mIndex = index;
    }

    public void setIncoming(Boolean incoming)
    {
        mIncoming = incoming;
    }

    public void setSenderName(String address)
    {
        mSenderName = address;
    }

    public void setNumber(String address)
    {
        mAddress = address;
    }

    public void setDate(long date)
    {
        mDate = date;
    }

    public void setBody(String body)
    {
        mBody = body;
    }

    public void setBackupFile(BackupFile backupFile)
    {
        mBackupFile = backupFile;
    }

    public void setMessageType(String messageType)
    {
        mMessageType = messageType;
    }

    // ===================================
    // Getters
    // ===================================

    public AttachmentDetail getAttachmentDetail(int index)
    {
        // Valid only when index is below getAttachmentsCount. The index is the position in
        // insertion order, not the stored Ordinal.
        return  mAttachments.get(index);
    }

    public int getAttachmentsCount()
    {
        return  (mAttachments == null) ? 0 : mAttachments.size();
    }

    public int getIndex()
    {
        return mIndex;
    }

    public Boolean getIncoming()
    {
        return mIncoming;
    }

    public String getNameOrNumber()
    {
        // Falls back to the number when the name is null or equals "(Unknown)" in any letter case.
        // For example, a name of "(unknown)" yields the number.
        return (mSenderName == null || mSenderName.equalsIgnoreCase("(Unknown)")) ?
            getNumber() : mSenderName;
    }

    public String getNumber()
    {
        return mAddress;
    }

    /**
     * The primitive is boxed here, so compareTo can use Long.compareTo.
     */
    public Long getDate()
    {
        return mDate;
    }

    public String getBody()
    {
        return mBody;
    }

    public BackupFile getBackupFile()
    {
        return mBackupFile;
    }

    public String getMessageType()
    {
        return mMessageType;
    }

    // =====================================
    // Overrides
    // =====================================

    @Override
    public int compareTo(Message message)
    {
        // Return reverse order (descending)
        return (message.getDate().compareTo(this.getDate()));
    }

    // =====================================
    // Class
    // =====================================

    public class AttachmentDetail
    {
        /**
         * Stored as passed to addAttachmentDetail; nothing here checks it against the attachment's
         * list position.
         */
        public int Ordinal;
        public String AttachmentType;
    }
}
