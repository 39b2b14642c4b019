/*
 * Connects the backup screens to Dropbox: it handles sign-in through the SDK's Auth activity, then
 * lists, downloads, uploads and deletes backup files by their path in the app folder. Every
 * operation gets its client from getClient. On first use that method decrypts the stored
 * credential, refreshes a short-lived token and saves it again, and caches the client until
 * logOut, initialize or a refresh clears it. The cancel and Wi-Fi flags and the current uploader
 * are volatile, so a cancelUpload on another thread can abort the request that is sending.
 * Failures reach callers as CustomException or UploadAbortedException, or as a DropboxErrorResult
 * from getErrorResultForUpload.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxUploader;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.ServerException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.mirazo.SMSBackupRestore.BuildConfig;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CloudFolderNotFoundException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.ProductHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Dropbox destination on dropbox-core-sdk. The app works inside its Dropbox app folder, so a
 * folder's id is its path there ("" is the app folder itself). The sign-in credential is kept
 * encrypted in "dropbox_oauth2_secret".
 */
public class DropboxHelper implements ICloudHelper {

    /**
     * Java system property that replaces the Dropbox hosts (default: the real service) with one
     * host name, so tests can point the helper at a local server. The SDK always speaks https on
     * port 443 and takes no port here.
     */
    public static final String HOST_PROPERTY = "com.mirazo.SMSBackupRestore.dropbox_host";

    /**
     * Files up to this size go in one request; larger ones go through an upload session in chunks
     * of this size, with cancel and Wi-Fi loss checked between chunks.
     */
    private static final long UPLOAD_CHUNK_SIZE = 8L * 1024 * 1024;

    /**
     * Name of the small file that testFileUpload writes, overwriting any copy from an earlier
     * test.
     */
    private static final String UPLOAD_TEST_FILE_NAME = "BackupRestoreTest.txt";

    /**
     * The single shared instance, so the cached client and the upload flags persist from one call
     * to the next.
     */
    private static DropboxHelper sInstance;

    /**
     * Set only by initialize, which also drops the cached client and credential.
     */
    private boolean mInitialized;
    /**
     * The cached client. Null means getClient builds a new one from mCredential on its next call.
     */
    private DbxClientV2 mClient;
    /**
     * The decoded credential. Null means getClient decrypts and parses it again from preferences.
     */
    private DbxCredential mCredential;
    /**
     * Set by cancelUpload and reset when each upload starts. It is checked between session chunks
     * and on every progress callback.
     */
    private volatile boolean mCancelUpload;
    /**
     * Set by the progress listener when Wi-Fi is lost during a wifiOnly upload, so the catch in
     * uploadFile can tell an abort from a real request failure.
     */
    private volatile boolean mWifiLost;
    /**
     * The uploader now sending, which cancelUpload aborts. It is null between requests.
     */
    private volatile DbxUploader<?, ?, ?> mCurrentUploader;

    /**
     * Private so that getInstance is the only source of an instance.
     */
    private DropboxHelper() {
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static DropboxHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DropboxHelper();
        }

        return sInstance;
    }

    /**
     * Outcome of a failed Dropbox upload, in the upload statuses of CloudUploader.
     */
    public static class DropboxErrorResult {
        private final int mUploadStatus;
        private final String mUserFriendlyErrorMessage;

        DropboxErrorResult(int uploadStatus, String userFriendlyErrorMessage) {
            mUploadStatus = uploadStatus;
            mUserFriendlyErrorMessage = userFriendlyErrorMessage;
        }

        public int getUploadStatus() {
            return mUploadStatus;
        }

        public String getUserFriendlyErrorMessage() {
            return mUserFriendlyErrorMessage;
        }
    }

    /**
     * Identifies requests with the app name and its version name. A new config is built on each
     * call.
     */
    private static DbxRequestConfig getRequestConfig() {
        return DbxRequestConfig.newBuilder("SMSBackupRestore/" + BuildConfig.VERSION_NAME).build();
    }

    /**
     * An unset or empty property gives DbxHost.DEFAULT. Otherwise the one name serves as the API,
     * content, web and notify host; for example the property "localhost" sends all four kinds of
     * request to localhost.
     */
    private static DbxHost getHost() {
        String host = System.getProperty(HOST_PROPERTY);
        return TextUtils.isEmpty(host) ? DbxHost.DEFAULT : new DbxHost(host, host, host, host);
    }

    @Override
    public void initialize(Context context) {
        // Clearing both caches makes the next getClient read the stored credential again rather
        // than reuse an earlier client.
        mClient = null;
        mCredential = null;
        mInitialized = true;
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public boolean areSettingsValid(Context context) {
        // The flag alone is not enough. An account whose encrypted credential is missing or empty
        // also counts as invalid, which makes getClient and getBackupFilesInFolder ask for a new
        // sign-in.
        return PreferenceHelper.getBooleanPreference(context, "dropbox_authenticated")
                && !TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, "dropbox_oauth2_secret"));
    }

    @Override
    public String getProviderName(Context context) {
        return context.getString(R.string.dropbox);
    }

    @Override
    public boolean isFolderCreationSupported() {
        return true;
    }

    /**
     * Forgets the account and its credential. The chosen folder stays: it is a path in the app
     * folder and is only changed by the setup screen's save.
     */
    @Override
    public void logOut(Context context) {
        // The token key and token secret preferences are removed as well, so no Dropbox token
        // stays stored. Clearing the cached client means the next getClient fails its settings
        // check and does not keep using the old account.
        PreferenceHelper.setBooleanPreference(context, "dropbox_authenticated", false);
        PreferenceHelper.removePreference(context, "dropbox_account");
        PreferenceHelper.removePreference(context, "dropbox_oauth2_secret");
        PreferenceHelper.removePreference(context, "dropbox_token_key");
        PreferenceHelper.removePreference(context, "dropbox_token_secret");
        mClient = null;
        mCredential = null;
    }

    /**
     * True when the manifest declares Dropbox's AuthActivity for this app key; otherwise the SDK
     * tells the user what is wrong.
     */
    public boolean validAuthActivityExists(Context context) {
        return AuthActivity.checkAppBeforeAuth(context, ProductHelper.DROPBOX_API_KEY, true);
    }

    /**
     * Opens Dropbox's sign-in. Its result is read when the setup screen resumes, by
     * processAuthenticationResult.
     */
    @Override
    public void startAuthentication(Activity activity, Fragment fragment) {
        // The BuildConfig switch picks the flow. The PKCE flow is given the request config and
        // host, so HOST_PROPERTY applies to it; the other flow gets only the app key.
        if (BuildConfig.DROPBOX_USE_PKCE) {
            Auth.startOAuth2PKCE(activity, ProductHelper.DROPBOX_API_KEY, getRequestConfig(), getHost());
        } else {
            Auth.startOAuth2Authentication(activity, ProductHelper.DROPBOX_API_KEY);
        }
    }

    /**
     * Stores the credential of a finished sign-in and the account's e-mail. Runs in the
     * background, because it asks Dropbox for the account. Returns false when there is no
     * credential (sign-in cancelled) or the account can't be read.
     */
    public boolean processAuthenticationResult(Context context) {
        // Reads the result that the SDK's sign-in activity left behind. Null means the user
        // cancelled or the sign-in did not finish.
        DbxCredential credential = Auth.getDbxCredential();
        if (credential == null) {
            LogHelper.logDebug("No Dropbox credential after sign-in");
            return false;
        }

        try {
            // A client is built directly from the new access token because no credential is stored
            // yet, so getClient would fail its settings check.
            DbxClientV2 client = new DbxClientV2(getRequestConfig(), credential.getAccessToken(), getHost());
            // Reading the account also proves that the token works. If the call throws, nothing is
            // stored and the previous sign-in state stays as it was.
            String email = client.users().getCurrentAccount().getEmail();

            // The credential is saved before the authenticated flag is set, so areSettingsValid
            // turns true only after both are written. A failing encryption leaves the flag
            // unchanged.
            saveCredential(context, credential);
            PreferenceHelper.setStringPreference(context, "dropbox_account", email);
            PreferenceHelper.setBooleanPreference(context, "dropbox_authenticated", true);
            // Caching the new credential and client lets the next getClient skip the decrypt step.
            mCredential = credential;
            mClient = client;
            LogHelper.logDebug("Dropbox successfully authenticated");
            return true;
        } catch (Exception e) {
            LogHelper.logError(context, "Could not complete the Dropbox authentication", e);
            return false;
        }
    }

    /**
     * The SDK writer turns the whole credential (access token, refresh token, expiry, app key)
     * into a JSON string, which is encrypted before it is stored. getClient reverses both steps,
     * and any encryption failure propagates to the caller.
     */
    private void saveCredential(Context context, DbxCredential credential) throws Exception {
        PreferenceHelper.setStringPreference(context, "dropbox_oauth2_secret",
                CryptoHelper.encryptData(DbxCredential.Writer.writeToString(credential)));
    }

    /**
     * The client for the stored credential. A short-lived token is refreshed (and stored again)
     * shortly before it expires.
     */
    private synchronized DbxClientV2 getClient(Context context) throws Exception {
        // The check runs before the caches are read, so after logOut a cached client is never
        // returned and the caller gets the sign-in-again message.
        if (!areSettingsValid(context)) {
            throw new CustomException(context.getString(R.string.dropbox_authenticate_again));
        }

        // The first use after initialize or logOut decrypts and parses the stored credential. The
        // client is cleared so that it is rebuilt from this credential.
        if (mCredential == null) {
            mCredential = DbxCredential.Reader.readFully(
                    CryptoHelper.decryptData(PreferenceHelper.getStringPreference(context, "dropbox_oauth2_secret")));
            mClient = null;
        }

        // Only a credential that has a refresh token can be renewed; one without it is used until
        // Dropbox rejects it. The refreshed credential is saved so the new token is reused after a
        // restart, and the client is rebuilt because it holds the old access token.
        if (mCredential.getRefreshToken() != null && mCredential.aboutToExpire()) {
            LogHelper.logDebug("Refreshing the Dropbox access token");
            mCredential.refresh(getRequestConfig(), getHost(), null);
            saveCredential(context, mCredential);
            mClient = null;
        }

        // The method is synchronized, so concurrent callers never build two clients or refresh
        // twice.
        if (mClient == null) {
            mClient = new DbxClientV2(getRequestConfig(), mCredential.getAccessToken(), getHost());
        }

        return mClient;
    }

    /**
     * "" for the app folder, otherwise the path with a leading and no trailing "/".
     */
    private static String normalizePath(String path) {
        // Null and blank-after-trim paths both mean the app folder. For example, " Backups/sms// "
        // trims to "Backups/sms", loses its trailing slashes and becomes "/Backups/sms". "/" and
        // "///" become "".
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        String trimmed = path.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }

        if (trimmed.isEmpty()) {
            return "";
        }

        return trimmed.startsWith("/") ? trimmed : "/" + trimmed;
    }

    /**
     * Prefers the cloud id set by listing and download, and falls back to the Dropbox id that
     * uploadFile stores on a file it sent.
     */
    private static String getDropboxPath(BackupFile file) {
        return TextUtils.isEmpty(file.getCloudId()) ? file.getDropboxId() : file.getCloudId();
    }

    @Override
    public BackupFolder getInitialFolder(Context context) {
        // The saved path is both the id and the display name; an empty or missing value stands for
        // the app folder.
        String folder = PreferenceHelper.getStringPreference(context, "dropbox_folder");
        return new BackupFolder(folder, folder);
    }

    @Override
    public String getFolderForDisplay(Context context, String folder, String prefix) {
        // Without a prefix the base is "Dropbox/" plus the app folder name. For example, folder
        // "backups/" becomes "/backups" and is shown as "Dropbox/<app folder>/backups"; an empty
        // folder shows the base alone.
        String base = TextUtils.isEmpty(prefix) ?
                context.getString(R.string.dropbox) + "/" + BuildConfig.DROPBOX_APP_FOLDER_NAME : prefix;
        String path = normalizePath(folder);
        return path.isEmpty() ? base : base + path;
    }

    @Override
    public BackupFolder createFolder(Context context, BackupFolder parentFolder, String newFolderName) throws Exception {
        // The parent is normalized first, so a null or app-folder parent gives "/name". The outer
        // normalize drops a trailing slash from the new name: parent "/a" and name "b/" give
        // "/a/b/" and then "/a/b".
        String path = normalizePath((parentFolder == null ? "" : normalizePath(parentFolder.getId())) + "/" + newFolderName);
        LogHelper.logDebug("Creating new Dropbox folder: " + path);
        try {
            FolderMetadata created = getClient(context).files().createFolderV2(path).getMetadata();
            // The returned folder uses Dropbox's display path, with the letter case that Dropbox
            // stored.
            return new BackupFolder(created.getPathDisplay(), created.getPathDisplay());
        } catch (Exception e) {
            LogHelper.logError(context, "Could not create folder: " + newFolderName, e);
            throw e;
        }
    }

    /**
     * Files Dropbox refuses to delete are counted as invalid; any other error stops the run and
     * fails the result.
     */
    @Override
    public OperationResult deleteFiles(Context context, List<BackupFile> files) {
        OperationResult operationResult = new OperationResult(FileOperation.DeleteBackups);
        int invalidCount = 0;
        int successfulCount = 0;

        try {
            // If getClient fails (not signed in, a refresh that fails), the whole result is failed
            // with that message and no counts are set.
            DbxClientV2 client = getClient(context);
            for (BackupFile file : files) {
                try {
                    String path = getDropboxPath(file);
                    LogHelper.logDebug("Trying to delete " + path + " from Dropbox");
                    // Only DeleteErrorException is counted as invalid. A network or token error
                    // from this call leaves the inner catch and ends the loop; files deleted
                    // before it stay deleted, but the result carries no counts.
                    client.files().deleteV2(path);
                    successfulCount++;
                } catch (DeleteErrorException e) {
                    LogHelper.logError(context, "Couldn't delete file: " + file.getFullPath(), e);
                    invalidCount++;
                }
            }
        } catch (Exception e) {
            LogHelper.logError(context, "Couldn't delete files", e);
            operationResult.setFailed(true);
            operationResult.setMessage(e.getMessage());
            return operationResult;
        }

        operationResult.setInvalidCount(invalidCount);
        operationResult.setSuccessfulCount(successfulCount);
        return operationResult;
    }

    /**
     * Deletes backup files of the given modes in the backup folder whose upload is before
     * midnight numberOfDays days ago. Dropbox has no trash to choose, so the flag is not used.
     */
    @Override
    public int deleteOldFiles(int numberOfDays, boolean deletePermanently, Context context, Set<String> backupModes) {
        // Zero or a negative number of days turns the cleanup off.
        if (numberOfDays < 1) {
            return 0;
        }

        // The threshold is today minus numberOfDays, cut back to local midnight by rebuilding the
        // calendar from year, month and day only. For example, at 14:00 on the 15th with 3 days,
        // the threshold is 00:00 on the 12th: a file uploaded at 23:00 on the 11th is deleted, and
        // one uploaded at 01:00 on the 12th is kept.
        GregorianCalendar threshold = new GregorianCalendar();
        threshold.add(Calendar.DAY_OF_MONTH, -numberOfDays);
        long thresholdMillis = new GregorianCalendar(
                threshold.get(Calendar.YEAR),
                threshold.get(Calendar.MONTH),
                threshold.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();

        int deletedCount = 0;
        try {
            DbxClientV2 client = getClient(context);
            // Only the configured folder is scanned, not its subfolders, and every page is loaded
            // before anything is deleted.
            for (Metadata entry : listFolder(client, normalizePath(getInitialFolder(context).getId()))) {
                if (!(entry instanceof FileMetadata)) {
                    continue;
                }

                FileMetadata file = (FileMetadata) entry;
                // Names are lower-cased in the US locale before the suffix and mode checks, so
                // those matches ignore case.
                String lowerCaseName = file.getName().toLowerCase(Locale.US);
                if (BackupFileHelper.hasSupportedFilenameSuffix(lowerCaseName)
                        && BackupFileHelper.matchesBackupModes(lowerCaseName, backupModes)
                        && file.getServerModified().getTime() < thresholdMillis) {
                    // Age is taken from Dropbox's server modified time, that is, when the file was
                    // uploaded.
                    LogHelper.logDebug("Deleting old file " + file.getPathDisplay());
                    client.files().deleteV2(file.getPathLower());
                    deletedCount++;
                }
            }
        } catch (Exception e) {
            // An error stops the scan, but files already deleted are still counted in the returned
            // number.
            LogHelper.logError(context, "Could not delete old files", e);
        }

        LogHelper.logDebug(String.format(Locale.US, "Deleted %1$d old files", deletedCount));
        return deletedCount;
    }

    /**
     * Follows the cursor while Dropbox reports more entries, and returns all pages in the order
     * they arrive. Errors propagate to the caller, so a partial list is never returned.
     */
    private static List<Metadata> listFolder(DbxClientV2 client, String path) throws DbxException {
        List<Metadata> entries = new ArrayList<>();
        ListFolderResult page = client.files().listFolder(path);
        entries.addAll(page.getEntries());
        while (page.getHasMore()) {
            page = client.files().listFolderContinue(page.getCursor());
            entries.addAll(page.getEntries());
        }

        return entries;
    }

    @Override
    public BackupFileListResult findBackupFiles(Context context) {
        try {
            // Lists the saved folder without subfolders. Any failure, including a missing folder,
            // is logged and returns null.
            return getBackupFilesInFolder(context, getInitialFolder(context), false);
        } catch (Exception e) {
            LogHelper.logError(context, "Could not find backup files on Dropbox", e);
            return null;
        }
    }

    @Override
    public void cancelSearch() {
        // Does nothing as there is no background search
    }

    @Override
    public BackupFileListResult getBackupFilesInFolder(Context context, BackupFolder backupFolder, boolean includeFolders) throws Exception {
        BackupFileListResult result = new BackupFileListResult();

        // With invalid settings the stored account data is cleared completely before the error is
        // thrown, so the user has to sign in again.
        if (!areSettingsValid(context)) {
            LogHelper.logError(context, "The configured account is not valid, need re-authentication. Settings will be cleared.");
            logOut(context);
            throw new CustomException(context.getString(R.string.authentication_failed));
        }

        // A null folder means the app folder.
        String folderPath = normalizePath(backupFolder == null ? "" : backupFolder.getId());
        List<BackupFile> fileList = new ArrayList<>();
        LogHelper.logDebug("Starting to load file list from Dropbox...");

        // The parent is the path without its last segment, so navigating up needs no request.
        if (backupFolder != null && !folderPath.isEmpty() && backupFolder.getParent() == null) {
            // For example, "/a/b" gives the parent "/a", and "/a" gives "", the app folder. An
            // existing parent is left as it is.
            String parentPath = folderPath.substring(0, folderPath.lastIndexOf('/'));
            backupFolder.setParent(new BackupFolder(parentPath, parentPath));
        }

        try {
            for (Metadata entry : listFolder(getClient(context), folderPath)) {
                if (entry instanceof FileMetadata) {
                    FileMetadata item = (FileMetadata) entry;
                    // Files without a supported backup suffix are skipped. Each file keeps the
                    // listed folder path, the server time and the size, with its display path as
                    // the cloud id.
                    if (BackupFileHelper.hasSupportedFilenameSuffix(item.getName())) {
                        BackupFile file = new BackupFile(folderPath, item.getName(),
                                item.getServerModified().getTime(), false, item.getSize());
                        file.setBackupLocation("Dropbox");
                        file.setCloudId(item.getPathDisplay());
                        // A name containing "calls" counts as a calls backup even if it also
                        // contains "sms". This check is case sensitive, unlike the matching in
                        // deleteOldFiles.
                        if (item.getName().contains("calls")) {
                            file.setHasCalls();
                        } else if (item.getName().contains("sms")) {
                            file.setHasMessages();
                        }
                        fileList.add(file);
                        // Only backup files set HasFiles; a folder listing that holds only
                        // subfolders leaves it false.
                        result.HasFiles = true;
                    }
                } else if (entry instanceof FolderMetadata && includeFolders) {
                    // Folders are added only when includeFolders is set, with time and size 0.
                    BackupFile folder = new BackupFile(folderPath, entry.getName(), 0, true, 0);
                    folder.setBackupLocation("Dropbox");
                    folder.setCloudId(entry.getPathDisplay());
                    fileList.add(folder);
                }
            }
        } catch (ListFolderErrorException e) {
            // A missing path becomes CloudFolderNotFoundException, carrying the folder's name so
            // the message can name it. All other listing errors are wrapped with their message.
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                throw new CloudFolderNotFoundException(backupFolder == null ? folderPath : backupFolder.getName());
            }
            LogHelper.logError(context, "Could not get file list", e);
            throw new CustomException(String.format(context.getString(R.string.error_fetching_file_list), e.getMessage()));
        } catch (InvalidAccessTokenException e) {
            // An expired or revoked token clears the account, so the next attempt starts a new
            // sign-in.
            LogHelper.logDebug("Logging out of Dropbox since we need the user to log in again");
            logOut(context);
            throw new CustomException(context.getString(R.string.dropbox_authenticate_again));
        } catch (CustomException e) {
            // A CustomException from getClient passes through unchanged. It must be caught before
            // the general catch below, or it would be wrapped a second time.
            throw e;
        } catch (Exception e) {
            LogHelper.logError(context, "Could not get file list", e);
            throw new CustomException(String.format(context.getString(R.string.error_fetching_file_list), e.getMessage()));
        }

        LogHelper.logDebug("Finished loading " + fileList.size() + " files");
        result.Files = fileList;
        return result;
    }

    @Override
    public BackupFile downloadFile(Context context, BackupFile backupFile, String alternateRestorePath,
                                   IProgressUpdater progressUpdater) throws CustomException {
        try {
            DbxClientV2 client = getClient(context);
            LogHelper.logDebug("Downloading " + backupFile.getFullPath() + " from Dropbox");
            // BackupFileHelper picks the local destination. Null means there is nowhere to put the
            // file, and the method returns null.
            BackupFile destinationFile = BackupFileHelper.Instance().getBackupFileToRetrieveContent(context, backupFile.getFileName(), alternateRestorePath);
            if (destinationFile == null) {
                LogHelper.logWarn("Could not find a place to download the file " + backupFile.getFileName());
                return null;
            }

            // A cancel is checked only once, before the download opens. The flag is reset so that
            // the next operation is not cancelled by it.
            if (BackupFileHelper.Instance().isCancelRequested()) {
                LogHelper.logDebug("Cancel requested. Not trying to get a stream for the file");
                BackupFileHelper.Instance().resetCancelFlag();
                return null;
            }

            // Try-with-resources closes the downloader and releases the response even when copying
            // fails partway through.
            try (DbxDownloader<FileMetadata> downloader = client.files().download(getDropboxPath(backupFile))) {
                BackupFileHelper.Instance().downloadFile(context, downloader.getInputStream(), destinationFile, progressUpdater);
            }

            LogHelper.logDebug("Finished downloading " + backupFile.getFullPath() + " from Dropbox");
            destinationFile.setBackupLocation("Dropbox");
            destinationFile.setRestoreFetchMethod("download");
            // The returned file keeps the Dropbox path so that later steps still know where it
            // came from.
            destinationFile.setCloudId(getDropboxPath(backupFile));
            return destinationFile;
        } catch (CustomException e) {
            // Known errors pass through. SDK and stream network failures share one generic network
            // message, and any other error includes its own message.
            throw e;
        } catch (NetworkIOException | IOException e) {
            LogHelper.logError(context, "Could not download file", e);
            throw new CustomException(context.getString(R.string.network_error));
        } catch (Exception e) {
            LogHelper.logError(context, "Could not download file", e);
            throw new CustomException(context.getString(R.string.error_downloading, e.getMessage()));
        }
    }

    /**
     * Sets the flag checked between chunks and aborts the request in flight.
     */
    @Override
    public void cancelUpload() {
        // The flag is set before the abort so that the failure the abort causes is reported as a
        // cancel in uploadFile. Copying the field to a local variable keeps it from turning null
        // between the check and the call.
        mCancelUpload = true;
        DbxUploader<?, ?, ?> uploader = mCurrentUploader;
        if (uploader != null) {
            uploader.abort();
        }
    }

    /**
     * Overwrites a file of the same name in the backup folder. A cancel, or Wi-Fi lost while it is
     * required (wifiOnly), ends the upload with UploadAbortedException.
     */
    @Override
    public String uploadFile(Context context, String fileName, boolean isOverwrite, boolean wifiOnly,
                             ContentValues values, IProgressUpdater progressUpdater, BackupFile backupFile) throws Exception {
        // Both flags are reset so that an earlier cancel or Wi-Fi loss does not end this upload.
        mCancelUpload = false;
        mWifiLost = false;
        // The local file's length decides between a single request and a session. The progress
        // maximum is the BackupFile size in KB, raised to at least 1, so a 500-byte file gives 0
        // and then 1.
        long lengthBytes = BackupFileHelper.Instance().getFileSizeBytes(context, fileName);
        LogHelper.logDebug("Trying to upload to Dropbox: " + fileName + ", size: " + StorageHelper.getSizeDisplay(lengthBytes));

        if (progressUpdater != null && backupFile != null) {
            progressUpdater.resetProgress(context.getString(R.string.sending_backup_dropbox),
                    Math.max((int) (backupFile.getSizeBytes() / 1024), 1), "KB");
        }

        DbxClientV2 client = getClient(context);
        String uploadName = BackupFileHelper.Instance().getFileName(context, fileName);
        // For example, an empty saved folder and the name "sms.xml" give "/sms.xml".
        String path = normalizePath(getInitialFolder(context).getId()) + "/" + uploadName;
        // Without isOverwrite the ADD mode is used, which never replaces an existing file.
        WriteMode writeMode = isOverwrite ? WriteMode.OVERWRITE : WriteMode.ADD;

        FileMetadata uploaded;
        try (InputStream inputStream = BackupFileHelper.createNormalInputStream(context, fileName)) {
            // Exactly 8 MiB still goes in one request. For 20 MiB the session start sends 8 MiB
            // (offset 8), one append sends 8 MiB (offset 16), and 4 left is not over 8, so finish
            // sends 4 MiB. For 16 MiB there is no append and finish sends 8 MiB. Finish therefore
            // always sends between 1 byte and 8 MiB.
            if (lengthBytes <= UPLOAD_CHUNK_SIZE) {
                uploaded = runUploader(client.files().uploadBuilder(path).withMode(writeMode).start(),
                        inputStream, lengthBytes, 0, context, wifiOnly, progressUpdater);
            } else {
                // The session start carries no path. The path and write mode are given only to the
                // finish, which commits the file.
                String sessionId = runUploader(client.files().uploadSessionStart(),
                        inputStream, UPLOAD_CHUNK_SIZE, 0, context, wifiOnly, progressUpdater).getSessionId();
                long offset = UPLOAD_CHUNK_SIZE;
                while (lengthBytes - offset > UPLOAD_CHUNK_SIZE) {
                    // Checked between chunks as well, to catch a cancel or Wi-Fi loss that
                    // happened while no uploader was set.
                    checkAbort(context, wifiOnly);
                    // The cursor offset must equal the number of bytes the session has already
                    // received. Each chunk reads on from the same stream where the previous one
                    // stopped.
                    runUploader(client.files().uploadSessionAppendV2(new UploadSessionCursor(sessionId, offset)),
                            inputStream, UPLOAD_CHUNK_SIZE, offset, context, wifiOnly, progressUpdater);
                    offset += UPLOAD_CHUNK_SIZE;
                }

                checkAbort(context, wifiOnly);
                uploaded = runUploader(client.files().uploadSessionFinish(new UploadSessionCursor(sessionId, offset),
                                CommitInfo.newBuilder(path).withMode(writeMode).build()),
                        inputStream, lengthBytes - offset, offset, context, wifiOnly, progressUpdater);
            }
        } catch (DbxException | IOException e) {
            // An abort from cancelUpload or the progress check surfaces as a request failure.
            if (mCancelUpload || mWifiLost) {
                // A cancel wins over a Wi-Fi loss; the argument is true only for the user's
                // cancel.
                throw new UploadAbortedException(mCancelUpload);
            }
            throw e;
        }

        // Storing the display path lets getDropboxPath find the file later, even without a cloud
        // id.
        if (backupFile != null) {
            backupFile.setDropboxId(uploaded.getPathDisplay());
        }
        LogHelper.logDebug("Finished Uploading to Dropbox: " + uploaded.getPathDisplay());
        // The bare file name is returned, not the Dropbox path.
        return uploadName;
    }

    /**
     * Cancel is checked first, so a cancel that happens during a Wi-Fi loss is reported as a
     * cancel.
     */
    private void checkAbort(Context context, boolean wifiOnly) throws UploadAbortedException {
        if (mCancelUpload) {
            throw new UploadAbortedException(true);
        }

        if (wifiOnly && !UploadConditionHelper.isWiFiConnected(context)) {
            throw new UploadAbortedException(false);
        }
    }

    /**
     * Sends up to length bytes of the stream through one uploader. Progress goes to the updater
     * in KB from the given offset; a cancel or a lost Wi-Fi aborts the request.
     */
    private <R> R runUploader(DbxUploader<R, ?, ?> uploader, InputStream inputStream, long length, long offset,
                              Context context, boolean wifiOnly, IProgressUpdater progressUpdater) throws DbxException, IOException {
        // Published so that cancelUpload can abort this request. The finally block clears it and
        // closes the uploader even when the upload fails.
        mCurrentUploader = uploader;
        try {
            // Sends up to length bytes from the shared stream and returns the SDK's result for
            // this kind of request: file metadata, a session id, or nothing for an append.
            return uploader.uploadAndFinish(inputStream, length, new IOUtil.ProgressListener() {
                // Starts at 0, so the first callback always checks Wi-Fi.
                private long mLastWifiCheck;

                @Override
                public void onProgress(long bytesWritten) {
                    if (progressUpdater != null) {
                        // The offset is added so that progress keeps rising across chunks; for
                        // example, offset 8 MiB plus 512 KiB written shows 8704 KB.
                        progressUpdater.setProgressValue((int) ((offset + bytesWritten) / 1024));
                    }

                    if (mCancelUpload) {
                        uploader.abort();
                    } else if (wifiOnly && System.currentTimeMillis() - mLastWifiCheck > 1000) {
                        // The Wi-Fi check runs at most once a second however often progress
                        // arrives. A cancel is checked on every callback.
                        mLastWifiCheck = System.currentTimeMillis();
                        if (!UploadConditionHelper.isWiFiConnected(context)) {
                            mWifiLost = true;
                            uploader.abort();
                        }
                    }
                }
            });
        } finally {
            mCurrentUploader = null;
            uploader.close();
        }
    }

    @Override
    public void testFileUpload(Context context, BackupFolder backupFolder) throws Exception {
        // Writes to the folder passed in rather than the saved one; a null folder means the app
        // folder.
        String path = normalizePath(backupFolder == null ? "" : backupFolder.getId()) + "/" + UPLOAD_TEST_FILE_NAME;
        LogHelper.logDebug("Trying to upload: " + path);
        byte[] testContent = context.getString(R.string.test_file, context.getString(R.string.app_name))
                .getBytes(StandardCharsets.UTF_8);
        try (DbxUploader<FileMetadata, ?, ?> uploader = getClient(context).files().uploadBuilder(path)
                .withMode(WriteMode.OVERWRITE).start()) {
            // The whole text goes in one request. OVERWRITE means repeated tests replace the file
            // instead of failing on a conflict.
            FileMetadata uploaded = uploader.uploadAndFinish(new ByteArrayInputStream(testContent));
            LogHelper.logDebug("Finished Uploading:" + uploaded.getPathDisplay());
        } catch (Exception e) {
            LogHelper.logError(context, "Could not upload file: " + path, e);
            throw e;
        }
    }

    /**
     * Maps a Dropbox failure to an upload status and message; null when it is none of the known
     * kinds. An invalid token also logs the account out, so the user is asked to sign in again.
     */
    public DropboxErrorResult getErrorResultForUpload(Exception exception, Context context) {
        // The token check comes first because it also logs the account out.
        if (exception instanceof InvalidAccessTokenException) {
            LogHelper.logDebug("Logging out of Dropbox since we need the user to log in again");
            logOut(context);
            return new DropboxErrorResult(-1, context.getString(R.string.dropbox_authenticate_again));
        }

        boolean insufficientSpace = false;
        // A single request reports an UploadErrorException, and a session finish reports an
        // UploadSessionFinishErrorException. Each keeps its space error in a different shape, so
        // each is inspected on its own.
        if (exception instanceof UploadErrorException) {
            UploadErrorException uploadError = (UploadErrorException) exception;
            insufficientSpace = uploadError.errorValue.isPath()
                    && uploadError.errorValue.getPathValue().getReason().isInsufficientSpace();
        } else if (exception instanceof UploadSessionFinishErrorException) {
            UploadSessionFinishErrorException finishError = (UploadSessionFinishErrorException) exception;
            insufficientSpace = finishError.errorValue.isPath()
                    && finishError.errorValue.getPathValue().isInsufficientSpace();
        }

        if (insufficientSpace) {
            return new DropboxErrorResult(-2, context.getString(R.string.cloud_over_quota, context.getString(R.string.dropbox)));
        }

        // Retry and server errors share their status with network errors but carry a different
        // message.
        if (exception instanceof RetryException || exception instanceof ServerException) {
            return new DropboxErrorResult(3, context.getString(R.string.server_busy_try_again));
        }

        if (exception instanceof NetworkIOException) {
            return new DropboxErrorResult(3, context.getString(R.string.network_error));
        }

        // Any other exception has no mapping here and is left to the caller.
        return null;
    }
}
