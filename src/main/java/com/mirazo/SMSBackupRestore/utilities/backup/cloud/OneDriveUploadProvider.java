/*
 * Pushes a stream of known length to a Graph upload session in fixed-size chunks, each sent as a
 * ChunkedUploadRequest at the offset reached so far. upload loops through four steps: check for a
 * stop, fill the buffer, hand it to uploadChunk, which retries that same byte range, then advance
 * the offset and report progress, until Graph reports the item complete. mReadSoFar is the one
 * cursor both methods share, and it only moves after a chunk succeeds.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.Context;

import com.microsoft.graph.concurrency.ChunkedUploadResponseHandler;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.UploadSession;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.extensions.ChunkedUploadRequest;
import com.microsoft.graph.requests.extensions.ChunkedUploadResult;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Uploads a stream to a Graph upload session chunk by chunk, like the SDK's ChunkedUploadProvider,
 * but it retries a failed chunk and can stop between chunks: on cancelUpload, or when Wi-Fi is
 * required (canCancel) and lost. A stop is reported to the callback's failure as a ClientException
 * caused by UploadAbortedException.
 */
class OneDriveUploadProvider {
    /**
     * Chunks must be multiples of 320 KiB and at most 60 MiB.
     */
    private static final int REQUIRED_CHUNK_SIZE_INCREMENT = 320 * 1024;
    /**
     * 60 MiB is 62,914,560 bytes, exactly 192 × 327,680, so the largest accepted chunk is also a
     * valid multiple.
     */
    private static final int MAXIMUM_CHUNK_SIZE = 60 * 1024 * 1024;
    private static final long RETRY_DELAY_MS = 2000;

    private final IGraphServiceClient mClient;
    private final InputStream mInputStream;
    private final String mUploadUrl;
    private final long mStreamSize;
    private final WeakReference<Context> mContext;
    private final boolean mCanCancel;
    private final ChunkedUploadResponseHandler<DriveItem> mResponseHandler;
    /**
     * Volatile because cancelUpload may run on a different thread than the upload loop, which
     * reads it before every chunk and after every failed attempt.
     */
    private volatile boolean mCancelled;
    /**
     * Bytes already accepted by the service, which is also the start offset of the next chunk.
     */
    private long mReadSoFar;

    OneDriveUploadProvider(UploadSession uploadSession, IGraphServiceClient client, InputStream inputStream,
                           long streamSize, WeakReference<Context> context, boolean canCancel) {
        if (uploadSession == null || client == null || inputStream == null) {
            throw new IllegalArgumentException("Upload session, client and input stream are required");
        }
        if (streamSize <= 0) {
            throw new IllegalArgumentException("Stream size should be larger than 0");
        }

        mClient = client;
        mInputStream = inputStream;
        mUploadUrl = uploadSession.uploadUrl;
        mStreamSize = streamSize;
        mContext = context;
        mCanCancel = canCancel;
        mResponseHandler = new ChunkedUploadResponseHandler<>(DriveItem.class);
    }

    /**
     * Stops the upload before its next chunk.
     */
    void cancelUpload() {
        LogHelper.logDebug("Cancelling OneDrive upload");
        mCancelled = true;
    }

    /**
     * Each chunk is tried up to maxRetries times. The callback gets progress after each chunk,
     * then success with the uploaded item or failure. Only reading the stream throws.
     */
    void upload(List<Option> options, IProgressCallback<DriveItem> callback, int chunkSize, int maxRetries) throws IOException {
        if (chunkSize % REQUIRED_CHUNK_SIZE_INCREMENT != 0) {
            throw new IllegalArgumentException("Chunk size must be a multiple of 320 KiB");
        }
        if (chunkSize > MAXIMUM_CHUNK_SIZE) {
            throw new IllegalArgumentException("Please set chunk size smaller than 60 MiB");
        }

        // One buffer is reused for all chunks, and only its first read bytes are sent each time.
        byte[] buffer = new byte[chunkSize];
        while (mReadSoFar < mStreamSize) {
            if (mCancelled) {
                callback.failure(new ClientException("Upload cancelled", new UploadAbortedException(true)));
                return;
            }

            // A cleared context, or canCancel false, skips the Wi-Fi check instead of stopping the
            // upload.
            Context context = mContext == null ? null : mContext.get();
            if (mCanCancel && context != null && !UploadConditionHelper.isWiFiConnected(context)) {
                callback.failure(new ClientException("Wi-Fi connection lost", new UploadAbortedException(false)));
                return;
            }

            int read = 0;
            // read may return fewer bytes than asked, so this loops until the chunk is full or the
            // stream ends. Example: 5,000,000 bytes in 3,276,800-byte chunks gives a first chunk
            // of 3,276,800 bytes and a second of 1,723,200.
            while (read < chunkSize) {
                int count = mInputStream.read(buffer, read, chunkSize - read);
                if (count == -1) {
                    break;
                }
                read += count;
            }

            // Nothing left to read while mReadSoFar is still below mStreamSize means the stream is
            // shorter than declared.
            if (read == 0) {
                callback.failure(new ClientException("The stream ended before its declared size", null));
                return;
            }

            ChunkedUploadResult<DriveItem> result = uploadChunk(options, buffer, read, maxRetries);
            if (result.hasError()) {
                callback.failure(result.getError());
                return;
            }

            // Advanced only after success, so a retried chunk is resent at the same offset.
            mReadSoFar += read;
            callback.progress(mReadSoFar, mStreamSize);
            if (result.uploadCompleted()) {
                callback.success(result.getItem());
                return;
            }
        }
    }

    /**
     * Sends one chunk at mReadSoFar and tries again after RETRY_DELAY_MS when it fails. A thrown
     * ClientException is wrapped into an error result, so thrown and returned failures take the
     * same path. The last result is returned on success, on cancellation, on the final attempt, or
     * when the sleep is interrupted.
     */
    private ChunkedUploadResult<DriveItem> uploadChunk(List<Option> options, byte[] buffer, int length, int maxRetries) {
        ChunkedUploadResult<DriveItem> result = null;
        for (int attempt = 1; attempt <= Math.max(maxRetries, 1); attempt++) {
            try {
                result = new ChunkedUploadRequest(mUploadUrl, mClient, options, buffer, length, maxRetries, mReadSoFar, mStreamSize)
                        .upload(mResponseHandler);
            } catch (ClientException e) {
                result = new ChunkedUploadResult<>(e);
            }

            if (!result.hasError() || mCancelled || attempt == maxRetries) {
                return result;
            }

            LogHelper.logWarn("OneDrive chunk upload failed, retrying (" + attempt + "): " + result.getError().getMessage());
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and gives up with the last failure.
                Thread.currentThread().interrupt();
                return result;
            }
        }

        return result;
    }
}
