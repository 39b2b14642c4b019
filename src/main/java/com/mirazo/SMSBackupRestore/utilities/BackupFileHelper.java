package com.mirazo.SMSBackupRestore.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.IncorrectEncryptionPasswordException;
import com.mirazo.SMSBackupRestore.exceptions.InvalidZipFileException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.LocalBackupItem;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.UploadQueueItem;
import com.mirazo.SMSBackupRestore.services.DownloadService;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;
import com.mirazo.SMSBackupRestore.workers.PendingUploadWorker;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

@SuppressWarnings({"WeakerAccess"})
public class BackupFileHelper implements IFileListProvider {
    public static final String XML_FILE_NAME_SUFFIX = ".xml";
    public static final String ZIP_FILE_NAME_SUFFIX = ".zip";

    private static final String RECEIVED_FILE_DEFAULT_NAME = "backup";
    // Matches one trailing piece that fixReceivedFileName strips per pass: a known extension such
    // as ".xml", ".zip", ".download", ".crdownload" or ".part", or a collision counter like " (3)"
    // with any spaces before it. CASE_INSENSITIVE lets ".XML" or ".Zip" match too.
    private static final Pattern RECEIVED_FILE_NAME_TRAILER =
            Pattern.compile("(\\.(xml|zip|download|crdownload|part)|\\s*\\(\\d+\\))$", Pattern.CASE_INSENSITIVE);
    // Compared byte for byte with the start of a file in isZipContent; only its length is public,
    // as ZIP_HEADER_LENGTH, so callers know how many leading bytes to supply.
    private static final byte[] ZIP_LOCAL_FILE_HEADER = {0x50, 0x4b, 0x03, 0x04};
    public static final int ZIP_HEADER_LENGTH = BackupFileHelper.ZIP_LOCAL_FILE_HEADER.length;

    // Evaluates to ".xml.zip". Name parsing tests this suffix first so that the ".xml" inside it
    // stays part of the suffix rather than the base name.
    public static final String COMPRESSED_FILE_NAME_SUFFIX = XML_FILE_NAME_SUFFIX + ZIP_FILE_NAME_SUFFIX;
    // Upper bound on characters read for header parsing; readFileHeaders stops once the text
    // exceeds it, so at most 501 characters reach the XML parser.
    private static final int HEADER_FILE_SIZE_MAX_LENGTH = 500;
    // Prefix of scratch backup names built by getTemporaryFileName; it starts with an underscore,
    // which the age-based and count-based cleanups treat as reserved.
    private static final String TEMPORARY_FILE_NAME_PREFIX = "_temp_backup_to_be_deleted";
    public static final String CONTENT_PROVIDER_URI_PREFIX = "content://";

    // Caps the candidate names tried by both getAvailableFileName overloads: attempts 0 through
    // 999.
    private static final int MAX_COLLISION_ATTEMPTS = 1000;
    // Put in front of the name on the first collision and on every later numbered candidate.
    private static final String COLLISION_PREFIX = "new_";
    private static final String ATTACHMENT_PREFIX = "_temp_attachment_";
    // Static and shared by every caller: getTempFile appends each attachment path it hands out,
    // and deleteAttachmentFiles walks the list to delete whatever still exists. Nothing in this
    // class removes entries, so the list only grows for the life of the process.
    private static final List<File> mTempAttachmentFiles = new ArrayList<>();

    // Eagerly created single instance returned by Instance(); the static helpers also reach
    // instance methods through it.
    private static final BackupFileHelper mInstance = new BackupFileHelper();
    // Set and read only through setSelectedFiles and getSelectedFiles; no other method of this
    // class looks at the list.
    private List<BackupFile> mSelectedFiles;

    // Folder name searched for by getProbableFoldersWithBackups and used by
    // getLegacyDefaultBackupFolder; it keeps its initial value until initialize sets it.
    private String mDefaultBackupFolderName = "";
    // Raised by cancelSearch and cleared at the start of findBackupFiles, which checks it only
    // between folders, so a folder already being scanned is finished first.
    @SuppressWarnings("FieldCanBeLocal")
    private boolean mCancelFileSearch = false;
    // Raised by cancelDownload. downloadFile checks it before writing, after each chunk and after
    // closing, and clears it whenever it acts on it, so one request cancels one download;
    // resetCancelFlag clears it without cancelling anything.
    private boolean mCancelDownload = false;

    public static BackupFileHelper Instance() {
        return mInstance;
    }

    // Checks a single path. A content URI is resolved as a single document; any other string is
    // treated as a file-system path.
    public boolean backupExists(Context context, String filePath) {
        if (pathUsesDocumentProvider(filePath)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(filePath));
            return documentFile != null && documentFile.exists();
        }
        return new File(filePath).exists();
    }

    // Unlike the path overload, the content URI case resolves the folder as a tree and looks the
    // file up by name inside it, so it works when the full path is a tree URI plus a file name. A
    // folder that cannot be resolved or does not exist counts as no file.
    public boolean backupExists(Context context, BackupFile backupFile) {
        String filePath = backupFile.getFullPath();
        if (pathUsesDocumentProvider(filePath)) {
            DocumentFile folderDocumentFile = getDocumentFileFromTreeUri(context, backupFile.getFolder());
            if (folderDocumentFile == null || !folderDocumentFile.exists()) {
                return false;
            }

            DocumentFile documentFile = folderDocumentFile.findFile(backupFile.getFileName());
            return documentFile != null && documentFile.exists();
        }
        return new File(filePath).exists();
    }

    // Builds the name to try on a given attempt. For "sms.xml.zip": attempt 0 gives "sms.xml.zip",
    // 1 gives "new_sms.xml.zip", 2 gives "new_sms_2.xml.zip". Other names split at the last dot,
    // so "log.txt" at attempt 3 becomes "new_log_3.txt"; a name whose only dot is the first
    // character, like ".cfg", keeps no suffix and becomes "new_.cfg_2".
    private static String getCollisionCandidateName(String originalFileName, int attempt) {
        if (attempt <= 0) {
            return originalFileName;
        } else if (attempt == 1) {
            return COLLISION_PREFIX + originalFileName;
        }
        String base;
        String suffix;
        // Tested before the last-dot split so a compressed name keeps both extensions together;
        // splitting "sms.xml.zip" at its last dot would give "new_sms.xml_2.zip".
        if (originalFileName.endsWith(COMPRESSED_FILE_NAME_SUFFIX)) {
            base = originalFileName.substring(0, originalFileName.length() - COMPRESSED_FILE_NAME_SUFFIX.length());
            suffix = COMPRESSED_FILE_NAME_SUFFIX;
        } else {
            int lastDot = originalFileName.lastIndexOf('.');
            if (lastDot > 0) {
                base = originalFileName.substring(0, lastDot);
                suffix = originalFileName.substring(lastDot);
            } else {
                base = originalFileName;
                suffix = "";
            }
        }

        return COLLISION_PREFIX + base + "_" + attempt + suffix;
    }

    // Returns the first candidate from getCollisionCandidateName that backupExists reports absent
    // in the folder, so an existing file is not reused unless all 1000 candidates are taken; in
    // that case the error is logged and the last candidate, numbered 999, is returned anyway.
    public String getAvailableFileName(Context context, String folderPath, String originalFileName) {
        String fileName = originalFileName;
        for (int attempt = 0; attempt < MAX_COLLISION_ATTEMPTS; attempt++) {
            fileName = getCollisionCandidateName(originalFileName, attempt);
            BackupFile backupFile = new BackupFile(folderPath, fileName);
            if (!backupExists(context, backupFile)) {
                return fileName;
            }
        }
        LogHelper.logError(context, "Could not find a free name for " + originalFileName + " in "
                + folderPath + " after " + MAX_COLLISION_ATTEMPTS + " attempts");
        return fileName;
    }

    // Same search as the instance overload but against an already-resolved document folder,
    // looking each candidate up by name with findFile; there is no context here, so the error log
    // call passes null.
    public static String getAvailableFileName(DocumentFile documentFolder, String originalFileName) {
        String fileName = originalFileName;
        for (int attempt = 0; attempt < MAX_COLLISION_ATTEMPTS; attempt++) {
            fileName = getCollisionCandidateName(originalFileName, attempt);
            DocumentFile backup = documentFolder.findFile(fileName);
            if (backup == null || !backup.exists()) {
                return fileName;
            }
        }
        LogHelper.logError(null, "Could not find a free name for " + originalFileName + " after " + MAX_COLLISION_ATTEMPTS + " attempts");
        return fileName;
    }

    public void cancelDownload() {
        mCancelDownload = true;
    }

    @Override
    public void cancelSearch() {
        mCancelFileSearch = true;
    }

    // Copies without overwriting: the target name comes from getAvailableFileName, so a clash
    // yields a "new_" name, and the source stays in place. Returns false only when the document
    // provider refuses to create the target; stream failures surface as IOException from
    // copyFileContents.
    public static boolean copyFile(Context context, BackupFile backupFile, String targetFolderPath) throws IOException {
        String originalFileName = backupFile.getFileName();
        if (pathUsesDocumentProvider(targetFolderPath)) {
            DocumentFile folderDocumentFile = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, targetFolderPath);
            // The target document has to be created first because the copy writes through the URI
            // that createFile returns.
            String targetFilePath = getAvailableFileName(folderDocumentFile, originalFileName);
            String mimeType = getMimeTypeFromFileName(targetFilePath);

            DocumentFile documentFile = folderDocumentFile.createFile(mimeType, targetFilePath);
            if (documentFile == null) {
                LogHelper.logError(context, "Could not create target file to copy " + targetFilePath + " to " + targetFolderPath);
                return false;
            }

            BackupFileHelper.Instance().copyFileContents(context, backupFile.getFullPath(), documentFile.getUri().toString());
        } else {
            // We're using direct file paths - the simpler process
            String targetFilePath = BackupFileHelper.Instance().getAvailableFileName(context, targetFolderPath, originalFileName);
            // Folder and name are joined with "/"; a folder path that already ends in a slash
            // gives a double separator, which java.io.File normalises.
            File targetFile = new File(targetFolderPath + "/" + targetFilePath);
            BackupFileHelper.Instance().copyFileContents(context, backupFile.getFullPath(), targetFile.getAbsolutePath());
        }

        return true;
    }

    @Override
    public BackupFolder createFolder(Context context, BackupFolder parentFolder, String newFolderName) {
        String path = parentFolder.getId() + "/" + newFolderName;
        File newFolder = new File(path);
        if (newFolder.mkdir()) {
            return new BackupFolder(path, newFolderName);
        }
        return null;
    }

    // Delegates to ProductHelper, which gets the file name and password and can throw the zip and
    // password exceptions; only the stream is kept, dropping the metadata wrapper that
    // createInputStreamWithMeta returns.
    public InputStream createInputStream(Context context, String fileName, String filePath, String password) throws FileNotFoundException, InvalidZipFileException, IncorrectEncryptionPasswordException {
        return ProductHelper.createInputStream(context, fileName, filePath, password).getInputStream();
    }

    public InputStreamWithMetadata createInputStreamWithMeta(Context context, String fileName, String filePath, String password) throws FileNotFoundException, InvalidZipFileException, IncorrectEncryptionPasswordException {
        return ProductHelper.createInputStream(context, fileName, filePath, password);
    }

    // Opens the raw bytes with no unzipping or decryption: content URIs go through the
    // ContentResolver, everything else through FileInputStream. copyFileContents uses this so
    // copies are byte-for-byte.
    public static InputStream createNormalInputStream(Context context, String filePath) throws FileNotFoundException {
        if (filePath.startsWith(CONTENT_PROVIDER_URI_PREFIX)) {
            Uri backupFileUri = Uri.parse(filePath);
            return context.getContentResolver().openInputStream(backupFileUri);
        } else {
            return new FileInputStream(filePath);
        }
    }

    // Mirrors createNormalInputStream for writing. For a file path FileOutputStream creates or
    // truncates the file; for a content URI the document must already exist, which is why callers
    // create it first.
    public OutputStream createOutputStream(Context context, String filePath) throws FileNotFoundException {
        if (filePath.startsWith(CONTENT_PROVIDER_URI_PREFIX)) {
            Uri backupFileUri = Uri.parse(filePath);
            return context.getContentResolver().openOutputStream(backupFileUri);
        } else {
            return new FileOutputStream(filePath);
        }
    }

    // Deletes each remembered attachment that still exists, going through deleteFile so both path
    // kinds work; any exception stops the loop and is only logged, leaving the remaining files in
    // place.
    public void deleteAttachmentFiles(Context context) {
        try {
            if (mTempAttachmentFiles != null && mTempAttachmentFiles.size() > 0) {
                for (File tempFile : mTempAttachmentFiles) {
                    if (tempFile.exists()) {
                        deleteFile(context, tempFile.getAbsolutePath());
                    }
                }
            }
        } catch (Exception ex) {
            LogHelper.logError(context, "Couldn't delete temp attachment files", ex);
        }
    }

    public boolean deleteFile(Context context, BackupFile file) throws IOException {
        return deleteFile(context, file.getFullPath());
    }

    // Returns true only when the file existed and the delete succeeded; a missing file gives false
    // rather than an exception. Content URIs are resolved as single documents.
    public boolean deleteFile(Context context, String filePath) throws IOException {
        LogHelper.logDebug("Deleting file " + filePath);
        if (pathUsesDocumentProvider(filePath)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(filePath));
            return documentFile != null && documentFile.exists() && documentFile.delete();
        }
        File localFile = new File(filePath);
        return localFile.exists() && localFile.delete();
    }

    // Best-effort delete by name inside an already-resolved document folder; the delete result is
    // not reported.
    public void deleteFileIfExists(DocumentFile folderDocumentFile, String fileName) {
        DocumentFile documentFile = folderDocumentFile.findFile(fileName);
        if (documentFile != null && documentFile.exists()) {
            documentFile.delete();
        }
    }

    @Override
    public OperationResult deleteFiles(Context context, List<BackupFile> backupFiles) {
        OperationResult result = new OperationResult(FileOperation.DeleteBackups);
        int successCount = 0, errorCount = 0;
        for (BackupFile backupFile : backupFiles) {
            String backupFilePath = backupFile.getFullPath();
            boolean deleted;
            try {
                deleted = deleteFile(context, backupFilePath);
            } catch (IOException ex) {
                // Request failed with error
                LogHelper.logError(context, "Couldn't delete file: " + backupFilePath, ex);
                result.setFailed(true);
                result.setMessage(ex.getMessage());
                return result;
            }

            if (deleted) {
                successCount++;
            } else {
                errorCount++;
            }
        }
        result.setInvalidCount(errorCount);
        result.setSuccessfulCount(successCount);
        return result;
    }

    // For each enabled type, locates the current archive file, possibly after searching several
    // folders, and deletes it. findFolderWithExistingArchiveBackup may reset the stored archive
    // details as a side effect when nothing is found.
    public void deleteOldArchiveFiles(Context context) {
        if (PreferenceHelper.getBooleanPreference(context, "backup_call_logs")) {
            BackupFile backupFile = getExistingArchiveBackupFile(context, "calls");
            String filePath = backupFile.getFullPath();
            try {
                boolean deleted = deleteFile(context, filePath);
                LogHelper.logDebug(filePath + " deleted :" + deleted);
            } catch (IOException ex) {
                LogHelper.logError(context, "Could not delete file: " + filePath, ex);
            }
        }

        if (PreferenceHelper.getBooleanPreference(context, "backup_text_messages")) {
            BackupFile backupFile = getExistingArchiveBackupFile(context, "sms");
            String filePath = backupFile.getFullPath();
            try {
                boolean deleted = deleteFile(context, filePath);
                LogHelper.logDebug(filePath + " deleted :" + deleted);
            } catch (IOException ex) {
                LogHelper.logError(context, "Could not delete file: " + filePath, ex);
            }
        }
    }

    public Integer deleteOldFiles(long daysCutoff, Context context) throws CustomException {
        return deleteOldFiles(daysCutoff, context, false);
    }

    // Deletes default-folder files whose last-modified time is below daysCutoff, so the cutoff
    // must be a timestamp in the same units as getLastModified. Names starting with "_", recently
    // downloaded files and, unless the setting allows it, files still queued for upload are
    // spared. The first IOException aborts with a CustomException, leaving later files untouched.
    public Integer deleteOldFiles(long daysCutoff, Context context, boolean deleteOnlyPreviousMessageTypeBackups) throws CustomException {
        BackupFileListResult fileList = getBackupFilesInDefaultFolder(context, false);
        Integer deletedCount = 0;
        if (!fileList.HasFiles) {
            return deletedCount;
        }

        BackupFile previousCallsFile = null, previousMessagesFile = null;
        // With the flag set, the newest file of each type by last-modified time is remembered and
        // excluded below, so at least one calls and one messages backup survive even when every
        // file is past the cutoff. A file holding both kinds can be the newest of each.
        if (deleteOnlyPreviousMessageTypeBackups) {
            // Get most recent calls and messages files
            for (BackupFile backupFile : fileList.Files) {
                if (backupFile.hasCalls() && (previousCallsFile == null || backupFile.getLastModified() > previousCallsFile.getLastModified())) {
                    previousCallsFile = backupFile;
                }
                if (backupFile.hasMessages() && (previousMessagesFile == null || backupFile.getLastModified() > previousMessagesFile.getLastModified())) {
                    previousMessagesFile = backupFile;
                }
            }
        }

        for (BackupFile file : fileList.Files) {
            long fileTime = file.getLastModified();
            if (fileTime < daysCutoff && !file.getFileName().startsWith("_")) {
                // Identity comparison is enough because both references point into the same
                // fileList.Files list.
                if (file == previousCallsFile || file == previousMessagesFile) {
                    LogHelper.logDebug(String.format(Locale.US, "Excluding %1$s from candidates to delete since it's the most recent backup of its type", file.getFileName()));
                    continue;
                }
                if (DownloadService.shouldKeepFile(file.getFullPath())) {
                    LogHelper.logDebug("Skipping recently downloaded file - " + file.getFileName());
                    continue;
                }
                if (shouldKeepPendingUpload(context, file.getFullPath())) {
                    continue;
                }
                try {
                    boolean deleted = deleteFile(context, file.getFullPath());
                    // Only a real deletion removes the queue entry, so a file that survives keeps
                    // its pending upload.
                    if (deleted) {
                        PendingUploadWorker.removeFromQueue(context, file.getFullPath());
                    }
                } catch (IOException ex) {
                    LogHelper.logError(context, "Couldn't delete file: " + file.getFullPath(), ex);
                    throw new CustomException(ex.getMessage());
                }
                deletedCount++;
            }
        }
        return deletedCount;
    }

    // Frees space by deleting whole files, oldest backup date first, subtracting each deleted
    // file's size until the excess reaches zero. Example: 3,000,000 bytes over with oldest files
    // of 2,000,000 and 1,500,000 bytes deletes both, leaves the counter at -500,000 and stops. The
    // newest calls backup and newest messages backup are removed from the candidates first.
    // Returns how many files were deleted.
    public int deleteOldFilesToFreeUpSpace(Context context, long bytesOverThreshold) {
        if (bytesOverThreshold <= 0) {
            LogHelper.logDebug("We're under the threshold, nothing to delete...");
            return 0;
        }

        // Includes cloud-only items that still exist locally, so those can be freed as well.
        List<BackupFile> allFiles = getAllBackupFiles(context);
        LogHelper.logDebug("Cleaning up to free-up space...");

        // Ascending order puts the oldest backup at index 0, which the loop below takes first.
        Collections.sort(allFiles, new Comparator<BackupFile>() {
            @Override
            public int compare(BackupFile lhs, BackupFile rhs) {
                return lhs.getBackupDate().compareTo(rhs.getBackupDate());
            }
        });

        BackupFile latestCallLogsBackup = null, latestMessageBackup = null;
        // Walks from the newest end to pick the first calls file and the first messages file.
        // Because of the else-if chain, a file with calls is only ever taken as the calls
        // candidate, and the loop breaks at the first file examined after both have been found.
        for (int i = allFiles.size() - 1; i >= 0; i--) {
            BackupFile backupFile = allFiles.get(i);
            if (backupFile.hasCalls() && latestCallLogsBackup == null) {
                latestCallLogsBackup = backupFile;
            } else if (backupFile.hasMessages() && latestMessageBackup == null) {
                latestMessageBackup = backupFile;
            } else if (latestCallLogsBackup != null && latestMessageBackup != null) {
                break;
            }
        }
        if (latestCallLogsBackup != null) {
            allFiles.remove(latestCallLogsBackup);
            LogHelper.logDebug(String.format(Locale.US, "Excluding %1$s from candidates to delete since it's the most recent calls backup file", latestCallLogsBackup.getFileName()));
        }
        if (latestMessageBackup != null) {
            allFiles.remove(latestMessageBackup);
            LogHelper.logDebug(String.format(Locale.US, "Excluding %1$s from candidates to delete since it's the most recent messages backup file", latestMessageBackup.getFileName()));
        }

        int totalDeletedFiles = 0;
        // Each pass removes the file from the list whether or not it is deleted, so the loop
        // always ends; skipped or undeletable files do not reduce the excess.
        while (bytesOverThreshold > 0 && !allFiles.isEmpty()) {
            BackupFile oldestAvailableFile = allFiles.remove(0);
            if (DownloadService.shouldKeepFile(oldestAvailableFile.getFullPath())) {
                LogHelper.logDebug("Skipping recently downloaded file - " + oldestAvailableFile.getFileName());
                continue;
            }
            try {
                if (deleteFile(context, oldestAvailableFile.getFullPath())) {
                    LogHelper.logDebug("Oldest file deleted successfully - " + oldestAvailableFile.getFileName());
                    PendingUploadWorker.removeFromQueue(context, oldestAvailableFile.getFullPath());
                    bytesOverThreshold -= oldestAvailableFile.getSizeBytes();
                    totalDeletedFiles++;
                } else {
                    LogHelper.logWarn("There was a problem deleting the file - " + oldestAvailableFile.getFileName());
                }
            } catch (IOException ex) {
                LogHelper.logError(context, "Error deleting oldest file", ex);
            }
        }

        LogHelper.logDebug(String.format(Locale.getDefault(), "Done cleaning up.%nFiles deleted: %d, Items remaining: %d, bytesOverThreshold: %d", totalDeletedFiles, allFiles.size(), bytesOverThreshold));
        return totalDeletedFiles;
    }

    // Keeps the keepLastCount newest backups of each type and deletes older ones. Files are split
    // into calls and messages lists; one that has calls goes only into the calls list, and a file
    // with neither kind is never touched. A count below 1 deletes nothing.
    public int deleteOldFilesKeepingLastPerType(Context context, int keepLastCount) {
        if (keepLastCount < 1) {
            LogHelper.logDebug("Keep count is less than 1, not deleting anything to avoid removing all backups");
            return 0;
        }

        List<BackupFile> allCallFiles = new ArrayList<>();
        List<BackupFile> allMessageFiles = new ArrayList<>();
        List<BackupFile> allFiles = getAllBackupFiles(context);

        for (BackupFile backupFile : allFiles) {
            if (backupFile.hasCalls()) {
                allCallFiles.add(backupFile);
            } else if (backupFile.hasMessages()) {
                allMessageFiles.add(backupFile);
            }
        }

        int totalDeleted = deleteAllButNewest(context, allCallFiles, keepLastCount) + deleteAllButNewest(context, allMessageFiles, keepLastCount);

        if (totalDeleted > 0) {
            LogHelper.logDebug(String.format(Locale.getDefault(), "Done cleaning up by count. Files deleted: %d", totalDeleted));
        }
        return totalDeleted;
    }

    // Deletes backups dated before the last full backup of their own type, as recorded by
    // BackupProcessor. A type whose recorded date is zero or less is left alone; with neither
    // recorded the call returns 0 without listing files. Reserved, recently downloaded and
    // pending-upload files are spared, and deletion errors are only logged.
    public int deleteFilesBeforeLastFullBackup(Context context) {
        long lastCallFullBackupDate = BackupProcessor.getLastFullBackupDate(context, "calls");
        long lastMessageFullBackupDate = BackupProcessor.getLastFullBackupDate(context, "sms");
        if (lastCallFullBackupDate <= 0 && lastMessageFullBackupDate <= 0) {
            return 0;
        }

        List<BackupFile> allFiles = getAllBackupFiles(context);
        int totalDeleted = 0;
        for (BackupFile backupFile : allFiles) {
            long lastFullBackupDate;
            if (backupFile.hasCalls()) {
                lastFullBackupDate = lastCallFullBackupDate;
            } else if (backupFile.hasMessages()) {
                lastFullBackupDate = lastMessageFullBackupDate;
            } else {
                continue;
            }
            // A file without a backup date cannot be compared with the cutoff and is kept.
            if (lastFullBackupDate > 0 && backupFile.getBackupDate() != null && backupFile.getBackupDate() < lastFullBackupDate) {
                String fileName = backupFile.getFileName();
                if (fileName != null && fileName.startsWith("_")) {
                    continue; // reserved names are never auto-deleted
                }
                if (DownloadService.shouldKeepFile(backupFile.getFullPath())) {
                    LogHelper.logDebug("Skipping recently downloaded file - " + backupFile.getFileName());
                    continue;
                }
                if (shouldKeepPendingUpload(context, backupFile.getFullPath())) {
                    continue;
                }
                try {
                    if (deleteFile(context, backupFile.getFullPath())) {
                        LogHelper.logDebug("Deleted backup before last full backup - " + backupFile.getFileName());
                        PendingUploadWorker.removeFromQueue(context, backupFile.getFullPath());
                        totalDeleted++;
                    }
                } catch (IOException ex) {
                    LogHelper.logError(context, "Error deleting backup before last full backup", ex);
                }
            }
        }
        LogHelper.logDebug(String.format(Locale.getDefault(), "Done pruning backups before last full backup. Files deleted: %d", totalDeleted));

        return totalDeleted;
    }

    // Sorts the list in place, newest backup date first, then considers only positions from
    // keepLastCount on. Example: with keepLastCount 2 and five files, the three at indexes 2 to 4
    // are candidates. A spared candidate is not made up for elsewhere, so more than keepLastCount
    // files can remain.
    private int deleteAllButNewest(Context context, List<BackupFile> allFiles, int keepLastCount) {
        if (allFiles.size() <= keepLastCount) {
            return 0;
        }
        Collections.sort(allFiles, new Comparator<BackupFile>() {
            @Override
            public int compare(BackupFile lhs, BackupFile rhs) {
                return rhs.getBackupDate().compareTo(lhs.getBackupDate());
            }
        });

        int totalDeleted = 0;
        for (int i = keepLastCount; i < allFiles.size(); i++) {
            BackupFile backupFile = allFiles.get(i);
            String fileName = backupFile.getFileName();
            if (fileName != null && fileName.startsWith("_")) {
                LogHelper.logDebug("Skipping reserved file - " + fileName);
                continue;
            }
            if (DownloadService.shouldKeepFile(backupFile.getFullPath())) {
                LogHelper.logDebug("Skipping recently downloaded file - " + backupFile.getFileName());
                continue;
            }
            if (shouldKeepPendingUpload(context, backupFile.getFullPath())) {
                continue;
            }
            try {
                if (deleteFile(context, backupFile.getFullPath())) {
                    LogHelper.logDebug("Deleted file over keep count - " + backupFile.getFileName());
                    PendingUploadWorker.removeFromQueue(context, backupFile.getFullPath());
                    totalDeleted++;
                } else {
                    LogHelper.logWarn("There was a problem deleting the file - " + backupFile.getFileName());
                }
            } catch (IOException ex) {
                LogHelper.logError(context, "Error deleting file over keep count", ex);
            }
        }
        return totalDeleted;
    }

    // Returns true when a file should survive cleanup because it is still in the upload queue.
    // When "local_cleanup_delete_not_uploaded" is on, queued files may be deleted and the queue is
    // not consulted.
    private boolean shouldKeepPendingUpload(Context context, String filePath) {
        if (PreferenceHelper.getBooleanPreference(context, "local_cleanup_delete_not_uploaded")) {
            return false;
        }
        if (PendingUploadWorker.isFileQueued(context, filePath)) {
            LogHelper.logDebug("Skipping backup still pending cloud upload - " + filePath);
            return true;
        }
        return false;
    }

    // Copies the stream into the local backup file in 1 KB chunks and closes both streams on every
    // exit, so the caller hands over ownership of inputStream. Progress is reported in whole
    // kilobytes: after 5,000 bytes the value is 4. A cancel request stops the copy but leaves
    // whatever bytes were already written.
    public void downloadFile(Context context, InputStream inputStream, BackupFile localBackupFile, IProgressUpdater progressUpdater) throws IOException {
        OutputStream output = null;
        try {
            if (mCancelDownload) {
                LogHelper.logDebug(String.format("Cancelling download of %s. No bytes written.", localBackupFile.getFullPath()));
                mCancelDownload = false;
                return;
            }
            String localPath = localBackupFile.getFolder();
            String localFile = localBackupFile.getFullPath();

            // For a document folder the file must exist before createOutputStream can open it
            // through the resolver, so it is created here; the output is then opened on the
            // BackupFile's full path.
            if (pathUsesDocumentProvider(localPath)) {
                // If necessary, create a new file.
                String mimeType = getMimeTypeFromFileName(localBackupFile.getFileName());
                DocumentFile documentFolder = getDocumentFileFromTreeUri(context, localPath);
                documentFolder.createFile(mimeType, localBackupFile.getFileName());
            }

            output = createOutputStream(context, localFile);

            byte[] buffer = new byte[1024];
            int length;
            long totalBytes = 0;
            while ((length = inputStream.read(buffer)) > 0) {
                totalBytes += length;
                output.write(buffer, 0, length);
                if (progressUpdater != null) {
                    progressUpdater.setProgressValue((int) (totalBytes / 1024));
                }
                if (mCancelDownload) {
                    LogHelper.logDebug("Cancelling download of " + localBackupFile.getFullPath());
                    mCancelDownload = false;
                    return;
                }
            }
            // Closing before the final cancel check makes sure the data is written out; nulling
            // output stops the finally block from closing it a second time.
            output.close();
            output = null;
            LogHelper.logDebug("Finished writing bytes to local file");
            if (mCancelDownload) {
                LogHelper.logDebug("Downloaded file but not setting details since cancel was requested");
                mCancelDownload = false;
                return;
            }
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ex) {
                    LogHelper.logError(context, "Failed to close output stream", ex);
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    LogHelper.logError(context, "Failed to close input stream", ex);
                }
            }
        }
    }

    @Override
    public BackupFileListResult findBackupFiles(Context context) {
        mCancelFileSearch = false;
        List<File> folders = getProbableFoldersWithBackups();
        if (folders != null && folders.size() > 0) {
            for (int i = 0; i < folders.size() && !mCancelFileSearch; i++) {
                String folderPath = folders.get(i).getAbsolutePath();
                BackupFileListResult result = getBackupFilesInFolder(context, new BackupFolder(folderPath, folderPath), false);
                if (result.HasFiles) {
                    return result;
                }
            }
        }
        return new BackupFileListResult();
    }

    // Returns the folder whose archive file the next archive backup should continue. If archive
    // mode was never used, the last-used folder comes back unchecked. Otherwise it looks in the
    // last-used folder, then the configured folder when it differs, then cloud-only items with
    // matching name, type and an existing file. If none has it, the archive details are reset so a
    // new archive starts, and the last-used folder is still returned.
    public String findFolderWithExistingArchiveBackup(Context context, String dataType) {
        String fileName = BackupFileHelper.getExistingArchiveFileName(context, dataType);
        String lastUsedBackupFolder = getLastUsedBackupFolder(context);

        boolean backupFileFound = false;
        if (BackupProcessor.haveBackedUpInArchiveModeBefore(context, dataType)) {
            backupFileFound = backupExists(context, new BackupFile(lastUsedBackupFolder, fileName));
            if (!backupFileFound) {
                LogHelper.logDebug(String.format(Locale.US, "Couldn't find archive file %1$s at the last used backup folder at %2$s.", fileName, lastUsedBackupFolder));

                String userDefinedBackupFolder = getBackupFolder(context);
                if (!TextUtils.isEmpty(userDefinedBackupFolder) && !lastUsedBackupFolder.equals(userDefinedBackupFolder)) {
                    if (backupExists(context, new BackupFile(userDefinedBackupFolder, fileName))) {
                        lastUsedBackupFolder = userDefinedBackupFolder;
                        LogHelper.logDebug(String.format(Locale.US, "Found archive file %1$s at the user defined backup folder at path %2$s.", fileName, lastUsedBackupFolder));
                        backupFileFound = true;
                    } else {
                        LogHelper.logDebug(String.format(Locale.US, "Couldn't find archive file %1$s at the user defined backup folder at path %2$s.", fileName, userDefinedBackupFolder));
                    }
                }

                if (!backupFileFound) {
                    List<LocalBackupItem> cloudOnlyBackups = BackupProcessor.getCurrentCloudOnlyBackups(context);
                    for (LocalBackupItem localBackupItem : cloudOnlyBackups) {
                        String backupItemFilePath = localBackupItem.getFilePath();
                        // The name only has to appear within the stored path, while dataType must
                        // equal the item's backup mode exactly.
                        if (!TextUtils.isEmpty(backupItemFilePath) && backupItemFilePath.contains(fileName) && dataType.equals(localBackupItem.getBackupMode()) && backupExists(context, backupItemFilePath)) {
                            lastUsedBackupFolder = localBackupItem.getFolder();
                            LogHelper.logDebug(String.format(Locale.US, "Found archive file %1$s from the list of cloud only backup files at path %2$s.", fileName, lastUsedBackupFolder));
                            backupFileFound = true;
                            break;
                        }
                    }
                    if (!backupFileFound) {
                        LogHelper.logDebug(String.format(Locale.US, "Couldn't find archive file %1$s from the list of cloud only backup files", fileName));
                    }
                }
            } else {
                LogHelper.logDebug(String.format(Locale.US, "Found archive file %1$s at the last used backup folder at %2$s.", fileName, lastUsedBackupFolder));
            }

            if (!backupFileFound) {
                LogHelper.logDebug("Couldn't find existing archive file. Starting over with a new one.");
                BackupProcessor.resetLastArchiveBackupDetails(context, dataType);
            }
        }
        return lastUsedBackupFolder;
    }

    // Replaces characters invalid in file names with "_", cuts everything from the first ".xml" or
    // ".zip" onward, then appends the suffix for the current compression setting. Example:
    // "my:sms.xml" becomes "my_sms" plus ".xml" or ".xml.zip"; "report.zip.xml" is cut at ".zip"
    // to "report". A name empty after cutting, such as ".xml", yields defaultName, returned
    // without a suffix.
    public String fixFileName(Context context, String fileName, String defaultName) {
        String validName = fileName.replaceAll("[\\\\/:*?\"<>|\n]", "_");
        int dotIndex = validName.indexOf(".xml");
        int zipIndex = validName.indexOf(".zip");
        int length = validName.length();
        if (dotIndex > -1) length = dotIndex;
        if (zipIndex > -1 && zipIndex < length) length = zipIndex;
        validName = validName.substring(0, length);

        if (TextUtils.isEmpty(validName)) {
            return defaultName;
        }
        return validName + getFileNameSuffix(context);
    }

    /**
     * Produces a safe backup file name (".xml" or ".xml.zip" suffix) from an
     * arbitrary remote/share/external file path or name. The path is sanitised,
     * any channel-specific suffixes (.xml/.zip/.download/.crdownload/...) and
     * " (N)" collision counters are stripped, and a sensible default is used when
     * the result would otherwise be empty.
     */
    public static String fixReceivedFileName(String fileName, boolean zipped) {
        String name = fileName == null ? "" : fileName.replaceAll("[\\\\/:*?\"<>|\n]", "_").trim();
        // Strip trailing known suffixes (possibly stacked) and collision counters.
        while (true) {
            // Repeats until a pass changes nothing, since suffixes can be stacked. Example: "sms
            // (2).xml.crdownload" loses ".crdownload", then ".xml", then " (2)", ending as "sms";
            // with zipped true the result is "sms.xml.zip".
            String stripped = RECEIVED_FILE_NAME_TRAILER.matcher(name).replaceFirst("").trim();
            if (stripped.equals(name)) {
                break;
            }
            name = stripped;
        }
        // Covers null input and names made only of stripped parts, such as "(1).xml", which give
        // "backup.xml" or "backup.xml.zip".
        if (TextUtils.isEmpty(name)) {
            name = RECEIVED_FILE_DEFAULT_NAME;
        }
        return name + (zipped ? COMPRESSED_FILE_NAME_SUFFIX : XML_FILE_NAME_SUFFIX);
    }

    /**
     * Returns true if the content looks like a zip archive - based on the
     * zip local file header magic bytes, falling back to the file name and the
     * reported mime type when the header isn't available.
     */
    public static boolean isZipContent(byte[] fileHeader, String fileName, String mimeType) {
        // When at least four header bytes are present they alone decide: a mismatch returns false
        // even for a name ending in ".zip". Shorter or null headers fall back to the name and mime
        // type.
        if (fileHeader != null && fileHeader.length >= BackupFileHelper.ZIP_HEADER_LENGTH) {
            for (int i = 0; i < BackupFileHelper.ZIP_HEADER_LENGTH; i++) {
                if (fileHeader[i] != BackupFileHelper.ZIP_LOCAL_FILE_HEADER[i]) {
                    return false;
                }
            }
            return true;
        }
        return BackupFileHelper.isZipContent(fileName, mimeType);
    }

    /**
     * Returns true if the file looks like a zip archive based on its name or mime type.
     */
    public static boolean isZipContent(String fileName, String mimeType) {
        // The name test ignores case; the mime type must be one of the two zip types, also
        // compared without case.
        if (fileName != null && fileName.toLowerCase(Locale.US).endsWith(BackupFileHelper.ZIP_FILE_NAME_SUFFIX)) {
            return true;
        }
        return "application/zip".equalsIgnoreCase(mimeType)
                || "application/x-zip-compressed".equalsIgnoreCase(mimeType);
    }

    @SuppressLint("NewApi")
    public boolean folderContainsFiles(Context context, String path) {
        File[] directories;

        if (pathUsesDocumentProvider(path)) {
            DocumentFile documentFile = getDocumentFileFromTreeUri(context, path);
            DocumentFile[] files = documentFile.listFiles();

            for (DocumentFile file : files) {
                if (file.isFile() && hasSupportedFilenameSuffix(file.getName()))
                    return true;
            }
        } else {
            directories = new File(path).listFiles();
            if (directories == null) {
                return true;
            }
            for (File file : directories) {
                if (file.isFile() && hasSupportedFilenameSuffix(file.getName()))
                    return true;
            }
        }
        return false;
    }

    // Name of the archive file in use for the type: a stored previous archive name wins when set,
    // otherwise the configured archive name, defaulting to "calls" or "sms" plus the current
    // suffix. Any dataType other than "calls" is handled as messages.
    public static String getExistingArchiveFileName(Context context, String dataType) {
        String fileName;
        String previousBackupFileKey;
        String archiveBackupFileKey;

        String fileExtension = getFileNameSuffix(context);

        if ("calls".equals(dataType)) {
            fileName = "calls" + fileExtension;
            previousBackupFileKey = "archive_previous_calls_filename";
            archiveBackupFileKey = "calls_archive_filename";
        } else {
            fileName = "sms" + fileExtension;
            previousBackupFileKey = "archive_previous_messages_filename";
            archiveBackupFileKey = "archive_messages_filename";
        }

        String previousBackupFile = PreferenceHelper.getStringPreference(context, previousBackupFileKey);
        return TextUtils.isEmpty(previousBackupFile) ? PreferenceHelper.getStringPreference(context, archiveBackupFileKey, fileName) : previousBackupFile;
    }

    // Configured archive name for the type, forced to end with the current suffix. Example: with
    // compression on, a stored "mysms.xml" becomes "mysms.xml.xml.zip", and the ".xml.xml"
    // replacement collapses it to "mysms.xml.zip". A name that already ends with the suffix is
    // kept as is.
    public static String getBackupArchiveFileName(Context context, String dataType) {
        String fileName;
        String fileExtension = getFileNameSuffix(context);

        if ("calls".equals(dataType)) {
            fileName = PreferenceHelper.getStringPreference(context, "calls_archive_filename", "calls" + fileExtension);
        } else {
            fileName = PreferenceHelper.getStringPreference(context, "archive_messages_filename", "sms" + fileExtension);
        }

        if (!fileName.endsWith(fileExtension)) {
            fileName += fileExtension;

            if (fileName.contains(".xml.xml")) {
                fileName = fileName.replaceAll(".xml.xml", ".xml");
            }
        }
        return fileName;
    }

    // backupType 2 takes the stable archive name; any other value gets a new timestamped name with
    // the current suffix.
    public String getBackupFileName(Context context, String dataType, int backupType) {
        String defaultFileName;
        if (backupType == 2) {
            defaultFileName = getBackupArchiveFileName(context, dataType);
        } else {
            defaultFileName = getNewBackupFileName(context, dataType, false);
        }
        return defaultFileName;
    }

    // Chooses where a returned file will be written and gives it a collision-free name. An
    // unusable document folder, or a local folder that cannot be created, falls back to the
    // internal default folder; if even that cannot be created, null is returned. A missing local
    // folder is created on demand.
    public BackupFile getBackupFileToRetrieveContent(Context context, String fileName, String folderPath) {
        BackupFile backupFile = null;
        if (pathUsesDocumentProvider(folderPath)) {

            DocumentFile documentFolder = getDocumentFileFromTreeUri(context, folderPath);
            // Switching to the default folder here leaves backupFile null, so the file-system
            // branch below handles the fallback path.
            if (!documentFolder.exists() || !documentFolder.canWrite()) {
                LogHelper.logError(context, "Folder " + folderPath + " does not exist or is not writable, switching to internal storage");
                folderPath = getDefaultBackupFolder(context);
            } else {
                // Size and last-modified come from the folder itself, since no file is looked up
                // here.
                backupFile = new BackupFile(folderPath, fileName, documentFolder.lastModified(), false, documentFolder.length());
            }
        }
        if (backupFile == null) {
            File localFolder = new File(folderPath);
            // If the folder doesn't exist, need to create a new one.
            if (!localFolder.exists()) {
                if (localFolder.mkdirs()) {
                    LogHelper.logInfo(folderPath + " did not exist, it was created to store the returned file");
                } else {
                    String defaultPath = getDefaultBackupFolder(context);
                    // When the failing folder already is the default there is nowhere else to try,
                    // and the code carries on with that path.
                    if (!defaultPath.equals(folderPath)) {
                        LogHelper.logError(context, "Folder " + folderPath + " does not exist and cannot be created, switching to internal storage");
                        localFolder = new File(defaultPath);
                        if (!localFolder.exists() && !localFolder.mkdirs()) {
                            LogHelper.logError(context, "Unable to create folder " + defaultPath + ", remote file will not be retrieved.");
                            return null;
                        } else {
                            folderPath = defaultPath;
                        }
                    }
                }
            }

            backupFile = new BackupFile(folderPath, fileName);
        }
        // The final name avoids existing files in the chosen folder; an existing "sms.xml" makes
        // the result "new_sms.xml".
        String availableFileName = getAvailableFileName(context, backupFile.getFolder(), backupFile.getFileName());
        backupFile.setFileName(availableFileName);
        return backupFile;
    }

    // Sums the sizes of all backups, local and cloud-only, skipping non-positive sizes, yet counts
    // every listed file in mNumFiles, so a file of unknown size still adds to the count.
    public BackupFileUsage getBackupFileUsage(Context context) {
        BackupFileUsage result = new BackupFileUsage();
        List<BackupFile> allFiles = getAllBackupFiles(context);
        long totalKB = 0;
        for (BackupFile backupFile : allFiles) {
            if (backupFile.getSizeBytes() <= 0) {
                continue;
            }
            totalKB += backupFile.getSizeBytes();
        }

        result.mTotalBytes = totalKB;
        result.mNumFiles = allFiles.size();
        return result;
    }

    // Lists the configured backup folder, or the internal default when none is set, using the path
    // as both id and display name.
    public BackupFileListResult getBackupFilesInDefaultFolder(Context context, boolean includeFolders) {
        String defaultPath = getBackupFolder(context);
        return getBackupFilesInFolder(context, new BackupFolder(defaultPath, defaultPath), includeFolders);
    }

    @Override
    public BackupFileListResult getBackupFilesInFolder(Context context, BackupFolder folder, boolean includeFolders) {
        BackupFileListResult result = new BackupFileListResult();
        List<BackupFile> backupFiles = new ArrayList<>();
        String localPath = folder.getId();
        String encryptionPassword = getEncryptionPassword(context);

        if (pathUsesDocumentProvider(localPath)) {
            DocumentFile documentFolder = getDocumentFileFromTreeUri(context, localPath);
            DocumentFile[] files = documentFolder.listFiles();
            for (DocumentFile file : files) {
                if ((includeFolders && file.isDirectory() && file.canWrite()) || (file.isFile() && hasSupportedFilenameSuffix(file.getName()))) {
                    if (file.isDirectory()) {
                        backupFiles.add(new BackupFile(localPath, file.getName(), file.lastModified(), true));
                    } else {
                        BackupFile backupFile = new BackupFile(localPath, file.getName(), file.lastModified(), false, file.length());
                        // Only document entries record their URI; file-system entries are reached
                        // through the path.
                        backupFile.setUri(file.getUri().toString());
                        setFileDetails(context, backupFile, false, encryptionPassword);
                        backupFiles.add(backupFile);
                    }

                    if (file.isFile()) {
                        result.HasFiles = true;
                    }
                }
            }
        } else {
            // The filter is used for its side effects: it collects qualifying entries into
            // backupFiles and returns false, so listFiles returns an empty array that is
            // discarded.
            new File(localPath).listFiles(pathname -> {

                if (!pathname.isHidden() && ((includeFolders && pathname.isDirectory() && pathname.canWrite()) || (pathname.isFile() && hasSupportedFilenameSuffix(pathname.getName())))) {
                    if (pathname.isDirectory()) {
                        backupFiles.add(new BackupFile(localPath, pathname.getName(), pathname.lastModified(), true));
                    } else {
                        BackupFile backupFile = new BackupFile(localPath, pathname.getName(), pathname.lastModified(), false, pathname.length());
                        setFileDetails(context, backupFile, false, encryptionPassword);
                        backupFiles.add(backupFile);
                    }

                    if (pathname.isFile()) {
                        result.HasFiles = true;
                    }
                }
                return false;
            });
        }
        result.Files = backupFiles;
        return result;
    }

    // Configured folder with a trailing slash for file-system paths, since other code appends file
    // names directly; content URIs are left unchanged. With no setting the internal app folder is
    // used.
    public String getBackupFolder(Context context) {
        String backupFolder = PreferenceHelper.getStringPreference(context, "backup_folder");
        if (!TextUtils.isEmpty(backupFolder)) {
            // Ensure that a local folder path ends with a slash
            if (!backupFolder.endsWith("/") && !backupFolder.startsWith(CONTENT_PROVIDER_URI_PREFIX)) {
                backupFolder += "/";
            }
        } else {
            backupFolder = getDefaultBackupFolder(context);
        }
        return backupFolder;
    }

    public String getDefaultBackupFolder(Context context) {
        return getInternalAppFolder(context);
    }

    // Built from the external storage root and the name passed to initialize.
    public String getLegacyDefaultBackupFolder() {
        return getExternalStorageDirectory() + "/" + mDefaultBackupFolderName + "/";
    }

    // Always ends with "/" so names can be appended directly.
    public String getInternalAppFolder(Context context) {
        String path = context.getFilesDir().getAbsolutePath();
        return path.endsWith("/") ? path : path + "/";
    }

    public String getDefaultBackupFolderName() {
        return mDefaultBackupFolderName;
    }

    // Tries to turn a document-tree URI into a real file-system folder. The last segment is split
    // at "%3A" into a volume id and a relative path: "primary%3ASMS%2FBackups" gives volume
    // "primary" and "SMS/Backups". A candidate is accepted only if a file exists there with the
    // document's length and last-modified time. Anything unresolved, including errors, returns the
    // input path.
    public String getDirectFolderPath(Context context, String path) {
        if (pathUsesDocumentProvider(path)) {
            try {
                LogHelper.logDebug("Trying to find direct path of: " + path);
                DocumentFile documentFile = getDocumentFileFromTreeUri(context, path);
                if (documentFile != null && documentFile.exists()) {
                    String uriPath = path;
                    int last = uriPath.lastIndexOf('/');
                    if (last > 0) {
                        uriPath = uriPath.substring(last + 1);
                        int colon = uriPath.indexOf("%3A");
                        if (colon > 0) {
                            // Volume id
                            String volumeNumber = uriPath.substring(0, colon);

                            // Local path
                            uriPath = uriPath.substring(colon + 3);
                            uriPath = uriPath.replace("%2F", "/");
                            uriPath = URLDecoder.decode(uriPath, "UTF-8");

                            File[] primaryAndSecondaryStorage = StorageHelper.getExternalStorageCardPaths(context);
                            String localPath;
                            // The primary volume, or a missing storage list, maps to the external
                            // storage root; other volumes try the first entry from StorageHelper
                            // and then the root.
                            if (primaryAndSecondaryStorage == null || volumeNumber.equals("primary")) {
                                localPath = getExternalStorageDirectory() + "/" + uriPath;
                                // Double check if the file exists
                                localPath = findFilePath(localPath, documentFile.length(), documentFile.lastModified());
                            } else {
                                // Not the primary volume, so check the secondary storage first
                                localPath = findFilePath(primaryAndSecondaryStorage[0] + "/" + uriPath, documentFile.length(), documentFile.lastModified());
                                if (localPath == null) {
                                    // Couldn't find in the assumed location, check the primary storage to make sure
                                    localPath = getExternalStorageDirectory() + "/" + uriPath;
                                    localPath = findFilePath(localPath, documentFile.length(), documentFile.lastModified());
                                }
                            }
                            if (localPath != null) {
                                return localPath + "/";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.logError(context, "Could not get the local File", ex);
            }
        }
        return path;
    }

    public DocumentFile getDocumentFileFromTreeUri(Context context, String folderPath) {
        return DocumentFile.fromTreeUri(context, Uri.parse(folderPath));
    }

    // The password is kept encrypted in preferences and decrypted on each call; a missing or
    // undecryptable value leaves the initial value, and a decryption error is logged, not thrown.
    public static String getEncryptionPassword(Context context) {
        String encryptionPassword = "";
        String encryptedPassword = PreferenceHelper.getStringPreference(context, "encryption_password");
        if (!TextUtils.isEmpty(encryptedPassword)) {
            try {
                encryptionPassword = CryptoHelper.decryptData(encryptedPassword);
            } catch (Exception ex) {
                LogHelper.logError(context, "Could not decrypt password", ex);
            }
        }
        return encryptionPassword;
    }

    // Combines the folder search with the stored archive name; the search may reset archive state
    // along the way.
    public BackupFile getExistingArchiveBackupFile(Context context, String dataType) {
        String folderPath = findFolderWithExistingArchiveBackup(context, dataType);
        String fileName = getExistingArchiveFileName(context, dataType);
        return new BackupFile(folderPath, fileName);
    }

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // This and the two methods after it use a single-document lookup for content URIs and
    // java.io.File otherwise, and turn any exception into a logged default of 0 or null.
    public long getFileLastModified(Context context, String filePath) {
        long fileLastModified = 0;
        try {
            if (filePath.startsWith(CONTENT_PROVIDER_URI_PREFIX)) {
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(filePath));
                fileLastModified = documentFile.lastModified();
            } else {
                File localFile = new File(filePath);
                fileLastModified = localFile.lastModified();
            }
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not find file last modified", ex);
        }
        return fileLastModified;
    }

    public String getFileName(Context context, String filePath) {
        String fileName = null;
        try {
            if (filePath.startsWith(CONTENT_PROVIDER_URI_PREFIX)) {
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(filePath));
                fileName = documentFile.getName();
            } else {
                File localFile = new File(filePath);
                fileName = localFile.getName();
            }
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not find file name", ex);
        }
        return fileName;
    }

    public long getFileSizeBytes(Context context, String filePath) {
        long fileSizeBytes = 0;
        try {
            if (filePath.startsWith(CONTENT_PROVIDER_URI_PREFIX)) {
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(filePath));
                fileSizeBytes = documentFile.length();
            } else {
                File localFile = new File(filePath);
                fileSizeBytes = localFile.length();
            }
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not find file size", ex);
        }
        return fileSizeBytes;
    }

    // The compression setting alone decides between ".xml.zip" and ".xml", so every name built
    // from it follows the current preference.
    public static String getFileNameSuffix(Context context) {
        return PreferenceHelper.getBooleanPreference(context, "compression_enabled") ? COMPRESSED_FILE_NAME_SUFFIX : XML_FILE_NAME_SUFFIX;
    }

    // For a content URI, combines the provider's folder name with a readable form of the URI's
    // last segment. Example: a tail "/primary%3ABackups" decodes to "/primary:Backups", the colon
    // becomes "/", and with a document name "Backups" the result is "Backups (/primary/Backups)".
    // File-system paths and empty input are returned as given.
    public String getFolderDisplayName(Context context, String folderPath) {
        if (TextUtils.isEmpty(folderPath)) {
            return "";
        }

        if (folderPath.startsWith(CONTENT_PROVIDER_URI_PREFIX)) {
            String displayName = null;

            // Try loading the display name from the DocumentFile
            try {
                DocumentFile documentFolder = DocumentFile.fromTreeUri(context, Uri.parse(folderPath));
                if (documentFolder != null && documentFolder.exists()) {
                    displayName = documentFolder.getName();
                }
            } catch (Exception ex) {
                LogHelper.logError(context, "Could not load folder name", ex);
            }

            int lastIndexOfSlash = folderPath.lastIndexOf('/');
            if (lastIndexOfSlash > 0) {
                // The substring keeps the leading slash, which is why decoded names begin with
                // "/".
                String pathDisplayName = folderPath.substring(lastIndexOfSlash);

                try {
                    pathDisplayName = URLDecoder.decode(pathDisplayName, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    LogHelper.logError(context, "Couldn't decode Url " + pathDisplayName, ex);
                }

                // Get rid of weird characters like : which shows up in some cases
                pathDisplayName = pathDisplayName.replace(":", "/");

                if (TextUtils.isEmpty(displayName)) {
                    displayName = pathDisplayName;
                } else {
                    displayName += " (" + pathDisplayName + ")";
                }
            } else if (!TextUtils.isEmpty(displayName)) {
                displayName += " (" + folderPath + ")";
            }

            if (!TextUtils.isEmpty(displayName)) {
                return displayName;
            } else {
                return folderPath;
            }
        } else {
            return folderPath;
        }
    }

    public String getFolderForCreatingBackup(Context context) {
        return getFolderForCreatingBackup(context, PreferenceHelper.getBooleanPreference(context, "keep_backups_locally"));
    }

    // Uses the configured backup folder only when a local backup is wanted or a folder was set,
    // and storage permission for that folder is granted; otherwise StorageHelper picks the
    // location with the most space.
    public String getFolderForCreatingBackup(Context context, boolean localBackup) {
        String targetFolder;
        if ((localBackup || !TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, "backup_folder")))
                && PermissionManager.checkPermissionsForLocalStorage(context, BackupFileHelper.Instance().getBackupFolder(context))) {
            targetFolder = getBackupFolder(context);
        } else {
            targetFolder = StorageHelper.findLocationWithMostSpace(context);
        }
        return targetFolder;
    }

    @Override
    public String getFolderForDisplay(Context context, String folderId, String account) {
        return getFolderDisplayName(context, folderId);
    }

    @Override
    public BackupFolder getInitialFolder(Context context) {
        // With no configured folder, the folder of the last backup is offered if a backup date is
        // stored, else the internal default; a trailing slash is added for file-system paths.
        String backupFolder = PreferenceHelper.getStringPreference(context, "backup_folder");
        if (TextUtils.isEmpty(backupFolder)) {
            if (PreferenceHelper.getLongPreference(context, "last_backup_date") > 0) {
                backupFolder = getLastUsedBackupFolder(context);
            } else {
                backupFolder = getDefaultBackupFolder(context);
            }
        }
        if (!backupFolder.endsWith("/") && !backupFolder.startsWith(CONTENT_PROVIDER_URI_PREFIX)) {
            backupFolder += "/";
        }
        return new BackupFolder(backupFolder, backupFolder);
    }

    // Returns the stored last-used folder, falling back to the folder a new backup would be
    // created in.
    public String getLastUsedBackupFolder(Context context) {
        String backupFolder = PreferenceHelper.getStringPreference(context, "last_used_backup_folder");
        if (!TextUtils.isEmpty(backupFolder)) {
            return backupFolder;
        }
        return getFolderForCreatingBackup(context);
    }

    public BackupFolder getLocalBackupFolderForRestore(Context context) {
        String backupFolder;
        // A missing keep_backups_locally setting counts as true here, so the configured folder is
        // used.
        if (PreferenceHelper.getBooleanPreference(context, "keep_backups_locally", true)) {
            backupFolder = getBackupFolder(context);
        } else {
            backupFolder = getLastUsedBackupFolder(context);
        }
        return new BackupFolder(backupFolder, backupFolder);
    }

    // Only the ".zip" ending matters, so ".xml.zip" names get "application/zip" and everything
    // else "text/xml".
    public static String getMimeTypeFromFileName(String fileName) {
        return fileName.endsWith(BackupFileHelper.ZIP_FILE_NAME_SUFFIX) ? "application/zip" : "text/xml";
    }

    // Prefixes "new_" before the collision search, so a free "new_sms.xml" is used directly and a
    // taken one becomes "new_new_sms.xml" on the next attempt.
    public String getNewArchiveBackupFileName(Context context, String dataType) {
        String fileName = COLLISION_PREFIX + getBackupArchiveFileName(context, dataType);
        return getAvailableFileName(context, getBackupFolder(context), fileName);
    }

    // Builds "sms-" or "calls-" plus the current time in the preferred date format, or the app
    // default, and a suffix; xmlFileNameSuffix forces plain ".xml" regardless of compression. Any
    // dataType other than "calls" gets "sms".
    public static String getNewBackupFileName(Context context, String dataType, boolean xmlFileNameSuffix) {
        String dateFormat = PreferenceHelper.getStringPreference(context, "filename_date_format");
        if (TextUtils.isEmpty(dateFormat)) {
            dateFormat = context.getString(R.string.default_date_format);
        }
        return ("calls".equals(dataType) ? "calls" : "sms")
                + "-" + new SimpleDateFormat(dateFormat, Locale.US).format(new Date()) + (xmlFileNameSuffix ? XML_FILE_NAME_SUFFIX : getFileNameSuffix(context));
    }

    public List<BackupFile> getSelectedFiles() {
        return mSelectedFiles;
    }

    public static String getTemporaryFileName(Context context) {
        return TEMPORARY_FILE_NAME_PREFIX + getFileNameSuffix(context);
    }

    // Keeps ".xml.zip" when the final name is compressed and uses ".xml" for anything else.
    public static String getTemporaryFileName(String finalFileName) {
        return TEMPORARY_FILE_NAME_PREFIX + (finalFileName.endsWith(BackupFileHelper.COMPRESSED_FILE_NAME_SUFFIX) ? BackupFileHelper.COMPRESSED_FILE_NAME_SUFFIX : BackupFileHelper.XML_FILE_NAME_SUFFIX);
    }

    // Case-sensitive, and a lone ".zip" file is not a supported backup name.
    public static boolean hasSupportedFilenameSuffix(String fileName) {
        return fileName.endsWith(BackupFileHelper.XML_FILE_NAME_SUFFIX)
                || fileName.endsWith(BackupFileHelper.COMPRESSED_FILE_NAME_SUFFIX);
    }

    // An empty or null filter matches every mode. Otherwise matching is by substring: a backupMode
    // containing "calls" matches when the set has "calls", and likewise for "sms".
    public static boolean matchesBackupModes(String backupMode, Set<String> backupModes) {
        if (backupModes == null || backupModes.isEmpty()) {
            return true;
        }
        return (backupModes.contains("calls") && backupMode.contains("calls"))
                || (backupModes.contains("sms") && backupMode.contains("sms"));
    }

    // Must run before getProbableFoldersWithBackups or getLegacyDefaultBackupFolder so they have a
    // folder name to use.
    public void initialize(String defaultBackupFolder) {
        mDefaultBackupFolderName = defaultBackupFolder;
    }

    public boolean isCancelRequested() {
        return mCancelDownload;
    }

    @Override
    public boolean isFolderCreationSupported() {
        return false;
    }

    @Override
    public String getProviderName(Context context) {
        return context.getString(R.string.local);
    }

    // Unlike copyFile this overwrites: an existing target with the same name is deleted first. The
    // source is deleted only after copyFileContents returns, so a copy failure throws before the
    // source is touched. Returns false when the document target cannot be created or the existing
    // file-system target cannot be deleted.
    public static boolean moveFile(Context context, BackupFile backupFile, String targetFolderPath) throws IOException {
        String originalFileName = backupFile.getFileName();
        if (pathUsesDocumentProvider(targetFolderPath)) {
            DocumentFile folderDocumentFile = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, targetFolderPath);
            DocumentFile existingTargetFile = folderDocumentFile.findFile(originalFileName);
            if (existingTargetFile != null && existingTargetFile.exists()) {
                existingTargetFile.delete();
            }

            DocumentFile documentFile = folderDocumentFile.createFile(getMimeTypeFromFileName(originalFileName), originalFileName);
            if (documentFile == null) {
                LogHelper.logError(context, "Could not create target file to move " + originalFileName + " to " + targetFolderPath);
                return false;
            }

            BackupFileHelper.Instance().copyFileContents(context, backupFile.getFullPath(), documentFile.getUri().toString());
        } else {
            // We're using direct file paths - the simpler process
            File targetFile = new File(targetFolderPath + "/" + originalFileName);
            if (targetFile.exists()) {
                if (!targetFile.delete()) {
                    LogHelper.logError(context, "Could not delete target file to move " + originalFileName + " to " + targetFolderPath);
                    return false;
                }
            }
            BackupFileHelper.Instance().copyFileContents(context, backupFile.getFullPath(), targetFile.getAbsolutePath());
        }
        BackupFileHelper.Instance().deleteFile(context, backupFile.getFullPath());
        return true;
    }

    // Moves every supported file except cloud-only ones and those whose target can't be prepared,
    // which stay in the source. An existing target is renamed with "old_" prefixes until the name
    // is free: "sms.xml" becomes "old_sms.xml", or "old_old_sms.xml" if that is taken. Each source is deleted after its copy.
    // Pending upload entries are repointed in memory and saved once, only after the loop completes
    // and only if something changed.
    public void moveFolderAndUpdateQueues(Context context, String sourceFolderPath, String targetFolderPath) throws IOException {
        List<BackupFile> allBackupFiles = getFilesInFolder(context, sourceFolderPath);
        LogHelper.logDebug("Moving " + allBackupFiles.size() + " files");
        List<UploadQueueItem> pendingQueue = PendingUploadWorker.getCurrentQueue(context);
        List<LocalBackupItem> currentCloudOnlyBackups = BackupProcessor.getCurrentCloudOnlyBackups(context);
        boolean queueEmpty = pendingQueue.isEmpty();
        boolean cloudBackupsEmpty = currentCloudOnlyBackups.isEmpty();
        boolean updateQueue = false;

        if (pathUsesDocumentProvider(targetFolderPath)) {
            DocumentFile folderDocumentFile = getDocumentFileFromTreeUri(context, targetFolderPath);
            for (BackupFile backupFile : allBackupFiles) {
                String sourceFilePath = backupFile.getFullPath();

                // Checking the empty flag first avoids scanning the cloud-only list for every file
                // when it has no entries.
                if (!cloudBackupsEmpty && fileIsInCloudOnlyBackups(sourceFilePath, currentCloudOnlyBackups)) {
                    LogHelper.logDebug("Skipping cloud only backup file " + sourceFilePath);
                    continue;
                }

                DocumentFile existingTargetFile = folderDocumentFile.findFile(backupFile.getFileName());
                if (existingTargetFile != null && existingTargetFile.exists()) {
                    String originalTargetName = existingTargetFile.getName();
                    String newTargetName;
                    do {
                        newTargetName = "old_" + originalTargetName;
                        DocumentFile existingNewTargetName = folderDocumentFile.findFile(newTargetName);
                        if (existingNewTargetName == null || !existingNewTargetName.exists()) {
                            break;
                        }
                        originalTargetName = newTargetName;
                    } while (true);
                    // Rename
                    LogHelper.logDebug("Renaming existing file " + existingTargetFile.getName() + " to " + newTargetName);
                    existingTargetFile.renameTo(newTargetName);
                }

                DocumentFile documentFile = folderDocumentFile.createFile(getMimeTypeFromFileName(backupFile.getFileName()), backupFile.getFileName());
                if (documentFile == null) {
                    LogHelper.logError(context, "Could not create target file to move " + backupFile.getFileName() + " to " + targetFolderPath);
                    continue;
                }

                String targetFilePath = documentFile.getUri().toString();
                copyFileContents(context, sourceFilePath, targetFilePath);
                if (!queueEmpty && updatePendingQueue(context, sourceFilePath, targetFilePath, pendingQueue)) {
                    updateQueue = true;
                }

                // copyFileContents throws on failure, which ends the whole move with the remaining
                // files still in the source folder.
                deleteFile(context, sourceFilePath);
            }
        } else {
            // We're using direct file paths - the simpler process
            for (BackupFile backupFile : allBackupFiles) {
                String sourceFilePath = backupFile.getFullPath();

                if (!cloudBackupsEmpty && fileIsInCloudOnlyBackups(sourceFilePath, currentCloudOnlyBackups)) {
                    LogHelper.logDebug("Skipping cloud only backup file " + sourceFilePath);
                    continue;
                }

                File targetFile = new File(targetFolderPath + "/" + backupFile.getFileName());
                if (targetFile.exists()) {
                    String originalTargetName = targetFile.getName();
                    String newTargetName;
                    do {
                        newTargetName = "old_" + originalTargetName;
                        File existingNewTargetName = new File(targetFolderPath + "/" + newTargetName);
                        if (!existingNewTargetName.exists()) {
                            break;
                        }
                        originalTargetName = newTargetName;
                    } while (true);

                    // Rename
                    LogHelper.logDebug("Renaming existing file " + targetFile.getName() + " to " + newTargetName);
                    // A failed rename leaves both files untouched and this source file unmoved.
                    if (!targetFile.renameTo(new File(targetFolderPath + "/" + newTargetName))) {
                        LogHelper.logError(context, "Renaming failed");
                        continue;
                    }
                }
                String targetFilePath = targetFile.getAbsolutePath();
                copyFileContents(context, sourceFilePath, targetFilePath);
                if (!queueEmpty && updatePendingQueue(context, sourceFilePath, targetFilePath, pendingQueue)) {
                    updateQueue = true;
                }

                deleteFile(context, sourceFilePath);
            }
        }

        if (updateQueue) {
            PendingUploadWorker.updateQueue(context, pendingQueue);
        }
    }

    // True only for an enabled type whose archive file exists although archive mode was never
    // used, meaning the file comes from earlier backups.
    public boolean oldArchiveBackupFileFound(Context context, String dataType) {
        String backupModePropertyKey = dataType.equals("calls") ? "backup_call_logs" : "backup_text_messages";
        if (PreferenceHelper.getBooleanPreference(context, backupModePropertyKey)) {
            BackupFile backupFile = getExistingArchiveBackupFile(context, dataType);

            if (!BackupProcessor.haveBackedUpInArchiveModeBefore(context, dataType) && backupExists(context, backupFile)) {
                // An archive file from earlier backups is found in the folder
                return true;
            }
        }
        return false;
    }

    // Empty or null paths count as file-system paths.
    public static boolean pathUsesDocumentProvider(String path) {
        return !TextUtils.isEmpty(path) && path.startsWith(CONTENT_PROVIDER_URI_PREFIX);
    }

    public void resetCancelFlag() {
        mCancelDownload = false;
    }

    // Parses header text to classify the file. The first "smses" or "calls" start tag sets the
    // type, the record count from "count" when it is a non-negative integer, and the date from
    // "backup_date", then returns true. A wrong password or invalid zip is recorded on the file.
    // Up to three other start tags may come first; a fourth, the end of the text or any parse
    // error marks the file invalid.
    public boolean setFileDetails(Context context, BackupFile backupFile, String encryptionPassword) {
        try {
            XmlPullParser parser = new KXmlParser();
            String fileHeaders;
            try {
                fileHeaders = readFileHeaders(context, backupFile, encryptionPassword);
                // The parser sees at most the first 501 characters, so the root tag must appear
                // early; reaching the cut end first leads to the invalid result below.
                parser.setInput(new StringReader(fileHeaders));
            } catch (IncorrectEncryptionPasswordException ex) {
                backupFile.setWrongPassword(true);
                backupFile.setRecordsCountForDisplay(context.getString(R.string.wrong_password));
                return false;
            } catch (InvalidZipFileException ex) {
                backupFile.setValid(false);
                backupFile.setRecordsCountForDisplay(context.getString(R.string.invalid_file));
                return false;
            }

            int eventType = parser.getEventType();
            int headerCount = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("smses")) {
                            backupFile.setHasMessages();
                            String recordCountStr = parser.getAttributeValue("", "count");
                            int recordCount = -1;
                            if (!TextUtils.isEmpty(recordCountStr)) {
                                try {
                                    recordCount = Integer.parseInt(recordCountStr);
                                } catch (NumberFormatException ex) {
                                    // catch so we don't stop reading files, just couldn't get the number of SMS
                                    LogHelper.logDebug("Could not parse count to an integer: " + recordCountStr);
                                }
                            }

                            if (recordCount >= 0) {
                                backupFile.updateRecordCount(context, recordCount);
                            }

                            String backupDateStr = parser.getAttributeValue("", "backup_date");
                            if (!TextUtils.isEmpty(backupDateStr)) {
                                try {
                                    long backupDate = Long.parseLong(backupDateStr);
                                    backupFile.setBackupDate(backupDate);
                                } catch (NumberFormatException ex) {
                                    // catch so we don't stop reading files, just couldn't get the backup timestamp
                                    LogHelper.logDebug("Could not parse backup date: " + backupDateStr);
                                }
                            }
                            return true;
                        } else if (tagName.equalsIgnoreCase("calls")) {
                            backupFile.setHasCalls();
                            String recordCountStr = parser.getAttributeValue("", "count");
                            int recordCount = -1;
                            if (!TextUtils.isEmpty(recordCountStr)) {
                                try {
                                    recordCount = Integer.parseInt(recordCountStr);
                                } catch (NumberFormatException ex) {
                                    // catch so we don't stop reading files, just couldn't get the number of Calls
                                    LogHelper.logDebug("Could not parse calls count to an integer: " + recordCountStr);
                                }
                            }

                            if (recordCount >= 0) {
                                backupFile.updateRecordCount(context, recordCount);
                            }

                            String backupDateStr = parser.getAttributeValue("", "backup_date");
                            if (!TextUtils.isEmpty(backupDateStr)) {
                                try {
                                    long backupDate = Long.parseLong(backupDateStr);
                                    backupFile.setBackupDate(backupDate);
                                } catch (NumberFormatException ex) {
                                    // catch so we don't stop reading files, just couldn't get the backup timestamp
                                    LogHelper.logDebug("Could not parse backup date: " + backupDateStr);
                                }
                            }
                            return true;
                        }

                        // headerCount holds the non-matching start tags already seen, so this
                        // check fails on the fourth one.
                        if (headerCount > 2) {
                            backupFile.setValid(false);
                            backupFile.setRecordsCountForDisplay(context.getString(R.string.invalid_file));
                            return false;
                        }
                        headerCount++;
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception ex) {
            LogHelper.logError(context, "Couldn't get file Count", ex);
        }
        backupFile.setValid(false);
        backupFile.setRecordsCountForDisplay(context.getString(R.string.invalid_file));
        return false;
    }

    public void setSelectedFiles(List<BackupFile> selectedFiles) {
        mSelectedFiles = selectedFiles;
    }

    // Replaces an existing backup with a new one. Example: existing "sms.xml" is renamed to
    // "sms.xml.old", the new file takes the name "sms.xml", and "sms.xml.old" is deleted. A
    // leftover ".old" file is removed first so the first rename has a free name. renameFile only
    // logs failures, so later steps run even if a rename did not happen.
    public void swapFiles(Context context, BackupFile newBackupFile, BackupFile existingBackupFile) throws IOException {
        // 1. Rename backup file to <backup>.old
        String renamedOldBackupFileName = existingBackupFile.getFileName() + ".old";
        BackupFile renamedOldBackupFile = new BackupFile(existingBackupFile.getFolder(), renamedOldBackupFileName);
        String filePathOldFile = renamedOldBackupFile.getFullPath();
        if (backupExists(context, renamedOldBackupFile)) {
            // Doesn't really matter, as long as no old files remain
            if (!deleteFile(context, filePathOldFile)) {
                LogHelper.logWarn("Failed to delete renamedOldBackupFile " + filePathOldFile);
            }
        }
        renameFile(context, existingBackupFile, renamedOldBackupFileName);

        // 2. Rename new file to <backup>
        renameFile(context, newBackupFile, existingBackupFile.getFileName());

        // 3. Delete the <backup>.old file
        deleteFile(context, filePathOldFile);
    }

    // Plain 1 KB chunk copy; closing is left to the caller.
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }

    // Copies raw bytes from source to target. On success both streams are closed in order and set
    // to null so the finally block does nothing; on an IOException the error is logged and
    // rethrown, after the finally block closes whatever is still open.
    private void copyFileContents(Context context, String sourceFilePath, String targetFilePath) throws IOException {
        LogHelper.logDebug("Copying " + sourceFilePath + " to " + targetFilePath);

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = createNormalInputStream(context, sourceFilePath);
            outputStream = createOutputStream(context, targetFilePath);

            copyFile(inputStream, outputStream);
            inputStream.close();
            inputStream = null;
            outputStream.flush();
            outputStream.close();
            outputStream = null;
        } catch (IOException ex) {
            LogHelper.logError(context, "File copy failed", ex);
            throw ex;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ex) {
                LogHelper.logError(context, "Could not close stream", ex);
            }
        }
    }

    // Exact string match on the full path, so the same file reached through a different path form
    // is not recognised.
    private boolean fileIsInCloudOnlyBackups(String sourceFilePath, List<LocalBackupItem> cloudOnlyBackupItems) {
        for (LocalBackupItem backupItem : cloudOnlyBackupItems) {
            if (backupItem.getFilePath().equals(sourceFilePath)) {
                return true;
            }
        }
        return false;
    }

    // Accepts a path only when a file exists there with the given length and last-modified time;
    // otherwise returns null.
    private String findFilePath(String path, long fileLength, long fileLastModified) {
        File existingFile = new File(path);
        if (existingFile.exists() && existingFile.length() == fileLength && existingFile.lastModified() == fileLastModified) {
            return existingFile.getAbsolutePath();
        }
        return null;
    }

    // Starts from the default-folder listing and adds cloud-only items not already in it, as
    // judged by BackupFile equality. Those items are checked with java.io.File and skipped when
    // absent; added ones carry the stored date and mode and the file's current size, but no parsed
    // header details.
    private List<BackupFile> getAllBackupFiles(Context context) {
        BackupFileListResult backupFilesResult = getBackupFilesInDefaultFolder(context, false);
        List<BackupFile> allBackupFiles = new ArrayList<>(backupFilesResult.Files);
        List<LocalBackupItem> cloudOnlyBackups = BackupProcessor.getCurrentCloudOnlyBackups(context);
        if (cloudOnlyBackups != null && !cloudOnlyBackups.isEmpty()) {
            LogHelper.logDebug("Found cloud only backups, making sure we add them to the list");
            int count = 0;
            for (LocalBackupItem localBackupItem : cloudOnlyBackups) {
                String filePath = localBackupItem.getFilePath();
                // Takes the text after the last "/" as the name; a path without a slash is used
                // whole because lastIndexOf gives -1.
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                BackupFile backupFile = new BackupFile(localBackupItem.getFolder(), fileName);
                if (allBackupFiles.contains(backupFile)) {
                    LogHelper.logDebug(String.format(Locale.US, "Skipping file %s because it is already in the list", fileName));
                } else {
                    File localFile = new File(localBackupItem.getFilePath());
                    if (!localFile.exists()) {
                        LogHelper.logDebug("File doesn't exists, skipping: " + localBackupItem.getFilePath());
                        continue;
                    }
                    backupFile.setBackupDate(localBackupItem.getDate());
                    backupFile.setSize(localFile.length());
                    backupFile.setBackupMode(localBackupItem.getBackupMode());
                    allBackupFiles.add(backupFile);
                    count++;
                }
            }
            LogHelper.logDebug(String.format(Locale.US, "Done looking for cloud only files, found %d additional file(s)", count));
        }
        return allBackupFiles;
    }

    // Lists the supported backup files of one folder by name only, with no header parsing or
    // sizes, for the move routine.
    private List<BackupFile> getFilesInFolder(Context context, String folderPath) {
        List<BackupFile> files = new ArrayList<>();
        if (pathUsesDocumentProvider(folderPath)) {
            DocumentFile documentFolder = getDocumentFileFromTreeUri(context, folderPath);
            DocumentFile[] targetFolderFiles = documentFolder.listFiles();

            for (DocumentFile file : targetFolderFiles) {
                if (file.isFile() && hasSupportedFilenameSuffix(file.getName())) {
                    files.add(new BackupFile(folderPath, file.getName()));
                }
            }
        } else {
            new File(folderPath).listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isFile() && hasSupportedFilenameSuffix(pathname.getName())) {
                        files.add(new BackupFile(folderPath, pathname.getName()));
                    }
                    return false; // we don't care about the return value
                }
            });
        }
        return files;
    }

    // Collects folders named like the default backup folder, ignoring case, one level inside each
    // subfolder of the external storage root and inside each "/mnt" entry whose name contains
    // "sdcard". The filters serve only to collect entries; the arrays listFiles returns are not
    // used.
    private List<File> getProbableFoldersWithBackups() {
        final List<File> backupFolders = new ArrayList<>();
        final File sdcardFolder = new File(getExternalStorageDirectory());
        List<File> sdcardSubFolders = new ArrayList<>();

        sdcardFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    sdcardSubFolders.add(pathname);
                }
                return true;
            }
        });

        final List<File> mntSubFolders = new ArrayList<>();
        final File mntFolder = new File("/mnt");
        mntFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                LogHelper.logDebug("Looking for files in Folder: " + pathname.getName());
                if (pathname.isDirectory() && pathname.getName().toLowerCase(Locale.US).contains("sdcard")) {
                    mntSubFolders.add(pathname);
                }
                return true;
            }
        });

        List<File> allLikelyFolders = new ArrayList<>();
        final List<File> likelyFolders = allLikelyFolders;

        if (sdcardSubFolders.size() > 0) {
            likelyFolders.addAll(sdcardSubFolders);
        }

        if (mntSubFolders.size() > 0) {
            likelyFolders.addAll(mntSubFolders);
        }

        if (likelyFolders.size() > 0) {
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isDirectory() && pathname.getName().equalsIgnoreCase(mDefaultBackupFolderName)) {
                        backupFolders.add(pathname);
                        return true;
                    }
                    return false;
                }
            };

            for (int i = 0; i < likelyFolders.size(); i++) {
                File folder = likelyFolders.get(i);
                folder.listFiles(filter);
            }
        }
        return backupFolders;
    }

    // Reads one byte at a time and appends each as one char, stopping at end of stream or once the
    // text exceeds 500 characters, so multi-byte characters arrive split. Read errors are logged
    // and whatever was read is returned; the stream is always closed.
    private String readFileHeaders(InputStream inputStream, Context context) {
        int count;
        StringBuilder builder = new StringBuilder();
        try {
            while ((count = inputStream.read()) != -1) {
                builder.append((char) count);
                if (builder.length() > HEADER_FILE_SIZE_MAX_LENGTH) {
                    break;
                }
            }
        } catch (Exception e) {
            LogHelper.logError(context, "Couldn't read file headers", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // Do not care
                }
            }
        }
        return builder.toString();
    }

    // Password and zip exceptions pass through so setFileDetails can tag the file; any other
    // failure is logged and an empty string is returned.
    private String readFileHeaders(Context context, BackupFile backupFile, String encryptionPassword) throws IncorrectEncryptionPasswordException, InvalidZipFileException {
        try {
            InputStream activeInputStream = createInputStream(context, backupFile.getFileName(), backupFile.getFullPath(), encryptionPassword);
            return readFileHeaders(activeInputStream, context);
        } catch (IncorrectEncryptionPasswordException | InvalidZipFileException ex) {
            throw ex;
        } catch (Exception e) {
            LogHelper.logError(context, "Couldn't read file headers", e);
        }
        return "";
    }

    // Renames within the same folder. For file-system paths the new path is the folder string plus
    // the name with no separator added, so the folder must end in "/", as getBackupFolder
    // guarantees. Failures are logged, not thrown.
    private void renameFile(Context context, BackupFile file, String newFileName) throws IOException {
        String filePath = file.getFullPath();
        LogHelper.logDebug("Renaming " + filePath + " to " + newFileName);
        if (pathUsesDocumentProvider(filePath)) {
            DocumentFile folderDocumentFile = getDocumentFileFromTreeUri(context, file.getFolder());
            DocumentFile documentFile = folderDocumentFile.findFile(file.getFileName());
            if (documentFile != null && documentFile.exists() && !documentFile.renameTo(newFileName)) {
                LogHelper.logWarn("Failed to rename " + filePath + " to " + newFileName);
            }
        } else {
            File localFile = new File(filePath);
            File localNewFile = new File(file.getFolder() + newFileName);
            if (!localFile.renameTo(localNewFile.getAbsoluteFile())) {
                LogHelper.logWarn("Failed to rename " + filePath + " to " + newFileName);
            }
        }
    }

    // Marks the file as local and optionally refreshes its size from storage before parsing; the
    // listing calls pass false because the size was already taken from the directory entry.
    private boolean setFileDetails(Context context, BackupFile backupFile, boolean getSizeFromFile, String encryptionPassword) {
        backupFile.setBackupLocation("Local");
        if (getSizeFromFile) {
            backupFile.setSize(getFileSizeBytes(context, backupFile.getFullPath()));
        }
        return setFileDetails(context, backupFile, encryptionPassword);
    }

    // Rewrites every queue entry whose path equals the source, changing the shared list in place,
    // and reports whether any entry changed.
    private boolean updatePendingQueue(Context context, String sourceFilePath, String targetFilePath, List<UploadQueueItem> pendingQueue) {
        boolean itemUpdated = false;
        for (UploadQueueItem item : pendingQueue) {
            if (item.getFilePath().equals(sourceFilePath)) {
                item.setFilePath(targetFilePath);
                itemUpdated = true;
            }
        }
        return itemUpdated;
    }

    // Builds a path for a temporary attachment in the attachment folder from the prefix, the
    // current time in the default date format and the given suffix. The file itself is not created
    // here; the path is remembered for deleteAttachmentFiles.
    File getTempFile(Context context, String fileNameSuffix) {
        String dateFormatFromPrefs = context.getString(R.string.default_date_format);
        File tempFolder = TemporaryFileHelper.getAttachmentFolder(context);
        File tempFile = new File(tempFolder, ATTACHMENT_PREFIX + new SimpleDateFormat(dateFormatFromPrefs, Locale.US).format(new Date()) + fileNameSuffix);
        BackupFileHelper.mTempAttachmentFiles.add(tempFile);
        return tempFile;
    }

    // Totals filled in by getBackupFileUsage, which writes the private fields directly.
    public static class BackupFileUsage {
        private int mNumFiles;
        private long mTotalBytes;

        public int getNumFiles() {
            return mNumFiles;
        }

        public long getTotalBytes() {
            return mTotalBytes;
        }
    }
}
