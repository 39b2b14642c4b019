/*
 * Carries every setting of one backup run as stored values, with no checks and nothing derived
 * from them. The constructor is private, so instances come only from the nested builder. Its
 * chained setters write into a private staging instance, and create copies each field into a new
 * object. Options that were already created do not change when the builder's setters are called
 * later. The BackupFile references are copied as references, though, so created options share
 * those objects.
 */
package com.mirazo.SMSBackupRestore.models;

/**
 * What one backup run writes and how, handed to the backup processor. Instances are made by
 * BackupOptionsBuilder; each create() takes a copy of the builder's current values, so a builder
 * can go on to make the options of the next file.
 */
public class BackupOptions {
    /**
     * This and every other numeric or boolean field stays at its Java default of 0 or false when
     * the builder never sets it. The strings and files stay null.
     */
    private int mBackupType;
    private long mBackupDate;
    private String mBackupSetId;
    private boolean mUploadToCloud;
    private boolean mBackUpMedia;
    private boolean mBackUpSelectedConversationsOnly;
    private boolean mBackUpRcs;
    private boolean mUseWakeLock;
    private String mRemoteDeviceName;
    private boolean mTrackAnalytics;
    /**
     * The start and end dates go with this flag, and both are stored exactly as given.
     */
    private boolean mUseDateFilter;
    private long mStartDate;
    private long mEndDate;
    private boolean mScheduled;
    /**
     * create copies these references, so every options object made from one builder points at the
     * same BackupFile instances.
     */
    private BackupFile mCallsBackupFile;
    private BackupFile mMessagesBackupFile;
    private String mBackupMode;
    private String mFolderForNewFiles;
    private String mTransferSetId;

    /**
     * Private, so outside code has to go through BackupOptionsBuilder. Because the builder is
     * nested here, it can still write the private fields.
     */
    private BackupOptions() {
    }

    public int getBackupType() {
        return mBackupType;
    }

    public long getBackupDate() {
        return mBackupDate;
    }

    public String getBackupSetId() {
        return mBackupSetId;
    }

    public boolean shouldUploadToCloud() {
        return mUploadToCloud;
    }

    public boolean shouldBackUpMedia() {
        return mBackUpMedia;
    }

    public boolean shouldBackUpSelectedConversationsOnly() {
        return mBackUpSelectedConversationsOnly;
    }

    public boolean shouldBackUpRcs() {
        return mBackUpRcs;
    }

    public boolean shouldUseWakeLock() {
        return mUseWakeLock;
    }

    public String getRemoteDeviceName() {
        return mRemoteDeviceName;
    }

    public boolean shouldTrackAnalytics() {
        return mTrackAnalytics;
    }

    public boolean shouldUseDateFilter() {
        return mUseDateFilter;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public long getEndDate() {
        return mEndDate;
    }

    public boolean isScheduled() {
        return mScheduled;
    }

    public BackupFile getCallsBackupFile() {
        return mCallsBackupFile;
    }

    public BackupFile getMessagesBackupFile() {
        return mMessagesBackupFile;
    }

    /**
     * "calls" or "sms": which of the two files this run writes.
     */
    public String getBackupMode() {
        return mBackupMode;
    }

    /**
     * The folder for new archive files, or null to keep each file's own folder.
     */
    public String getFolderForNewFiles() {
        return mFolderForNewFiles;
    }

    /**
     * Set only when the backup is made for a transfer to another phone.
     */
    public String getTransferSetId() {
        return mTransferSetId;
    }

    /**
     * Each setter writes one field of the staging object and returns the builder for chaining, and
     * setting a field twice keeps the last value. Values persist across create calls. To vary one
     * field between files, set only that field before the next create.
     */
    public static class BackupOptionsBuilder {
        /**
         * This staging object is never handed out. A caller therefore cannot reach it, and it
         * stays apart from any options object that create returns.
         */
        private final BackupOptions mOptions = new BackupOptions();

        public BackupOptionsBuilder setBackupType(int backupType) {
            mOptions.mBackupType = backupType;
            return this;
        }

        public BackupOptionsBuilder setBackupDate(long backupDate) {
            mOptions.mBackupDate = backupDate;
            return this;
        }

        public BackupOptionsBuilder setBackupSetId(String backupSetId) {
            mOptions.mBackupSetId = backupSetId;
            return this;
        }

        public BackupOptionsBuilder setUploadToCloud(boolean uploadToCloud) {
            mOptions.mUploadToCloud = uploadToCloud;
            return this;
        }

        public BackupOptionsBuilder setBackUpMedia(boolean backUpMedia) {
            mOptions.mBackUpMedia = backUpMedia;
            return this;
        }

        public BackupOptionsBuilder setBackUpSelectedConversationsOnly(boolean backUpSelectedConversationsOnly) {
            mOptions.mBackUpSelectedConversationsOnly = backUpSelectedConversationsOnly;
            return this;
        }

        public BackupOptionsBuilder setBackUpRcs(boolean backUpRcs) {
            mOptions.mBackUpRcs = backUpRcs;
            return this;
        }

        public BackupOptionsBuilder setUseWakeLock(boolean useWakeLock) {
            mOptions.mUseWakeLock = useWakeLock;
            return this;
        }

        public BackupOptionsBuilder setRemoteDeviceName(String remoteDeviceName) {
            mOptions.mRemoteDeviceName = remoteDeviceName;
            return this;
        }

        public BackupOptionsBuilder setTrackAnalytics(boolean trackAnalytics) {
            mOptions.mTrackAnalytics = trackAnalytics;
            return this;
        }

        public BackupOptionsBuilder setUseDateFilter(boolean useDateFilter) {
            mOptions.mUseDateFilter = useDateFilter;
            return this;
        }

        public BackupOptionsBuilder setStartDate(long startDate) {
            mOptions.mStartDate = startDate;
            return this;
        }

        public BackupOptionsBuilder setEndDate(long endDate) {
            mOptions.mEndDate = endDate;
            return this;
        }

        public BackupOptionsBuilder setScheduled(boolean scheduled) {
            mOptions.mScheduled = scheduled;
            return this;
        }

        public BackupOptionsBuilder setCallsBackupFile(BackupFile callsBackupFile) {
            mOptions.mCallsBackupFile = callsBackupFile;
            return this;
        }

        public BackupOptionsBuilder setMessagesBackupFile(BackupFile messagesBackupFile) {
            mOptions.mMessagesBackupFile = messagesBackupFile;
            return this;
        }

        public BackupOptionsBuilder setBackupMode(String backupMode) {
            mOptions.mBackupMode = backupMode;
            return this;
        }

        public BackupOptionsBuilder setFolderForNewFiles(String folderForNewFiles) {
            mOptions.mFolderForNewFiles = folderForNewFiles;
            return this;
        }

        public BackupOptionsBuilder setTransferSetId(String transferSetId) {
            mOptions.mTransferSetId = transferSetId;
            return this;
        }

        /**
         * Copies field by field instead of returning mOptions. A field added to the class must
         * also be copied here, or created options will keep its default value.
         */
        public BackupOptions create() {
            BackupOptions options = new BackupOptions();
            options.mBackupType = mOptions.mBackupType;
            options.mBackupDate = mOptions.mBackupDate;
            options.mBackupSetId = mOptions.mBackupSetId;
            options.mUploadToCloud = mOptions.mUploadToCloud;
            options.mBackUpMedia = mOptions.mBackUpMedia;
            options.mBackUpSelectedConversationsOnly = mOptions.mBackUpSelectedConversationsOnly;
            options.mBackUpRcs = mOptions.mBackUpRcs;
            options.mUseWakeLock = mOptions.mUseWakeLock;
            options.mRemoteDeviceName = mOptions.mRemoteDeviceName;
            options.mTrackAnalytics = mOptions.mTrackAnalytics;
            options.mUseDateFilter = mOptions.mUseDateFilter;
            options.mStartDate = mOptions.mStartDate;
            options.mEndDate = mOptions.mEndDate;
            options.mScheduled = mOptions.mScheduled;
            options.mCallsBackupFile = mOptions.mCallsBackupFile;
            options.mMessagesBackupFile = mOptions.mMessagesBackupFile;
            options.mBackupMode = mOptions.mBackupMode;
            options.mFolderForNewFiles = mOptions.mFolderForNewFiles;
            options.mTransferSetId = mOptions.mTransferSetId;
            return options;
        }
    }
}
