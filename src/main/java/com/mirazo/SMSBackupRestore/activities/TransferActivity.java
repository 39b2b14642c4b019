package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.fragments.TransferFileSelectionFragment;
import com.mirazo.SMSBackupRestore.fragments.TransferFragment;
import com.mirazo.SMSBackupRestore.fragments.TransferIntroFragment;
import com.mirazo.SMSBackupRestore.fragments.TransferReceiveFragment;
import com.mirazo.SMSBackupRestore.fragments.TransferSendFragment;
import com.mirazo.SMSBackupRestore.utilities.AdsHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.WifiDirectHelper;

import java.util.UUID;

/**
 * Activity to support transfer of SMS messages to another phone.
 */
public class TransferActivity extends CustomActionBarActivity
        implements TransferIntroFragment.ITransferIntroFragmentHolder,
        TransferFragment.ITransferFragmentHolder, DialogFragmentCommon.IAlertDialogClickHandler {

    private boolean mPickedSenderReceiver = false;
    private boolean mSendingFiles;
    private String mCurrentTransferSetId;
    private WifiDirectHelper mWifiDirectHelper;
    private int mWifiRetryCounter = 0;

    private boolean mPairedWithRemoteDevice;

    private Drawable mInactiveDot;
    private Drawable mActiveDot;
    private ImageView[] mDots;
    private TextView mTransferTextView;
    private View mBottomDivider;
    private View mFooterLayout;
    private PermissionManager mPermissionManager;
    private AdsHelper mAdsHelper;

    private static final int REQUEST_CODE_TRANSFER = 7;

    private static final String TAG_INTRO_FRAGMENT = "intro_fragment";
    private static final String TAG_TRANSFER_FILE_SELECTION_FRAGMENT = "file_selection";
    private static final String TAG_SEND_FRAGMENT = "send_fragment";
    private static final String TAG_RECEIVE_FRAGMENT = "receive_fragment";

    private static final String BUNDLE_KEY_PICKED_SENDER_RECEIVER = "picked_sender_receiver";
    private static final String BUNDLE_KEY_IS_SENDING = "is_sending";
    private static final String BUNDLE_TRANSFER_SET_ID = "transfer_set_id";
    private static final String BUNDLE_WIFI_RETRY_COUNTER = "wifi_retry_counter";
    private static final String BUNDLE_KEY_PAIRED_REMOTE_DEVICE = "paired_remote_device";

    private static final String RETRY_PERMISSION_DIALOG_TAG = "retry_permission_dialog";
    private static final String CONFIRM_CANCEL_DIALOG_TAG = "confirm_cancel";
    private static final String SETTINGS_DIALOG_TAG = "settings_dialog";

    @Override
    public String getTransferSetId() {
        return mCurrentTransferSetId;
    }

    @Override
    public WifiDirectHelper getWifiDirectHelper() {
        return mWifiDirectHelper;
    }

    /**
     * Registers back callback
     */
    private void registerBackCallback() {
        final FragmentManager manager = getSupportFragmentManager();

        // Enabled only while more than one back stack entry exists. With one entry or none, back
        // is left to the default handling; above that, back asks for confirmation instead of
        // popping.
        final OnBackPressedCallback callback =
                new OnBackPressedCallback(manager.getBackStackEntryCount() > 1) {
                    @Override
                    public void handleOnBackPressed() {

                        // Do a "confirm cancel" prompt to prevent accidental canceling of the
                        // transfer operation.
                        showDialogSafely(
                                AlertDialogFragment.newInstance(null,
                                        getString(R.string.confirm_cancel_operation),
                                        getString(R.string.button_yes),
                                        getString(R.string.button_no)),
                                CONFIRM_CANCEL_DIALOG_TAG);
                    }
                };

        getOnBackPressedDispatcher().addCallback(this, callback);

        // Re-evaluates the enabled state after every push or pop. The count passed to the
        // constructor is only the count at registration time.
        manager.addOnBackStackChangedListener(
                () -> callback.setEnabled(manager.getBackStackEntryCount() > 1));
    }

    @Override
    public void onDialogCancel(String tag, DialogInterface dialogInterface) {
    }

    @Override
    public void onDialogDismiss(String tag, DialogInterface dialogInterface) {
    }

    @Override
    public void onDialogNeutralClick(String tag, DialogInterface dialogInterface, int which) {
    }

    @Override
    public void onDialogNegativeClick(String tag, DialogInterface dialogInterface, int which) {

        // If user did not provide permissions, then exit.
        if (RETRY_PERMISSION_DIALOG_TAG.equals(tag) || SETTINGS_DIALOG_TAG.equals(tag)) {
            finish();
        }
    }

    @Override
    public void onDialogPositiveClick(String tag, DialogInterface dialogInterface, int which) {

        switch (tag) {
            case SETTINGS_DIALOG_TAG:
                startActivity(Common.createSettingsIntent(this));
                break;
            case CONFIRM_CANCEL_DIALOG_TAG:
                // Use the WifiDirectHelper to delete the connection, in case of the user clicking
                // the back button.
                cancelAndReturnToIntroFragment();
                break;
            case RETRY_PERMISSION_DIALOG_TAG:
                mPermissionManager.requestTransferPermissions(REQUEST_CODE_TRANSFER);
                break;
        }
    }

    @Override
    public void onPairedWithDevice(WifiDirectHelper wifiDirectHelper) {

        // Save the WifiDirectHelper for later use.
        mWifiDirectHelper = wifiDirectHelper;
        // Persisted in onSaveInstanceState. onCreate reads it to decide whether the Transfer
        // button is visible after recreation.
        mPairedWithRemoteDevice = true;

        // Update the dots to show that we are paired.
        toggleActiveInactiveDots();

        // Switch to the TransferFileSelection Fragment, adding it to the back stack.
        replaceFragmentSafely(new TransferFileSelectionFragment(), R.id.transfer_activity_layout,
                TAG_TRANSFER_FILE_SELECTION_FRAGMENT, true);

        // Show the transfer button.
        if (mTransferTextView != null) {
            mTransferTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mPermissionManager == null) {
            LogHelper.logWarn("Received permission result but instance of PermissionManager "
                    + "not initialized. Returning...");
            return;
        }

        if (requestCode == REQUEST_CODE_TRANSFER) {

            // Parse the result.
            final PermissionManager.PermissionRequestResult permissionResult =
                    mPermissionManager.parsePermissionResult(permissions, grantResults, requestCode);

            // Check the result.
            if (permissionResult != null) {

                if (permissionResult.wereAllPermissionsGranted()) {

                    // Everything is ok! Start the transfer!
                    new Handler().post(this::initializeAndStartTransferProcess);

                } else {

                    // Show a alert asking for permissions again.
                    String message = permissionResult.getRequestDenialRationale();
                    String positiveButton;
                    String tag;

                    // An empty or null rationale leads to the settings dialog. Any rationale text
                    // leads to a retry dialog that requests again with the same request code.
                    if (TextUtils.isEmpty(message)) {

                        // User selected "Never Ask Again" checkbox. Take user to settings.
                        message = getString(R.string.permission_required_operation,
                                getString(R.string.app_name));
                        positiveButton = getString(R.string.settings);
                        tag = SETTINGS_DIALOG_TAG;

                    } else {
                        positiveButton = getString(R.string.retry);
                        tag = RETRY_PERMISSION_DIALOG_TAG;
                    }

                    // Show dialog.
                    showDialogSafely(
                            AlertDialogFragment.newInstance(null, message,
                                    positiveButton, getString(R.string.button_cancel)), tag);

                }
            }
        }
    }

    @Override
    public void onUserPickedReceive() {

        // Set before the permission check because initializeAndStartTransferProcess reads it,
        // possibly later when the asynchronous permission result arrives. It is also saved in the
        // bundle, so it survives recreation during the permission prompt.
        mSendingFiles = false;

        if (PermissionManager.checkPermissionsForTransfer(this)) {

            // User already has permissions. No need to ask again.
            initializeAndStartTransferProcess();

        } else {

            // Asynchronously request permissions.
            mPermissionManager.requestTransferPermissions(REQUEST_CODE_TRANSFER);
        }
    }

    @Override
    public void onUserPickedSend() {

        // Same rule as receive: it must be set before the transfer starts, because it chooses the
        // send fragment and the footer.
        mSendingFiles = true;

        if (PermissionManager.checkPermissionsForTransfer(this)) {

            // User already has permissions. No need to ask again.
            initializeAndStartTransferProcess();

        } else {

            // Asynchronously request permissions.
            mPermissionManager.requestTransferPermissions(REQUEST_CODE_TRANSFER);
        }
    }

    @Override
    public void setTransferSetId(String newTransferSetId) {
        mCurrentTransferSetId = newTransferSetId;
    }

    /**************************************************************************************************
     * Creation, Destruction, & Save State
     **************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mAdsHelper = new AdsHelper();

        // Inflate the main layout.
        setContentView(R.layout.transfer_activity);

        mPermissionManager = new PermissionManager(this);

        // Registered before any fragment is added here, so the callback can start disabled and is
        // switched on by the back stack listener once entries are pushed.
        registerBackCallback();

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Get references to the various views.
        mBottomDivider = findViewById(R.id.transfer_activity_bottom_divider);
        mFooterLayout = findViewById(R.id.transfer_steps_layout);
        // Runs before mTransferTextView is looked up, so here it only hides the divider and
        // footer. The button's visibility is set further down from mPairedWithRemoteDevice.
        hideFooterLayout();

        // Ads
        final ViewGroup adsLayout = findViewById(R.id.transfer_ads_layout);

        // Hide the Previous button. We use the Up button instead.
        final View previousButton = findViewById(R.id.wizard_action_previous_textView);
        if (previousButton != null) {
            previousButton.setVisibility(View.INVISIBLE);
        }

        // Restore old values. These are non-volatile variables that are not controlled elsewhere.
        // Thus, we pick these up ourselves.
        if (savedInstanceState != null) {

            // Permission manager state.
            mPermissionManager.restoreState(savedInstanceState);

            mPickedSenderReceiver = savedInstanceState.getBoolean(BUNDLE_KEY_PICKED_SENDER_RECEIVER);
            mSendingFiles = savedInstanceState.getBoolean(BUNDLE_KEY_IS_SENDING);
            mPairedWithRemoteDevice = savedInstanceState.getBoolean(BUNDLE_KEY_PAIRED_REMOTE_DEVICE);
            mCurrentTransferSetId = savedInstanceState.getString(BUNDLE_TRANSFER_SET_ID);
            mWifiRetryCounter = savedInstanceState.getInt(BUNDLE_WIFI_RETRY_COUNTER);
        }

        // Add the Fragment (if display was not switched to the next step in the workflow).
        if (!mPickedSenderReceiver) {

            // Add the Intro fragment.
            addFragmentSafely(new TransferIntroFragment(), R.id.transfer_activity_layout,
                    TAG_INTRO_FRAGMENT, true);

        } else {
            if (mSendingFiles) {
                initializeFooterLayout();
            }
        }

        // Get reference to the next button (repurposed as the Transfer button).
        mTransferTextView = findViewById(R.id.wizard_action_next_textView);
        if (mTransferTextView != null) {
            mTransferTextView.setText(R.string.transfer);

            // Set up callback.
            mTransferTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Fragment fragment =
                            fragmentManager.findFragmentByTag(TAG_TRANSFER_FILE_SELECTION_FRAGMENT);
                    // Does nothing when the file selection screen is not currently attached under
                    // its tag, for example before pairing.
                    if (fragment != null && fragment instanceof TransferFileSelectionFragment) {
                        ((TransferFileSelectionFragment) fragment).onTransferButtonClicked();
                    }
                }
            });

            // Only show when we have a connection (since all options on the fragment require
            // a connection).
            if (!mPairedWithRemoteDevice) {
                mTransferTextView.setVisibility(View.INVISIBLE);
            }
        }

        if (mPickedSenderReceiver) {
            // Current state: the activity was recreated mid-operation. Set everything
            // back up properly.
            setGoBackOnUp(true);
            setDrawerEnabled(false);
            setUpButtonAsClose();

        } else {
            // Current state: Starting new operation

            // Enable the drawer, just in case.
            setDrawerEnabled(true);
        }

        updateTitle();
        setDrawerMenuItem(R.id.drawer_transfer_menu);

        // Load ads in a background thread.
        final Runnable adsLoaderRunnable = () -> {
            mAdsHelper.showAds(this, adsLayout);
        };
        // showAds runs on this background thread, not on the main thread.
        new Thread(null, adsLoaderRunnable, "adsLoaderBackground").start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Keys and types here must match the reads in onCreate. A key that is missing reads back
        // as false, null or 0.
        outState.putBoolean(BUNDLE_KEY_PICKED_SENDER_RECEIVER, mPickedSenderReceiver);
        outState.putBoolean(BUNDLE_KEY_IS_SENDING, mSendingFiles);
        outState.putString(BUNDLE_TRANSFER_SET_ID, mCurrentTransferSetId);
        outState.putInt(BUNDLE_WIFI_RETRY_COUNTER, mWifiRetryCounter);
        outState.putBoolean(BUNDLE_KEY_PAIRED_REMOTE_DEVICE, mPairedWithRemoteDevice);

        // Permission manager.
        if (mPermissionManager != null) {
            mPermissionManager.saveState(outState);
        }
    }

    @Override
    protected void onDestroy() {

        // Disable keep screen awake.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();
    }

    /**************************************************************************************************
     * Class core functionality.
     **************************************************************************************************/

    private void cancelAndReturnToIntroFragment() {

        // Close the connection if one is open.
        if (mWifiDirectHelper != null) {
            // Closed and dropped, so getWifiDirectHelper returns null until a later pairing
            // supplies a new helper.
            mWifiDirectHelper.closeConnections(true);
            mWifiDirectHelper = null;
        }

        // Reset flag.
        mPairedWithRemoteDevice = false;
        mPickedSenderReceiver = false;

        // Go back to the intro fragment.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops every entry above the one named TAG_INTRO_FRAGMENT. Flag 0 keeps that named entry
        // itself rather than popping it too.
        fragmentManager.popBackStack(TAG_INTRO_FRAGMENT, 0);

        // Remove the back arrow and enable the drawer.
        setDrawerEnabled(true);
        setGoBackOnUp(false);

        // Reset title.
        setTitle(R.string.transfer);

        // Hide the footer layout.
        hideFooterLayout();
    }

    private void hideFooterLayout() {

        mBottomDivider.setVisibility(View.GONE);
        mFooterLayout.setVisibility(View.GONE);

        // Hide the Transfer button, since without a connection the options on the
        // screen will not have any actions.
        if (mTransferTextView != null) {
            mTransferTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void initializeAndStartTransferProcess() {

        mPickedSenderReceiver = true;
        // A new random id for every start. It replaces any id from an earlier run or one set
        // through setTransferSetId.
        mCurrentTransferSetId = UUID.randomUUID().toString();

        // The screen is kept on unless the "disable_keep_screen_awake" preference is true.
        // onDestroy clears the flag.
        if (!PreferenceHelper.getBooleanPreference(this, "disable_keep_screen_awake")) {
            // Keep screen on to prevent irritating the user.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Add the appropriate fragment.
        final Fragment fragment;
        if (mSendingFiles) {

            // The footer is showing. Initialize it.
            initializeFooterLayout();

            // Add the fragment.
            fragment = new TransferSendFragment();
            replaceFragmentSafely(fragment, R.id.transfer_activity_layout, TAG_SEND_FRAGMENT,
                    true);
        } else {

            // Add the fragment.
            fragment = new TransferReceiveFragment();
            replaceFragmentSafely(fragment, R.id.transfer_activity_layout, TAG_RECEIVE_FRAGMENT,
                    true);
        }
        // Enable back navigation. Also, disable the drawer. Replace the hamburger with an X.
        // Also change title.
        setGoBackOnUp(true);
        setDrawerEnabled(false);
        setUpButtonAsClose();
        updateTitle();
    }

    private void initializeFooterLayout() {

        if (mBottomDivider != null) {
            mBottomDivider.setVisibility(View.VISIBLE);
        }
        if (mFooterLayout != null) {
            mFooterLayout.setVisibility(View.VISIBLE);
        }

        // Built once per activity instance, so a second send after a cancel reuses the two dots
        // instead of adding two more.
        if (mDots == null) {

            // Cache these values.
            final LinearLayout dotsLayout = findViewById(R.id.wizard_steps_dots_layout);
            final Resources resources = getResources();
            final Resources.Theme newTheme = getTheme();
            // Passing the theme resolves theme attributes inside the drawable against this
            // activity's theme.
            mInactiveDot = resources.getDrawable(R.drawable.wizard_dot_inactive, newTheme);

            // Set proper active dot.
            if (getThemeId() == R.style.BackupRestoreAppThemeDark) {
                mActiveDot = resources.getDrawable(R.drawable.wizard_dot_active_dark,
                        newTheme);
            } else {
                mActiveDot = resources.getDrawable(R.drawable.wizard_dot_active_light,
                        newTheme);
            }

            // Configure dots.
            final int dimension = resources.getDimensionPixelSize(R.dimen.wizard_dot_size);
            final int margin = resources.getDimensionPixelSize(R.dimen.wizard_dot_margin);
            final LinearLayout.LayoutParams layoutParams = // Use the LinearLayout here since we "know" it's an LL.
                    new LinearLayout.LayoutParams(dimension, dimension);
            layoutParams.setMargins(margin, margin, margin, margin);

            // Build and add dots.
            mDots = new ImageView[2];
            for (int index = 0; index < 2; index++) {
                final ImageView image = new ImageView(this);
                image.setImageDrawable(mInactiveDot);

                // Add the dot.
                dotsLayout.addView(image, layoutParams);

                mDots[index] = image;
            }
        }
        toggleActiveInactiveDots();
    }

    /**
     * Marks dot 1 active when paired, otherwise dot 0. mDots must not be null when this runs.
     */
    private void toggleActiveInactiveDots() {

        if (mPairedWithRemoteDevice) {
            mDots[0].setImageDrawable(mInactiveDot);
            mDots[1].setImageDrawable(mActiveDot);
        } else {
            mDots[0].setImageDrawable(mActiveDot);
            mDots[1].setImageDrawable(mInactiveDot);
        }
    }

    /**
     * The title follows mPickedSenderReceiver and mSendingFiles, so it is correct after recreation
     * as long as both were restored first.
     */
    private void updateTitle() {

        if (mPickedSenderReceiver) {
            if (mSendingFiles) {
                setTitle(R.string.send_from_this_phone);
            } else {
                setTitle(R.string.receive_on_this_phone);
            }
        } else {
            setTitle(R.string.transfer);
        }
    }
}
