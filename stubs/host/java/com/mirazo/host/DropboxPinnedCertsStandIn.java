/*
 * Needs DropboxServerStandIn.start() to have run first; clientContext() is unset before then.
 */
package com.mirazo.host;

import com.dropbox.core.http.SSLConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stands in for the Dropbox root certificates that dropbox-core-sdk pins (its SSLConfig): a
 * Robolectric shadow that makes the SDK's connections trust the certificate of
 * DropboxServerStandIn instead, and nothing else. Tests add it with
 * {@code @Config(shadows = DropboxPinnedCertsStandIn.class)}.
 */
@Implements(value = SSLConfig.class, isInAndroidSdk = false)
public class DropboxPinnedCertsStandIn {
    @Implementation
    protected static void apply(HttpsURLConnection connection) {
        connection.setSSLSocketFactory(DropboxServerStandIn.clientContext().getSocketFactory());
    }
}
