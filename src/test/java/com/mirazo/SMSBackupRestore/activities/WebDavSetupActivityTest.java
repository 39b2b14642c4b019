/*
 * Drives the WebDAV setup screen against the local server that LocalServers describes. The first
 * two tests fill in the form, press test or save, and then check the dialog message, the files
 * uploaded and the stored preferences. The last test never uses the screen. It starts a throwaway
 * HTTPS server whose certificate keytool makes on demand, then checks which certificates the
 * client from createHttpClient(true) accepts.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;


import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.LocalServers;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** WebDAV setup against the local Apache mod_dav server (servers/servers.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WebDavSetupActivityTest {
    private WebDavSetupActivity mActivity;

    @Before
    public void setUp() {
        // Reset before the activity is built, so checks such as webDavFiles().isEmpty() see only
        // what this test did.
        LocalServers.clear();
        mActivity = Robolectric.buildActivity(WebDavSetupActivity.class).setup().get();
    }

    /**
     * Server, folder and user always come from LocalServers; only the password varies, so a test
     * can make just the credentials wrong.
     */
    private void fill(String password) {
        ((EditText) mActivity.findViewById(R.id.webdav_server_editText)).setText(LocalServers.webDavUrl());
        ((EditText) mActivity.findViewById(R.id.webdav_folder_editText)).setText(LocalServers.WEBDAV_FOLDER);
        ((EditText) mActivity.findViewById(R.id.webdav_username_editText)).setText(LocalServers.get("webdav.user"));
        ((EditText) mActivity.findViewById(R.id.webdav_password_editText)).setText(password);
    }

    @Test
    public void theTestUploadReachesTheServerAndSaveStoresTheSettings() throws Exception {
        fill(LocalServers.get("webdav.password"));
        mActivity.findViewById(R.id.webdav_test_button).performClick();

        assertEquals(mActivity.getString(R.string.upload_test_successful), LocalServers.awaitDialogMessage(null));
        // The test button uploads a real file named Test.txt into the served folder, not just a
        // probe request.
        assertTrue(new File(LocalServers.webDavFolder(), "Test.txt").isFile());

        mActivity.findViewById(R.id.webdav_save_button).performClick();

        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(LocalServers.webDavUrl(), PreferenceHelper.getStringPreference(mActivity, "web_dav_url"));
        assertEquals("/webdav", PreferenceHelper.getStringPreference(mActivity, "web_dav_folder"));
        // The password is read back through the secure preference accessor, so it has to
        // round-trip through that store to match.
        assertEquals(LocalServers.get("webdav.password"), PreferenceHelper.getSecureStringPreference(mActivity, "web_dav_password"));
    }

    @Test
    public void aWrongPasswordShowsTheInvalidCredentialsMessage() throws Exception {
        fill("not-the-password");
        mActivity.findViewById(R.id.webdav_test_button).performClick();

        String message = LocalServers.awaitDialogMessage(null);
        // The dialog may say more than the credentials message, so the test checks that it
        // contains the text rather than equals it.
        assertTrue(message, message.contains(mActivity.getString(R.string.invalid_username_or_password)));
        assertTrue(LocalServers.webDavFiles().isEmpty());
    }

    /** Asks an HTTPS server on loopback whose certificate keytool signs with its own key, made with the given arguments. */
    private static int statusFromSelfSignedServer(OkHttpClient client, String... keytoolArguments) throws Exception {
        File keyStoreFile = File.createTempFile("webdav-tls", ".p12");
        // Only the unique path is kept; keytool then creates a new store rather than meeting an
        // empty file it cannot load.
        keyStoreFile.delete();
        char[] password = "self-signed".toCharArray();
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", new String(password)));
        // Caller arguments go after the base command, so each call can add its own SAN or validity
        // options.
        command.addAll(Arrays.asList(keytoolArguments));
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is drained before waitFor so that a full pipe cannot stall keytool. Stderr is
        // merged in, so a single read empties it.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        // The key is already loaded into memory, so the file is not needed any more.
        keyStoreFile.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // No trust managers are given, since the server only presents its own key and never checks
        // client certificates.
        serverContext.init(keys.getKeyManagers(), null, null);

        // Port 0 lets the OS pick a free port, which is read back for the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code();
        } finally {
            // Stopping in finally frees the port even when the handshake throws.
            server.stop(0);
        }
    }

    @Test
    public void allowingSelfSignedCertificatesStillRefusesOneForAnotherHostAndAnExpiredOne() throws Exception {
        OkHttpClient client = WebDavHelper.INSTANCE.createHttpClient(true);
        // A certificate whose SAN names the address dialled is accepted even though nothing signs
        // it but itself.
        assertEquals(200, statusFromSelfSignedServer(client, "-ext", "san=ip:127.0.0.1"));

        // The second certificate starts 3 days ago and is valid for 1 day, so it expired 2 days
        // before the test.
        String[][] refused = {
                {"-ext", "san=dns:other.example"},
                {"-ext", "san=ip:127.0.0.1", "-startdate", "-3d", "-validity", "1"}};
        for (String[] keytoolArguments : refused) {
            try {
                statusFromSelfSignedServer(client, keytoolArguments);
                // Reached only if the handshake succeeded; the SSLException caught below is the
                // expected outcome.
                fail("accepted " + Arrays.toString(keytoolArguments));
            } catch (SSLException expected) {
                // the connection is refused before any request, credentials included, is sent
            }
        }
    }
}
