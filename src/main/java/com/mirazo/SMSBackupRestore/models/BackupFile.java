/*
 * Models one entry of a backup listing, either a file or a folder, with its location, cloud ids,
 * record count and display strings. getFullPath resolves where to read it: a stored URI first,
 * then a document URI built from a tree folder, then a plain local path. equals and hashCode use
 * only the local path. The record count and backup mode together drive updateRecordCountDisplay,
 * which caches the text that getRecordsCountForDisplay returns. As a Serializable class, every
 * field is kept when an instance is serialized.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * One backup file (or, in folder listings, one folder): where it is, what it holds and how it
 * looks in lists. The backup mode ("calls" or "sms") tells whether it holds calls or messages.
 * Two files are equal when they have the same folder and name.
 */
public class BackupFile implements Serializable {
    /**
     * Serialized instances deserialize only into a class with this same value.
     */
    private static final long serialVersionUID = -2353385926637536427L;

    private String mFolder;
    private String mFileName;
    private String mUri;
    private boolean mIsFolder;
    private long mLastModified;
    private long mBackupDate;
    /**
     * In bytes; 0 means the size is not known.
     */
    private long mSize;
    private int mRecordCount = -1;
    private String mRecordsCountForDisplay;
    private String mBackupMode;
    private String mBackupLocation;
    private String mBackupSetId;
    private String mCloudId;
    private String mDriveId;
    private String mDropboxId;
    private String mOneDriveId;
    private String mPassword;
    private String mRestoreFetchMethod;
    private boolean mWrongPassword;
    /**
     * Starts true; only setValid clears it.
     */
    private boolean mValid = true;
    private boolean mUsingDefaultName;

    public BackupFile() {
    }

    public BackupFile(String folder, String fileName) {
        mFolder = folder;
        mFileName = fileName;
    }

    /**
     * The backup date starts as the last-modified time, until the file's own header gives the
     * real one.
     */
    public BackupFile(String folder, String fileName, long lastModified, boolean isFolder) {
        this(folder, fileName);
        mLastModified = lastModified;
        mBackupDate = lastModified;
        mIsFolder = isFolder;
    }

    public BackupFile(String folder, String fileName, long lastModified, boolean isFolder, long size) {
        this(folder, fileName, lastModified, isFolder);
        mSize = size;
    }

    /**
     * A listed document keeps the URI it was listed with. Otherwise a folder given as a document
     * tree URI gives the document URI of the file inside it, and a local folder gives the file's
     * path in it.
     */
    public String getFullPath() {
        if (!TextUtils.isEmpty(mUri)) {
            return mUri;
        }

        // BackupFileHelper decides whether the folder is a document provider URI rather than a
        // local path.
        if (BackupFileHelper.pathUsesDocumentProvider(mFolder)) {
            Uri folderUri = Uri.parse(mFolder);
            List<String> segments = folderUri.getPathSegments();
            String folderDocumentId = null;
            // A folder URI of the form tree/X/document/Y gives Y, and a bare tree/X gives X. For
            // example, a tree/abc folder with "calls.xml" builds the document id "abc/calls.xml"
            // under that tree.
            if (segments.size() >= 4 && "document".equals(segments.get(2))) {
                folderDocumentId = segments.get(3);
            } else if (segments.size() >= 2 && "tree".equals(segments.get(0))) {
                folderDocumentId = segments.get(1);
            }

            // When neither form matches, the folder is treated as a local path below.
            if (folderDocumentId != null) {
                return DocumentsContract.buildDocumentUriUsingTree(folderUri,
                        folderDocumentId + "/" + mFileName).toString();
            }
        }

        return getLocalPath();
    }

    private String getLocalPath() {
        if (TextUtils.isEmpty(mFolder)) {
            // With no folder, the file name alone is the path, and it may be null.
            return mFileName;
        }

        // For example, "/backups" and "/backups/" with "calls.xml" both give "/backups/calls.xml".
        return mFolder.endsWith("/") ? mFolder + mFileName : mFolder + "/" + mFileName;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * "sms-2024.xml.zip" gives "sms-2024".
     */
    public String getFileNameWithoutExtension() {
        String name = mFileName == null ? "" : mFileName;
        String lowerCaseName = name.toLowerCase(Locale.ROOT);
        // Checked case-insensitively and first, so the whole compressed suffix comes off in one
        // piece rather than only its last part.
        if (lowerCaseName.endsWith(BackupFileHelper.COMPRESSED_FILE_NAME_SUFFIX)) {
            return name.substring(0, name.length() - BackupFileHelper.COMPRESSED_FILE_NAME_SUFFIX.length());
        }

        int lastDot = name.lastIndexOf('.');
        // Only the last extension is removed: "calls.xml" gives "calls", while a name whose only
        // dot is its first character, such as ".xml", is kept whole.
        return lastDot > 0 ? name.substring(0, lastDot) : name;
    }

    public String getFolder() {
        return mFolder;
    }

    public void setFolder(String folder) {
        mFolder = folder;
    }

    public boolean isFolder() {
        return mIsFolder;
    }

    /**
     * Sets the folder flag; the String overload of the same name sets the folder path.
     */
    public void setFolder(boolean isFolder) {
        mIsFolder = isFolder;
    }

    public Long getBackupDate() {
        // Boxed from the primitive field, so it is never null.
        return mBackupDate;
    }

    public void setBackupDate(long backupDate) {
        mBackupDate = backupDate;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }

    /**
     * Empty when the size is not known.
     */
    public String getSize() {
        // Any size of zero or less shows as empty.
        return mSize > 0 ? StorageHelper.getSizeDisplay(mSize) : "";
    }

    public void setSize(long size) {
        mSize = size;
    }

    public long getSizeBytes() {
        return mSize;
    }

    public String getBackupMode() {
        return mBackupMode;
    }

    public void setBackupMode(String backupMode) {
        mBackupMode = backupMode;
    }

    public boolean hasCalls() {
        // An exact, case-sensitive match; any other mode, including null, makes both hasCalls and
        // hasMessages false.
        return "calls".equals(mBackupMode);
    }

    public void setHasCalls() {
        // Replaces any earlier mode, so a file is never marked as both calls and messages.
        mBackupMode = "calls";
    }

    public boolean hasMessages() {
        return "sms".equals(mBackupMode);
    }

    public void setHasMessages() {
        mBackupMode = "sms";
    }

    /**
     * Empty or null for a local file, else the cloud it is stored in.
     */
    public String getBackupLocation() {
        return mBackupLocation;
    }

    public void setBackupLocation(String backupLocation) {
        mBackupLocation = backupLocation;
    }

    public String getBackupSetId() {
        return mBackupSetId;
    }

    public void setBackupSetId(String backupSetId) {
        mBackupSetId = backupSetId;
    }

    public String getCloudId() {
        return mCloudId;
    }

    public void setCloudId(String cloudId) {
        mCloudId = cloudId;
    }

    public String getDriveId() {
        return mDriveId;
    }

    public void setDriveId(String driveId) {
        mDriveId = driveId;
    }

    public String getDropboxId() {
        return mDropboxId;
    }

    public void setDropboxId(String dropboxId) {
        mDropboxId = dropboxId;
    }

    public String getOneDriveId() {
        return mOneDriveId;
    }

    public void setOneDriveId(String oneDriveId) {
        mOneDriveId = oneDriveId;
    }

    /**
     * Null or empty means the app's current encryption password applies.
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * -1 while the count is not known.
     */
    public int getRecordCount() {
        return mRecordCount;
    }

    public void setRecordCount(int recordCount) {
        mRecordCount = recordCount;
    }

    public void updateRecordCount(Context context, int recordCount) {
        mRecordCount = recordCount;
        // Keeps the cached text in step with the new count.
        updateRecordCountDisplay(context);
    }

    /**
     * "120 calls" or "120 messages" by the backup mode; just the number while the mode is not
     * known, and nothing while the count is not known.
     */
    public void updateRecordCountDisplay(Context context) {
        if (mRecordCount < 0) {
            mRecordsCountForDisplay = null;
        } else if (hasCalls()) {
            // The count both picks the plural form and fills it in; in English, 1 and 120 take
            // different forms.
            mRecordsCountForDisplay = context.getResources().getQuantityString(R.plurals.number_of_calls, mRecordCount, mRecordCount);
        } else if (hasMessages()) {
            mRecordsCountForDisplay = context.getResources().getQuantityString(R.plurals.number_of_messages, mRecordCount, mRecordCount);
        } else {
            // Formatted with the default locale, so the digits match the user's language.
            mRecordsCountForDisplay = String.format(Locale.getDefault(), "%d", mRecordCount);
        }
    }

    public String getRecordsCountForDisplay() {
        return mRecordsCountForDisplay;
    }

    public void setRecordsCountForDisplay(String recordsCountForDisplay) {
        mRecordsCountForDisplay = recordsCountForDisplay;
    }

    public String getRestoreFetchMethod() {
        return mRestoreFetchMethod;
    }

    public void setRestoreFetchMethod(String restoreFetchMethod) {
        mRestoreFetchMethod = restoreFetchMethod;
    }

    public boolean hasWrongPassword() {
        return mWrongPassword;
    }

    public void setWrongPassword(boolean wrongPassword) {
        mWrongPassword = wrongPassword;
    }

    public boolean isValid() {
        return mValid;
    }

    public void setValid(boolean valid) {
        mValid = valid;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public boolean isUsingDefaultName() {
        return mUsingDefaultName;
    }

    public void setUsingDefaultName(boolean usingDefaultName) {
        mUsingDefaultName = usingDefaultName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof BackupFile)) {
            return false;
        }

        // Only folder and file name count, so two entries with different URIs or cloud ids but the
        // same local path are equal.
        return TextUtils.equals(getLocalPath(), ((BackupFile) other).getLocalPath());
    }

    @Override
    public int hashCode() {
        String path = getLocalPath();
        // Uses the same path as equals, so equal files hash alike; the hash is 0 only when the
        // folder is empty and the name is null.
        return path == null ? 0 : path.hashCode();
    }
}
