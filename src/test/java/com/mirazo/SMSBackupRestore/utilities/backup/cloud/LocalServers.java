/*
 * Test support shared by the WebDAV and SMTP job tests. A static block loads the server settings
 * once, and the other methods build URLs and folder paths from them. clear empties the WebDAV and
 * mail data folders before a test, and webDavFiles and messages read back what the servers stored.
 * script runs the control script, saveWebDavSettings stores the app's WebDAV settings, and waitFor
 * and awaitDialogMessage drive the Robolectric main looper until a result shows.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Test support for the jobs that talk to the project's local WebDAV (Apache mod_dav) and SMTP
 * (aiosmtpd) servers, which servers/servers.sh runs on loopback with the values of
 * servers/servers.properties. CI starts them before the tests.
 */
public final class LocalServers {
    public static final String WEBDAV_FOLDER = "/webdav";
    /**
     * Loaded once, when the class is first used. A missing or unreadable file makes class
     * initialisation throw IllegalStateException, so every test that uses this class fails at
     * once.
     */
    private static final Properties sProperties = new Properties();

    static {
        try (InputStream in = new FileInputStream("servers/servers.properties")) {
            sProperties.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("servers/servers.properties", e);
        }
    }

    private LocalServers() {
    }

    public static String get(String key) {
        return sProperties.getProperty(key);
    }

    public static String webDavUrl() {
        // Builds the base URL from the host and webdav.port keys; the folder is stored as a
        // separate setting.
        return "http://" + get("host") + ":" + get("webdav.port") + "/dav";
    }

    /** The server's folder behind {@link #WEBDAV_FOLDER}. */
    public static File webDavFolder() {
        // With a data.dir of d, this gives d/dav/webdav.
        return new File(get("data.dir"), "dav" + WEBDAV_FOLDER);
    }

    public static File mailFolder() {
        return new File(get("data.dir"), "mail");
    }

    /** Empties the WebDAV folder and the stored mail (mod_dav's own .DAV folder stays). */
    public static void clear() {
        for (File folder : new File[]{webDavFolder(), mailFolder()}) {
            // Only plain files are removed, so subfolders stay. listFiles returns null for a
            // missing folder, which is treated as empty. A delete that fails fails the test.
            File[] files = folder.listFiles(File::isFile);
            for (File file : files == null ? new File[0] : files) {
                assertTrue(file.delete());
            }
        }
    }

    /** The names of the files in the WebDAV folder, sorted. */
    public static List<String> webDavFiles() {
        // A missing folder gives an empty list instead of null; sort(null) uses natural String
        // order.
        String[] names = webDavFolder().list((dir, name) -> new File(dir, name).isFile());
        List<String> list = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
        list.sort(null);
        return list;
    }

    /** The messages the SMTP server stored, oldest first. */
    public static List<MimeMessage> messages() throws Exception {
        File[] files = mailFolder().listFiles((dir, name) -> name.endsWith(".eml"));
        List<MimeMessage> messages = new ArrayList<>();
        if (files != null) {
            // Files are ordered by their path names, and the messages keep that order.
            Arrays.sort(files);
            for (File file : files) {
                try (InputStream in = new FileInputStream(file)) {
                    messages.add(new MimeMessage(Session.getInstance(new Properties()), in));
                }
            }
        }
        return messages;
    }

    /** Runs servers/servers.sh with the arguments, e.g. "stop", "webdav". */
    public static void script(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("servers/servers.sh"));
        command.addAll(Arrays.asList(args));
        // inheritIO sends the script's output to the test's own output. The call blocks until the
        // script ends, and any nonzero exit code fails the test.
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals("servers.sh " + String.join(" ", args), 0, process.waitFor());
    }

    /** Stores WebDAV settings for the local server as the setup screen saves them. */
    public static void saveWebDavSettings(String password) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper.setStringPreference(context, "web_dav_url", webDavUrl());
        PreferenceHelper.setStringPreference(context, "web_dav_folder", WEBDAV_FOLDER);
        PreferenceHelper.setStringPreference(context, "web_dav_user_name", get("webdav.user"));
        // Only the password goes through the secure preference. initialize comes last, after every
        // WebDAV value is stored.
        PreferenceHelper.setSecureStringPreference(context, "web_dav_password", password);
        WebDavHelper.INSTANCE.initialize(context);
    }

    /** Runs the main looper until the condition holds, at most 60 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 100 ms, which is about 60 seconds. Each round idles the main
        // looper so that posted callbacks can run before the condition is checked again.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // One last idle before the final check, so that work posted during the last sleep still
        // counts.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The message of the newest dialog once it shows one with a message. */
    public static String awaitDialogMessage(Dialog previous) throws InterruptedException {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that was already showing before, passed as previous, never counts. The
            // newest dialog must be showing and have a message view with non-empty text.
            TextView message = dialog == null || dialog == previous ? null : dialog.findViewById(android.R.id.message);
            return message != null && dialog.isShowing() && message.getText().length() > 0;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
