/*
 * No page is shown and nothing can be declined: the redirect is built at once with a fresh token,
 * so only a successful sign-in can be exercised.
 */
package com.mirazo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stands in for the browser and Dropbox's sign-in page (www.dropbox.com/1/connect). The SDK's own
 * AuthActivity, which the app started, runs as Android would run it; when it opens the page, the
 * account signs in on DropboxServerStandIn and the page's redirect
 * (db-APP_KEY://1/connect?oauth_token=oauth2:&oauth_token_secret=TOKEN&uid=…&state=…) is handed
 * back to AuthActivity.
 */
public final class DropboxSignInStandIn {
    private DropboxSignInStandIn() {
    }

    /** Completes the sign-in that the app just started; returns AuthActivity's result. */
    public static Intent signIn(DropboxServerStandIn server) {
        Application app = RuntimeEnvironment.getApplication();
        Intent authIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, authIntent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Uri page = shadowOf(app).getNextStartedActivity().getData();
        Uri redirect = new Uri.Builder().scheme("db-" + page.getQueryParameter("k")).authority("1").path("connect")
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", server.signIn())
                .appendQueryParameter("uid", DropboxServerStandIn.UID)
                .appendQueryParameter("state", page.getQueryParameter("state"))
                .build();
        auth.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        auth.pause().stop().destroy();
        return AuthActivity.result;
    }
}
