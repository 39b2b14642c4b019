package com.mirazo.host;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.MultipleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplicationConfiguration;
import com.microsoft.identity.client.PublicClientApplicationConfigurationFactory;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for Microsoft's identity service behind MSAL's PublicClientApplication, whose
 * interactive and silent sign-in can't run here: the real MSAL application class, configured as
 * the app configures it, whose sign-in answers with GraphServerStandIn's local account and a token
 * that server issued. install() hands it to OneDriveHelper through the helper's own
 * application factory.
 */
public class MsalStandIn extends MultipleAccountPublicClientApplication {
    private static final String CLIENT_ID = "YOUR_ONE_DRIVE_APP_ID";
    private static final String AUTHORITY = "https://login.microsoftonline.com/common";

    private final GraphServerStandIn mServer;
    private IAccount mAccount;
    private String mToken;
    private long mExpiresOn;

    private MsalStandIn(PublicClientApplicationConfiguration configuration, GraphServerStandIn server) throws MsalException {
        super(configuration);
        mServer = server;
    }

    /** Gives the app a OneDriveHelper whose MSAL application is this stand-in. */
    public static void install(GraphServerStandIn server) {
        OneDriveHelper.setInstanceForTest(OneDriveHelper.createForTest((context, listener) -> {
            try {
                listener.onCreated(new MsalStandIn(configuration(context), server));
            } catch (MsalException e) {
                listener.onError(e);
            }
        }, 10000));
    }

    private static PublicClientApplicationConfiguration configuration(Context context) {
        PublicClientApplicationConfiguration configuration =
                PublicClientApplicationConfigurationFactory.initializeConfiguration(context);
        configuration.setClientId(CLIENT_ID);
        configuration.setRedirectUri("msal" + CLIENT_ID + "://auth");
        return configuration;
    }

    /** The user signs in on Microsoft's page with the local account. */
    @Override
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        synchronized (this) {
            mAccount = new Account();
            mToken = null;
        }
        IAuthenticationResult result = currentResult(false, scopes);
        // No sign-in page opens and the activity is never used: success is simply posted to the
        // main looper, where real MSAL runs an interactive sign-in first.
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result));
    }

    @Override
    public synchronized List<IAccount> getAccounts() {
        return mAccount == null ? Collections.emptyList() : Collections.singletonList(mAccount);
    }

    @Override
    public synchronized boolean removeAccount(IAccount account) {
        // The account argument is ignored and whichever account is signed in is removed, unlike
        // real MSAL, which removes only the account it is given.
        boolean removed = mAccount != null;
        mAccount = null;
        mToken = null;
        return removed;
    }

    @Override
    public IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters) throws MsalException {
        synchronized (this) {
            if (mAccount == null || parameters.getAccount() == null) {
                throw new MsalUiRequiredException(MsalUiRequiredException.NO_ACCOUNT_FOUND, "No account is signed in");
            }
        }
        return currentResult(parameters.getForceRefresh(), parameters.getScopes().toArray(new String[0]));
    }

    /**
     * The account's token for the requested scopes, a new one when there is none, it is expired or
     * a refresh is asked.
     */
    private synchronized IAuthenticationResult currentResult(boolean refresh, String[] scopes) {
        // Scopes do not pick the token here: one token serves every scope set until its hour runs
        // out or a refresh is forced, while real MSAL keeps tokens per scope set.
        if (mToken == null || refresh || mExpiresOn < System.currentTimeMillis()) {
            mToken = mServer.signIn();
            mExpiresOn = System.currentTimeMillis() + 3600000L;
        }
        final String token = mToken;
        final Date expiresOn = new Date(mExpiresOn);
        final IAccount account = mAccount;
        return new IAuthenticationResult() {
            @Override
            public String getAccessToken() {
                return token;
            }

            @Override
            public String getAuthorizationHeader() {
                return "Bearer " + token;
            }

            @Override
            public String getAuthenticationScheme() {
                return "Bearer";
            }

            @Override
            public Date getExpiresOn() {
                return expiresOn;
            }

            @Override
            public String getTenantId() {
                return account.getTenantId();
            }

            @Override
            public IAccount getAccount() {
                return account;
            }

            @Override
            public String[] getScope() {
                return scopes.clone();
            }

            @Override
            public UUID getCorrelationId() {
                // A new random id on every call, where a real MSAL result keeps the correlation id
                // of its request.
                return UUID.randomUUID();
            }
        };
    }

    private static class Account implements IAccount {
        @Override
        public String getId() {
            return "00000000-0000-0000-66f3-3332eca7ea81";
        }

        @Override
        public String getAuthority() {
            return AUTHORITY;
        }

        @Override
        public String getIdToken() {
            return null;
        }

        @Override
        public Map<String, ?> getClaims() {
            return Collections.singletonMap("preferred_username", GraphServerStandIn.EMAIL);
        }

        @Override
        public String getUsername() {
            return GraphServerStandIn.EMAIL;
        }

        @Override
        public String getTenantId() {
            return "9188040d-6c67-4c5b-b112-36a304b66dad";
        }
    }
}
