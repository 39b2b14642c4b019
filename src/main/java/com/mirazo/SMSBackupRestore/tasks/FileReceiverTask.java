/*
 * Receives a batch of backup files over a socket that the holder has already connected, running as
 * a background task that reports progress in kilobytes. The exchange runs in a fixed order. It
 * first writes the user's accept or reject flag. On accept it reads a transfer-set id, a file
 * count and a total byte count. For each file it then reads a path string and a byte length
 * followed by that many raw bytes. Finally it writes an acknowledgement string. The holder (parent
 * fragment or context) supplies the socket and receives the transfer-set id. Files go into the
 * storage location with the most space, or the default backup folder as a fallback. The result
 * pairs the saved file list with a status string.
 */
package com.mirazo.SMSBackupRestore.tasks;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.StringDef;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.tasks.FileReceiverTask.FileReceiverTaskResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("ConstantConditions")
public class FileReceiverTask extends AsyncTaskFragment<Object, Object, FileReceiverTaskResult> {

    /**
     * getClientSocket must return a connected socket before doInBackground runs; setTransferSetId
     * is called once, only when the user accepted, with the id read from the stream.
     */
    public interface IFileReceiverTaskHolder {
        void setTransferSetId(String transferSetId);

        Socket getClientSocket();
    }
    private static final String KEY_USER_ACCEPTED = "user_accepted";
    /**
     * Status strings for FileReceiverTaskResult: NO_FILES when the sender announces a count of
     * zero or less, CANCELLED when the user rejected, ERROR on any exception or failed file
     * creation, COMPLETED otherwise.
     */
    public static final String TRANSFER_ERROR = "error";
    public static final String TRANSFER_CANCELLED = "cancelled";
    public static final String TRANSFER_COMPLETED = "completed";
    public static final String TRANSFER_NO_FILES = "no_files";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TRANSFER_NO_FILES, TRANSFER_CANCELLED, TRANSFER_COMPLETED, TRANSFER_ERROR})
    public @interface FileReceiverTaskStatus {
    }

    /**
     * The file list is null for CANCELLED and ERROR results and filled for COMPLETED and NO_FILES.
     */
    public class FileReceiverTaskResult {
        private final BackupFileListResult mBackupFileListResult;
        private final String mFileReceiverTaskStatus;

        private FileReceiverTaskResult(BackupFileListResult backupFileListResult, String fileReceiverTaskStatus) {
            mBackupFileListResult = backupFileListResult;
            mFileReceiverTaskStatus = fileReceiverTaskStatus;
        }

        public BackupFileListResult getBackupFileListResult() {
            return mBackupFileListResult;
        }

        public String getFileReceiverTaskStatus() {
            return mFileReceiverTaskStatus;
        }
    }

    // Variables used for retaining state or references
    private IFileReceiverTaskHolder mFileReceiverTaskHolder;
    private boolean mUserAccepted;
    /**
     * Written with writeUTF after the last file is read, or straight after the count when no files
     * are sent.
     */
    private static final String FILES_RECEIVED_ACK = "files_received_ack";

    public FileReceiverTask() {
        // Required empty constructor
    }

    /**
     * The flag is stored in the arguments bundle, which Android restores when it recreates the
     * fragment, and is read back in onCreate.
     */
    public static FileReceiverTask newInstance(boolean userAccepted) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_USER_ACCEPTED, userAccepted);

        FileReceiverTask fileReceiverTask = new FileReceiverTask();
        fileReceiverTask.setArguments(args);
        return fileReceiverTask;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A holder parent fragment takes precedence over the context; throwing here stops the task
        // before doInBackground would dereference a null holder.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof IFileReceiverTaskHolder) {
            mFileReceiverTaskHolder = (IFileReceiverTaskHolder) parentFragment;
        } else if (context instanceof IFileReceiverTaskHolder) {
            mFileReceiverTaskHolder = (IFileReceiverTaskHolder) context;
        } else {
            throw new RuntimeException("Context must implement IFileReceiverTaskHolder");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // A bundle without the key is treated as accepted.
        mUserAccepted = args.getBoolean(KEY_USER_ACCEPTED, true);
    }

    @Override
    protected FileReceiverTaskResult doInBackground(Object... params) {
        BackupFileListResult result = new BackupFileListResult();
        Context context = getContext();
        DataInputStream inputStream = null;
        OutputStream fileOutputStream = null;
        DataOutputStream socketOutputStream = null;
        try {
            Socket clientSocket = mFileReceiverTaskHolder.getClientSocket();

            // Setup output stream to write to the socket
            socketOutputStream = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));

            // Send whether or not the user accepted this transfer
            socketOutputStream.writeBoolean(mUserAccepted);
            // The stream is buffered, so without this flush the boolean would stay in the buffer
            // and never reach the sender.
            socketOutputStream.flush();

            // If the file transfer was rejected by the user then exit, sending the rejection was enough
            if (!mUserAccepted) {
                LogHelper.logDebug("User chose to reject the file transfer");

                // The finally block still closes socketOutputStream, and closing a socket's stream
                // closes the socket itself.
                return new FileReceiverTaskResult(null, TRANSFER_CANCELLED);
            }

            // Setup an input stream to read from the socket
            LogHelper.logDebug("User chose to accept the file transfer");
            inputStream = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));

            // Get TransferSetGuid
            mFileReceiverTaskHolder.setTransferSetId(inputStream.readUTF());
            LogHelper.logDebug("Received transferSetGuid");

            // Find out how many files the sender is sending
            int filesCount = inputStream.readInt();
            LogHelper.logDebug("Sender is sending " + filesCount + " files.");
            // With a count of zero or less, the folder setup and reading loop are skipped, and the
            // ack is sent directly.
            if (filesCount > 0) {
                // Verify whether destination folder exists
                String pathWithMostSpace = StorageHelper.findLocationWithMostSpace(context);
                DocumentFile destinationFolderDocumentFile = null;
                boolean usesDocumentProvider = BackupFileHelper.pathUsesDocumentProvider(pathWithMostSpace);
                // A tree-URI folder that is missing or read-only is replaced by the default
                // folder, which is then handled as a plain file path.
                if (usesDocumentProvider) {
                    destinationFolderDocumentFile = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, pathWithMostSpace);
                    if (!destinationFolderDocumentFile.exists() || !destinationFolderDocumentFile.canWrite()) {
                        LogHelper.logError(context, "Folder " + pathWithMostSpace + " does not exist or is not writable, switching to internal storage");
                        pathWithMostSpace = BackupFileHelper.Instance().getDefaultBackupFolder(context);
                        usesDocumentProvider = false;
                    }
                }
                if (!usesDocumentProvider) {
                    File targetFolder = new File(pathWithMostSpace);
                    if (!targetFolder.exists()) {
                        // If the default folder is itself the path that could not be created, the
                        // path is left unchanged.
                        if (targetFolder.mkdirs()) {
                            LogHelper.logInfo(pathWithMostSpace + " did not exist, it was created to store the returned file");
                        } else {
                            String defaultBackupFolder = BackupFileHelper.Instance().getDefaultBackupFolder(context);
                            if (!defaultBackupFolder.equals(pathWithMostSpace)) {
                                LogHelper.logError(context, "Folder " + pathWithMostSpace + " does not exist and cannot be created, switching to internal storage");
                                targetFolder = new File(defaultBackupFolder);
                                if (!targetFolder.exists() && !targetFolder.mkdirs()) {
                                    LogHelper.logError(context, "Unable to create folder " + defaultBackupFolder + ", remote file will not be retrieved.");
                                }
                                pathWithMostSpace = defaultBackupFolder;
                            }
                        }
                    }
                }

                // A single total covers all files and is converted to kilobytes by integer
                // division, e.g. 5,000,000 bytes gives 4882.
                int totalKilobytesToReceive = (int) (inputStream.readLong() / 1024L);
                reportProgress(0, totalKilobytesToReceive);
                int bytesRead;
                long totalBytesReceived = 0;
                long startTime = System.nanoTime();

                // for each file to be received
                for (int i = 0; i < filesCount; i++) {
                    // Get the filename and file size
                    String backupFileFullPath = inputStream.readUTF();
                    long byteCountToRead = inputStream.readLong();
                    LogHelper.logDebug("Preparing to receive " + backupFileFullPath + ", size: " + byteCountToRead + " bytes...");

                    // Only the last path component of the sender's name is kept, e.g.
                    // "/a/b/sms.xml" becomes "sms.xml", and getAvailableFileName makes it unique
                    // within the destination folder.
                    BackupFile backupFile = new BackupFile(pathWithMostSpace, backupFileFullPath);
                    backupFile.setSize(byteCountToRead);

                    String receivedFileName = new File(backupFile.getFileName()).getName();
                    backupFile.setFileName(BackupFileHelper.Instance().getAvailableFileName(context, backupFile.getFolder(), receivedFileName));
                    result.Files.add(backupFile);
                    result.HasFiles = true;

                    LogHelper.logDebug("Saving file " + backupFile.getFullPath());

                    // This is checked on the current path, so after a fallback to the default
                    // folder no DocumentFile is created. A failed create aborts with ERROR and
                    // drops the files gathered so far.
                    if (BackupFileHelper.pathUsesDocumentProvider(pathWithMostSpace)) {
                        if (destinationFolderDocumentFile != null) {
                            DocumentFile createdFile = destinationFolderDocumentFile.createFile(BackupFileHelper.getMimeTypeFromFileName(backupFileFullPath), backupFile.getFileName());
                            if (createdFile == null) {
                                LogHelper.logError(context, "Could not create file to transfer " + backupFile.getFullPath());
                                return new FileReceiverTaskResult(null, TRANSFER_ERROR);
                            }
                        }
                    }
                    fileOutputStream = BackupFileHelper.Instance().createOutputStream(context, backupFile.getFullPath());

                    // Each read asks for at most the bytes still owed, so the next file's header
                    // is never consumed. For example, 2500 bytes are read as 1024, 1024 and then
                    // 452.
                    byte[] buffer = new byte[1024];
                    long bytesReceived = 0;
                    // If the stream ends early, the loop exits with bytesReceived below the
                    // announced size. The next readUTF then throws, and the transfer ends as
                    // ERROR.
                    while (byteCountToRead > 0 && (bytesRead = inputStream.read(buffer, 0, (int) Math.min(buffer.length, byteCountToRead))) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);

                        byteCountToRead -= bytesRead;
                        totalBytesReceived += bytesRead;
                        bytesReceived += bytesRead;
                        // Progress is cumulative across all files, in the same kilobyte unit as
                        // the total.
                        reportProgress((int) (totalBytesReceived / 1024L));
                    }
                    LogHelper.logDebug("Finished receiving " + bytesReceived + " bytes for " + backupFile.getFullPath());

                    fileOutputStream.close();

                    BackupFileHelper.Instance().setFileDetails(context, backupFile, null);
                }

                long endTime = System.nanoTime();
                // The elapsed time is truncated to whole seconds and clamped to at least one to
                // avoid dividing by zero, e.g. 800 ms counts as 1 s. The speed is in kilobits per
                // second, e.g. 2,097,152 bytes over 4 s gives 4096.
                long duration = Math.max(1, TimeUnit.SECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS));
                long speed = 0;
                if (duration > 0 && totalBytesReceived > 0) {
                    speed = totalBytesReceived * 8 /*bits*/ / 1024L / duration;
                }
                LogHelper.logDebug("Received " + filesCount + " files. Total " + totalBytesReceived + " bytes in " + duration + " seconds (" + speed + "kbps).");
            }
            LogHelper.logDebug("Sending Ack to sender");
            // The ack is sent whether or not any files were received.
            socketOutputStream.writeUTF(FILES_RECEIVED_ACK);
            socketOutputStream.flush();
            inputStream.close();

            // The pause delays the stream closes in finally, which also close the socket, by one
            // second after the ack is flushed.
            Thread.sleep(1000);

            String status = filesCount <= 0 ? TRANSFER_NO_FILES : TRANSFER_COMPLETED;
            result.setBackupFilesFromList();
            return new FileReceiverTaskResult(result, status);
        } catch (Exception e) {
            LogHelper.logError(context, "Transfer failed", e);
            return new FileReceiverTaskResult(null, TRANSFER_ERROR);
        } finally {
            // Closing either socket stream also closes the socket; the input stream may already be
            // closed on the success path.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logError(context, "Could not close stream", e);
                }
            }
            if (socketOutputStream != null) {
                try {
                    socketOutputStream.close();
                } catch (IOException e) {
                    LogHelper.logError(context, "Could not close socketOutputStream", e);
                }
            }
            // This covers an exception in the middle of a file, when that file's output stream was
            // never closed in the loop.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    LogHelper.logError(context, "Could not close stream", e);
                }
            }
        }
    }
}
