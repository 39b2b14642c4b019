/*
 * Connects the app's backup features to a OneDrive account through MSAL sign-in and the Microsoft
 * Graph client. It signs the user in, lists, creates, uploads, downloads and deletes drive items,
 * and prunes old backups. Every Graph operation first goes through getGraphServiceClient, which
 * builds one shared client on first use and silently acquires a token; the nested
 * SilentAuthenticationProvider then adds that token to each request and refreshes it when it is
 * close to expiry. The MSAL public client application is created asynchronously from initialize,
 * and a CountDownLatch lets worker threads and the sign-in path wait for it with a timeout.
 * Sign-in state, account name, chosen folder and access scope live in shared preferences, and the
 * folder-access-only flag decides both the requested scopes and whether the top level is the app
 * folder or the drive root.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.BaseRequest;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.HttpMethod;
import com.microsoft.graph.http.IBaseCollectionPage;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.models.extensions.BaseItem;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.DriveItemUploadableProperties;
import com.microsoft.graph.models.extensions.Folder;
import com.microsoft.graph.models.extensions.IBaseGraphServiceClient;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.UploadSession;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.extensions.ChunkedUploadResult;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveItemRequestBuilder;
import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.MultipleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.PublicClientApplicationConfiguration;
import com.microsoft.identity.client.SingleAccountPublicClientApplication;
import com.microsoft.identity.client.configuration.AccountMode;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CloudFolderNotFoundException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.OneDriveClientUnavailableException;
import com.mirazo.SMSBackupRestore.exceptions.OneDriveUserMissingException;
import com.mirazo.SMSBackupRestore.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.IProgressUpdater;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Used as a process-wide singleton through getInstance. initialize must run before any Graph call
 * so that the weak application context exists for creating the MSAL application and for the
 * callbacks that log or read preferences.
 */
public class OneDriveHelper implements ICloudHelper {

    private static final String APP_ID = "YOUR_ONE_DRIVE_APP_ID";

    /**
     * Java system property that replaces the Graph service root (default: the real service), so
     * tests can point the helper at a local server.
     */
    public static final String SERVICE_ROOT_PROPERTY = "com.mirazo.SMSBackupRestore.graph_service_root";

    /**
     * Requested when the user grants access to the whole drive. callAcquireToken and
     * callAcquireTokenSilent choose between this set and the app-folder set according to the
     * one_drive_folder_access_only preference.
     */
    private static final String[] SCOPES_FULL_ACCESS = new String[]{
            "openid",
            "Files.ReadWrite"
    };

    /**
     * Narrower scope set, used when the user picks app-folder access in the dialog. The same
     * preference also makes root lookups resolve to the special approot item.
     */
    private static final String[] SCOPES_APP_FOLDER_ACCESS = new String[]{
            "openid",
            "Files.ReadWrite.AppFolder"
    };

    /**
     * Chunk size handed to the upload provider for each piece of an upload session.
     */
    private static final int UPLOAD_CHUNK_SIZE = 1966080;

    /**
     * Retry count handed to the upload provider together with the chunk size.
     */
    private static final int MAX_UPLOAD_RETRIES = 3;

    /**
     * Upper bound on how long getPublicClientApplication blocks while MSAL creation is still
     * running; tests can shorten it through createForTest.
     */
    private static final long PUBLIC_CLIENT_APPLICATION_WAIT_MS = 30_000L;

    /**
     * Shared instance returned by getInstance; tests can replace it with setInstanceForTest.
     */
    private static OneDriveHelper sInstance;

    /**
     * Holds the application context rather than an activity, so the singleton does not keep a
     * screen alive. It is null until initialize runs, and getPublicClientApplication treats that
     * as not initialized.
     */
    private WeakReference<Context> mApplicationContext;

    /**
     * Built once by initializeGraphServiceClient and then reused; logOut nulls it so that the next
     * Graph call builds a fresh client.
     */
    private IGraphServiceClient mGraphServiceClient;

    /**
     * Receives the sign-in outcome. Each completion path notifies it and then clears it, so a flow
     * reports only once.
     */
    private IOneDriveAuthenticationCallback mAuthenticationStarter;

    /**
     * Non-null while creation is pending, and kept after success. It is cleared only on failure,
     * which lets a later getPublicClientApplication call start creation again.
     */
    private volatile CountDownLatch mPublicClientApplicationCreated;
    /**
     * Set only from the creation callback, after mAccountMode. A reader that sees a non-null
     * application therefore also sees its account mode.
     */
    private volatile IPublicClientApplication mPublicClientApplication;
    /**
     * Created on the first getGraphServiceClient call and shared with the Graph client, which
     * calls it for every request.
     */
    private SilentAuthenticationProvider mSilentAuthenticationProvider;
    /**
     * True after initialize or after the Graph client is built; set back to false when MSAL
     * creation fails.
     */
    private volatile boolean mInitialized = false;
    private volatile AccountMode mAccountMode;
    /**
     * Last MsalException from a silent token request. It is reset at the start of each
     * callAcquireTokenSilent call, so getGraphServiceClient only throws a failure from the current
     * attempt.
     */
    private MsalException mAuthenticationException;
    /**
     * Filled by the upload failure callback and thrown by uploadFile after the stream has been
     * closed.
     */
    private Exception mUploadException;
    /**
     * The upload in progress, kept here so cancelUpload can reach it; cleared in uploadFile's
     * finally block.
     */
    private OneDriveUploadProvider mCurrentUploader;

    /**
     * Default factory: creates the MSAL application with a null configuration argument and a
     * redirect URI of the form msal<app id>://auth. Tests swap in their own factory.
     */
    private PublicClientApplicationFactory mPublicClientApplicationFactory = (context, listener) -> PublicClientApplication.create(
            context,
            APP_ID,
            null,
            "msal" + APP_ID + "://auth",
            listener
    );

    /**
     * Per-instance wait bound, defaulting to the constant above and overridable through
     * createForTest.
     */
    private long mPublicClientApplicationWaitMs = PUBLIC_CLIENT_APPLICATION_WAIT_MS;

    /**
     * Private so that instances come only from getInstance or createForTest.
     */
    private OneDriveHelper() {
    }

    @Override
    public void initialize(Context context) {
        // Stored before creation starts, because createPublicApplication reads the context back
        // from this reference.
        mApplicationContext = new WeakReference<>(context.getApplicationContext());
        // Marked initialized immediately; onPublicClientApplicationCreationFailed reverts the flag
        // if MSAL creation fails.
        mInitialized = true;
        createPublicApplication(context);
    }

    @VisibleForTesting
    public static OneDriveHelper createForTest(
            PublicClientApplicationFactory publicClientApplicationFactory,
            long publicClientApplicationWaitMs
    ) {
        // A helper built here has no context until initialize is called, so
        // getPublicClientApplication returns null before that.
        OneDriveHelper helper = new OneDriveHelper();
        helper.mPublicClientApplicationFactory = publicClientApplicationFactory;
        helper.mPublicClientApplicationWaitMs = publicClientApplicationWaitMs;
        return helper;
    }

    @VisibleForTesting
    public static void setInstanceForTest(OneDriveHelper helper) {
        sInstance = helper;
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Creates the singleton on first use. The instance still needs initialize before any Graph
     * call.
     */
    public static OneDriveHelper getInstance() {
        if (sInstance == null) {
            sInstance = new OneDriveHelper();
        }

        return sInstance;
    }

    @Override
    public String getProviderName(Context context) {
        return context.getString(R.string.one_drive);
    }

    @Override
    public boolean areSettingsValid(Context context) {
        // Valid only when sign-in succeeded and an account name was stored. The sign-in success
        // callback writes both values, and logOut clears both.
        return PreferenceHelper.getBooleanPreference(context, "one_drive_authenticated")
                && !TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, "one_drive_account"));
    }

    @Override
    public boolean isFolderCreationSupported() {
        return true;
    }

    @Override
    @WorkerThread
    public void logOut(Context context) {
        // Preferences are cleared first so that the app reads as signed out even if the MSAL
        // account removal below fails.
        PreferenceHelper.setBooleanPreference(context, "one_drive_authenticated", false);
        PreferenceHelper.removePreference(context, "one_drive_account");
        PreferenceHelper.removePreference(context, "one_drive_folder");
        PreferenceHelper.removePreference(context, "one_drive_folder_id");
        // Dropping the client forces initializeGraphServiceClient to build a new one on the next
        // call.
        mGraphServiceClient = null;

        try {
            // There is nothing to remove from MSAL while creation has not finished. The account
            // mode tells which MSAL interface the application implements before it is cast.
            if (mPublicClientApplication != null && mAccountMode != null) {
                if (mAccountMode == AccountMode.MULTIPLE) {
                    try {
                        IMultipleAccountPublicClientApplication multiple =
                                (IMultipleAccountPublicClientApplication) mPublicClientApplication;
                        List<IAccount> accounts = multiple.getAccounts();

                        // Only the first account is removed, matching callAcquireTokenSilent,
                        // which signs in with the first account of the list.
                        if (accounts.size() >= 1) {
                            multiple.removeAccount(accounts.get(0));
                        }
                    } catch (InterruptedException | MsalException e) {
                        LogHelper.logError(context, "Failed to remove account", e);
                    }

                } else {
                    try {
                        ISingleAccountPublicClientApplication single =
                                (ISingleAccountPublicClientApplication) mPublicClientApplication;
                        single.signOut();
                    } catch (InterruptedException | MsalException e) {
                        LogHelper.logError(context, "Failed to remove account", e);
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.logError(context, "Failed to remove account", e);
        }
    }

    @Override
    public void startAuthentication(
            final Activity activity,
            final Fragment currentFragment) {

        // A fragment that implements the callback takes priority over the activity. If neither
        // implements it, an error is logged and the dialog is still shown.
        if (currentFragment instanceof IOneDriveAuthenticationCallback) {
            mAuthenticationStarter = (IOneDriveAuthenticationCallback) currentFragment;
        } else if (activity instanceof IOneDriveAuthenticationCallback) {
            mAuthenticationStarter = (IOneDriveAuthenticationCallback) activity;
        } else {
            LogHelper.logError(activity,
                    "Neither " + activity + " or " + currentFragment + " is an instance of IOneDriveAuthenticationCallback");
        }

        final AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View layout = inflater.inflate(R.layout.cloud_access_type_dialog, null);
        final RadioButton folderRadio = layout.findViewById(R.id.cloud_access_type_folder_radio);
        folderRadio.setText(activity.getString(R.string.access_to_app_folder_only, activity.getString(R.string.app_name)));
        // App-folder access is the preselected choice.
        folderRadio.setChecked(true);

        final TextView warningText = layout.findViewById(R.id.cloud_access_type_folder_textView);
        warningText.setText(R.string.one_drive_for_business_warning);

        dialog.setView(layout);
        dialog.setTitle(activity.getString(R.string.select_access_type, activity.getString(R.string.one_drive)));
        // Cancel reports a failed sign-in with no message.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.button_cancel), (dialog1, which) -> {
            if (mAuthenticationStarter != null) {
                mAuthenticationStarter.onOneDriveAuthenticationComplete(false, null);
            }
        });

        // OK hands the radio state to the private overload, which saves it and starts the
        // interactive MSAL sign-in.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.button_ok), (dialog1, which) ->
                startAuthentication(activity, folderRadio.isChecked()));

        // Neither touching outside nor the back button closes the dialog, so it can only end
        // through cancel or OK.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public BackupFolder getInitialFolder(Context context) {
        // An empty or missing folder id stands for the top level, which other methods resolve
        // through getRootRequestBuilder.
        final String folderPath = PreferenceHelper.getStringPreference(context, "one_drive_folder");
        final String folderId = PreferenceHelper.getStringPreference(context, "one_drive_folder_id");
        return new BackupFolder(folderId, folderPath);
    }

    @Override
    public String getFolderForDisplay(Context context, String folderPath, String prefix) {
        // The label is the localized drive name, or the app-folder path under it when access is
        // limited to the app folder.
        String displayFolder = context.getString(R.string.my_drive);
        String appFolder = displayFolder + "/Apps/SMS Backup and Restore";

        if (PreferenceHelper.getBooleanPreference(context, "one_drive_folder_access_only")) {
            displayFolder = appFolder;
        }

        // Example: with folder-only access off, an empty prefix and folderPath "Backups", the
        // result is the drive label plus "/Backups". "/Backups" gives the same string, because no
        // extra slash is added. "/" or an empty path returns the label alone. A non-empty prefix
        // replaces the label.
        if (!TextUtils.isEmpty(folderPath) && !folderPath.equals("/")) {
            if (TextUtils.isEmpty(prefix)) {
                return displayFolder + (folderPath.startsWith("/") ? "" : "/") + folderPath;
            } else {
                return prefix + (folderPath.startsWith("/") ? "" : "/") + folderPath;
            }
        } else {
            return displayFolder;
        }
    }

    @Override
    public BackupFolder createFolder(Context context, BackupFolder parentFolder, String newFolderName) throws Exception {
        LogHelper.logDebug("Creating new Folder: " + newFolderName + " inside " + parentFolder.getName());
        // Throws before any request is made if no token can be obtained.
        final IGraphServiceClient graphClient = getGraphServiceClient(context);

        try {
            // The empty Folder facet is what makes the posted item a folder rather than a file.
            final DriveItem newFolder = new DriveItem();
            newFolder.folder = new Folder();
            newFolder.name = newFolderName;

            // An empty parent id means the top level. It is resolved with one extra request to the
            // id of the drive root or of the app folder, depending on the access preference.
            final String parentId = parentFolder.getId();
            final String parentFolderId = TextUtils.isEmpty(parentId) ?
                    getRootRequestBuilder(context, graphClient).buildRequest().get().id :
                    parentId;

            final DriveItem createdFolder = graphClient
                    .me()
                    .drive()
                    .items(parentFolderId)
                    .children()
                    .buildRequest()
                    .post(newFolder);

            // Returns the server-assigned id, which later calls use to address the folder.
            return new BackupFolder(createdFolder.id, createdFolder.name);
        } catch (Exception e) {
            LogHelper.logError(context, "Could not create folder: " + newFolderName, e);
            throw e;
        }
    }

    @Override
    public OperationResult deleteFiles(Context context, List<BackupFile> files) {
        OperationResult operationResult = new OperationResult(FileOperation.DeleteBackups);
        final IBaseGraphServiceClient graphClient;

        // A client or token failure here fails the whole operation before any file is touched.
        try {
            graphClient = getGraphServiceClient(context);
        } catch (Exception e) {
            LogHelper.logError(context, "Couldn't delete files", e);
            operationResult.setFailed(true);
            operationResult.setMessage(e.getMessage());
            return operationResult;
        }

        int invalidCount = 0;
        int successfulCount = 0;

        for (BackupFile file : files) {
            try {
                // Prefers the generic cloud id and falls back to the OneDrive-specific id that
                // uploadFile records after an upload.
                String oneDriveId = file.getCloudId();
                if (TextUtils.isEmpty(oneDriveId)) {
                    oneDriveId = file.getOneDriveId();
                }
                LogHelper.logDebug(String.format(Locale.US, "Trying to delete %1$s from OneDrive", oneDriveId));
                graphClient.me().drive().items(oneDriveId).buildRequest().delete();
                LogHelper.logDebug(String.format(Locale.US, "Successfully deleted %1$s from OneDrive", file.getFileName()));
                successfulCount++;
            } catch (ClientException ex) {
                LogHelper.logError(context, "Couldn't delete file: " + file.getFullPath(), ex);
                invalidCount++;
            } catch (Exception e) {
                LogHelper.logError(context, "Couldn't delete file: " + file.getFullPath(), e);
                operationResult.setFailed(true);
                operationResult.setMessage(e.getMessage());
                return operationResult;
            }
        }

        operationResult.setInvalidCount(invalidCount);
        operationResult.setSuccessfulCount(successfulCount);

        return operationResult;
    }

    /**
     * Deletes the matching backups in the configured folder whose last change is before a cutoff
     * derived from numberOfFilesToRetain, and returns how many were deleted.
     */
    @Override
    public int deleteOldFiles(int numberOfFilesToRetain, boolean ignoreFilesWithLabels, Context context, Set<String> requiredModes) {
        // Zero or negative values return 0 without contacting the service.
        if (numberOfFilesToRetain < 1) {
            //this feature is disabled, just return
            return 0;
        }

        final IGraphServiceClient graphClient;

        try {
            graphClient = getGraphServiceClient(context);
        } catch (Exception e) {
            LogHelper.logError(context, "Couldn't delete old files", e);
            // Token or client failures skip the cleanup and report nothing deleted.
            return 0;
        }

        LogHelper.logDebug("Checking if there are old files to delete from OneDrive");
        int deletedCount = 0;
        // The cutoff is local midnight at the start of the day numberOfFilesToRetain days back.
        // Example: with 3 at any hour of day D, the cutoff is 00:00 of D-3, so a file modified at
        // 23:59 on D-4 is deleted and one modified at 00:01 on D-3 is kept.
        final GregorianCalendar threshold = new GregorianCalendar();
        threshold.add(Calendar.DAY_OF_MONTH, -numberOfFilesToRetain);
        final long thresholdMillis = new GregorianCalendar(
                threshold.get(Calendar.YEAR),
                threshold.get(Calendar.MONTH),
                threshold.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();

        try {
            BackupFolder initialFolder = getInitialFolder(context);

            // The same fallback as elsewhere applies: no stored folder id means the drive root or
            // the app folder.
            String folderId = initialFolder.getId();
            if (TextUtils.isEmpty(folderId)) {
                folderId = getRootRequestBuilder(context, graphClient).buildRequest().get().id;
            }

            // Asks for 100 children per page with only the fields used below, including
            // parentReference for the folder check.
            IBaseCollectionPage<DriveItem, IDriveItemCollectionRequestBuilder> page = graphClient
                    .me()
                    .drive()
                    .items(folderId)
                    .children()
                    .buildRequest()
                    .top(100)
                    .select("id,name,lastModifiedDateTime,file,folder,size,parentReference")
                    .get();

            if (page != null) {
                while (true) {
                    final List<DriveItem> items = page.getCurrentPage();

                    for (DriveItem item : items) {
                        if (item.file != null) {
                            // The suffix and backup-mode checks run on the lowercase name, so
                            // matching ignores case.
                            String lcaseFileName = item.name.toLowerCase(Locale.US);

                            if (BackupFileHelper.hasSupportedFilenameSuffix(lcaseFileName)
                                    && BackupFileHelper.matchesBackupModes(lcaseFileName, requiredModes)) {
                                // An item is deleted only when its parent id equals the folder id
                                // queried above.
                                boolean isSameFolder = item.parentReference.id.equals(folderId);

                                if (isSameFolder
                                        && item.lastModifiedDateTime.getTimeInMillis() < thresholdMillis) {
                                    LogHelper.logDebug("Deleting old file " + item.parentReference.path + "/" + item.name);
                                    // Each match is deleted with its own request as soon as it is
                                    // found. An exception part way through leaves the earlier
                                    // deletions done, and their count is returned.
                                    graphClient.me().drive().items(item.id).buildRequest().delete();
                                    deletedCount++;
                                }
                            }
                        }
                    }

                    // Paging continues until a page has no next-page builder.
                    final IDriveItemCollectionRequestBuilder nextPageBuilder = page.getNextPage();
                    if (nextPageBuilder == null) {
                        break;
                    } else {
                        LogHelper.logDebug("Requesting next page from OneDrive");
                        page = nextPageBuilder.buildRequest().get();
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.logError(context, "Could not delete old files", e);
        }

        LogHelper.logDebug(String.format(Locale.US,
                "Deleted %1$d old files",
                deletedCount));

        return deletedCount;
    }

    private IGraphServiceClient getGraphServiceClient(Context context) throws Exception {
        // The provider is created before the client so that the builder receives a non-null
        // authentication provider.
        if (mSilentAuthenticationProvider == null) {
            mSilentAuthenticationProvider = new SilentAuthenticationProvider();
        }

        // The client is built only once; later calls reuse it.
        initializeGraphServiceClient();

        // Runs a silent token request on every call without forcing a refresh, so MSAL may return
        // its cached token.
        callAcquireTokenSilent(context, false);

        // A failed silent request does not throw its MsalException. The exception is stored, and
        // it is rethrown here so that callers see the authentication error.
        if (mAuthenticationException != null) {
            throw mAuthenticationException;
        }

        return mGraphServiceClient;
    }

    private IDriveItemRequestBuilder getRootRequestBuilder(Context context, IGraphServiceClient graphClient) {
        // Folder-only access maps the top level to the special approot item; otherwise the top
        // level is the drive root.
        if (PreferenceHelper.getBooleanPreference(context, "one_drive_folder_access_only")) {
            return graphClient.me().drive().special("approot");
        } else {
            return graphClient.me().drive().root();
        }
    }

    /**
     * Synchronized and guarded so that only one creation runs at a time. It returns early while a
     * creation is pending or after one has succeeded.
     */
    private synchronized void createPublicApplication(Context context) {
        if (mPublicClientApplication != null || mPublicClientApplicationCreated != null) {
            return;
        }

        LogHelper.logDebug("Creating PublicClientApplication");
        // Captured locally so that the callbacks count down the latch of this attempt even if the
        // field is later replaced.
        final CountDownLatch created = new CountDownLatch(1);
        mPublicClientApplicationCreated = created;
        // The mode is unknown until the callback fires; logOut checks it before casting.
        mAccountMode = null;

        try {
            mPublicClientApplicationFactory.create(
                    mApplicationContext.get(),
                    new IPublicClientApplication.ApplicationCreatedListener() {
                        @Override
                        public void onCreated(IPublicClientApplication application) {
                            LogHelper.logDebug("PublicClientApplication created");
                            // The configuration is adjusted and the mode stored before the
                            // application is published and the latch released, so any waiter that
                            // wakes sees both values.
                            final PublicClientApplicationConfiguration config = application.getConfiguration();
                            config.setPowerOptCheckEnabled(false);
                            mAccountMode = config.getAccountMode();
                            mPublicClientApplication = application;
                            created.countDown();
                        }

                        @Override
                        public void onError(MsalException exception) {
                            LogHelper.logError(context, "Failed to create PublicClientApplication", exception);
                            onPublicClientApplicationCreationFailed(created);
                        }
                    }
            );
        } catch (RuntimeException exception) {
            LogHelper.logError(context, "Failed to start creating PublicClientApplication", exception);
            onPublicClientApplicationCreationFailed(created);
        }
    }

    /**
     * Clears the latch only if it still belongs to the failed attempt, so a newer attempt is not
     * discarded. Marking the helper uninitialized and counting down the latch wakes any waiter,
     * which then reads a null application. Because the field is null again, the next
     * getPublicClientApplication call can start a new attempt.
     */
    private void onPublicClientApplicationCreationFailed(CountDownLatch created) {
        synchronized (this) {
            if (mPublicClientApplicationCreated == created) {
                mPublicClientApplicationCreated = null;
                mInitialized = false;
            }
        }
        created.countDown();
    }

    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    private synchronized void initializeGraphServiceClient() {
        if (mGraphServiceClient == null) {
            mGraphServiceClient = GraphServiceClient.builder()
                    .authenticationProvider(mSilentAuthenticationProvider)
                    .logger(new ILogger() {
                        @Override
                        public void setLoggingLevel(LoggerLevel level) {
                        }

                        @Override
                        public LoggerLevel getLoggingLevel() {
                            return LoggerLevel.ERROR;
                        }

                        @Override
                        public void logDebug(String message) {
                        }

                        @Override
                        public void logError(String message, Throwable throwable) {
                            LogHelper.logDebug("GRAPH ERROR: " + message, throwable);
                        }
                    })
                    .buildClient();
            // When the service root system property is set, it replaces the client's default root;
            // otherwise the default is written back unchanged.
            mGraphServiceClient.setServiceRoot(System.getProperty(SERVICE_ROOT_PROPERTY, mGraphServiceClient.getServiceRoot()));

            mInitialized = true;
        }
    }

    @Override
    public void cancelUpload() {
        // Reads the field once, because uploadFile's finally block can null it concurrently.
        final OneDriveUploadProvider uploader = mCurrentUploader;
        if (uploader != null) {
            // Cancellation runs on a new thread, so the caller does not wait for it.
            new Thread(() -> {
                uploader.cancelUpload();
            }).start();
        } else {
            LogHelper.logDebug("Cancel upload requested for OneDrive but there are no uploads in progress.");
        }
    }

    /**
     * Uploads one backup through a Graph upload session. It resolves the target folder, creates
     * the session (or recreates it after a conflict), streams the file through the upload
     * provider, and rethrows any failure the callback reported.
     */
    @Override
    public String uploadFile(
            Context context,
            final String fileName,
            final boolean abortFlagSetValue,
            boolean canCancel,
            final ContentValues contentValues,
            final IProgressUpdater progressUpdater,
            final BackupFile backupFile) throws Exception {

        // The size is read from the file to upload; it is logged and passed to the uploader.
        final long lengthBytes = BackupFileHelper.Instance().getFileSizeBytes(context, fileName);

        LogHelper.logDebug("Trying to upload to OneDrive: " + fileName + ", size: " + StorageHelper.getSizeDisplay(lengthBytes));
        if (progressUpdater != null && backupFile != null) {
            // Progress is measured in kilobytes of the backup file's size, with a minimum of 1.
            // Example: 500 bytes gives 0, which is raised to 1; 2,500,000 bytes gives 2441.
            int progressSize = (int) (backupFile.getSizeBytes() / 1024);
            if (progressSize < 1) {
                progressSize = 1;
            }
            progressUpdater.resetProgress(context.getString(R.string.sending_backup_one_drive), progressSize, "KB");
        }

        // Token problems surface here, before any upload request is made.
        final IGraphServiceClient graphClient = getGraphServiceClient(context);
        InputStream inputStream = null;
        // Cleared before each upload so that a failure from an earlier upload is not rethrown.
        mUploadException = null;

        final String uploadName =
                BackupFileHelper.Instance().getFileName(context, fileName);

        final BackupFolder initialFolderInfo =
                getInitialFolder(context);

        try {
            String folderId = initialFolderInfo.getId();
            // The resolved root id is saved to preferences, so later uploads skip this lookup.
            if (TextUtils.isEmpty(folderId)) {
                folderId = getRootRequestBuilder(context, graphClient).buildRequest().get().id;
                PreferenceHelper.setStringPreference(context, "one_drive_folder_id", folderId);
            }

            final DriveItemUploadableProperties driveItemProperties =
                    new DriveItemUploadableProperties();

            // The file name is URL-encoded and addressed as a path below the folder item.
            final IDriveItemRequestBuilder folderRequestBuilder =
                    graphClient.me().drive().items(folderId).itemWithPath(Uri.encode(uploadName, "UTF-8"));

            UploadSession uploadSession;

            try {
                uploadSession = folderRequestBuilder
                        .createUploadSession(driveItemProperties)
                        .buildRequest()
                        .post();

                // The session URL is kept so that, if a later session request hits a conflict,
                // deleteUploadSession can cancel this session. A successful upload removes it.
                PreferenceHelper.setStringPreference(context, "one_drive_last_upload_session_url", uploadSession.uploadUrl);
            } catch (GraphServiceException exception) {
                // A conflict triggers deletion of the stored session and one more creation
                // attempt. If that retry also fails, the original conflict exception is thrown.
                if (exception.getMessage() != null && exception.getMessage().contains("409 : Conflict")) {
                    LogHelper.logDebug("Received conflict error trying to create upload session, attempting to delete session.");
                    try {
                        deleteUploadSession(context, graphClient);
                        uploadSession = folderRequestBuilder
                                .createUploadSession(driveItemProperties)
                                .buildRequest()
                                .post();
                    } catch (GraphServiceException nestedException) {
                        LogHelper.logError(context, "Error creating upload session after delete - " + exception.getMessage(true));
                        throw exception;
                    }
                } else {
                    LogHelper.logError(context, "Error creating upload session - " + exception.getMessage(true));
                    throw exception;
                }
            }

            // The stream is opened only after a session exists, and the finally block closes it.
            inputStream = BackupFileHelper.createNormalInputStream(context, fileName);

            mCurrentUploader = new OneDriveUploadProvider(
                    uploadSession,
                    graphClient,
                    inputStream,
                    lengthBytes,
                    mApplicationContext,
                    canCancel);

            // No extra request options are sent with the upload.
            final List<Option> options = new ArrayList<>();

            mCurrentUploader.upload(
                    options,
                    new IProgressCallback<DriveItem>() {
                        @Override
                        public void success(DriveItem result) {
                            // Records the new item's id on the backup file, so deleteFiles can
                            // later find it through getOneDriveId.
                            if (backupFile != null && result != null) {
                                backupFile.setOneDriveId(result.id);
                            }

                            PreferenceHelper.removePreference(context, "one_drive_last_upload_session_url");

                            if (result != null) {
                                LogHelper.logDebug("Finished Uploading to OneDrive:" + result.name);
                            }
                        }

                        @Override
                        public void progress(long current, long max) {
                            if (progressUpdater != null) {
                                // Bytes are converted to kilobytes to match the KB maximum set
                                // above; for example, 3,145,728 bytes reports 3072.
                                progressUpdater.setProgressValue((int) (current / 1024));
                            }
                        }

                        @Override
                        public void failure(ClientException ex) {
                            Throwable cause = ex.getCause();
                            // For abort and Graph errors the cause is unwrapped, so callers can
                            // test the exception type. Other failures keep the ClientException
                            // wrapper.
                            if (cause instanceof UploadAbortedException) {
                                //This is a normal error in this app, don't log it - the exception is rethrown further down
                                mUploadException = (UploadAbortedException) cause;
                            } else if (cause instanceof GraphServiceException) {
                                LogHelper.logError(mApplicationContext.get(), "Failed to upload file to OneDrive", ex);
                                mUploadException = (GraphServiceException) cause;
                            } else {
                                LogHelper.logError(mApplicationContext.get(), "Failed to upload file to OneDrive", ex);
                                mUploadException = ex;
                            }
                        }
                    },
                    UPLOAD_CHUNK_SIZE,
                    MAX_UPLOAD_RETRIES
            );
        } catch (Error error) {
            LogHelper.logError(context, "Unexpected error during OneDrive upload - possible SDK/dependency issue", error);
            throw error;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    LogHelper.logError(context, "Could not close the file stream", ex);
                }
            }
            // Cleared so that cancelUpload reports that no upload is in progress.
            mCurrentUploader = null;
        }

        // A failure stored by the callback is thrown only after the stream has been closed and the
        // uploader cleared.
        if (mUploadException != null) {
            throw mUploadException;
        }

        // Returns the name the file was given on OneDrive.
        return uploadName;
    }

    @Override
    public void testFileUpload(Context context, BackupFolder backupFolder) throws Exception {
        final IGraphServiceClient graphClient = getGraphServiceClient(context);
        // A fixed name, so each test writes the same file in the chosen folder.
        final String uploadTestFileName = "BackupRestoreTest.txt";

        LogHelper.logDebug("Trying to upload: " + uploadTestFileName);

        try {
            String parentId = backupFolder.getId();
            if (TextUtils.isEmpty(parentId)) {
                parentId = getRootRequestBuilder(context, graphClient).buildRequest().get().id;
            }

            String uploadBase = context.getString(R.string.test_file, context.getString(R.string.app_name));
            byte[] uploadTestContent = uploadBase.getBytes(StandardCharsets.UTF_8);

            //Lets the authentication provider add the authorization header to this PUT request
            mSilentAuthenticationProvider.mRunningTest = true;
            // The whole test content goes in one PUT request rather than an upload session.
            final BaseItem uploadedFile = graphClient
                    .me()
                    .drive()
                    .items(parentId)
                    .itemWithPath(uploadTestFileName)
                    .content()
                    .buildRequest()
                    .put(uploadTestContent);

            if (uploadedFile != null) {
                LogHelper.logDebug("Finished Uploading:" + uploadedFile.name);
            } else {
                LogHelper.logDebug("Could not upload file:" + uploadTestFileName);
            }
        } catch (Exception e) {
            LogHelper.logError(context, "Could not upload file: " + uploadTestFileName, e);
            throw e;
        } finally {
            // Reset in finally so that later PUT requests again go out without the header, even
            // when the test fails.
            mSilentAuthenticationProvider.mRunningTest = false;
        }
    }

    @Override
    public BackupFileListResult findBackupFiles(Context context) {
        return null;
    }

    @Override
    public void cancelSearch() {
    }

    @Override
    public BackupFile downloadFile(Context context, BackupFile backupFile,
                                   String alternateRestorePath, IProgressUpdater progressUpdater)
            throws CustomException {
        try {
            final IBaseGraphServiceClient graphClient = getGraphServiceClient(context);
            LogHelper.logDebug("Downloading " + backupFile.getFullPath() + " from OneDrive");
            // Picks a local destination for the file; a null result ends the download without an
            // error.
            final BackupFile destinationFile = BackupFileHelper.Instance().getBackupFileToRetrieveContent(context, backupFile.getFileName(), alternateRestorePath);

            if (destinationFile == null) {
                LogHelper.logWarn("Could not find a place to download the file " + backupFile.getFileName());
                return null;
            }

            // The cancel flag is checked once, before the request, and reset so that it does not
            // carry into the next download.
            if (BackupFileHelper.Instance().isCancelRequested()) {
                LogHelper.logDebug("Cancel requested. Not trying to get a stream for the file");
                BackupFileHelper.Instance().resetCancelFlag();
                return null;
            }

            // Requests the item's content as a stream, addressed by its cloud id.
            final InputStream driveStream =
                    graphClient.me().drive().items(backupFile.getCloudId()).content().buildRequest().get();

            if (driveStream != null) {
                LogHelper.logDebug(String.format("Downloading %s from OneDrive to %s", backupFile.getFullPath(),
                        destinationFile.getFullPath()
                ));

                BackupFileHelper.Instance().downloadFile(context, driveStream, destinationFile, progressUpdater);
                LogHelper.logDebug("Finished downloading " + backupFile.getFullPath() + " from OneDrive");
                // The returned file is tagged as a OneDrive download and carries the id of the
                // source item.
                destinationFile.setBackupLocation("OneDrive");
                destinationFile.setRestoreFetchMethod("download");
                destinationFile.setCloudId(backupFile.getCloudId());
                return destinationFile;
            } else {
                LogHelper.logDebug("Could not open input stream for OneDrive file " + backupFile.getFileName());
                return null;
            }
        } catch (IOException e) {
            LogHelper.logError(context, "Could not download file", e);
            throw new CustomException(context.getString(R.string.network_error));
        } catch (Exception e) {
            LogHelper.logError(context, "Could not download file", e);
            throw new CustomException(context.getString(R.string.error_downloading, e.getMessage()));
        }
    }

    /**
     * Lists the backup files, and optionally the subfolders, of one folder, following every result
     * page. Authentication failures clear the OneDrive settings.
     */
    @Override
    public BackupFileListResult getBackupFilesInFolder(Context context,
                                                       BackupFolder backupFolder, boolean includeFolders) throws Exception {
        BackupFileListResult result = new BackupFileListResult();

        // An incomplete sign-in state clears all OneDrive preferences and fails with the
        // authentication message before any request is made.
        if (!areSettingsValid(context)) {
            LogHelper.logError(context, "The configured account is not valid, need re-authentication. Settings will be cleared.");
            logOut(context);
            throw new CustomException(context.getString(R.string.authentication_failed));
        }

        List<BackupFile> fileList = new ArrayList<>();
        // A null folder is treated like an empty id, which lists the top level.
        final String folderId = (backupFolder == null) ? "" : backupFolder.getId();

        LogHelper.logDebug("Starting to load file list from OneDrive...");

        try {
            IGraphServiceClient graphClient = getGraphServiceClient(context);

            IDriveItemCollectionRequestBuilder requestBuilder;
            if (TextUtils.isEmpty(folderId)) {
                requestBuilder = getRootRequestBuilder(context, graphClient).children();
            } else {
                // When the folder's parent is not yet known, it is looked up once so the caller
                // can navigate upward. A missing folder throws CloudFolderNotFoundException.
                if (backupFolder != null && backupFolder.getParent() == null) {
                    backupFolder.setParent(retrieveParentFolder(graphClient, context, folderId, backupFolder.getName()));
                }
                requestBuilder = graphClient.me().drive().items(folderId).children();
            }

            // Requests pages of up to 500 children with only the fields needed to build entries.
            IBaseCollectionPage<DriveItem, IDriveItemCollectionRequestBuilder> items =
                    requestBuilder.buildRequest().top(500)
                            .select("id,name,lastModifiedDateTime,file,folder,size")
                            .get();

            if (items != null) {
                while (true) {
                    for (DriveItem item : items.getCurrentPage()) {
                        if (item.file != null) {
                            // Only names with a supported backup suffix are listed.
                            if (BackupFileHelper.hasSupportedFilenameSuffix(item.name)) {
                                // Each entry records the listed folder's id, not the item's own
                                // path.
                                BackupFile oneDriveDropboxBackupFile = new BackupFile(
                                        folderId,
                                        item.name,
                                        item.lastModifiedDateTime.getTimeInMillis(),
                                        false,
                                        item.size);

                                oneDriveDropboxBackupFile.setBackupLocation("OneDrive");
                                oneDriveDropboxBackupFile.setCloudId(item.id);
                                // The type comes from the name: "calls" takes precedence over
                                // "sms", and a name containing neither gets no type.
                                if (item.name.contains("calls")) {
                                    oneDriveDropboxBackupFile.setHasCalls();
                                } else if (item.name.contains("sms")) {
                                    oneDriveDropboxBackupFile.setHasMessages();
                                }

                                fileList.add(oneDriveDropboxBackupFile);
                                // HasFiles stays false when the folder holds only folders or
                                // unsupported files.
                                result.HasFiles = true;
                            }
                        } else if (item.folder != null && includeFolders) {
                            BackupFile oneDriveDropboxBackupFile =
                                    new BackupFile(folderId, item.name, 0, true, 0);

                            oneDriveDropboxBackupFile.setBackupLocation("OneDrive");
                            oneDriveDropboxBackupFile.setCloudId(item.id);
                            fileList.add(oneDriveDropboxBackupFile);
                        }
                    }

                    final IDriveItemCollectionRequestBuilder nextPageBuilder = items.getNextPage();
                    if (nextPageBuilder == null) {
                        break;
                    } else {
                        LogHelper.logDebug("Loaded " + fileList.size() + " items, requesting next page from OneDrive");
                        items = nextPageBuilder.buildRequest().get();
                    }
                }
            }
        } catch (MsalUiRequiredException | OneDriveUserMissingException e) {
            LogHelper.logDebug("Logging out of OneDrive since we need the user to log in again");
            logOut(context);
            //rethrow to indicate this is an authentication problem:
            throw e;
        } catch (CloudFolderNotFoundException e) {
            throw e;
        } catch (ClientException e) {
            LogHelper.logError(context, "Could not get file list", e);
            final Throwable without = e.getCause();
            // An IllegalArgumentException about an unknown pattern character maps to the
            // device-not-supported message; other client failures get the generic list error.
            if (without instanceof IllegalArgumentException) {
                final String message = without.getMessage();
                if (message != null && message.contains("Unknown pattern character")) {
                    throw new CustomException(context.getString(R.string.device_not_supported_one_drive));
                }
            }

            throw new CustomException(String.format(
                    context.getString(R.string.error_fetching_file_list),
                    e.getMessage()));
        } catch (Exception e) {
            LogHelper.logError(context, "Could not get file list", e);
            throw new CustomException(String.format(
                    context.getString(R.string.error_fetching_file_list),
                    e.getMessage()));
        }

        LogHelper.logDebug("Finished loading " + fileList.size() + " files");
        result.Files = fileList;
        return result;
    }

    /**
     * Looks up the signed-in account and requests a token for it without user interaction. On
     * success the token goes to the request provider; an MSAL failure is stored rather than
     * thrown, and missing prerequisites throw the OneDrive exceptions.
     */
    @VisibleForTesting
    void callAcquireTokenSilent(final Context context, boolean forceRefresh)
            throws OneDriveUserMissingException, OneDriveClientUnavailableException {
        // Cleared first so that getGraphServiceClient only sees a failure from this call.
        mAuthenticationException = null;
        // May block up to the wait bound while MSAL creation finishes. A null result means
        // creation failed or timed out.
        final IPublicClientApplication publicClientApplication = getPublicClientApplication();

        if (publicClientApplication == null) {
            LogHelper.logError(context, "OneDrive PublicClientApplication is not available, cannot acquire a token");
            throw new OneDriveClientUnavailableException();
        }

        final IAccount account;
        // The account mode stored at creation tells which MSAL API holds the account.
        if (mAccountMode == AccountMode.MULTIPLE) {
            final List<IAccount> accounts;

            try {
                accounts = ((MultipleAccountPublicClientApplication) publicClientApplication)
                        .getAccounts();
            } catch (NullPointerException e) {
                LogHelper.logError(context, "OneDrive getUsers threw exception, clearing credential cache.", e);
                //Clear the MSAL credential cache so the next attempt starts from a clean state
                final SharedPreferences prefs = context.getSharedPreferences(
                        "com.microsoft.identity.client.account_credential_cache",
                        Context.MODE_PRIVATE
                );
                prefs.edit().clear().apply();
                throw new OneDriveUserMissingException();
            } catch (InterruptedException | MsalException e) {
                LogHelper.logError(context, "Failed to load current account", e);
                throw new OneDriveUserMissingException();
            }

            // An empty list also counts as a missing user; otherwise the first account is used.
            if (accounts.size() < 1) {
                final String message = "OneDrive getUsers resulted in 0 users.";
                LogHelper.logError(context, message);
                throw new OneDriveUserMissingException();
            }
            account = accounts.get(0);
        } else {
            try {
                // Single-account mode asks MSAL for its current account; a null account is caught
                // just below.
                account = ((SingleAccountPublicClientApplication) publicClientApplication)
                        .getCurrentAccount()
                        .getCurrentAccount();
            } catch (InterruptedException | MsalException e) {
                LogHelper.logError(context, "Failed to load current account", e);
                throw new OneDriveUserMissingException();
            }
        }

        if (account == null) {
            LogHelper.logError(context, "OneDrive has no signed-in account.");
            throw new OneDriveUserMissingException();
        }

        // The scopes follow the access choice saved at sign-in.
        final boolean folderAccessOnly = PreferenceHelper.getBooleanPreference(context, "one_drive_folder_access_only");
        final String[] scopes = folderAccessOnly ? SCOPES_APP_FOLDER_ACCESS : SCOPES_FULL_ACCESS;

        // The token is requested for the account's own authority. forceRefresh is true only when
        // the request provider found its token missing or near expiry.
        final AcquireTokenSilentParameters parameters = new AcquireTokenSilentParameters
                .Builder()
                .fromAuthority(account.getAuthority())
                .forAccount(account)
                .withScopes(Arrays.asList(scopes))
                .forceRefresh(forceRefresh)
                .build();

        try {
            IAuthenticationResult authenticationResult =
                    publicClientApplication.acquireTokenSilent(parameters);
            LogHelper.logDebug("OneDrive token expires at " + LogHelper.getDateTimeForLogging(authenticationResult.getExpiresOn()));
            // Stores the token and its refresh deadline in the provider that signs Graph requests.
            mSilentAuthenticationProvider.setAuthenticationResult(authenticationResult);
        } catch (InterruptedException e) {
            LogHelper.logError(context, "Failed to request access token silently", e);
            // An interrupted request is reported as a missing user.
            throw new OneDriveUserMissingException();
        } catch (MsalException e) {
            LogHelper.logError(mApplicationContext.get(), "OneDrive Authentication failed - " + e.getMessage(), e);
            // A failure caused by an IOException, either directly or one level deeper, is treated
            // as a network problem and keeps the sign-in. Any other MSAL failure logs the user
            // out.
            boolean isNetworkError = false;
            Throwable cause = e.getCause();

            if (cause != null) {
                if (cause.getCause() instanceof IOException) {
                    isNetworkError = true;
                } else if (cause instanceof IOException) {
                    isNetworkError = true;
                }
            }

            if (isNetworkError) {
                LogHelper.logDebug("Failed to acquire token due to network errors, will need to try again later.");
            } else {
                LogHelper.logDebug("Logging out of OneDrive since we need the user to log in again");
                logOut(mApplicationContext.get());
            }
            // The exception is not thrown here. getGraphServiceClient rethrows it, and the
            // provider throws the wrapping ClientException when it has no token.
            mAuthenticationException = e;
            mSilentAuthenticationProvider.setClientException(new ClientException(e.getMessage(), e));
        }
    }

    /**
     * Deletes the session whose URL uploadFile saved last; with no saved URL it returns at once.
     */
    private void deleteUploadSession(Context context, IGraphServiceClient graphClient) {
        String uploadSessionUrl = PreferenceHelper.getStringPreference(context, "one_drive_last_upload_session_url");

        if (TextUtils.isEmpty(uploadSessionUrl)) {
            LogHelper.logWarn("No upload session url to delete!");
            return;
        }

        // An anonymous BaseRequest subclass sends a DELETE to the session URL through the Graph
        // client's HTTP provider.
        BaseRequest baseRequest = new BaseRequest(
                uploadSessionUrl,
                graphClient,
                new ArrayList<>(),
                OneDriveHelper.class) {
        };

        baseRequest.setHttpMethod(HttpMethod.DELETE);

        try {
            baseRequest.getClient()
                    .getHttpProvider()
                    .send(baseRequest, ChunkedUploadResult.class, null);
            LogHelper.logWarn("Successfully deleted upload session");
        } catch (GraphServiceException deleteException) {
            // A failed delete is only logged; uploadFile retries session creation regardless.
            LogHelper.logError(context, "Error deleting old upload session - " + deleteException.getMessage(true));
        }
    }

    /**
     * Returns the MSAL application, starting creation if none is pending and waiting up to the
     * configured bound. It can return null, so it must run off the main thread.
     */
    @VisibleForTesting
    @WorkerThread
    IPublicClientApplication getPublicClientApplication() {
        // Fast path once creation has succeeded.
        if (mPublicClientApplication != null) {
            return mPublicClientApplication;
        }

        CountDownLatch created = mPublicClientApplicationCreated;
        // With no pending attempt, one is started; this needs the context stored by initialize.
        if (created == null) {
            Context context = mApplicationContext != null ? mApplicationContext.get() : null;
            if (context == null) {
                LogHelper.logWarn("Cannot create PublicClientApplication, OneDriveHelper has not been initialized");
                return null;
            }

            createPublicApplication(context);
            created = mPublicClientApplicationCreated;
            // A null latch right after the call means creation already failed synchronously or
            // another thread finished it, so the current field is returned without waiting.
            if (created == null) {
                return mPublicClientApplication;
            }
        }

        LogHelper.logDebug("Waiting for PublicClientApplication to be created");
        try {
            // Timeout and interruption are only logged, and the field is returned either way: null
            // if creation has not succeeded.
            boolean finished = created.await(
                    mPublicClientApplicationWaitMs,
                    TimeUnit.MILLISECONDS
            );
            if (!finished) {
                LogHelper.logWarn("Timed out after " + mPublicClientApplicationWaitMs +
                        " ms waiting for PublicClientApplication to be created");
            }
        } catch (InterruptedException ignored) {
            LogHelper.logDebug("Interrupted while awaiting PublicClientApplication");
        }

        return mPublicClientApplication;
    }

    /**
     * Starts interactive sign-in. It waits on a background thread if the MSAL application is not
     * ready yet, and on failure reports to the stored starter.
     */
    @VisibleForTesting
    void callAcquireToken(
            Activity activity,
            boolean folderAccessOnly,
            AuthenticationCallback callback
    ) {
        final String[] scopes = folderAccessOnly ? SCOPES_APP_FOLDER_ACCESS : SCOPES_FULL_ACCESS;

        final IPublicClientApplication publicClientApplication = mPublicClientApplication;
        // When the application is ready, interactive sign-in starts on the calling thread.
        if (publicClientApplication != null) {
            publicClientApplication.acquireToken(activity, scopes, callback);
            return;
        }

        LogHelper.logDebug("PublicClientApplication not created yet, waiting before starting the OneDrive sign-in");
        // Otherwise the wait happens on a background thread, and the sign-in is posted back to the
        // main looper.
        Handler handler = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            IPublicClientApplication application = getPublicClientApplication();
            handler.post(() -> {
                // Sign-in starts only if the application exists and the activity is not finishing;
                // otherwise the starter gets a failed result and is cleared.
                if (application != null && !activity.isFinishing()) {
                    application.acquireToken(activity, scopes, callback);
                    return;
                }

                LogHelper.logError(activity,
                        "Could not start the OneDrive sign-in, PublicClientApplication " +
                                ((application == null) ? "is not available" : "is ready but the activity is finishing")
                );

                if (mAuthenticationStarter != null) {
                    mAuthenticationStarter.onOneDriveAuthenticationComplete(false, null);
                    mAuthenticationStarter = null;
                }
            });
        }, "OneDriveSignInWait").start();
    }

    private BackupFolder retrieveParentFolder(IGraphServiceClient graphClient, Context context, String folderId, String childFolderName) throws CloudFolderNotFoundException {
        try {
            LogHelper.logDebug("Trying to retrieve parent folder for: '" + childFolderName + "'");
            // Fetches the folder item itself to read its parentReference; a null item means the
            // folder is gone.
            final BaseItem baseItem = graphClient.me().drive().items(folderId).buildRequest().get();
            if (baseItem == null) {
                throw new CloudFolderNotFoundException(childFolderName);
            }

            // An item with no parent reference returns null as its parent.
            if (baseItem.parentReference == null || baseItem.parentReference.id == null) {
                return null;
            }

            // The parent's label drops the last path segment of the child name. Example:
            // "Backups/SMS" gives "Backups"; a name without a slash is reused as it is.
            return new BackupFolder(baseItem.parentReference.id,
                    //remove the folder name from the path (if path contains /)
                    childFolderName.contains("/") ?
                            childFolderName.substring(0, childFolderName.lastIndexOf("/")) : childFolderName
            );
        } catch (GraphServiceException ex) {
            // A 404 in the error message becomes CloudFolderNotFoundException; other Graph errors
            // are logged and rethrown.
            if (ex.getMessage() != null && ex.getMessage().contains("404 : Not Found")) {
                throw new CloudFolderNotFoundException(childFolderName);
            }

            LogHelper.logError(context, "Could not get folder", ex);
            throw ex;
        } catch (Exception e) {
            LogHelper.logError(context, "Could not lookup parent folder for : " + childFolderName, e);
            throw e;
        }
    }

    private void startAuthentication(final Activity activity, boolean folderAccessOnly) {
        // Saved before sign-in so that the scopes, the root lookup and the display path all follow
        // the choice.
        PreferenceHelper.setBooleanPreference(activity, "one_drive_folder_access_only", folderAccessOnly);

        callAcquireToken(
                activity,
                folderAccessOnly,
                new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                LogHelper.logDebug("OneDrive Successfully authenticated");
                // The two preferences written here are the ones areSettingsValid checks.
                final Context context = mApplicationContext.get();
                try {
                    PreferenceHelper.setBooleanPreference(
                            context,
                            "one_drive_authenticated",
                            true);
                    PreferenceHelper.setStringPreference(context,
                            "one_drive_account",
                            authenticationResult.getAccount().getUsername());

                    // The starter is notified once and then cleared; onError and onCancel do the
                    // same.
                    if (mAuthenticationStarter != null) {
                        mAuthenticationStarter.onOneDriveAuthenticationComplete(true, null);
                        mAuthenticationStarter = null;
                    }
                } catch (Exception e) {
                    LogHelper.logError(context, "Could not Encrypt SessionToken Data", e);
                }
            }

            @Override
            public void onError(MsalException exception) {
                LogHelper.logError(mApplicationContext.get(), "OneDrive Authentication failed", exception);
                String errorMessage = null;
                // An error mentioning chrome_not_installed gets a user-facing hint; other errors
                // report a null message.
                if (exception.getMessage() != null && exception.getMessage().contains("chrome_not_installed")) {
                    errorMessage = mApplicationContext.get().getString(R.string.chrome_needed_for_auth);
                }

                if (mAuthenticationStarter != null) {
                    mAuthenticationStarter.onOneDriveAuthenticationComplete(false, errorMessage);
                    mAuthenticationStarter = null;
                }
            }

            @Override
            public void onCancel() {
                LogHelper.logDebug("OneDrive login cancelled");
                if (mAuthenticationStarter != null) {
                    mAuthenticationStarter.onOneDriveAuthenticationComplete(false, null);
                    mAuthenticationStarter = null;
                }
            }
        });
    }

    /**
     * Creates the MSAL application and reports through the listener, so tests can supply a fake in
     * place of MSAL.
     */
    @VisibleForTesting
    public interface PublicClientApplicationFactory {
        void create(Context context, IPublicClientApplication.ApplicationCreatedListener callback);
    }

    /**
     * Graph authentication provider shared by the single client. It holds the last silent token
     * result, refreshes it through callAcquireTokenSilent when it is missing or within a minute of
     * expiry, and adds it to requests as a bearer Authorization header.
     */
    private class SilentAuthenticationProvider implements IAuthenticationProvider {
        private IAuthenticationResult mAuthenticationResult;
        private ClientException mClientException;
        /**
         * Refresh deadline in epoch milliseconds, set one minute ahead of the token's expiry.
         */
        private long mTokenExpiry;
        /**
         * Set only while testFileUpload runs, so that its PUT carries the authorization header.
         */
        private boolean mRunningTest = false;

        /**
         * Example: a token expiring at time T gets mTokenExpiry T − 60,000 ms, so a request sent
         * at T − 30,000 ms already forces a refresh.
         */
        public void setAuthenticationResult(IAuthenticationResult authenticationResult) {
            this.mAuthenticationResult = authenticationResult;
            //Refresh one minute before the token expires
            mTokenExpiry = authenticationResult.getExpiresOn().getTime() - TimeUnit.MINUTES.toMillis(1);
        }

        /**
         * Kept so that authenticateRequest can throw it when no token could be obtained.
         */
        public void setClientException(ClientException clientException) {
            this.mClientException = clientException;
        }

        @Override
        public void authenticateRequest(IHttpRequest request) {
            // A missing or near-expiry token forces a refresh. The refresh runs on the thread
            // sending the request, and its failures are logged here rather than thrown.
            if (mAuthenticationResult == null || mTokenExpiry < System.currentTimeMillis()) {
                LogHelper.logDebug("Forcing OneDrive token refresh");
                try {
                    callAcquireTokenSilent(mApplicationContext.get(), true);
                } catch (OneDriveUserMissingException | OneDriveClientUnavailableException e) {
                    LogHelper.logError(mApplicationContext.get(), "Failed to acquire token", e);
                }
            }

            // If there is still no result after the refresh, the ClientException stored by the
            // failed attempt is thrown, so the request fails.
            if (mAuthenticationResult == null) {
                throw mClientException;
            } else {
                //Remove an existing authorization header before adding the current one
                final List<HeaderOption> headers = request.getHeaders();
                // Only the first Authorization header found is removed.
                for (int i = 0; i < headers.size(); i++) {
                    if ("Authorization".equals(headers.get(i).getName())) {
                        headers.remove(i);
                        break;
                    }
                }

                //PUT requests only get the authorization header while running the upload test
                if (mRunningTest || request.getHttpMethod() != HttpMethod.PUT) {
                    // The header value is BEARER followed by the access token.
                    request.addHeader("Authorization",
                            "BEARER " + mAuthenticationResult.getAccessToken());
                }
            }
        }
    }

    /**
     * Told once per sign-in flow whether it succeeded, with an optional user-facing message on
     * failure.
     */
    public interface IOneDriveAuthenticationCallback {
        void onOneDriveAuthenticationComplete(boolean success, String message);
    }
}
