/*
 * Runs the blocking token request for an already chosen account credential on a worker thread,
 * then reports back on the main thread. The account name and the authenticated flag are stored
 * under the caller's preference keys only after a token was obtained. The consumer first gets the
 * TokenResult. Unless consent is still pending, it then gets a plain success or failure through
 * onRequestAuthResult.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.IOException;

/**
 * Fetches an OAuth token for the chosen Google account in the background. A token proves the
 * account can be used, so the account is then stored as authenticated under the given preference
 * keys. When the user still has to grant access, the consumer gets a "result_need_auth" result
 * whose exception carries the consent intent.
 */
public class GoogleAuthTokenFetcher extends AsyncTask<Void, Void, GoogleAuthTokenFetcher.TokenResult> {
    public static final String RESULT_OK = "result_ok";
    public static final String RESULT_NEED_AUTH = "result_need_auth";
    public static final String RESULT_FAILED = "result_failed";

    private final IGoogleTokenConsumer mConsumer;
    private final GoogleAccountCredential mCredential;
    private final Context mApplicationContext;
    private final String mAuthenticatedPreference;
    private final String mAccountPreference;

    public GoogleAuthTokenFetcher(IGoogleTokenConsumer consumer, GoogleAccountCredential credential,
                                  String authenticatedPreference, String accountPreference) {
        mConsumer = consumer;
        mCredential = credential;
        // Taken once here so the worker thread never touches the activity; the consumer must
        // already have an activity when the fetcher is built.
        mApplicationContext = consumer.getConsumerActivity().getApplicationContext();
        mAuthenticatedPreference = authenticatedPreference;
        mAccountPreference = accountPreference;
    }

    @Override
    protected TokenResult doInBackground(Void... params) {
        try {
            // Blocks on the network and on Google Play services, which is why it runs in
            // doInBackground.
            mCredential.getToken();
            // The account name is saved before the flag, and both only after getToken returned, so
            // a failed fetch writes nothing.
            PreferenceHelper.setStringPreference(mApplicationContext, mAccountPreference, mCredential.getSelectedAccountName());
            PreferenceHelper.setBooleanPreference(mApplicationContext, mAuthenticatedPreference, true);
            LogHelper.logDebug("Google account token fetched");
            return new TokenResult(RESULT_OK, null);
        } catch (UserRecoverableAuthException e) {
            LogHelper.logDebug("Google account needs the user's consent");
            // The exception is kept because it carries the intent for the consent screen.
            return new TokenResult(RESULT_NEED_AUTH, e);
        } catch (GoogleAuthException | IOException | RuntimeException e) {
            LogHelper.logError(mApplicationContext, "Could not fetch the Google account token", e);
            return new TokenResult(RESULT_FAILED, null);
        }
    }

    @Override
    protected void onPostExecute(TokenResult result) {
        CustomActionBarActivity activity = mConsumer.getConsumerActivity();
        // Drops the result when the activity is gone or closing, so neither callback runs.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        mConsumer.onTokenFetched(result);
        // A pending consent is not yet an outcome; the final result comes after the consent screen
        // returns and a new fetch runs.
        if (!RESULT_NEED_AUTH.equals(result.getResultCode())) {
            mConsumer.onRequestAuthResult(RESULT_OK.equals(result.getResultCode()));
        }
    }

    public interface IGoogleTokenConsumer {
        void onTokenFetched(TokenResult tokenResult);

        void onRequestAuthResult(boolean success);

        CustomActionBarActivity getConsumerActivity();
    }

    /**
     * The result code is one of the three RESULT_ constants; the exception is set only for
     * RESULT_NEED_AUTH.
     */
    public static class TokenResult {
        private final String mResultCode;
        private final UserRecoverableAuthException mUserRecoverableAuthException;

        TokenResult(String resultCode, UserRecoverableAuthException userRecoverableAuthException) {
            mResultCode = resultCode;
            mUserRecoverableAuthException = userRecoverableAuthException;
        }

        public String getResultCode() {
            return mResultCode;
        }

        public UserRecoverableAuthException getUserRecoverableAuthException() {
            return mUserRecoverableAuthException;
        }
    }
}
