/*
 * Serves as the base for wizard steps. Permission denials become dialogs whose tags carry what the
 * positive button should do. The PermissionManager's state is saved in onSaveInstanceState and put
 * back on the manager when it is next created. Subclasses supply initializeStep and, if they
 * request permissions, the grant and retry hooks; the dialog callbacks they don't need are left
 * empty here.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.IWizardController;
import com.mirazo.SMSBackupRestore.IWizardStep;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;

/**
 * One step of a WizardActivityBase. The step reads and writes the wizard's shared data through
 * its activity, which must implement IWizardController. initializeStep runs each time the step's
 * view is created, so a step shown again after going back re-applies the stored choices. A denied
 * permission is explained in a dialog that can retry the request or open the app settings.
 */
public abstract class WizardStepBaseFragment extends BaseFragment implements IWizardStep,
        DialogFragmentCommon.IAlertDialogClickHandler {
    private static final String PERMISSION_MANAGER_STATE_BUNDLE_NAME = "permission_manager_state";
    private static final String TAG_RETRY_PERMISSION_PREFIX = "retry_permission_";
    private static final String TAG_PERMISSION_SETTINGS = "permission_settings";

    private PermissionManager mPermissionManager;
    /**
     * Saved state held until getPermissionManager creates the manager, then cleared.
     */
    private Bundle mPermissionManagerState;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the bundle is kept here; getPermissionManager builds the manager lazily and
            // applies it then.
            mPermissionManagerState = savedInstanceState.getBundle(PERMISSION_MANAGER_STATE_BUNDLE_NAME);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so the step's views are refilled after going back to it or
        // after a rotation.
        initializeStep();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // A manager that was never created has no state to save.
        if (mPermissionManager != null) {
            Bundle permissionManagerState = new Bundle();
            mPermissionManager.saveState(permissionManagerState);
            outState.putBundle(PERMISSION_MANAGER_STATE_BUNDLE_NAME, permissionManagerState);
        }
    }

    /**
     * The request result reaches this step only when its activity passes it on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionManager.PermissionRequestResult result =
                getPermissionManager().parsePermissionResult(permissions, grantResults, requestCode);
        // A null result ends the handling with no callback or dialog.
        if (result == null) {
            return;
        }

        if (result.wereAllPermissionsGranted()) {
            onPermissionGranted(requestCode);
        } else {
            String rationale = result.getRequestDenialRationale();
            // Without a rationale the user chose not to be asked again, so only the settings help.
            if (TextUtils.isEmpty(rationale)) {
                showDialogSafely(AlertDialogFragment.newInstance(null,
                        getString(R.string.permission_required_operation, getString(R.string.app_name)),
                        getString(R.string.settings), getString(R.string.button_cancel)),
                        TAG_PERMISSION_SETTINGS);
            } else {
                showDialogSafely(AlertDialogFragment.newInstance(null, rationale,
                        getString(R.string.retry), getString(R.string.button_cancel)),
                        TAG_RETRY_PERMISSION_PREFIX + requestCode);
            }
        }
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialog, int which) {
        if (TAG_PERMISSION_SETTINGS.equals(tag)) {
            try {
                // If settings cannot be opened, the failure is logged and the dialog simply
                // closes.
                startActivity(Common.createSettingsIntent(requireContext()));
            } catch (Exception e) {
                LogHelper.logError(getContext(), "Could not open the app settings", e);
            }
        } else if (tag != null && tag.startsWith(TAG_RETRY_PERMISSION_PREFIX)) {
            // Parses the text after the prefix back into the request code the retry dialog was
            // shown for.
            int requestCode = Integer.parseInt(tag.substring(TAG_RETRY_PERMISSION_PREFIX.length()));
            onRetryPermissionRequest(requestCode, getPermissionManager());
        }
    }

    /**
     * Empty handlers let subclasses override only the dialog events they care about.
     */
    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialog, int which) {
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialog) {
    }

    /**
     * Created on first use and bound to the wizard activity, which receives the request results.
     */
    public PermissionManager getPermissionManager() {
        // Made on first use and then reused; because the saved bundle is applied and set to null
        // in the same step, the state is restored only once.
        if (mPermissionManager == null) {
            mPermissionManager = new PermissionManager(requireActivity());
            if (mPermissionManagerState != null) {
                mPermissionManager.restoreState(mPermissionManagerState);
                mPermissionManagerState = null;
            }
        }
        return mPermissionManager;
    }

    /**
     * Reads shared data from the activity, so all steps see the same values.
     */
    public Object getWizardData(String key) {
        return getWizardController().getWizardData(key);
    }

    public void setNextState(boolean enabled) {
        getWizardController().setNextState(enabled);
    }

    protected IWizardController getWizardController() {
        // Throws if the activity does not implement IWizardController, and requireActivity throws
        // when the fragment is detached.
        return (IWizardController) requireActivity();
    }

    /**
     * Applies the wizard data to the step's views. Runs after onCreateView.
     */
    protected abstract void initializeStep();

    /**
     * Steps that request permissions override this and the retry hook.
     */
    protected void onPermissionGranted(int requestCode) {
    }

    /**
     * Receives the request code parsed from the retry dialog's tag, plus the same manager, so the
     * step can ask again.
     */
    protected void onRetryPermissionRequest(int requestCode, PermissionManager permissionManager) {
    }
}
