package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * A screen behind the app password. While "password_enabled" is set with a stored password hash
 * and the user has not logged in, the password_activity layout covers the whole window, toolbar
 * and drawer included, until the entered password's hash matches the stored one. Logging in holds
 * until PasswordHelper.logOut.
 */
public abstract class ProtectedActivity extends CustomActionBarActivity {
    private View mPasswordView;

    /**
     * Back closes the screen while the password is asked for, so nothing behind it can be reached.
     */
    private final OnBackPressedCallback mLockedBackCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, mLockedBackCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPassword();
    }

    private boolean isPasswordRequired() {
        return PreferenceHelper.getBooleanPreference(this, "password_enabled")
                && !TextUtils.isEmpty(PreferenceHelper.getStringPreference(this, "password"))
                && !PasswordHelper.isLoggedIn();
    }

    private void checkPassword() {
        if (isPasswordRequired()) {
            showPasswordView();
        } else {
            removePasswordView();
        }
    }

    private void showPasswordView() {
        if (mPasswordView != null) {
            return;
        }

        mPasswordView = getLayoutInflater().inflate(R.layout.password_activity, null);
        // Clickable so that touches never reach the screen underneath.
        mPasswordView.setClickable(true);
        addContentView(mPasswordView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Re-added last so it is consulted ahead of the screen's own back callbacks.
        mLockedBackCallback.remove();
        getOnBackPressedDispatcher().addCallback(this, mLockedBackCallback);
        mLockedBackCallback.setEnabled(true);

        final EditText passwordEditText = mPasswordView.findViewById(R.id.password_activity_password_editText);
        mPasswordView.findViewById(R.id.password_activity_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyPassword(passwordEditText);
            }
        });
        passwordEditText.requestFocus();
    }

    private void removePasswordView() {
        if (mPasswordView == null) {
            return;
        }

        hideKeyboard(mPasswordView);
        ((ViewGroup) mPasswordView.getParent()).removeView(mPasswordView);
        mPasswordView = null;
        mLockedBackCallback.setEnabled(false);
    }

    private void verifyPassword(EditText passwordEditText) {
        String enteredPassword = passwordEditText.getText().toString();
        if (enteredPassword.length() == 0) {
            AlertDialogHelper.DisplayMessage(this, getString(R.string.please_enter_password_validation));
            return;
        }

        try {
            if (PasswordHelper.logIn(this, enteredPassword)) {
                removePasswordView();
            } else {
                passwordEditText.setText("");
                AlertDialogHelper.DisplayMessage(this, getString(R.string.password_incorrect));
            }
        } catch (CustomException e) {
            LogHelper.logError(this, "Could not check password", e);
            AlertDialogHelper.DisplayMessage(this, e.getMessage());
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Work that reads a backup file off the main thread, then shows what it read.
     */
    protected interface BackgroundLoad {
        void load() throws CustomException;

        void onLoaded();
    }

    /**
     * Runs the load on a background thread behind a progress dialog with the given message; a
     * failure is logged and shown as a message. Returns the dialog, so the screen can keep it.
     */
    protected ProgressDialogFragment runInBackground(String progressMessage, String dialogTag,
                                                     final BackgroundLoad backgroundLoad) {
        return runInBackground(new ProgressDialogFragment.Builder(this)
                .setMessage(progressMessage)
                .setIndeterminate(true)
                .build(), dialogTag, backgroundLoad);
    }

    /**
     * The same behind a dialog that the caller built, so that the load can report progress to it.
     */
    protected ProgressDialogFragment runInBackground(final ProgressDialogFragment progressDialog, String dialogTag,
                                                     final BackgroundLoad backgroundLoad) {
        showDialogSafely(progressDialog, dialogTag);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    backgroundLoad.load();
                } catch (CustomException e) {
                    LogHelper.logError(ProtectedActivity.this, "Could not read the backup file", e);
                    error = e.getMessage();
                }

                final String errorMessage = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!stillExists()) {
                            return;
                        }

                        dismissDialogSafely(progressDialog);
                        if (errorMessage != null) {
                            AlertDialogHelper.DisplayMessage(ProtectedActivity.this, errorMessage);
                        } else {
                            backgroundLoad.onLoaded();
                        }
                    }
                });
            }
        }, "backgroundLoad").start();
        return progressDialog;
    }
}
