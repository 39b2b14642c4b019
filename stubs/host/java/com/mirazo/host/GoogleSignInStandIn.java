/*
 * Unlike Google Play services, tokens here never expire and no consent step appears: getToken
 * hands back the same random token for an account and scope until clearToken drops it from
 * AccountManager and the lookup map. The only failure is an unknown account, reported as
 * GoogleAuthException "BadUsername".
 */
package com.mirazo.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google sign-in on the phone, which is Google Play services' part and which
 * Robolectric lacks: the account picker that GoogleAccountCredential.newChooseAccountIntent opens,
 * the OAuth token service behind com.google.android.gms.auth.GoogleAuthUtil (which
 * GoogleAccountCredential calls) and the GoogleApiAvailability check. The accounts are the phone's
 * "com.google" accounts in AccountManager; a token is made per account and scope and kept there,
 * and the loopback Google API servers (GoogleApiServerStandIn) accept only the tokens made here.
 * Tests add the two shadows below to their @Config.
 */
public final class GoogleSignInStandIn {
    public static final String ACCOUNT_TYPE = "com.google";
    private static final String CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";
    private static final Map<String, String> sAccountsByToken = new ConcurrentHashMap<>();

    private GoogleSignInStandIn() {
    }

    /**
     * Adds a Google account to the phone, as signing in in the system settings does.
     */
    public static Account addAccount(String name) {
        Account account = new Account(name, ACCOUNT_TYPE);
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, null, null);
        return account;
    }

    /**
     * Answers the account picker that the activity opened last, as the user picking one of the
     * phone's Google accounts does.
     */
    public static void pickAccount(Activity activity, String name) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null || !CHOOSE_ACCOUNT.equals(started.intent.getAction())) {
            throw new IllegalStateException("No account picker was opened");
        }
        if (!hasAccount(activity, new Account(name, ACCOUNT_TYPE))) {
            throw new IllegalArgumentException("No Google account " + name + " on the phone");
        }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE));
    }

    /**
     * The account a token was made for, or null for a token not made here or cleared.
     */
    public static String getAccountForToken(String token) {
        return sAccountsByToken.get(token);
    }

    private static boolean hasAccount(Context context, Account account) {
        return Arrays.asList(AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)).contains(account);
    }

    /**
     * Google Play services' token service: the account's token for the scope, made on first use.
     */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
            return getToken(context, new Account(accountName, ACCOUNT_TYPE), scope);
        }

        @Implementation
        protected static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
            if (!hasAccount(context, account)) {
                throw new GoogleAuthException("BadUsername");
            }
            AccountManager accountManager = AccountManager.get(context);
            String token = accountManager.peekAuthToken(account, scope);
            if (token == null) {
                token = "ya29.standin-" + UUID.randomUUID();
                accountManager.setAuthToken(account, scope, token);
                sAccountsByToken.put(token, account.name);
            }
            return token;
        }

        @Implementation
        protected static void clearToken(Context context, String token) {
            sAccountsByToken.remove(token);
            AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
        }
    }

    /**
     * Google Play services is present on this phone.
     */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Always SUCCESS whatever the context or minimum version, where the real check reports
            // missing, outdated or disabled Play services.
            return ConnectionResult.SUCCESS;
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }
}
