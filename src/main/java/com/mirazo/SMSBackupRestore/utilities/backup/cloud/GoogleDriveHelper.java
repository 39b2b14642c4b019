/*
 * Connects the backup screens to Google Drive: sign-in, folder browsing and creation, and listing,
 * downloading, uploading and deleting backup files. Sign-in runs startAuthentication, then the
 * account picker result in processAuthenticatedIntent, then a GoogleAuthTokenFetcher that stores
 * drive_account and drive_authenticated; a consent screen adds another round through request 31.
 * Every Drive call goes through getDrive, which builds the client from those preferences and
 * caches it in the shared instance until logOut or a new sign-in clears it. Files are addressed by
 * Drive id and by parent folder id, with root for the top of My Drive, and uploads run in chunks
 * checked by UploadProgressListener.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CloudFolderNotFoundException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.SMSBackupRestore.utilities.UploadConditionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Google Drive destination on the Drive v3 API. The account and the access level (own files only
 * or the whole Drive) are chosen at sign-in; the token comes from Google Play services through
 * GoogleAccountCredential.
 */
public class GoogleDriveHelper implements ICloudHelper {

    /**
     * Java system property that replaces the Drive API root URL (default: the real service), so
     * tests can point the helper at a local server.
     */
    public static final String ROOT_URL_PROPERTY = "com.mirazo.SMSBackupRestore.drive_root_url";

    /**
     * processAuthenticatedIntent routes on these request codes, so they must differ from other
     * requests the same activity starts.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 30;
    /**
     * DriveSetupActivity starts the consent intent of a "result_need_auth" token result under 31.
     */
    private static final int REQUEST_AUTHORIZATION = 31;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 32;

    /**
     * Drive marks folders by this MIME type; listings and the overwrite lookup use it to tell
     * folders from files.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /**
     * Listings ask only for these fields, so any File field read from a listing must be named
     * here, or it comes back null.
     */
    private static final String FILE_FIELDS = "id, name, mimeType, modifiedTime, size, parents";
    /**
     * Name of the file testFileUpload writes to the chosen folder.
     */
    private static final String UPLOAD_TEST_FILE_NAME = "BackupRestoreTest.txt";

    /**
     * Resumable uploads go in 1 MiB chunks; cancel and Wi-Fi loss are checked after each one.
     */
    private static final int UPLOAD_CHUNK_SIZE = MediaHttpUploader.MINIMUM_CHUNK_SIZE * 4;

    private static GoogleDriveHelper sInstance;

    private Drive mDrive;
    private boolean mInitialized;
    /**
     * Set from another thread by cancelUpload and read by UploadProgressListener during an upload,
     * hence volatile.
     */
    private volatile boolean mCancelUpload;
    /**
     * Receives the sign-in outcome; startAuthentication sets it, and processAuthenticatedIntent
     * replaces it when the activity is itself a consumer.
     */
    private GoogleAuthTokenFetcher.IGoogleTokenConsumer mTokenConsumer;
    /**
     * The account picked last, kept for the token fetch that follows the consent screen.
     */
    private String mPendingAccountName;

    private GoogleDriveHelper() {
    }

    /**
     * Created on first call; all callers share the cached client, the cancel flag and the pending
     * sign-in state.
     */
    public static GoogleDriveHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleDriveHelper();
        }

        return sInstance;
    }

    @Override
    public void initialize(Context context) {
        // Cleared first so an invalid account keeps no client from an earlier sign-in.
        mDrive = null;
        if (areSettingsValid(context)) {
            mDrive = buildDrive(context, PreferenceHelper.getStringPreference(context, "drive_account"));
        }
        mInitialized = true;
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public boolean areSettingsValid(Context context) {
        // Needs both the flag and a non-empty account name; the token fetcher writes both only
        // after a token was obtained.
        return PreferenceHelper.getBooleanPreference(context, "drive_authenticated")
                && !TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, "drive_account"));
    }

    @Override
    public String getProviderName(Context context) {
        return context.getString(R.string.google_drive);
    }

    @Override
    public boolean isFolderCreationSupported() {
        return true;
    }

    /**
     * The folder belongs to the account, so it is cleared with it.
     */
    @Override
    public void logOut(Context context) {
        PreferenceHelper.setBooleanPreference(context, "drive_authenticated", false);
        PreferenceHelper.removePreference(context, "drive_account");
        PreferenceHelper.removePreference(context, "drive_folder");
        PreferenceHelper.removePreference(context, "drive_folder_id");
        // Without the client, the next getDrive fails on the cleared settings instead of reusing
        // the old account.
        mDrive = null;
    }

    /**
     * Returns true when Google Play services can be used. Otherwise it shows Google's resolution
     * dialog, or a not-supported message when there is none.
     */
    public boolean checkGooglePlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        LogHelper.logWarn("Google Play services not available: " + resultCode);
        // Only errors the user can resolve get Google's dialog, whose result returns to the
        // activity under request 32; when no dialog can be built the not-supported message shows
        // instead.
        if (availability.isUserResolvableError(resultCode)) {
            Dialog dialog = availability.getErrorDialog(activity, resultCode, REQUEST_GOOGLE_PLAY_SERVICES);
            if (dialog != null) {
                dialog.show();
                return false;
            }
        }

        AlertDialogHelper.DisplayMessage(activity, activity.getString(R.string.device_not_supported_drive));
        return false;
    }

    /**
     * Asks for the access level, then opens the account picker. The picker's result comes back
     * through processAuthenticatedIntent; the token consumer (the fragment, else the activity) is
     * told the outcome.
     */
    @Override
    public void startAuthentication(final Activity activity, final Fragment fragment) {
        // The fragment wins when both are consumers, so its callbacks get the outcome.
        if (fragment instanceof GoogleAuthTokenFetcher.IGoogleTokenConsumer) {
            mTokenConsumer = (GoogleAuthTokenFetcher.IGoogleTokenConsumer) fragment;
        } else if (activity instanceof GoogleAuthTokenFetcher.IGoogleTokenConsumer) {
            mTokenConsumer = (GoogleAuthTokenFetcher.IGoogleTokenConsumer) activity;
        } else {
            // Sign-in still goes on without a consumer, but fetchToken stops before fetching a
            // token and nothing is reported.
            LogHelper.logError(activity, "Neither " + activity + " or " + fragment + " is an instance of IGoogleTokenConsumer");
        }

        final AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
        final View layout = LayoutInflater.from(activity).inflate(R.layout.drive_access_type_dialog, null);
        final RadioButton ownFilesRadio = layout.findViewById(R.id.drive_access_type_folder_radio);
        final RadioButton fullAccessRadio = layout.findViewById(R.id.drive_access_type_full_radio);
        ownFilesRadio.setText(activity.getString(R.string.access_to_app_files_and_folders_only, activity.getString(R.string.app_name)));
        fullAccessRadio.setText(R.string.full_access_to_account);
        // Access to the app's own files is preselected.
        ownFilesRadio.setChecked(true);

        dialog.setView(layout);
        dialog.setTitle(activity.getString(R.string.select_access_type, activity.getString(R.string.google_drive)));
        // Cancel reports failure straight away, without opening the picker.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.button_cancel), (dialog1, which) -> {
            if (mTokenConsumer != null) {
                mTokenConsumer.onRequestAuthResult(false);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.button_ok), (dialog1, which) -> {
            // Saved before the credential is created, because createCredential reads this
            // preference to choose the scope: DRIVE_FILE for own files only, else DRIVE.
            PreferenceHelper.setBooleanPreference(activity, "drive_own_files_access_only", ownFilesRadio.isChecked());
            Intent chooseAccountIntent = createCredential(activity).newChooseAccountIntent();
            // The picker result goes to whoever started it, which must pass it on to
            // processAuthenticatedIntent.
            if (fragment != null) {
                fragment.startActivityForResult(chooseAccountIntent, REQUEST_ACCOUNT_PICKER);
            } else {
                activity.startActivityForResult(chooseAccountIntent, REQUEST_ACCOUNT_PICKER);
            }
        });
        // The dialog closes only through its buttons, so every close runs one of the two handlers.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Handles the account picker (30) and the consent screen (31). A picked or consented account
     * is checked by fetching a token in the background.
     */
    public void processAuthenticatedIntent(Activity activity, int requestCode, int resultCode, Intent data) {
        // Keeps the earlier consumer when the activity is not one, as when a fragment started
        // sign-in.
        if (activity instanceof GoogleAuthTokenFetcher.IGoogleTokenConsumer) {
            mTokenConsumer = (GoogleAuthTokenFetcher.IGoogleTokenConsumer) activity;
        }

        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker and missing data both give an empty name and a failed
                // sign-in.
                String accountName = (resultCode == Activity.RESULT_OK && data != null) ?
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
                if (TextUtils.isEmpty(accountName)) {
                    LogHelper.logDebug("No Google account picked");
                    notifyAuthenticationFailed();
                } else {
                    // Remembered for request 31, whose result carries no account name.
                    mPendingAccountName = accountName;
                    fetchToken(activity, accountName);
                }
                break;
            case REQUEST_AUTHORIZATION:
                // After consent the same account is fetched again; a refused or missing account
                // fails the sign-in.
                if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(mPendingAccountName)) {
                    fetchToken(activity, mPendingAccountName);
                } else {
                    LogHelper.logDebug("Google Drive access was not granted");
                    notifyAuthenticationFailed();
                }
                break;
            default:
                LogHelper.logDebug("Ignoring activity result for request " + requestCode);
                break;
        }
    }

    private void notifyAuthenticationFailed() {
        if (mTokenConsumer != null) {
            mTokenConsumer.onRequestAuthResult(false);
        }
    }

    private void fetchToken(Activity activity, String accountName) {
        // Drops any client so the next getDrive builds one for the new account and scope.
        mDrive = null;
        if (mTokenConsumer == null) {
            LogHelper.logError(activity, "No token consumer to report the Google Drive sign-in to");
            return;
        }

        GoogleAccountCredential credential = createCredential(activity).setSelectedAccount(new Account(accountName, "com.google"));
        // The fetcher stores the account under these keys, which areSettingsValid and getDrive
        // read.
        new GoogleAuthTokenFetcher(mTokenConsumer, credential, "drive_authenticated", "drive_account").execute();
    }

    private static GoogleAccountCredential createCredential(Context context) {
        // The scope follows the preference at call time, so a client built after the access level
        // changed asks for the new scope.
        boolean ownFilesOnly = PreferenceHelper.getBooleanPreference(context, "drive_own_files_access_only");
        return GoogleAccountCredential.usingOAuth2(context.getApplicationContext(),
                Collections.singletonList(ownFilesOnly ? DriveScopes.DRIVE_FILE : DriveScopes.DRIVE));
    }

    private static Drive buildDrive(Context context, String accountName) {
        // Account type com.google selects a Google account on the device; ROOT_URL_PROPERTY can
        // redirect the root URL.
        GoogleAccountCredential credential = createCredential(context).setSelectedAccount(new Account(accountName, "com.google"));
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    /**
     * Throws when sign-in was cleared or never finished; otherwise returns the cached client,
     * building it on first use.
     */
    private Drive getDrive(Context context) throws CustomException {
        if (!areSettingsValid(context)) {
            throw new CustomException(context.getString(R.string.drive_authenticate_again));
        }

        if (mDrive == null) {
            mDrive = buildDrive(context, PreferenceHelper.getStringPreference(context, "drive_account"));
        }

        return mDrive;
    }

    private static String getParentId(BackupFolder folder) {
        // root is Drive's alias for the top of My Drive, used for a null folder or one with an
        // empty id.
        return (folder == null || TextUtils.isEmpty(folder.getId())) ? "root" : folder.getId();
    }

    private static String escapeQueryValue(String value) {
        // Query values sit in single quotes: backslashes are doubled first, then quotes escaped,
        // so it's becomes it\'s and the added backslash is not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * All pages of the folder's children that are not in the trash.
     */
    private static List<File> listChildren(Drive drive, String parentId) throws IOException {
        List<File> files = new ArrayList<>();
        String pageToken = null;
        // The first request goes without a page token; each page holds up to 1000 entries, and the
        // loop stops when Drive returns no next token.
        do {
            FileList page = drive.files().list()
                    .setQ("'" + escapeQueryValue(parentId) + "' in parents and trashed = false")
                    .setFields("nextPageToken, files(" + FILE_FIELDS + ")")
                    .setPageSize(1000)
                    .setPageToken(pageToken)
                    .execute();
            // A page without a file list adds nothing.
            if (page.getFiles() != null) {
                files.addAll(page.getFiles());
            }
            pageToken = page.getNextPageToken();
        } while (!TextUtils.isEmpty(pageToken));

        return files;
    }

    @Override
    public BackupFolder getInitialFolder(Context context) {
        // The chosen backup folder is kept as an id and a name; an empty id makes getParentId fall
        // back to root.
        return new BackupFolder(PreferenceHelper.getStringPreference(context, "drive_folder_id"),
                PreferenceHelper.getStringPreference(context, "drive_folder"));
    }

    @Override
    public String getFolderForDisplay(Context context, String folderPath, String prefix) {
        String displayFolder = context.getString(R.string.my_drive);
        // Example: path Backups/SMS with no prefix gives the my_drive text followed by
        // /Backups/SMS; path /Backups with prefix X gives X/Backups; an empty path or / gives only
        // the my_drive text.
        if (!TextUtils.isEmpty(folderPath) && !folderPath.equals("/")) {
            String base = TextUtils.isEmpty(prefix) ? displayFolder : prefix;
            return base + (folderPath.startsWith("/") ? "" : "/") + folderPath;
        }

        return displayFolder;
    }

    @Override
    public BackupFolder createFolder(Context context, BackupFolder parentFolder, String newFolderName) throws Exception {
        LogHelper.logDebug("Creating new Folder: " + newFolderName + " inside " + (parentFolder == null ? "root" : parentFolder.getName()));
        try {
            // A folder is a file with the folder MIME type and one parent; Drive returns only id
            // and name, which become the new BackupFolder.
            File metadata = new File()
                    .setName(newFolderName)
                    .setMimeType(FOLDER_MIME_TYPE)
                    .setParents(Collections.singletonList(getParentId(parentFolder)));
            File created = getDrive(context).files().create(metadata).setFields("id, name").execute();
            return new BackupFolder(created.getId(), created.getName());
        } catch (Exception e) {
            LogHelper.logError(context, "Could not create folder: " + newFolderName, e);
            // Rethrown after logging so the caller can show the error.
            throw e;
        }
    }

    private static String getDriveFileId(BackupFile file) {
        // cloudId is set when a file comes from a listing or a download, driveId when uploadFile
        // created it; the cloudId wins when both exist.
        return TextUtils.isEmpty(file.getCloudId()) ? file.getDriveId() : file.getCloudId();
    }

    /**
     * Moves the files to the Drive trash. Files Drive refuses are counted as invalid; any other
     * error stops the run and fails the result.
     */
    @Override
    public OperationResult deleteFiles(Context context, List<BackupFile> files) {
        OperationResult operationResult = new OperationResult(FileOperation.DeleteBackups);
        int invalidCount = 0;
        int successfulCount = 0;

        try {
            Drive drive = getDrive(context);
            for (BackupFile file : files) {
                try {
                    LogHelper.logDebug("Trying to move " + file.getFileName() + " to the Drive trash");
                    // Trashing is an update of the trashed flag, so the file stays recoverable
                    // from the Drive trash.
                    drive.files().update(getDriveFileId(file), new File().setTrashed(true)).execute();
                    successfulCount++;
                } catch (GoogleJsonResponseException e) {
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
     * Deletes the files for good, skipping the trash. Returns how many were deleted.
     */
    public int deleteFilesPermanently(Context context, List<BackupFile> files) {
        int deletedCount = 0;
        Drive drive;
        try {
            drive = getDrive(context);
        } catch (Exception e) {
            LogHelper.logError(context, "Couldn't delete files", e);
            return 0;
        }

        // Each file is tried on its own; a failure is logged and only lowers the returned count.
        for (BackupFile file : files) {
            try {
                drive.files().delete(getDriveFileId(file)).execute();
                LogHelper.logDebug("Permanently deleted " + file.getFileName() + " from Drive");
                deletedCount++;
            } catch (Exception e) {
                LogHelper.logError(context, "Couldn't delete file: " + file.getFullPath(), e);
            }
        }

        return deletedCount;
    }

    /**
     * Removes backup files of the given modes in the backup folder whose last change is before
     * midnight numberOfDays days ago, to the trash or for good.
     */
    @Override
    public int deleteOldFiles(int numberOfDays, boolean deletePermanently, Context context, Set<String> backupModes) {
        // Zero or a negative number of days deletes nothing.
        if (numberOfDays < 1) {
            return 0;
        }

        GregorianCalendar threshold = new GregorianCalendar();
        threshold.add(Calendar.DAY_OF_MONTH, -numberOfDays);
        // Midnight in the default time zone at the start of the day numberOfDays back: with 7 days
        // and a run at 15:00, a file changed at 09:00 seven days ago stays, and one changed at
        // 23:59 the day before goes.
        long thresholdMillis = new GregorianCalendar(
                threshold.get(Calendar.YEAR),
                threshold.get(Calendar.MONTH),
                threshold.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();

        int deletedCount = 0;
        try {
            Drive drive = getDrive(context);
            // Only direct children of the backup folder are checked; subfolders are not searched.
            for (File file : listChildren(drive, getParentId(getInitialFolder(context)))) {
                // Folders and entries without a change time are never deleted.
                if (FOLDER_MIME_TYPE.equals(file.getMimeType()) || file.getModifiedTime() == null) {
                    continue;
                }

                // Lowercased so the suffix and mode checks ignore case.
                String lowerCaseName = file.getName().toLowerCase(Locale.US);
                if (BackupFileHelper.hasSupportedFilenameSuffix(lowerCaseName)
                        && BackupFileHelper.matchesBackupModes(lowerCaseName, backupModes)
                        && file.getModifiedTime().getValue() < thresholdMillis) {
                    LogHelper.logDebug("Deleting old file " + file.getName());
                    // Permanent delete skips the trash; otherwise the file is trashed as in
                    // deleteFiles.
                    if (deletePermanently) {
                        drive.files().delete(file.getId()).execute();
                    } else {
                        drive.files().update(file.getId(), new File().setTrashed(true)).execute();
                    }
                    deletedCount++;
                }
            }
        } catch (Exception e) {
            // Any error ends the run; files already removed still count in the returned total.
            LogHelper.logError(context, "Could not delete old files", e);
        }

        LogHelper.logDebug(String.format(Locale.US, "Deleted %1$d old files", deletedCount));
        return deletedCount;
    }

    @Override
    public BackupFileListResult findBackupFiles(Context context) {
        try {
            // Lists only files, no folders, of the stored backup folder; any failure gives null
            // instead of an exception.
            return getBackupFilesInFolder(context, getInitialFolder(context), false);
        } catch (Exception e) {
            LogHelper.logError(context, "Could not find backup files on Drive", e);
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

        // Settings that no longer hold are cleared completely, the chosen folder included, before
        // failing.
        if (!areSettingsValid(context)) {
            LogHelper.logError(context, "The configured account is not valid, need re-authentication. Settings will be cleared.");
            logOut(context);
            throw new CustomException(context.getString(R.string.authentication_failed));
        }

        // Empty for no folder; it becomes the folder field of every entry returned.
        String folderId = backupFolder == null ? "" : backupFolder.getId();
        List<BackupFile> fileList = new ArrayList<>();
        LogHelper.logDebug("Starting to load file list from Google Drive...");

        try {
            Drive drive = getDrive(context);
            // The parent is looked up once per folder object and never for root; a deleted folder
            // shows up here as CloudFolderNotFoundException.
            if (backupFolder != null && !TextUtils.isEmpty(folderId) && backupFolder.getParent() == null) {
                backupFolder.setParent(retrieveParentFolder(drive, folderId, backupFolder.getName()));
            }

            for (File item : listChildren(drive, getParentId(backupFolder))) {
                if (FOLDER_MIME_TYPE.equals(item.getMimeType())) {
                    if (includeFolders) {
                        // The first argument is the folder being listed, as for files; the entry's
                        // own Drive id goes into cloudId for browsing into it.
                        BackupFile folder = new BackupFile(folderId, item.getName(), 0, true, 0);
                        folder.setBackupLocation("GoogleDrive");
                        folder.setCloudId(item.getId());
                        fileList.add(folder);
                    }
                } else if (BackupFileHelper.hasSupportedFilenameSuffix(item.getName())) {
                    // A change time or size missing from the listing becomes 0.
                    BackupFile file = new BackupFile(folderId, item.getName(),
                            item.getModifiedTime() == null ? 0 : item.getModifiedTime().getValue(),
                            false,
                            item.getSize() == null ? 0 : item.getSize());
                    file.setBackupLocation("GoogleDrive");
                    file.setCloudId(item.getId());
                    // calls is tested first, so a name containing both words is marked as calls
                    // only.
                    if (item.getName().contains("calls")) {
                        file.setHasCalls();
                    } else if (item.getName().contains("sms")) {
                        file.setHasMessages();
                    }
                    fileList.add(file);
                    // Set only for files, so a folder holding only subfolders reports no files.
                    result.HasFiles = true;
                }
            }
        } catch (UserRecoverableAuthIOException e) {
            LogHelper.logDebug("Logging out of Drive since we need the user to log in again");
            logOut(context);
            throw e;
        } catch (CloudFolderNotFoundException e) {
            throw e;
        } catch (Exception e) {
            LogHelper.logError(context, "Could not get file list", e);
            throw new CustomException(String.format(context.getString(R.string.error_fetching_file_list), e.getMessage()));
        }

        LogHelper.logDebug("Finished loading " + fileList.size() + " files");
        result.Files = fileList;
        return result;
    }

    /**
     * The parent's name is the folder path without its last segment. Returns null for a folder
     * with no parent. A 404 means the folder is gone.
     */
    private BackupFolder retrieveParentFolder(Drive drive, String folderId, String folderName) throws IOException, CloudFolderNotFoundException {
        File folder;
        try {
            // Only id and parents are fetched; a 404 becomes CloudFolderNotFoundException, and
            // other errors go up unchanged.
            folder = drive.files().get(folderId).setFields("id, parents").execute();
        } catch (GoogleJsonResponseException e) {
            if (e.getStatusCode() == 404) {
                throw new CloudFolderNotFoundException(folderName);
            }
            throw e;
        }

        if (folder.getParents() == null || folder.getParents().isEmpty()) {
            return null;
        }

        // Example: Backups/SMS gives a parent named Backups, and a name without a slash gives an
        // empty name; only the first parent id is used.
        String name = folderName == null ? "" : folderName;
        return new BackupFolder(folder.getParents().get(0),
                name.contains("/") ? name.substring(0, name.lastIndexOf("/")) : "");
    }

    @Override
    public BackupFile downloadFile(Context context, BackupFile backupFile, String alternateRestorePath,
                                   IProgressUpdater progressUpdater) throws CustomException {
        try {
            Drive drive = getDrive(context);
            LogHelper.logDebug("Downloading " + backupFile.getFullPath() + " from Google Drive");
            // The local target is chosen first; with no place to store the file, the download ends
            // with null.
            BackupFile destinationFile = BackupFileHelper.Instance().getBackupFileToRetrieveContent(context, backupFile.getFileName(), alternateRestorePath);
            if (destinationFile == null) {
                LogHelper.logWarn("Could not find a place to download the file " + backupFile.getFileName());
                return null;
            }

            // A cancel requested before the stream opens returns null and clears the flag, so the
            // next download is not cancelled too.
            if (BackupFileHelper.Instance().isCancelRequested()) {
                LogHelper.logDebug("Cancel requested. Not trying to get a stream for the file");
                BackupFileHelper.Instance().resetCancelFlag();
                return null;
            }

            // try-with-resources closes the media stream even when copying fails.
            try (InputStream driveStream = drive.files().get(getDriveFileId(backupFile)).executeMediaAsInputStream()) {
                BackupFileHelper.Instance().downloadFile(context, driveStream, destinationFile, progressUpdater);
            }

            LogHelper.logDebug("Finished downloading " + backupFile.getFullPath() + " from Google Drive");
            destinationFile.setBackupLocation("GoogleDrive");
            destinationFile.setRestoreFetchMethod("download");
            // The id used for the download is stored on the local copy, keeping its link to the
            // Drive file.
            destinationFile.setCloudId(getDriveFileId(backupFile));
            return destinationFile;
        } catch (CustomException e) {
            throw e;
        } catch (GoogleJsonResponseException e) {
            LogHelper.logError(context, "Could not download file", e);
            throw new CustomException(context.getString(R.string.error_downloading, e.getMessage()));
        } catch (IOException e) {
            LogHelper.logError(context, "Could not download file", e);
            throw new CustomException(context.getString(R.string.network_error));
        } catch (Exception e) {
            LogHelper.logError(context, "Could not download file", e);
            throw new CustomException(context.getString(R.string.error_downloading, e.getMessage()));
        }
    }

    @Override
    public void cancelUpload() {
        mCancelUpload = true;
    }

    /**
     * Uploads in resumable chunks, replacing a file of the same name in the backup folder. After
     * each chunk the upload stops with UploadAbortedException when cancelled, or when Wi-Fi is
     * required (wifiOnly) and lost.
     */
    @Override
    public String uploadFile(Context context, String fileName, boolean isOverwrite, boolean wifiOnly,
                             ContentValues values, IProgressUpdater progressUpdater, BackupFile backupFile) throws Exception {
        // Cleared at the start so an earlier cancel does not stop this upload.
        mCancelUpload = false;
        long lengthBytes = BackupFileHelper.Instance().getFileSizeBytes(context, fileName);
        LogHelper.logDebug("Trying to upload to Google Drive: " + fileName + ", size: " + StorageHelper.getSizeDisplay(lengthBytes));

        // Progress is counted in KB against the backup file's size, at least 1 so the bar never
        // has a zero maximum.
        if (progressUpdater != null && backupFile != null) {
            progressUpdater.resetProgress(context.getString(R.string.sending_backup_drive),
                    Math.max((int) (backupFile.getSizeBytes() / 1024), 1), "KB");
        }

        Drive drive = getDrive(context);
        String uploadName = BackupFileHelper.Instance().getFileName(context, fileName);
        String parentId = getParentId(getInitialFolder(context));

        String existingFileId = null;
        // With overwrite, the lookup finds a same-named file in the backup folder that is neither
        // a folder nor trashed; if several match, the first returned is replaced.
        if (isOverwrite) {
            FileList existing = drive.files().list()
                    .setQ("name = '" + escapeQueryValue(uploadName) + "' and '" + escapeQueryValue(parentId)
                            + "' in parents and trashed = false and mimeType != '" + FOLDER_MIME_TYPE + "'")
                    .setFields("files(id)")
                    .execute();
            if (existing.getFiles() != null && !existing.getFiles().isEmpty()) {
                existingFileId = existing.getFiles().get(0).getId();
            }
        }

        try (InputStream inputStream = BackupFileHelper.createNormalInputStream(context, fileName)) {
            InputStreamContent content = new InputStreamContent(BackupFileHelper.getMimeTypeFromFileName(uploadName), inputStream);
            // The length comes from the stored file so the uploader knows the total size.
            content.setLength(lengthBytes);

            // An update with empty metadata replaces only the content, keeping name and folder;
            // otherwise a new file is created in the folder, even if one of that name exists.
            DriveRequest<File> request = existingFileId != null ?
                    drive.files().update(existingFileId, new File(), content).setFields("id, name") :
                    drive.files().create(new File().setName(uploadName).setParents(Collections.singletonList(parentId)), content)
                            .setFields("id, name");

            MediaHttpUploader uploader = request.getMediaHttpUploader();
            // Chunked, resumable upload, so the listener runs after each chunk and can abort.
            uploader.setDirectUploadEnabled(false);
            uploader.setChunkSize(UPLOAD_CHUNK_SIZE);
            uploader.setProgressListener(new UploadProgressListener(context, wifiOnly, progressUpdater));

            File uploaded = request.execute();
            if (backupFile != null) {
                // The new id lets later deletes find this file through getDriveFileId.
                backupFile.setDriveId(uploaded.getId());
            }
            LogHelper.logDebug("Finished Uploading to Google Drive: " + uploaded.getName());
        } catch (UploadAbortedIOException aborted) {
            // The listener's IOException becomes UploadAbortedException again, keeping whether it
            // was a cancel or a lost Wi-Fi connection.
            throw aborted.toUploadAbortedException();
        }

        // Returns the name the file got on Drive, not the local name passed in.
        return uploadName;
    }

    @Override
    public void testFileUpload(Context context, BackupFolder backupFolder) throws Exception {
        LogHelper.logDebug("Trying to upload: " + UPLOAD_TEST_FILE_NAME);
        try {
            // A small text file is written to the given folder to prove the sign-in can write
            // there; this method leaves it in place.
            byte[] testContent = context.getString(R.string.test_file, context.getString(R.string.app_name))
                    .getBytes(StandardCharsets.UTF_8);
            File uploaded = getDrive(context).files()
                    .create(new File().setName(UPLOAD_TEST_FILE_NAME).setParents(Collections.singletonList(getParentId(backupFolder))),
                            new ByteArrayContent("text/plain", testContent))
                    .setFields("id, name")
                    .execute();
            LogHelper.logDebug("Finished Uploading:" + uploaded.getName());
        } catch (Exception e) {
            LogHelper.logError(context, "Could not upload file: " + UPLOAD_TEST_FILE_NAME, e);
            throw e;
        }
    }

    /**
     * Carries an abort out of the HTTP layer, which only lets IOExceptions through; the Drive and
     * Gmail uploads turn it back into UploadAbortedException.
     */
    static class UploadAbortedIOException extends IOException {
        /**
         * True for a user cancel, false for a lost Wi-Fi connection; passed on unchanged to
         * UploadAbortedException.
         */
        private final boolean mCancelled;

        UploadAbortedIOException(boolean cancelled) {
            super(cancelled ? "Upload cancelled" : "Wi-Fi connection lost");
            mCancelled = cancelled;
        }

        UploadAbortedException toUploadAbortedException() {
            return new UploadAbortedException(mCancelled);
        }
    }

    /**
     * Inner class, so every call reads the helper's current mCancelUpload.
     */
    private class UploadProgressListener implements MediaHttpUploaderProgressListener {
        private final Context mContext;
        private final boolean mWifiOnly;
        private final IProgressUpdater mProgressUpdater;

        UploadProgressListener(Context context, boolean wifiOnly, IProgressUpdater progressUpdater) {
            mContext = context;
            mWifiOnly = wifiOnly;
            mProgressUpdater = progressUpdater;
        }

        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            if (mProgressUpdater != null) {
                // Progress is the running total of uploaded bytes in KB: after three 1 MiB chunks
                // the value is 3072.
                mProgressUpdater.setProgressValue((int) (uploader.getNumBytesUploaded() / 1024));
            }

            // Once all bytes are sent nothing is left to stop, so a late cancel does not throw on
            // a finished upload.
            if (uploader.getUploadState() == MediaHttpUploader.UploadState.MEDIA_COMPLETE) {
                return;
            }

            if (mCancelUpload) {
                throw new UploadAbortedIOException(true);
            }

            // Wi-Fi is checked only when wifiOnly was requested.
            if (mWifiOnly && !UploadConditionHelper.isWiFiConnected(mContext)) {
                throw new UploadAbortedIOException(false);
            }
        }
    }
}
