/*
 * Turns a URI handed to the app into a BackupFile on a background thread. For "content" URIs it
 * queries the display name and size, picks a temporary storage location with room for that size,
 * and streams the data there. The first bytes are read ahead to decide whether the content is a
 * zip and then pushed back, so the copy still starts at byte 0. Any other scheme is taken as a
 * filesystem path and described in place without copying. The holder is told before the work
 * starts and gets the result, or null, afterwards; a cancelled or failed copy has its partial file
 * deleted.
 */
package com.mirazo.SMSBackupRestore.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.TemporaryFileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Locale;

public class ProcessIntentDataUriTask extends AsyncTask<Uri, Void, BackupFile>
{
    /**
     * 64 KiB per read and write in copyToFile.
     */
    private static final int COPY_BUFFER_SIZE = (1024 * 64);

    /**
     * May be null: the pre and post callbacks are then skipped, and content URIs yield null
     * because no Context is available.
     */
    private final ITaskHolder mTaskHolder;

    /**
     * onPreProcessIntentDataUriTaskExecute runs before the background work and
     * onDataIntentUriProcessed after it. setTemporaryFileDownloaded is called from the background
     * thread, and only after a content copy succeeds.
     */
    public interface ITaskHolder
    {
        Context getHolderContext();
        void onPreProcessIntentDataUriTaskExecute();
        void onDataIntentUriProcessed(BackupFile file);
        void setTemporaryFileDownloaded();
    }

    /**
     * Left with a null name and a size of 0 when the query returns no row or throws. The size also
     * stays 0 when the provider reports it as null.
     */
    private static class ContentDetails
    {
        private String mName;
        private long mSize;
    }

    public ProcessIntentDataUriTask(ITaskHolder taskHolder)
    {
        mTaskHolder = taskHolder;
    }

    @Override
    protected BackupFile doInBackground(Uri... params)
    {
        // Only the first URI is used. A null URI, or a path whose parent is null, gives a null
        // result.
        Uri dataIntentUri = params[0];
        BackupFile backupFile = null;

        if (dataIntentUri != null)
        {
            // Content URIs have no usable path, so their data must be copied before a BackupFile
            // can point at it.
            if ("content".equals(dataIntentUri.getScheme()))
            {
                // Content has to be copied to temporary folder before we can use.
                backupFile = retrieveContent(dataIntentUri);
            }
            else
            {
                // Setup the file from path
                File sourceFile = new File(dataIntentUri.getPath());
                File parentFile = sourceFile.getParentFile();

                if (parentFile != null)
                {
                    String fileFolder = parentFile.getPath();
                    backupFile = new BackupFile(fileFolder, sourceFile.getName());
                    // File.length() and lastModified() return 0 for a path that does not exist, so
                    // no error is raised here.
                    backupFile.setSize(sourceFile.length());
                    backupFile.setLastModified(sourceFile.lastModified());
                }
            }
        }

        return backupFile;
    }

    @Override
    protected void onPostExecute(BackupFile file)
    {
        super.onPostExecute(file);

        if (mTaskHolder != null)
        {
            // Runs on the UI thread. A null file tells the holder that processing failed.
            mTaskHolder.onDataIntentUriProcessed(file);
        }
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        if (mTaskHolder != null)
        {
            mTaskHolder.onPreProcessIntentDataUriTaskExecute();
        }
    }

    private ContentDetails getContentDetails(ContentResolver contentResolver, Uri dataIntentUri)
    {
        Cursor cursor = null;
        ContentDetails details = new ContentDetails();

        try
        {
            // The projection order fixes the column indexes used below: 0 is the name and 1 is the
            // size.
            String[] queryProjection = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            cursor = contentResolver.query(dataIntentUri, queryProjection, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                details.mName = cursor.getString(0);
                if (!cursor.isNull(1))
                {
                    details.mSize = cursor.getLong(1);
                }
            }
            else
            {
                //  The query didn't return a cursor for some reason.
                LogHelper.logDebug("Could not retrieve file name for attachment: " + dataIntentUri);
            }
        }
        catch (Exception e)
        {
            // Errors are only logged. The details keep whatever was read before the failure.
            LogHelper.logError(mTaskHolder.getHolderContext(), "Could not retrieve file name for attachment: " + dataIntentUri, e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return details;
    }

    private BackupFile retrieveContent(Uri dataIntentUri)
    {
        BackupFile result = null;
        boolean copiedSuccessfully = false;

        if (mTaskHolder == null)
        {
            LogHelper.logWarn("Can not do anything without task holder for context");
        }
        else
        {
            Context context = mTaskHolder.getHolderContext();

            if (context == null)
            {
                LogHelper.logWarn("ITaskHolder did not provide a context");
            }
            else
            {
                ContentResolver contentResolver = context.getContentResolver();

                ContentDetails details = getContentDetails(contentResolver, dataIntentUri);

                // Without a display name nothing is copied and null is returned.
                if (!TextUtils.isEmpty(details.mName))
                {
                    // An unknown size is passed as 0.
                    String storageLocation = TemporaryFileHelper.findLocationWithSpace(context, details.mSize);

                    if (storageLocation == null)
                    {
                        LogHelper.logDebug("Not enough space to copy " + details.mName + ", size: " + details.mSize);
                    }
                    else
                    {
                        // Copy the attachment to the temp files folder
                        InputStream in = null;

                        try
                        {
                            in = contentResolver.openInputStream(dataIntentUri);

                            if (in == null)
                            {
                                LogHelper.logDebug("Could not retrieve file from null attachment");
                            }
                            else
                            {
                                // The pushback capacity equals the header length, so readHeader
                                // can unread every byte it read.
                                PushbackInputStream pin = new PushbackInputStream(in, BackupFileHelper.ZIP_HEADER_LENGTH);
                                byte[] header = readHeader(pin);

                                // The zip decision combines the leading bytes, the display name
                                // and the provider's MIME type.
                                boolean isZip = BackupFileHelper.isZipContent(header,
                                        details.mName,
                                        contentResolver.getType(dataIntentUri));

                                // The received name is adjusted for the zip result, then replaced
                                // by a name that is free in the chosen folder, so an existing file
                                // is not overwritten.
                                String fileName = BackupFileHelper.fixReceivedFileName(details.mName, isZip);

                                fileName = BackupFileHelper.Instance().getAvailableFileName(context, storageLocation, fileName);

                                // result is set before copying so that a later exception still
                                // leaves a path for deletePartialCopy.
                                result = new BackupFile(storageLocation, fileName);

                                LogHelper.logDebug("Copying " + details.mName + " to " + result.getFullPath());

                                File targetFile = new File(result.getFullPath());

                                copiedSuccessfully = copyToFile(pin, targetFile);
                            }
                        }
                        catch (FileNotFoundException e)
                        {
                            LogHelper.logError(context, "Could not retrieve file from attachment, File was not found.  Make sure the directory exists.", e);
                        }
                        catch (Exception e)
                        {
                            LogHelper.logError(context, "Could not retrieve file from attachment", e);
                        }
                        finally
                        {
                            closeQuietly(in);
                        }

                        // A non-null result with copiedSuccessfully false means the copy was
                        // cancelled or threw after the target path was chosen.
                        if (result != null)
                        {
                            if (!copiedSuccessfully)
                            {
                                deletePartialCopy(context, result.getFullPath());
                                result = null;
                            }
                            else
                            {
                                // Get the size of the copied file
                                result.setSize(BackupFileHelper.Instance().getFileSizeBytes(context, result.getFullPath()));

                                LogHelper.logDebug(String.format(Locale.US, "Copied %s to %s, size: %s",
                                        details.mName,
                                        result.getFullPath(),
                                        StorageHelper.getSizeDisplay(result.getSizeBytes())));

                                // The size is measured from the written file rather than taken
                                // from the provider's reported size.
                                TemporaryFileHelper.markInUse(context, result.getFullPath());

                                // Notify task holder
                                mTaskHolder.setTemporaryFileDownloaded();
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private boolean copyToFile(InputStream in, File targetFile) throws IOException
    {
        // Returns false when cancelled. IOExceptions propagate to retrieveContent, which treats
        // them as a failed copy.
        boolean completed = false;

        try (OutputStream out = new FileOutputStream(targetFile))
        {
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1)
            {
                // Cancellation is checked after each read, so at most one extra buffer is read and
                // discarded.
                if (isCancelled())
                {
                    LogHelper.logDebug("Cancelled copying to " + targetFile.getAbsolutePath());
                    break;
                }

                out.write(buffer, 0, bytesRead);
            }

            // Checked again after the loop, because a cancellation during the last write also
            // counts as incomplete.
            completed = !isCancelled();
        }

        return completed;
    }

    /**
     * Reads up to ZIP_HEADER_LENGTH bytes and pushes them back. A stream shorter than that gives a
     * shorter array, for example 2 bytes for a 2-byte stream.
     */
    private static byte[] readHeader(PushbackInputStream pin) throws IOException
    {
        byte[] header = new byte[BackupFileHelper.ZIP_HEADER_LENGTH];
        int bytesRead = 0;

        while (bytesRead < header.length)
        {
            // A single read may return fewer bytes than asked, hence the loop.
            int count = pin.read(header, bytesRead, header.length - bytesRead);

            if (count < 0)
            {
                break;
            }
            else
            {
                bytesRead += count;
            }
        }

        // Unreading restores the stream so copyToFile writes the header bytes too.
        pin.unread(header, 0, bytesRead);

        // Trimmed to the bytes actually read, so the zip check never sees unfilled zeros.
        return Arrays.copyOf(header, bytesRead);
    }

    /**
     * A close failure is ignored, since the copy's outcome was already decided.
     */
    private static void closeQuietly(InputStream is)
    {
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * A failed delete is logged and not rethrown, so the task still returns null normally.
     */
    private void deletePartialCopy(Context context, String filePath)
    {
        try
        {
            if (BackupFileHelper.Instance().deleteFile(context, filePath))
            {
                LogHelper.logDebug("Deleted the incomplete copy " + filePath);
            }
        }
        catch (Exception e)
        {
            LogHelper.logError(context, "Could not delete the incomplete copy " + filePath, e);
        }
    }
}
