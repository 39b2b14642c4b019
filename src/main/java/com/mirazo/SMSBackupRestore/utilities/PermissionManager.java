/*
 * Maps each operation of the app to the Android permissions and folder access it needs. The static
 * check methods work with any context. The instance request methods ask the system through the
 * owning activity and remember that a result is pending. The activity passes the result arrays to
 * parsePermissionResult, which clears that flag and collects the rationale texts for denied
 * permissions. saveState and restoreState carry the pending flag and request code across a
 * recreation of the activity.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mirazo.SMSBackupRestore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The runtime permissions each operation needs: static checks for anyone, and requests made for
 * one activity, whose results the activity hands back to parsePermissionResult.
 */
public class PermissionManager {
    /**
     * Bundle keys under which saveState and restoreState keep the pending request.
     */
    private static final String STATE_AWAITING_RESULT = "permission_manager_awaiting_result";
    private static final String STATE_REQUEST_CODE = "permission_manager_request_code";

    private final Activity mActivity;
    /**
     * True from a request until its result is parsed; kept across recreation through saveState.
     */
    private boolean mAwaitingPermissionResult;
    private int mRequestCode;

    public PermissionManager(Activity activity) {
        mActivity = activity;
    }

    // region Checks

    /**
     * Reading the records of the backup mode ("calls" or "sms"). A backup made for a transfer
     * reads the same records.
     */
    public static boolean checkPermissionsForBackup(Context context, boolean localTransferBackup, String backupMode) {
        // For example, backupMode "calls" needs READ_CALL_LOG, while "sms" or any other value
        // needs READ_SMS.
        return arePermissionsGranted(context, getBackupPermissions(backupMode));
    }

    /**
     * The Drive account is picked through the account manager, which needs the accounts
     * permission before Android 8. The other destinations need none.
     */
    public static boolean checkPermissionsForCloudUpload(Context context) {
        return checkPermissionsForGoogleAccounts(context);
    }

    public static boolean checkPermissionsForGoogleAccounts(Context context) {
        return arePermissionsGranted(context, getGoogleAccountsPermissions());
    }

    /**
     * Writing to the backup folder. The app's own folders need no permission; a folder chosen
     * through the system picker needs its persisted grant; any other path needs all-files access
     * from Android 11 on, before that the storage permission.
     */
    public static boolean checkPermissionsForLocalStorage(Context context, String folder) {
        return checkFolderAccess(context, folder, true);
    }

    public static boolean checkPermissionsForReadingContacts(Context context) {
        return arePermissionsGranted(context, new String[]{Manifest.permission.READ_CONTACTS});
    }

    /**
     * Restoring writes the call log for calls; messages are written as the default SMS app,
     * which is no runtime permission, but read for duplicates. The backup file's folder must be
     * readable.
     */
    public static boolean checkPermissionsForRestore(Context context, boolean calls, boolean sms, String folder) {
        // With neither calls nor sms the list stays empty, which arePermissionsGranted counts as
        // granted, so only folder access decides.
        List<String> permissions = new ArrayList<>();
        if (calls) {
            permissions.add(Manifest.permission.READ_CALL_LOG);
            permissions.add(Manifest.permission.WRITE_CALL_LOG);
        }
        if (sms) {
            permissions.add(Manifest.permission.READ_SMS);
        }
        // The folder is checked for reading only, since restoring reads the backup file.
        return arePermissionsGranted(context, permissions.toArray(new String[0]))
                && checkFolderAccess(context, folder, false);
    }

    public static boolean checkPermissionsForTransfer(Context context) {
        return arePermissionsGranted(context, getTransferPermissions());
    }

    public static boolean checkPermissionsForConversationList(Context context) {
        return arePermissionsGranted(context, getConversationListPermissions());
    }

    // endregion

    // region Requests

    public void requestBackupPermissions(String backupMode, int requestCode) {
        requestPermissions(getBackupPermissions(backupMode), requestCode);
    }

    /**
     * Asks for the same set that checkPermissionsForCloudUpload checks.
     */
    public void requestCloudUploadPermissions(int requestCode) {
        requestPermissions(getGoogleAccountsPermissions(), requestCode);
    }

    public void requestGoogleAccountsPermissions(int requestCode) {
        requestPermissions(getGoogleAccountsPermissions(), requestCode);
    }

    public void requestReadContactsPermissions(int requestCode) {
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
    }

    public void requestTransferPermissions(int requestCode) {
        requestPermissions(getTransferPermissions(), requestCode);
    }

    public void requestConversationListPermissions(int requestCode) {
        requestPermissions(getConversationListPermissions(), requestCode);
    }

    public boolean isAwaitingPermissionResult() {
        return mAwaitingPermissionResult;
    }

    /**
     * Null when the request was interrupted (no results), which counts as cancelled.
     */
    public PermissionRequestResult parsePermissionResult(String[] permissions, int[] grantResults, int requestCode) {
        // Cleared before anything else, so an interrupted request also stops the screen from
        // waiting.
        mAwaitingPermissionResult = false;
        if (permissions == null || grantResults == null || grantResults.length == 0) {
            return null;
        }

        boolean allGranted = true;
        // A LinkedHashSet keeps the first-seen order and drops repeats; READ_CALL_LOG and
        // WRITE_CALL_LOG both map to the phone rationale, which is then shown once.
        Set<String> rationales = new LinkedHashSet<>();
        // Bounded by both arrays, so arrays of different lengths cannot index past either one.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                // Without a rationale the system no longer asks ("don't ask again"), so the user
                // has to go to the settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i])) {
                    rationales.add(mActivity.getString(getRationaleId(permissions[i])));
                }
            }
        }
        // For example, if READ_SMS is denied with a rationale and READ_CONTACTS is denied without
        // one, the result is not all granted and carries only the SMS text; two texts are
        // separated by a blank line.
        return new PermissionRequestResult(allGranted, TextUtils.join("\n\n", rationales));
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(STATE_AWAITING_RESULT, mAwaitingPermissionResult);
        outState.putInt(STATE_REQUEST_CODE, mRequestCode);
    }

    public void restoreState(Bundle savedInstanceState) {
        // The bundle is null on a first creation, so the defaults stay.
        if (savedInstanceState != null) {
            mAwaitingPermissionResult = savedInstanceState.getBoolean(STATE_AWAITING_RESULT, false);
            mRequestCode = savedInstanceState.getInt(STATE_REQUEST_CODE, 0);
        }
    }

    private void requestPermissions(String[] permissions, int requestCode) {
        // Set before the request so that a recreation while the system dialog is open still saves
        // a pending request.
        mAwaitingPermissionResult = true;
        mRequestCode = requestCode;
        ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
    }

    // endregion

    private static String[] getBackupPermissions(String backupMode) {
        // Only the exact string "calls" selects the call log; null and every other value select
        // SMS.
        if ("calls".equals(backupMode)) {
            return new String[]{Manifest.permission.READ_CALL_LOG};
        }
        return new String[]{Manifest.permission.READ_SMS};
    }

    private static String[] getGoogleAccountsPermissions() {
        // From Android 8 on, account picking needs no runtime permission; the empty array counts
        // as granted.
        return SdkHelper.hasOreo() ? new String[0] : new String[]{Manifest.permission.GET_ACCOUNTS};
    }

    /**
     * Finding the other phone over Wi-Fi Direct needs the nearby-devices permission from
     * Android 13 on, before that location. The sender backs up and the receiver restores both
     * kinds of records.
     */
    private static String[] getTransferPermissions() {
        return new String[]{
                SdkHelper.hasAndroid13() ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_SMS,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG};
    }

    /**
     * The conversation list shows the messages' threads under their contacts' names.
     */
    private static String[] getConversationListPermissions() {
        return new String[]{Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS};
    }

    /**
     * Maps a denied permission to the text that explains it; both location and nearby-devices use
     * the location text.
     */
    private static int getRationaleId(String permission) {
        switch (permission) {
            case Manifest.permission.READ_SMS:
                return R.string.permission_rationale_sms;
            case Manifest.permission.READ_CONTACTS:
                return R.string.permission_rationale_contacts;
            case Manifest.permission.GET_ACCOUNTS:
                return R.string.permission_rationale_accounts;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.NEARBY_WIFI_DEVICES:
                return R.string.permission_rationale_location;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return R.string.permission_rationale_storage;
            default:
                // Call log and phone state belong to the phone permissions.
                return R.string.permission_rationale_phone;
        }
    }

    /**
     * Stops at the first permission that is not granted; an empty array returns true.
     */
    private static boolean arePermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty folder means the default folder, which is the app's own.
     */
    private static boolean checkFolderAccess(Context context, String folder, boolean write) {
        // App folders are accepted before any grant or permission is checked.
        if (TextUtils.isEmpty(folder) || isAppFolder(context, folder)) {
            return true;
        }

        // Document-provider paths are uris rather than files, so only uri grants can give access
        // to them.
        if (BackupFileHelper.pathUsesDocumentProvider(folder)) {
            return hasUriPermission(context, Uri.parse(folder), write);
        }

        if (SdkHelper.hasAndroid11()) {
            // Without all-files access, reading is still allowed when the file system lets the app
            // read the folder; writing always needs all-files access.
            return Environment.isExternalStorageManager() || (!write && new File(folder).canRead());
        }
        // Before Android 11 the storage runtime permission decides: the write permission for
        // writing, the read permission otherwise.
        return arePermissionsGranted(context, new String[]{write
                ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE});
    }

    /**
     * A persisted grant from the folder picker, or a grant the app holds right now (a file
     * opened from another app).
     */
    private static boolean hasUriPermission(Context context, Uri uri, boolean write) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // Both the exact uri and the needed kind must match, so a read-only grant never
            // satisfies a write check.
            if (permission.getUri().equals(uri) && (write ? permission.isWritePermission() : permission.isReadPermission())) {
                return true;
            }
        }
        int flag = write ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Falls back to temporary grants, such as one that came with an intent.
        return context.checkCallingOrSelfUriPermission(uri, flag) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isAppFolder(Context context, String folder) {
        List<File> appFolders = new ArrayList<>();
        // The parent of the files folder is the app's data folder, so all of its other subfolders
        // count too.
        appFolders.add(context.getFilesDir().getParentFile());
        for (File folderOnVolume : context.getExternalFilesDirs(null)) {
            // getExternalFilesDirs holds null for volumes that are not available, so those entries
            // are skipped.
            if (folderOnVolume != null) {
                appFolders.add(folderOnVolume.getParentFile());
            }
        }

        String path = new File(folder).getAbsolutePath();
        for (File appFolder : appFolders) {
            // Appending "/" to both paths matches whole folder names: "/data/app" matches itself
            // and "/data/app/files" but not "/data/app2".
            if (appFolder != null && (path + "/").startsWith(appFolder.getAbsolutePath() + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The outcome of one permission request, created only by parsePermissionResult.
     */
    public static class PermissionRequestResult {
        private final boolean mAllPermissionsGranted;
        private final String mRequestDenialRationale;

        PermissionRequestResult(boolean allPermissionsGranted, String requestDenialRationale) {
            mAllPermissionsGranted = allPermissionsGranted;
            mRequestDenialRationale = requestDenialRationale;
        }

        public boolean wereAllPermissionsGranted() {
            return mAllPermissionsGranted;
        }

        /**
         * Why the denied permissions are needed; empty when the system will not ask again.
         */
        public String getRequestDenialRationale() {
            return mRequestDenialRationale;
        }
    }
}
