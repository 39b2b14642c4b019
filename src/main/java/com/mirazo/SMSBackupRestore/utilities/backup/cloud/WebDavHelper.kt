/*
 * Uploads, lists, downloads and deletes backup files on a WebDAV server through OkHttp, with
 * settings and credentials held in this one shared object. initialize or initializeForTest must
 * run first to load the client, base URL, folder and credentials. After that, every request goes
 * through executeRequest, which adds Basic credentials and turns any non-2xx reply into a
 * WebDavException. An upload first probes the folder with PROPFIND, then sends the file as one
 * streamed PUT or as numbered chunks joined by MOVE, and finally stores backup metadata by
 * PROPPATCH. getBackupFilesInFolder reads that metadata back from a Depth 1 PROPFIND, and cloud
 * ids are folder-relative paths that getUrlFromCloudId turns back into URLs.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import androidx.fragment.app.Fragment
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.exceptions.CustomException
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException
import com.mirazo.SMSBackupRestore.exceptions.WebDavException
import com.mirazo.SMSBackupRestore.models.BackupFile
import com.mirazo.SMSBackupRestore.models.BackupFileListResult
import com.mirazo.SMSBackupRestore.models.BackupFolder
import com.mirazo.SMSBackupRestore.models.OperationResult
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater
import com.mirazo.SMSBackupRestore.utilities.KXmlParser
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper
import com.mirazo.SMSBackupRestore.utilities.StorageHelper
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.max
import okhttp3.Credentials
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.closeQuietly
import okio.BufferedSink
import okio.Source
import okio.source
import org.xmlpull.v1.XmlPullParser

/**
 * All callers share one configuration. The URL, folder, credentials and client are lateinit, so
 * reading them before initialize or initializeForTest throws UninitializedPropertyAccessException.
 */
object WebDavHelper : ICloudHelper {
    /**
     * setFolderForHrefCalculation compares this with the position of a slash in mUrl to tell a URL
     * with a path from a bare host URL.
     */
    private const val PROTOCOL_LENGTH = 8
    private const val CUSTOM_PROPERTIES_PREFIX = ""
    private const val SYNCTECH_NAMESPACE = "https://vendor.example"
    /**
     * With MAX_UPLOAD_RETRIES of 3, a file that keeps failing with retryable errors waits 10 s
     * twice before the third error is thrown.
     */
    private const val RETRY_INTERVAL_IN_SECONDS = 10
    private const val MAX_UPLOAD_RETRIES = 3
    /**
     * RequestBodyWithStream reads this many bytes per step when a listener is present, so progress
     * is reported roughly every 8 KB.
     */
    private const val SEGMENT_SIZE: Long = 8192
    private lateinit var mHttpClient: OkHttpClient
    private lateinit var mUrl: String
    private lateinit var mFolder: String
    /**
     * This holds the path tail of mUrl, or null when mUrl has no path; getCloudIdFromHref cuts it
     * out of server hrefs.
     */
    private var mFolderForHrefCalculation: String? = null
    private lateinit var mUserName: String
    private lateinit var mPassword: String
    /**
     * createPutRequestHeaders reads this flag. put clears it after a socket timeout, and the
     * change then holds for every later PUT.
     */
    private var mUseExpect100Continue: Boolean = false
    /**
     * When set, uploadFile sends the file through uploadChunked instead of a single PUT.
     */
    private var mUseNextCloudChunking: Boolean = false
    /**
     * This is set only after all settings are stored. reset clears it without touching the stored
     * values.
     */
    private var mInitialized = false

    /**
     * The calling thread and the uploading thread share this flag. cancelUpload sets it and
     * uploadFile clears it at its start; the progress listener, the chunk loop and the retry
     * checks read it.
     */
    internal var mCancellingUpload = false

    override fun startAuthentication(callingActivity: Activity?, callingFragment: Fragment?) {
        // Does nothing as WebDAV authentication is only with userName and password
    }

    override fun cancelSearch() {
        // Does nothing as there is no background search
    }

    override fun logOut(context: Context?) {
        // No logout needed for WebDAV
    }

    override fun isFolderCreationSupported(): Boolean = true

    /**
     * The stored folder path serves as both id and display name, so getUrlFromCloudId can use the
     * id directly.
     */
    override fun getInitialFolder(context: Context?): BackupFolder {
        val folder = PreferenceHelper.getStringPreference(context, "web_dav_folder")
        return BackupFolder(folder, folder)
    }

    /**
     * A non-empty folder is returned as given; otherwise the provider name is used, which needs a
     * non-null context.
     */
    override fun getFolderForDisplay(context: Context?, folder: String?, parentFolder: String?): String {
        return if (!TextUtils.isEmpty(folder)) {
            folder!!
        } else {
            context!!.getString(R.string.web_dav)
        }
    }

    override fun getProviderName(context: Context): String {
        return context.getString(R.string.web_dav)
    }

    /**
     * Sends MKCOL for the joined path; trimming makes parent "/Backups/" and name "/old/" give
     * "/Backups/old". A failed request is logged and rethrown. The returned id is the same path
     * later requests use.
     */
    override fun createFolder(context: Context?, currentFolder: BackupFolder, newFolderName: String): BackupFolder {
        LogHelper.logDebug("Creating new Folder: $newFolderName inside ${currentFolder.getName()}")
        val parentCloudId: String = currentFolder.getId()
        val newFolderCloudId: String = parentCloudId.trimEnd('/') + '/' + newFolderName.trim('/')

        try {
            val url: String = getUrlFromCloudId(newFolderCloudId)
            val request: Request.Builder = Request.Builder()
                .url(url)
                .method("MKCOL", null)
            this.executeRequest(request)
        } catch (e: Exception) {
            LogHelper.logError(context, "Could not create folder: $newFolderName", e)
            throw e
        }

        return BackupFolder(newFolderCloudId, newFolderName)
    }

    /**
     * Returns true only when URL, user name and password are all non-empty. The password comes
     * from the secure preference store.
     */
    override fun areSettingsValid(context: Context?): Boolean {
        val url: String? = PreferenceHelper.getStringPreference(context, "web_dav_url")
        if (url.isNullOrEmpty()) {
            return false
        }

        val userName: String? = PreferenceHelper.getStringPreference(context, "web_dav_user_name")
        if (userName.isNullOrEmpty()) {
            return false
        }

        val password: String? = PreferenceHelper.getSecureStringPreference(context, "web_dav_password")
        return !password.isNullOrEmpty()
    }

    /**
     * The HTTP client is rebuilt before the completeness check, so incomplete settings replace
     * mHttpClient but leave mInitialized and the other fields as they were. Any preference failure
     * is logged and rethrown.
     */
    override fun initialize(context: Context) {
        try {
            val userName: String? = PreferenceHelper.getStringPreference(context, "web_dav_user_name")
            val password: String? = PreferenceHelper.getSecureStringPreference(context, "web_dav_password")
            val url: String? = PreferenceHelper.getStringPreference(context, "web_dav_url")
            val acceptInvalidCertificate: Boolean =
                PreferenceHelper.getBooleanPreference(context, "web_dav_accept_self_signed_cert")
            val useNextCloudChunking: Boolean =
                PreferenceHelper.getBooleanPreference(context, "web_dav_use_nextcloud_chunking")
            mUseNextCloudChunking = useNextCloudChunking

            mHttpClient = createHttpClient(acceptInvalidCertificate)

            if (userName.isNullOrEmpty() || password.isNullOrEmpty() || url.isNullOrEmpty()) {
                return
            }

            mUrl = url
            mFolder = PreferenceHelper.getStringPreference(context, "web_dav_folder")
            setFolderForHrefCalculation()
            mUserName = userName
            mPassword = password
            mInitialized = true
        } catch (e: Exception) {
            LogHelper.logError(context, "Failed to load values from preferences", e)
            throw e
        }
    }

    /**
     * For an https URL ending in "/dav/", the search starts before the final slash and stops at
     * the one before "dav". That is past index 8, so the field becomes "/dav/". For a bare https
     * host ending in one slash, it reaches the scheme's second slash at index 7, so the field is
     * null.
     */
    private fun setFolderForHrefCalculation() {
        val lastIndex: Int = mUrl.lastIndexOf('/', mUrl.length - 2)
        if (lastIndex <= PROTOCOL_LENGTH) {
            mFolderForHrefCalculation = null
        } else {
            mFolderForHrefCalculation = mUrl.substring(lastIndex)
        }
    }

    /**
     * Sets the same state as initialize, but from arguments instead of preferences. It marks the
     * helper initialized without checking for empty values.
     */
    fun initializeForTest(
        url: String,
        folder: String,
        userName: String,
        password: String,
        acceptInvalidCertificate: Boolean,
        useNextCloudChunking: Boolean = false
    ) {
        mHttpClient = createHttpClient(acceptInvalidCertificate)
        mUrl = url
        mFolder = folder
        setFolderForHrefCalculation()
        mUserName = userName
        mPassword = password
        mUseNextCloudChunking = useNextCloudChunking
        mInitialized = true
    }

    /**
     * Only marks the helper uninitialized; the client and credentials stay stored until the next
     * initialize.
     */
    fun reset() {
        mInitialized = false
    }

    override fun isInitialized(): Boolean = mInitialized

    /**
     * Probes the configured folder with a Depth 0 PROPFIND before writing, so a missing folder or
     * rejected credentials fail there rather than at the PUT. Passing a non-null folder throws
     * IllegalArgumentException.
     */
    override fun testFileUpload(context: Context, folder: BackupFolder?) {
        require(folder == null) { "folder is not used for tests" }

        val url: String = getUrlFromCloudId(mFolder)

        testUploadAccess(url)

        val fileName = "Test.txt"
        // The test file goes to the folder URL with exactly one slash before "Test.txt".
        val fullFileName: String = url.trimEnd('/') + '/' + fileName
        LogHelper.logDebug("Trying to upload $fullFileName")
        val fileContents: String = context.getString(R.string.test_file, context.getString(R.string.app_name))
        val fileContentBytes: ByteArray = fileContents.toByteArray(StandardCharsets.UTF_8)
        val body: RequestBody = fileContentBytes.toRequestBody("text/plain".toMediaTypeOrNull())

        val request = Request.Builder()
            .url(fullFileName)
            .put(body)
        executeRequest(request)
    }

    /**
     * Makes at most MAX_UPLOAD_RETRIES attempts. Each attempt probes the folder, opens a fresh
     * stream, sends the file, records the cloud id on backupFile, then tries a PROPPATCH with the
     * metadata. Statuses 401, 403, 404, 405 and 507, a missing local file and TLS failures end the
     * upload at once. Other failures sleep and retry until the limit is reached or a cancel is
     * requested. The uploaded file name is returned.
     */
    @Throws(IOException::class, InterruptedException::class)
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun uploadFile(
        context: Context,
        fileToUpload: String?,
        overwriteExistingFile: Boolean,
        wifiOnly: Boolean,
        values: ContentValues?,
        progressUpdater: IProgressUpdater?,
        backupFile: BackupFile?
    ): String {
        val fileSize: Long = BackupFileHelper.Instance().getFileSizeBytes(context, fileToUpload)
        LogHelper.logDebug("Trying to upload to WebDAV: $fileToUpload, size: ${StorageHelper.getSizeDisplay(fileSize)}")

        if (progressUpdater != null && backupFile != null) {
            // Progress runs in whole KB with a maximum of at least 1: a 500-byte backup gives 0
            // KB, raised to 1, and a 3,000-byte one gives 2.
            val fileSizeInKB: Int = max((backupFile.sizeBytes / 1024).toInt(), 1)
            progressUpdater.resetProgress(
                context.getString(
                    R.string.uploading_to,
                    context.getString(R.string.web_dav)
                ), fileSizeInKB, ""
            )
        }

        // Reports upload progress in KB and stops the upload when Wi-Fi is required but lost
        val progressListener: UploadProgressListener = object : UploadProgressListener {
            override fun transferred(bytesTransferred: Long) {
                // bytesTransferred is a running total, so 10,240 bytes report 10 KB; integer
                // division drops any remainder.
                progressUpdater?.updateProgress((bytesTransferred / 1024).toInt())
            }

            override fun continueUpload(): Boolean {
                // Returning false only stops feeding bytes to the request. Throwing
                // UploadAbortedException ends the attempt with an error instead.
                if (wifiOnly && !UploadConditionHelper.isWiFiConnected(context)) {
                    throw UploadAbortedException(false)
                }

                return !mCancellingUpload
            }
        }

        // Cleared before the first attempt, so a cancelUpload that ran before this call has no
        // effect.
        mCancellingUpload = false

        var attempt = 0

        // The loop exits only by returning the file name or by throwing.
        while (true) {
            attempt++

            if (wifiOnly && !UploadConditionHelper.isWiFiConnected(context)) {
                throw UploadAbortedException(false)
            }

            try {
                // getUrl("/") trims the slash away, giving the configured folder URL with a
                // trailing slash, which is probed before any bytes are sent.
                val checkUrl: String = getUrl("/")

                testUploadAccess(checkUrl)

                val fileName: String? = BackupFileHelper.Instance().getFileName(context, fileToUpload)

                // Opened anew on each attempt, because RequestBodyWithStream closes the stream
                // once it has written it.
                val inputStream: InputStream? = BackupFileHelper.createNormalInputStream(context, fileToUpload)

                val fullFileName: String = getUrl(fileName!!)

                if (mUseNextCloudChunking) {
                    this.uploadChunked(
                        fullFileName,
                        inputStream!!,
                        BackupFileHelper.getMimeTypeFromFileName(fileName),
                        fileSize,
                        progressListener
                    )
                } else {
                    this.put(
                        fullFileName,
                        inputStream!!,
                        BackupFileHelper.getMimeTypeFromFileName(fileName),
                        fileSize,
                        progressListener
                    )
                }

                LogHelper.logDebug("Finished Uploading to WebDAV: $fileName")

                // Stores the folder-relative id, for example "/Backups/sms.xml" for folder
                // "/Backups/". getUrlFromCloudId later maps it back to the same URL.
                backupFile?.cloudId = this.getCloudId(fileName)

                // With no ContentValues there is nothing to patch, so the upload ends here with
                // the file name.
                val patchContent: String = this.getPropPatchContent(values) ?: return fileName

                // A metadata failure is only logged. The file is already on the server, so the
                // upload still returns successfully.
                try {
                    val patchRequestBody: RequestBody = patchContent.toRequestBody("text/xml".toMediaTypeOrNull())
                    val request: Request.Builder = Request.Builder()
                        .url(fullFileName)
                        .method("PROPPATCH", patchRequestBody)

                    executeRequest(request)
                } catch (propertyException: Exception) {
                    LogHelper.logError(context, "Could not set properties", propertyException)
                }

                return fileName
            } catch (e: WebDavException) {
                LogHelper.logError(context, "Could not upload file: $fileToUpload", e)

                val networkConnected: Boolean = UploadConditionHelper.isNetworkConnected(context)
                val wifiConnected: Boolean = UploadConditionHelper.isWiFiConnected(context)
                val isCharging: Boolean = UploadConditionHelper.isCharging(context)
                LogHelper.logWarn(
                    "Network connected: $networkConnected Wifi Connected: $wifiConnected, Is charging: $isCharging"
                )

                // These are the HTTP statuses Unauthorized, Forbidden, Not Found, Method Not
                // Allowed and Insufficient Storage. They end the upload without a retry.
                when (e.statusCode) {
                    401, 403, 404, 405, 507 ->
                        throw e
                    else -> {
                        // For example, after a 500 response, attempts 1 and 2 each sleep 10 s and
                        // attempt 3 rethrows. A cancel request stops further retries after the
                        // current failure.
                        if (attempt >= MAX_UPLOAD_RETRIES || mCancellingUpload) {
                            throw e
                        }

                        LogHelper.logDebug("Retrying ($attempt) in $RETRY_INTERVAL_IN_SECONDS seconds...")
                        Thread.sleep(RETRY_INTERVAL_IN_SECONDS * 1_000L)
                    }
                }
            } catch (e: FileNotFoundException) {
                LogHelper.logError(context, "Error in looking up existing file, not uploading: $fileToUpload", e)
                throw e
            } catch (e: SSLException) {
                LogHelper.logError(context, "Failed to establish a secure connection, not uploading: $fileToUpload", e)
                throw e
            } catch (e: Exception) {
                LogHelper.logError(context, "Could not upload file: $fileToUpload", e)

                val networkConnected: Boolean = UploadConditionHelper.isNetworkConnected(context)
                val wifiConnected: Boolean = UploadConditionHelper.isWiFiConnected(context)
                val isCharging: Boolean = UploadConditionHelper.isCharging(context)
                LogHelper.logWarn(
                    "Network connected: $networkConnected Wifi Connected: $wifiConnected, Is charging: $isCharging"
                )

                if (attempt >= MAX_UPLOAD_RETRIES || mCancellingUpload) {
                    throw e
                }

                LogHelper.logDebug("Retrying ($attempt) in $RETRY_INTERVAL_IN_SECONDS seconds...")
                Thread.sleep((RETRY_INTERVAL_IN_SECONDS * 1_000L))
            }
        }
    }

    /**
     * Builds a PROPPATCH body that sets, in the custom namespace, only the four recognized keys;
     * any other key is skipped. For example, key SMBR_RECORD_COUNT with value 42 becomes
     * <smsbr:SMBR_RECORD_COUNT>42</smsbr:SMBR_RECORD_COUNT>. These are the names
     * FILES_LIST_PROPFIND_REQUEST_XML asks for.
     */
    private fun getPropPatchContent(contentValues: ContentValues?): String? {
        if (contentValues == null) {
            return null
        }

        val result = StringBuilder(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<D:propertyupdate xmlns:D=\"DAV:\" xmlns:smsbr=\"$SYNCTECH_NAMESPACE\">\n" +
                "   <D:set>\n" +
                "      <D:prop>\n"
        )

        for (key in contentValues.keySet()) {
            when (key) {
                "SMBR_BACKUP_SET_ID",
                "SMBR_RECORD_COUNT",
                "SMBR_BACKUP_DATE",
                "SMBR_BACKUP_TYPE" -> {
                    result.append("<smsbr:" + key + ">" + contentValues.getAsString(key) + "</smsbr:" + key + ">")
                        .append('\n')
                }
            }
        }

        // The remove block lists no properties, so the update only sets values.
        result.append(
            "      </D:prop>\n" +
                "   </D:set>\n" +
                "   <D:remove>\n" +
                "      <D:prop/>\n" +
                "   </D:remove>\n" +
                "</D:propertyupdate>"
        )

        return result.toString()
    }

    /**
     * Streams the whole file in one PUT with the declared length. Only a SocketTimeoutException
     * while Expect 100-Continue is on leads to another pass, with the header turned off. Every
     * other outcome returns or throws on the first pass.
     */
    private fun put(
        url: String,
        inputStream: InputStream,
        contentType: String?,
        contentLength: Long,
        listener: UploadProgressListener
    ) {
        val mediaType: MediaType? = if (contentType != null) contentType.toMediaTypeOrNull() else null
        val requestBody = RequestBodyWithStream(inputStream, mediaType, contentLength, listener)

        while (true) {
            try {
                val request: Request.Builder = Request.Builder()
                    .url(url)
                    .put(requestBody)
                    .headers(createPutRequestHeaders(contentType))
                this.executeRequest(request)
                return
            } catch (e: SocketTimeoutException) {
                if (!mUseExpect100Continue) {
                    throw e
                }

                mUseExpect100Continue = false
                LogHelper.logWarn("Connection timed out, retrying without Expect 100-Continue...")
            }
        }
    }

    /**
     * Creates a server-side upload collection with MKCOL, PUTs the stream there as numbered
     * chunks, then MOVEs the assembled ".file" to the target path. Each step throws
     * WebDavException on a non-2xx reply, and each response is closed as soon as it returns.
     */
    private fun uploadChunked(
        url: String,
        inputStream: InputStream,
        contentType: String?,
        contentLength: Long,
        listener: UploadProgressListener?
    ) {
        val uuid: String = UUID.randomUUID().toString()
        // The host is everything in mUrl before "/remote.php", or mUrl without trailing slashes
        // when that segment is absent or at index 0. The random UUID gives each upload its own
        // collection for chunks.
        val payloadRemoteStart: Int = mUrl.indexOf("/remote.php")
        val host: String =
            if (payloadRemoteStart > 0) {
                mUrl.substring(0, payloadRemoteStart)
            } else {
                mUrl.trimEnd('/')
            }
        val uploadUrl: String = "$host/remote.php/dav/uploads/$mUserName/$uuid"

        LogHelper.logDebug("Starting NextCloud chunked upload to $uploadUrl")

        // Start upload
        executeRequest(Request.Builder().url(uploadUrl).method("MKCOL", null)).closeQuietly()

        // Upload chunks
        val buffer = ByteArray(NEXTCLOUD_CHUNK_SIZE.toInt())
        // Counts the bytes already sent and gives each chunk its progress offset.
        var index: Long = 0
        var chunkNumber: Int = 1
        try {
            while (true) {
                // Each chunk holds what one read returns, at most NEXTCLOUD_CHUNK_SIZE. A 25 MB
                // stream read in full buffers becomes chunks of 10, 10 and 5 MB; a stream
                // returning less per read yields more, smaller chunks.
                val bytesRead: Int = inputStream.read(buffer)

                if (bytesRead == -1) {
                    break
                }

                // Checked after a read but before sending, so cancellation takes effect at a chunk
                // boundary.
                if (mCancellingUpload || (listener != null && !listener.continueUpload())) {
                    throw UploadAbortedException(false)
                }

                // Chunk names are zero-padded to five digits, so chunk 1 is "00001" and chunk 12
                // is "00012". This keeps their text order the same as their numeric order.
                val targetUrl: String = "$uploadUrl/${chunkNumber.toString().padStart(5, '0')}"

                // Reports chunk progress to the overall listener, offset by the bytes already uploaded
                val chunkOffset: Long = index
                // Example: for the second full chunk, chunkOffset is 10,485,760, so 8,192 bytes
                // into it the outer listener receives 10,493,952.
                val myListener: UploadProgressListener? = if (listener != null) {
                    object : UploadProgressListener {
                        override fun transferred(bytesTransferred: Long) {
                            listener.transferred(chunkOffset + bytesTransferred)
                        }

                        override fun continueUpload(): Boolean {
                            return listener.continueUpload()
                        }
                    }
                } else {
                    null
                }

                // The shared buffer is wrapped with only bytesRead bytes, so a short final chunk
                // sends none of the previous read's leftover data.
                val requestBody = RequestBodyWithStream(
                    ByteArrayInputStream(buffer, 0, bytesRead),
                    if (contentType == null) null else contentType.toMediaTypeOrNull(),
                    bytesRead.toLong(),
                    myListener
                )
                executeRequest(Request.Builder().url(targetUrl).put(requestBody)).closeQuietly()

                index += bytesRead
                LogHelper.logDebug("Uploaded chunk $chunkNumber at offset ${index - bytesRead}, total so far: $index")

                chunkNumber++
            }
        } finally {
            // Closes the source whether the loop finishes or throws.
            inputStream.closeQuietly()
        }

        // Assemble file
        val prefixToRemove = host + ""
        // A target URL on the same host is rewritten under remote.php/dav/files for this user,
        // keeping the rest of the URL as the path. A URL on another host is used unchanged as the
        // MOVE destination.
        val finalUrl = if (url.startsWith(prefixToRemove)) {
            "$host/remote.php/dav/files/$mUserName/${url.removePrefix(prefixToRemove)}"
        } else {
            url
        }

        LogHelper.logDebug("Assembling NextCloud chunked upload: MOVE $uploadUrl/.file -> $finalUrl")

        // The Destination header names the final file and OC-Total-Length carries the full
        // declared size for the server to assemble the chunks.
        executeRequest(
            Request.Builder()
                .url("$uploadUrl/.file")
                .header("Destination", finalUrl)
                .header("OC-Total-Length", contentLength.toString())
                .method("MOVE", null)
        ).closeQuietly()
    }

    /**
     * Expect is added only while mUseExpect100Continue is set, and Content-Type only for a
     * non-empty type.
     */
    private fun createPutRequestHeaders(contentType: String?): Headers {
        val headersBuilder: Headers.Builder = Headers.Builder()

        if (mUseExpect100Continue) {
            headersBuilder.add("Expect", "100-Continue")
        }

        if (!TextUtils.isEmpty(contentType)) {
            headersBuilder.add("Content-Type", contentType!!)
        }

        return headersBuilder.build()
    }

    /**
     * Joins base URL, folder and name with exactly one slash at each seam. A base ending in
     * "/dav/", folder "/Backups/" and "sms.xml" give the base followed by "Backups/sms.xml".
     */
    private fun getUrl(fileOrFolder: String): String {
        return mUrl.trimEnd('/') + '/' + mFolder.trim('/') + '/' + fileOrFolder.trim('/')
    }

    /**
     * Builds the same path as getUrl without the base URL, so getUrlFromCloudId of the result
     * equals the getUrl value.
     */
    private fun getCloudId(fileOrFolder: String): String {
        return '/' + mFolder.trim('/') + '/' + fileOrFolder.trim('/')
    }

    /**
     * Cuts everything up to and including the first match of the path tail, so with tail "/dav/"
     * the href "/dav/Backups/sms.xml" becomes "Backups/sms.xml". Without a tail, or when the href
     * lacks it, the href is returned unchanged.
     */
    private fun getCloudIdFromHref(href: String): String {
        if (mFolderForHrefCalculation.isNullOrEmpty()) {
            return href
        }

        val index = href.indexOf(mFolderForHrefCalculation!!)

        return if (index < 0) {
            href
        } else {
            href.substring(index + mFolderForHrefCalculation!!.length)
        }
    }

    /**
     * Ids that already contain the full base URL pass through unchanged; others are appended after
     * one slash. The empty id "" becomes the base URL with a single trailing slash.
     */
    private fun getUrlFromCloudId(cloudId: String): String {
        return if (cloudId.startsWith(mUrl)) {
            cloudId
        } else {
            mUrl.trimEnd('/') + '/' + cloudId.trim('/')
        }
    }

    /**
     * Tries each pattern of DATETIME_FORMATS in order and returns the first successful parse. Null
     * input, or text no pattern accepts, gives null.
     */
    fun parseDate(value: String?): Date? {
        if (value == null) {
            return null
        }

        DATETIME_FORMATS.forEach { format ->
            try {
                return format.parse(value)
            } catch (e: ParseException) {
                // Ignored
            }
        }

        return null
    }

    /**
     * Read and write time out after 60 s each, and LoggingInterceptor sees every request. The
     * custom trust setup is added only when the flag is set.
     */
    fun createHttpClient(acceptInvalidCertificate: Boolean): OkHttpClient {
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(LoggingInterceptor())

        if (acceptInvalidCertificate) {
            configureHttpClientForSelfSignedCertificate(builder)
        }

        return builder.build()
    }

    /**
     * Every request passes through here. Basic credentials are encoded as UTF-8 so non-ASCII names
     * and passwords work, the call runs synchronously on the caller's thread, and a non-2xx reply
     * becomes WebDavException. On success the response is returned still open, and the caller owns
     * it.
     */
    @Throws(IOException::class)
    private fun executeRequest(requestBuilder: Request.Builder): Response {
        val request: Request = requestBuilder.addHeader(
            "Authorization",
            Credentials.basic(mUserName, mPassword, StandardCharsets.UTF_8)
        ).build()

        val response: Response = mHttpClient.newCall(request).execute()

        this.checkErrorResponse(response)

        return response
    }

    /**
     * A folder that is missing or refuses the credentials makes this PROPFIND throw
     * WebDavException before any upload bytes are sent.
     */
    @Throws(IOException::class)
    private fun testUploadAccess(url: String) {
        val payload = UPLOAD_TEST_PROPFIND_REQUEST_XML
        val body: RequestBody = payload.toRequestBody("text/xml".toMediaTypeOrNull())
        // Depth 0 only queries the folder itself
        val request: Request.Builder = Request.Builder()
            .url(url)
            .header("DEPTH", "0")
            .method("PROPFIND", body)

        this.executeRequest(request)
    }

    /**
     * isSuccessful covers codes 200 to 299. The exception carries the code, which lets uploadFile
     * decide on retries from statusCode.
     */
    @Throws(WebDavException::class)
    private fun checkErrorResponse(response: Response) {
        if (!response.isSuccessful) {
            val errorMessage = "Error received while trying to contact ${response.request.url}"
            throw WebDavException(errorMessage, response.code, response.message)
        } else if (response.body == null) {
            throw WebDavException("No entity found in response", response.code, response.message)
        }
    }

    /**
     * Writes only the method and URL, so this interceptor does not log headers, including
     * Authorization.
     */
    private class LoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            LogHelper.logDebug("Sending request: ${request.method} ${request.url}")
            return chain.proceed(request)
        }
    }

    private fun configureHttpClientForSelfSignedCertificate(builder: OkHttpClient.Builder) {
        // Accepts what the system trusts and besides a valid certificate that the server signed itself;
        // the host name is still checked. Only used when the user allows self-signed certificates
        val trustManagerFactory: TrustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        trustManagerFactory.init(null as KeyStore?)
        val systemTrustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
        val trustManager: X509TrustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            }

            // In every rejected case the original CertificateException is rethrown, so the
            // reported reason is the system's.
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                try {
                    systemTrustManager.checkServerTrusted(chain, authType)
                } catch (e: CertificateException) {
                    // A null or empty chain has no certificate to check and is rejected with the
                    // system's exception.
                    val certificate: X509Certificate = chain?.firstOrNull() ?: throw e
                    try {
                        certificate.checkValidity()
                        // verify with the certificate's own public key passes only when the
                        // certificate signed itself. checkValidity first requires the current time
                        // to fall within its validity dates.
                        certificate.verify(certificate.publicKey)
                    } catch (invalid: GeneralSecurityException) {
                        throw e
                    }
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val sslContext: SSLContext = SSLContext.getInstance("SSL")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        val sslSocketFactory: javax.net.ssl.SSLSocketFactory = sslContext.socketFactory
        builder.sslSocketFactory(sslSocketFactory, trustManager)
    }

    /**
     * Request body over an InputStream with a fixed declared length; writeTo consumes the stream
     * and then closes it.
     */
    class RequestBodyWithStream(
        private var mInputStream: InputStream,
        private var mMediaType: MediaType?,
        private val mContentLength: Long,
        private val mListener: UploadProgressListener?
    ) : RequestBody() {
        override fun contentType(): MediaType? {
            return mMediaType
        }

        override fun contentLength(): Long {
            return mContentLength
        }

        /**
         * Without a listener the stream is copied in one go. With one, it moves up to SEGMENT_SIZE
         * bytes per step, reports the running total and flushes. Example: a 20,000-byte stream
         * reports 8,192, then 16,384, then 20,000.
         */
        @Synchronized
        override fun writeTo(sink: BufferedSink) {
            val inputStreamToUse: Source = mInputStream.source()

            try {
                if (mListener == null) {
                    sink.writeAll(inputStreamToUse)
                } else {
                    var totalTransferSize: Long = 0

                    while (true) {
                        val nextSegmentSize: Long = inputStreamToUse.read(sink.buffer, SEGMENT_SIZE)
                        // A false from continueUpload stops before that segment is counted or
                        // flushed.
                        if (nextSegmentSize == -1L || !mListener.continueUpload()) {
                            break
                        }

                        totalTransferSize += nextSegmentSize
                        mListener.transferred(totalTransferSize)

                        sink.flush()
                    }
                }
            } finally {
                // Closing in finally releases the stream even when the listener throws.
                inputStreamToUse.closeQuietly()
            }
        }
    }

    /**
     * transferred receives the running total for the request, not the size of one step.
     * continueUpload may end the upload by throwing UploadAbortedException instead of returning
     * false.
     */
    interface UploadProgressListener {
        fun transferred(bytesTransferred: Long)

        @Throws(UploadAbortedException::class)
        fun continueUpload(): Boolean
    }

    /**
     * parseDate tries these patterns in this order, and the first that parses wins.
     */
    private val SUPPORTED_DATE_FORMATS: Array<String> = arrayOf(
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "dd MMM yyyy HH:mm:ss zzz"
    )
    /**
     * Locale.US keeps English day and month names parseable whatever the device language.
     */
    private val DATETIME_FORMATS: List<SimpleDateFormat> = SUPPORTED_DATE_FORMATS.map {
        SimpleDateFormat(it, Locale.US)
    }.toList()
    /**
     * Asks for a single property; it only checks that the folder answers.
     */
    private const val UPLOAD_TEST_PROPFIND_REQUEST_XML = "<?xml version=\"1.0\"?>\n" +
        "<d:propfind xmlns:d=\"DAV:\">\n" +
        "   <d:prop>\n" +
        "      <d:getlastmodified />\n" +
        "   </d:prop>\n" +
        "</d:propfind>"
    /**
     * Asks for standard properties plus the four custom ones getPropPatchContent writes, in the
     * same namespace, so backup metadata returns with the listing.
     */
    private const val FILES_LIST_PROPFIND_REQUEST_XML = "<?xml version=\"1.0\"?>\n" +
        "<d:propfind xmlns:d=\"DAV:\" xmlns:smsbr=\"$SYNCTECH_NAMESPACE\">\n" +
        "   <d:prop>\n" +
        "      <d:getlastmodified />\n" +
        "      <d:resourcetype />\n" +
        "      <d:getcontentlength />\n" +
        "      <smsbr:SMBR_BACKUP_TYPE />\n" +
        "      <smsbr:SMBR_BACKUP_DATE />\n" +
        "      <smsbr:SMBR_BACKUP_SET_ID />\n" +
        "      <smsbr:SMBR_RECORD_COUNT />\n" +
        "   </d:prop>\n" +
        "</d:propfind>"

    private const val NEXTCLOUD_CHUNK_SIZE = 10 * 1024 * 1024L // 10 MB chunks

    /**
     * Lists one folder level by Depth 1 PROPFIND and walks the XML with a pull parser, creating
     * one entry per response element. The first entry is dropped, unsupported files are filtered
     * out, and folders are kept only on request. WebDavException passes through; other failures
     * become a CustomException with a localized message.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun getBackupFilesInFolder(context: Context, folder: BackupFolder?, getFolders: Boolean): BackupFileListResult {
        val result = BackupFileListResult()
        val files: ArrayList<BackupFile> = arrayListOf()
        // A null folder lists the base URL itself, since getUrlFromCloudId("") gives the base URL
        // with a trailing slash.
        val folderId: String? = if (folder == null) {
            ""
        } else {
            folder.getId()
        }

        // Fetch file list from WebDAV server
        LogHelper.logDebug("Starting to load file list from WebDAV...")
        try {
            val body: RequestBody = FILES_LIST_PROPFIND_REQUEST_XML.toRequestBody("text/xml".toMediaTypeOrNull())
            // 1 indicates depth (just return contents of this folder)
            val requestBuilder: Request.Builder = Request.Builder()
            val response: Response = executeRequest(
                requestBuilder.url(getUrlFromCloudId(folderId!!)).header("DEPTH", "1").method("PROPFIND", body)
            )
            val inputStream: InputStream? = response.body?.byteStream()
            val parser: XmlPullParser = KXmlParser()

            // A null encoding lets the parser take the encoding from the XML declaration or the
            // byte stream.
            parser.setInput(inputStream, null)
            var parsingProperty: String? = null

            var eventType: Int = parser.eventType
            var currentFile: BackupFile? = null

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // We look for "<response>" tags, each of which contains information about one
                        // file/folder that resides inside the WebDAV folder. We will create a new
                        // BackupFile object to hold the information found within each "response" tag.
                        val elementName: String = parser.name
                        // Prefixes are dropped, so "d:href", "D:href" and "href" are handled
                        // alike, and the custom properties match by local name only.
                        parsingProperty = elementName.substringAfterLast(':')
                        when (parsingProperty) {
                            "response" -> {
                                // Each response element starts a new entry that is added to the
                                // list at once; later tags fill it in place.
                                currentFile = BackupFile()
                                currentFile.folder = folderId
                                files.add(currentFile)
                            }
                            "collection" -> {
                                if (currentFile != null) {
                                    currentFile.setFolder(true)
                                }
                            }
                            "resourcetype" -> {
                                if (currentFile != null) {
                                    // resourcetype first marks the entry as a file. A collection
                                    // tag nested inside it comes afterwards and turns the entry
                                    // into a folder.
                                    currentFile.setFolder(false)
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // Clearing on every end tag keeps whitespace between elements from being
                        // stored as a property value.
                        parsingProperty = null
                    }
                    XmlPullParser.TEXT -> {
                        // Depending on the tag which is being parsed (from START_TAG), we will store
                        // the text value in the appropriate place in currentFile
                        @Suppress("NestedBlockDepth")
                        if (parsingProperty != null) {
                            when (parsingProperty) {
                                "href" -> {
                                    val itemUrl: String = parser.text
                                    if (currentFile != null) {
                                        currentFile.cloudId = getCloudIdFromHref(itemUrl)
                                    }

                                    // File name is after the last '/', ignoring trailing '/' (for folders)
                                    val fileNameStartIndex: Int = itemUrl.trim('/').lastIndexOf('/') + 1
                                    val fileNameText: String = itemUrl.trim('/').substring(fileNameStartIndex)
                                    if (currentFile != null) {
                                        currentFile.fileName = URLDecoder.decode(fileNameText, "UTF-8")
                                    }
                                }
                                "getcontentlength" -> {
                                    val fileSizeText: String = parser.text
                                    if (!fileSizeText.isNullOrBlank() && currentFile != null) {
                                        // Non-numeric text makes toLong throw
                                        // NumberFormatException, which the general handler below
                                        // turns into a CustomException for the whole listing.
                                        currentFile.setSize(fileSizeText.toLong())
                                    }
                                }
                                "getlastmodified" -> {
                                    val date: Date? = parseDate(parser.text)
                                    if (date != null && currentFile != null) {
                                        // SMBR_BACKUP_DATE also sets backupDate, so whichever of
                                        // the two appears later in the response wins.
                                        currentFile.backupDate = date.time
                                    }
                                }
                                "SMBR_BACKUP_SET_ID" -> {
                                    if (currentFile != null) {
                                        currentFile.backupSetId = parser.text
                                    }
                                }
                                "SMBR_RECORD_COUNT" -> {
                                    // A bad record count is only logged, so that entry keeps its
                                    // other values and the listing goes on.
                                    try {
                                        if (currentFile != null) {
                                            currentFile.recordCount = parser.text.toInt()
                                        }

                                        if (currentFile != null) {
                                            currentFile.updateRecordCountDisplay(context)
                                        }
                                    } catch (e: NumberFormatException) {
                                        LogHelper.logError(context, "Could not parse backup record count from WebDAV file property", e)
                                    }
                                }
                                "SMBR_BACKUP_DATE" -> {
                                    val backupDateText: String = parser.text
                                    if (!backupDateText.isNullOrBlank() && currentFile != null) {
                                        currentFile.backupDate = backupDateText.toLong()
                                    }
                                }
                                "SMBR_BACKUP_TYPE" -> {
                                    if (currentFile != null) {
                                        currentFile.backupMode = parser.text
                                    }
                                }
                            }
                        }
                    }
                }
                eventType = parser.next()
            }

            if (inputStream != null) {
                inputStream.closeQuietly()
            }

            response.close()
        } catch (e: WebDavException) {
            LogHelper.logError(context, "Could not get file list", e)
            throw e
        } catch (e: Exception) {
            LogHelper.logError(context, "Could not get file list", e)
            throw CustomException(context.getString(R.string.error_fetching_file_list, "\n" + e.message))
        }

        val filteredFiles: ArrayList<BackupFile> = arrayListOf()
        // Starts at index 1, skipping the first response entry, which is taken to be the listed
        // folder itself.
        for (i in 1 until files.size) {
            val currentFile: BackupFile = files[i]

            if (currentFile.isFolder) {
                if (getFolders) {
                    filteredFiles.add(currentFile)
                }
            } else if (BackupFileHelper.hasSupportedFilenameSuffix(currentFile.fileName)) {
                currentFile.backupLocation = "WebDAV"

                // Without a stored backup type, the type is guessed from the name. "calls" is
                // checked before "sms", and both checks are case-sensitive.
                if (currentFile.backupMode.isNullOrEmpty()) {
                    if (currentFile.fileName.contains("calls")) {
                        currentFile.setHasCalls()
                    } else if (currentFile.fileName.contains("sms")) {
                        currentFile.setHasMessages()
                    }
                }

                filteredFiles.add(currentFile)
            }
        }

        result.Files = filteredFiles
        // True only when at least one kept entry is a file, so a list of folders alone reports no
        // files.
        result.HasFiles = filteredFiles.any { !it.isFolder }

        LogHelper.logDebug("Finished loading ${filteredFiles.size} files")

        return result
    }

    override fun findBackupFiles(context: Context?): BackupFileListResult {
        throw NotImplementedError("An operation is not implemented: " + "Not yet implemented")
    }

    /**
     * Returns null when no local target can be prepared, when a cancel was pending (the flag is
     * then cleared), or when the response has no body stream. Otherwise the file is fetched by GET
     * and written through BackupFileHelper. FileNotFoundException is caught before its parent
     * IOException, so a local-file error and a network error get different messages; these error
     * paths need a non-null context.
     */
    override fun downloadFile(
        context: Context?,
        fileToDownload: BackupFile,
        folder: String?,
        progressUpdater: IProgressUpdater?
    ): BackupFile? {
        try {
            LogHelper.logDebug("Downloading ${fileToDownload.getCloudId()} from WebDAV")

            val helper: BackupFileHelper = BackupFileHelper.Instance()
            val targetFile: BackupFile? = helper.getBackupFileToRetrieveContent(context, fileToDownload.getFileName(), folder)
            if (targetFile == null) {
                LogHelper.logWarn("Could not find a place to download the file ${fileToDownload.getFileName()}")
                return null
            }

            if (helper.isCancelRequested()) {
                LogHelper.logDebug("Cancel requested. Not trying to get a stream for the file")
                helper.resetCancelFlag()
                return null
            }
            val response: Response = executeRequest(
                Request.Builder().url(getUrlFromCloudId(fileToDownload.getCloudId())).get()
            )
            val inputStream: InputStream? = response.body?.byteStream()

            if (inputStream != null) {
                LogHelper.logDebug("Downloading ${fileToDownload.getCloudId()} from WebDAV to ${targetFile.fullPath}")
                helper.downloadFile(context, inputStream, targetFile, progressUpdater)
                LogHelper.logDebug("Finished downloading ${fileToDownload.fullPath} from WebDAV")

                // The returned entry describes the local copy but keeps the cloud id of its
                // source.
                targetFile.backupLocation = ""
                targetFile.restoreFetchMethod = "download"
                targetFile.cloudId = fileToDownload.getCloudId()

                return targetFile
            } else {
                LogHelper.logDebug("Could not open input stream for WebDAV file ${fileToDownload.getFileName()}")
            }
        } catch (fileNotFoundException: FileNotFoundException) {
            LogHelper.logError(context, "Could not open the local file to download to", fileNotFoundException)
            throw CustomException(
                context!!.getString(R.string.error_downloading, fileNotFoundException.message)
            )
        } catch (iOException: IOException) {
            LogHelper.logError(context, "Could not download file", iOException)
            throw CustomException(context!!.getString(R.string.network_error))
        } catch (e: Exception) {
            LogHelper.logError(context, "Could not get download file", e)
            throw CustomException(
                context!!.getString(R.string.error_downloading, e.message)
            )
        }

        return null
    }

    /**
     * Deletes the files one by one. A WebDavException counts as invalid and the loop goes on. Any
     * other exception stops at once and returns a failed result with the message, without setting
     * the counts.
     */
    override fun deleteFiles(context: Context?, filesToDelete: MutableList<BackupFile>): OperationResult {
        var deletedCount = 0
        var errorCount = 0
        val result: OperationResult = OperationResult(6)

        for (file in filesToDelete) {
            try {
                val fileId: String = file.cloudId
                val url: String = getUrlFromCloudId(fileId)
                LogHelper.logDebug("Trying to delete $url from WebDAV")
                executeRequest(Request.Builder().url(url).delete())
                LogHelper.logDebug("Successfully deleted ${file.fileName} from WebDAV")
                deletedCount++
            } catch (e: WebDavException) {
                LogHelper.logError(context, "Couldn't delete file: ${file.fullPath}", e)
                errorCount++
            } catch (e: Exception) {
                LogHelper.logError(context, "Couldn't delete file: ${file.fullPath}", e)
                result.isFailed = true
                result.message = e.message
                return result
            }
        }

        result.invalidCount = errorCount
        result.successfulCount = deletedCount

        return result
    }

    /**
     * Returns 0 when days is below 1. Otherwise it lists files only, without folders, and deletes
     * each one older than the cutoff whose lowercased name matches the requested modes. Any
     * exception is logged and ends the run, and the number deleted so far is returned.
     */
    override fun deleteOldFiles(
        days: Int,
        deletePermanently: Boolean,
        context: Context,
        backupModesToDelete: Set<String>?
    ): Int {
        var deletedCount = 0
        if (days < 1) {
            return deletedCount
        }

        val cal = GregorianCalendar()
        cal.add(Calendar.DATE, -days)
        // Rebuilding from year, month and day drops the time of day, so the cutoff is local
        // midnight `days` back. With days 7, a file from before that midnight is deleted, and one
        // from later that day is kept.
        val cutoffMillis: Long = GregorianCalendar(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DATE)
        ).timeInMillis

        LogHelper.logDebug(
            "Checking if there are files older than " + LogHelper.getDateTimeForLogging(cutoffMillis) +
                " to delete from WebDAV…"
        )

        val folder: BackupFolder = getInitialFolder(context)

        try {
            val result: BackupFileListResult = getBackupFilesInFolder(context, folder, false)

            if (result.HasFiles) {
                for (backupFile in result.Files) {
                    if (backupFile.backupDate < cutoffMillis) {
                        val fileNameLowercased: String = backupFile.fileName.lowercase(Locale.ROOT)

                        if (BackupFileHelper.matchesBackupModes(fileNameLowercased, backupModesToDelete)) {
                            LogHelper.logDebug("Deleting old file ${backupFile.cloudId}")
                            executeRequest(Request.Builder().url(getUrlFromCloudId(backupFile.cloudId)).delete())
                            deletedCount++
                        }
                    }
                }
            }

            LogHelper.logDebug("Deleted $deletedCount old files")
        } catch (e: Exception) {
            LogHelper.logError(context, "Could not delete old files", e)
        }

        return deletedCount
    }

    /**
     * Only sets the flag. The upload stops when the listener, the chunk loop or the retry check
     * next reads it.
     */
    override fun cancelUpload() {
        mCancellingUpload = true
    }
}
