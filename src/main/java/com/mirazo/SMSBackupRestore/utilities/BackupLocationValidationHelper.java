/*
 * Checks the backup destinations a caller has enabled and shows a dialog when any of them is not
 * ready. Each selected cloud service, email, and local storage is tested through its own helper.
 * The names of the failing ones are joined into one warning, and the result is
 * RESULT_LOCATIONS_INVALID. When everything passes and only local storage is selected, the user
 * may be asked to confirm a local-only backup, unless a preference turns that prompt off. Dialogs
 * go through the activity when it is non-null, otherwise through the fragment.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.fragments.BaseFragment;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.MailHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BackupLocationValidationHelper
{
    /**
     * Consecutive values 1, 2 and 3, limited by the ValidationResult IntDef.
     */
    public static final int RESULT_VALID = 1;
    public static final int RESULT_VALID_LOCAL_ONLY = RESULT_VALID + 1;
    static final int RESULT_LOCATIONS_INVALID = RESULT_VALID_LOCAL_ONLY + 1;
    @IntDef({ RESULT_VALID,
              RESULT_VALID_LOCAL_ONLY,
              RESULT_LOCATIONS_INVALID })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ValidationResult
    {
    }

    /**
     * Tags under which the dialogs are shown, so a caller can tell their results apart.
     */
    public static final String LOCATION_VALIDATION_DIALOG_TAG = "cloud_validation";
    public static final String CONFIRM_LOCAL_ONLY_DIALOG_TAG = "confirm_local_only";

    public static
    @ValidationResult
    int validateAndWarn(CustomActionBarActivity activity,
                                        BaseFragment fragment,
                                        boolean includeGoogleDrive,
                                        boolean includeDropbox,
                                        boolean includeOneDrive,
                                        boolean includeWebDav,
                                        @Nullable Boolean includeEmail,
                                        boolean includeLocalStorage,
                                        boolean enableLocalOnlyWarn)
    {
        Context context;

        // Either activity or fragment must be non-null. The activity wins when both are given.
        if (activity != null)
        {
            context = activity.getApplicationContext();
        }
        else
        {
            context = fragment.getContext().getApplicationContext();
        }

        // Get the cloud and email backup settings.
        boolean enableCloudOrEmailBackup = includeGoogleDrive || includeDropbox || includeOneDrive || includeWebDav || (includeEmail != null && includeEmail);
        // Stays RESULT_VALID when no location is selected at all, and no dialog is shown.
        @ValidationResult int result = RESULT_VALID;

        if (enableCloudOrEmailBackup || includeLocalStorage)
        {
            List<String> invalidTypes = new ArrayList<>();

            if (includeGoogleDrive && !GoogleDriveHelper.getInstance().areSettingsValid(context))
            {
                invalidTypes.add(context.getString(R.string.google_drive));
            }

            if (includeDropbox && !DropboxHelper.getInstance().areSettingsValid(context))
            {
                invalidTypes.add(context.getString(R.string.dropbox));
            }

            if (includeOneDrive && !OneDriveHelper.getInstance().areSettingsValid(context))
            {
                invalidTypes.add(context.getString(R.string.one_drive));
            }

            if (includeWebDav && !WebDavHelper.INSTANCE.areSettingsValid(context))
            {
                invalidTypes.add(context.getString(R.string.web_dav));
            }

            // A null includeEmail counts as not selected.
            if (includeEmail != null && includeEmail && !MailHelper.areMailSettingsValid(context))
            {
                invalidTypes.add(context.getString(R.string.email));
            }

            if (includeLocalStorage)
            {
                // Local storage fails when the folder preference is empty or when storage
                // permission is missing for the resolved backup folder.
                String backupFolder = PreferenceHelper.getStringPreference(context, "backup_folder");

                if (TextUtils.isEmpty(backupFolder) ||
                    !PermissionManager.checkPermissionsForLocalStorage(context, BackupFileHelper.Instance().getBackupFolder(context)))
                {
                    // Lowercased with the default locale so it fits inside the warning sentence.
                    invalidTypes.add(context.getString(R.string.your_phone).toLowerCase(Locale.getDefault()));
                }
            }

            // All failures share one dialog rather than one dialog each.
            if (!invalidTypes.isEmpty())
            {
                displayBackupLocationWarning(activity, fragment, invalidTypes);

                result = RESULT_LOCATIONS_INVALID;
            }
        }

        // The local-only prompt is offered only after validation passed, with no cloud or email
        // target and the caller asking for it.
        if (result == RESULT_VALID && !enableCloudOrEmailBackup && includeLocalStorage && enableLocalOnlyWarn)
        {
            boolean disableLocalOnlyWarning = PreferenceHelper.getBooleanPreference(context,
                    "disable_local_only_backup_warning");

            if (!disableLocalOnlyWarning)
            {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(null,
                        context.getString(R.string.local_only_backup_warning),
                        context.getString(R.string.button_yes),
                        context.getString(R.string.button_no)).setCheckBoxText(context.getString(R.string.do_not_remind));

                if (activity != null)
                {
                    activity.showDialogSafely(dialog, CONFIRM_LOCAL_ONLY_DIALOG_TAG);
                }
                else
                {
                    fragment.showDialogSafely(dialog, CONFIRM_LOCAL_ONLY_DIALOG_TAG);
                }

                // This value tells the caller a confirmation dialog is now showing.
                result = RESULT_VALID_LOCAL_ONLY;
            }
        }

        return result;
    }

    /**
     * Joins the names as "A", "A and B", or "A, B and C". With three names: i=0 gives A, i=1 gives
     * one_comma_two(A, B), and the last gives one_and_two of that and C. The list is never empty
     * here, because validateAndWarn calls this only when failures exist.
     */
    private static void displayBackupLocationWarning(CustomActionBarActivity activity,
                                              BaseFragment fragment,
                                              List<String> invalidTypes)
    {
        Context context;

        if (activity != null)
        {
            context = activity.getApplicationContext();
        }
        else
        {
            context = fragment.getContext().getApplicationContext();
        }

        String types = null;
        int count = invalidTypes.size();
        for (int i = 0; i < count; i++)
        {
            String current = invalidTypes.get(i);

            if (types == null)
            {
                types = current;
            }
            else if (i == count - 1)
            {
                types = context.getString(R.string.one_and_two, types, current);
            }
            else
            {
                types = context.getString(R.string.one_comma_two, types, current);
            }
        }

        String message = context.getString(R.string.location_settings_incomplete, types);

        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(message);

        if (activity != null)
        {
            activity.showDialogSafely(alertDialogFragment, LOCATION_VALIDATION_DIALOG_TAG);
        }
        else
        {
            fragment.showDialogSafely(alertDialogFragment, LOCATION_VALIDATION_DIALOG_TAG);
        }
    }
}
