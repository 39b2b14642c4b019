/*
 * One message read from a backup: body, date, number, sender and contact names, SIM, type, owning
 * backup file and optional attachment details. compareTo orders messages newest first.
 * setMessageType also derives the incoming flag, so isIncoming reads false until a type is set.
 * Display text combines the number with the contact name stored in the backup or the sender name.
 * Bucket, unknown, and RCS bot or group addresses are handled separately.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.BucketAddressHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.RcsAddressHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Message implements Comparable<Message>, Serializable {
    private static final long serialVersionUID = -4003508328779600666L;
    private String mBody;
    private String mContactNameFromBackup;
    private long mDate;
    private int mIndex;
    private String mNumber;
    private String mSenderName;
    private int mSim;
    private boolean mIncoming;
    private String mMessageType;
    private BackupFile mBackupFile;
    private boolean isReceipt;
    /**
     * Created lazily by addAttachmentDetail and stays null for messages without attachments;
     * getAttachmentsCount and hasAttachments treat that as zero.
     */
    private List<AttachmentDetail> mAttachments;

    /**
     * Appends in call order, so the index used by getAttachmentDetail is the insertion position,
     * not the ordinal.
     */
    public void addAttachmentDetail(int ordinal, String attachmentType) {
        if (mAttachments == null) {
            mAttachments = new ArrayList<>();
        }

        AttachmentDetail attachmentDetail = new AttachmentDetail();
        attachmentDetail.AttachmentType = attachmentType;
        attachmentDetail.Ordinal = ordinal;
        mAttachments.add(attachmentDetail);
    }

    /**
     * Same as the two-argument form, but also keeps the content as Base64 text.
     */
    public void addAttachmentDetail(int ordinal, String attachmentType, String base64Content) {
        if (mAttachments == null) {
            mAttachments = new ArrayList<>();
        }

        AttachmentDetail attachmentDetail = new AttachmentDetail();
        attachmentDetail.AttachmentType = attachmentType;
        attachmentDetail.Ordinal = ordinal;
        attachmentDetail.Base64Content = base64Content;
        mAttachments.add(attachmentDetail);
    }

    /**
     * The arguments are reversed so sorting puts later dates first, e.g. dates 100 and 200 sort as
     * 200, 100.
     */
    @Override
    public int compareTo(Message msg) {
        return msg.getDate().compareTo(getDate());
    }

    /**
     * The index must be below getAttachmentsCount(); with no attachments the list is null and the
     * call throws.
     */
    public AttachmentDetail getAttachmentDetail(int index) {
        return mAttachments.get(index);
    }

    public int getAttachmentsCount() {
        return mAttachments == null ? 0 : mAttachments.size();
    }

    public BackupFile getBackupFile() {
        return mBackupFile;
    }

    public String getBody() {
        return mBody;
    }

    public Long getDate() {
        return mDate;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getMessageType() {
        return mMessageType;
    }

    /**
     * This is just a convenience method with a simple logic for
     * determining what name to be associated with the message
     */
    public String getNameOrNumber() {
        if (mSenderName != null && !mSenderName.equalsIgnoreCase("(Unknown)")) {
            return mSenderName;
        }

        return getNumber();
    }

    /**
     * Bucket addresses use their own display name, and unknown numbers use the localized unknown
     * string. Otherwise the backup's contact name is preferred over the sender name.
     */
    public String getNameAndNumberForDisplay(Context context) {
        if (BucketAddressHelper.isBucketAddress(mNumber)) {
            return BucketAddressHelper.getDisplayName(context, mNumber);
        }

        if (Common.isUnknownNumber(mNumber)) {
            return context.getString(R.string.unknown);
        }

        // Multi-recipient numbers are stored joined by "~" and shown comma-separated, e.g.
        // "111~222" becomes "111, 222".
        String number = mNumber == null ? "" : mNumber.replace("~", ", ");
        String contactName = mContactNameFromBackup == null ? mSenderName : mContactNameFromBackup;
        // Without a usable name, a name decoded from an RCS bot or group address is preferred over
        // the bare number.
        if (TextUtils.isEmpty(contactName) || contactName.equalsIgnoreCase("(Unknown)")) {
            String threadName = RcsAddressHelper.isBotAddress(mNumber)
                    ? RcsAddressHelper.decodeBotName(mNumber)
                    : RcsAddressHelper.decodeGroupName(mNumber);
            if (!TextUtils.isEmpty(threadName)) {
                return threadName;
            }

            return number;
        }

        if (RcsAddressHelper.isBotAddress(mNumber) || RcsAddressHelper.isGroupAddress(mNumber)) {
            return contactName;
        }

        // e.g. name Ann with number "111~222" gives "Ann (111, 222)".
        return contactName + " (" + number + ")";
    }

    public String getNumber() {
        return mNumber;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public int getSim() {
        return mSim;
    }

    public boolean hasAttachments() {
        return mAttachments != null && mAttachments.size() > 0;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public boolean isReceipt() {
        return isReceipt;
    }

    public void setBackupFile(BackupFile backupFile) {
        mBackupFile = backupFile;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setContactNameFromBackup(String contactName) {
        mContactNameFromBackup = contactName;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setMessageType(String messageType) {
        mMessageType = messageType;
        // Kept in sync here, so isIncoming always reflects the last type set.
        mIncoming = Common.isIncomingMessage(messageType);
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public void setReceipt(boolean receipt) {
        isReceipt = receipt;
    }

    public void setSenderName(String senderName) {
        mSenderName = senderName;
    }

    public void setSim(int sim) {
        mSim = sim;
    }

    /**
     * A non-static inner class, so each instance holds a reference to its enclosing Message.
     * Base64Content stays null when added through the two-argument method.
     */
    public class AttachmentDetail implements Serializable {
        public String AttachmentType;
        public int Ordinal;
        public String Base64Content;
    }
}
