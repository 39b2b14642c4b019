/*
 * Covers the drawer's Export and Print entries, the HTML export and printing of a messages backup
 * that holds an MMS image. Two shadows stand in for device parts the tests need.
 * RecordingPrintManager records print job names in JOBS. LoadingWebView reports each load as
 * finished and keeps its URL in sLastUrl. imageBackup writes a backup whose MMS carries IMAGE as
 * base64 data. startExport opens ExportActivity on a backup with all dates and all conversations
 * selected. The tests then check the screens reached from the drawer, the image embedded in the
 * HTML, the pages handed to printing, and refusal when no backup is given.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.android.material.navigation.NavigationView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The drawer's Export and Print, the HTML export with its image, and printing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class,
        shadows = {PrintExportTest.RecordingPrintManager.class, PrintExportTest.LoadingWebView.class})
public class PrintExportTest {
    // Raw image bytes. They go into the backup as base64 and must come out byte for byte in the
    // exported HTML.
    static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3, 4, 5};

    /** The device's print spooler: records the jobs handed to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so tests can read it after the activity prints. It lasts across tests, so the
         * print test clears it first.
         */
        static final List<String> JOBS = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            JOBS.add(printJobName);
            // No PrintJob is returned; only the job name is kept.
            return null;
        }
    }

    /** The device's web engine: a loaded page finishes loading, as a real WebView reports. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * The last URL loaded in any WebView. The print test reads the page file it points to.
         */
        static String sLastUrl;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The page-finished callbacks run before the real load is recorded, so code waiting
            // for the page to load carries on.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
            sLastUrl = url;
        }
    }

    /** A messages backup whose MMS holds a PNG image and a caption. */
    static BackupFile imageBackup() throws Exception {
        // The MMS data attribute holds IMAGE as standard base64, the same form the HTML assertion
        // expects.
        String data = Base64.getEncoder().encodeToString(IMAGE);
        return BackupViewActivitiesTest.writeBackup("sms-image.xml", "sms", "<smses count=\"2\">\n"
                + BackupViewActivitiesTest.sms("+15551230001", 1700000100000L, 1, "Hello Alice")
                + "<mms date=\"1700000400000\" msg_box=\"1\" m_type=\"132\" m_id=\"m1\" tr_id=\"t1\" text_only=\"0\""
                + " address=\"+15551230001\"><parts>"
                + "<part seq=\"-1\" ct=\"application/smil\" text=\"&lt;smil/&gt;\" />"
                + "<part seq=\"0\" ct=\"image/png\" name=\"photo.png\" cl=\"photo.png\" data=\"" + data + "\" />"
                + "<part seq=\"0\" ct=\"text/plain\" text=\"Look at this\" />"
                + "</parts><addrs><addr address=\"+15551230001\" type=\"137\" charset=\"106\" /></addrs></mms>\n"
                + "</smses>");
    }

    // Opens ExportActivity on the file with the given FileOperation extra, then selects all dates
    // and all conversations.
    private static ExportActivity startExport(BackupFile file, int fileOperation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra("CurrentBackupFile", file).putExtra("FileOperation", fileOperation);
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        activity.findViewById(R.id.export_date_all_radioButton).performClick();
        activity.findViewById(R.id.export_all_conversations_radioButton).performClick();
        return activity;
    }

    @Test
    public void drawerExportAndPrintPickABackupForTheExportScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        NavigationView navigation = main.findViewById(R.id.drawer_navigationView);
        navigation.getMenu().performIdentifierAction(R.id.drawer_export_menu, 0);
        Intent export = shadowOf(main).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), export.getComponent().getClassName());
        // The export entry opens PrintActivity with FileOperation 15; the print entry below passes
        // 14.
        assertEquals(15, export.getIntExtra("FileOperation", 0));
        navigation.getMenu().performIdentifierAction(R.id.drawer_print_menu, 0);
        Intent print = shadowOf(main).getNextStartedActivity();
        assertEquals(14, print.getIntExtra("FileOperation", 0));

        BackupFile backup = imageBackup();
        // Pointing backup_folder at the written file's folder makes the picker list sms-image.xml.
        PreferenceHelper.setStringPreference(main, "backup_folder", backup.getFolder());
        PrintActivity picker = Robolectric.buildActivity(PrintActivity.class, print).setup().get();
        AppStart.settle();
        ListView files = picker.findViewById(android.R.id.list);
        // Row stays -1 if the file is not listed; otherwise it is the index of sms-image.xml.
        int row = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if ("sms-image.xml".equals(((BackupFile) files.getAdapter().getItem(i)).getFileName())) {
                row = i;
            }
        }
        files.performItemClick(null, row, row);

        // Picking a row opens ExportActivity with that BackupFile and keeps the FileOperation from
        // the intent.
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("sms-image.xml", ((BackupFile) next.getSerializableExtra("CurrentBackupFile")).getFileName());
        ExportActivity exportScreen = Robolectric.buildActivity(ExportActivity.class, next).setup().get();
        // Reached through Print with operation 14, the export screen starts with its print format
        // selected.
        assertTrue(((RadioButton) exportScreen.findViewById(R.id.export_format_print_radioButton)).isChecked());
    }

    @Test
    public void htmlExportHoldsTheMmsImage() throws Exception {
        ExportActivity activity = startExport(imageBackup(), 15);
        activity.findViewById(R.id.export_format_html_radioButton).performClick();
        activity.findViewById(R.id.export_button).performClick();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Export asks for a document through an activity for result with type text/html. The test
        // answers with a file in the cache folder.
        assertEquals("text/html", request.intent.getType());
        File out = new File(activity.getCacheDir(), "export.html");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        String done = activity.getString(R.string.export_successful);
        String shown = null;
        // Up to 50 settles, stopping when the latest dialog shows the success message; a dialog
        // without a message view counts as not yet done.
        for (int i = 0; i < 50 && !done.equals(shown); i++) {
            AppStart.settle();
            android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            shown = message == null ? null : message.getText().toString();
        }
        assertEquals(done, shown);

        String html = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The image is inlined as a data URI in a backupViewerImage tag, so the HTML needs no
        // separate image file.
        assertTrue(html, html.contains("<img class=\"backupViewerImage\" src=\"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(IMAGE) + "\"/>"));
        assertTrue(html.contains("Look at this"));
        assertTrue(html.contains("Hello Alice"));
    }

    @Test
    public void printHandsTheMessagesToThePrintManager() throws Exception {
        RecordingPrintManager.JOBS.clear();
        ExportActivity activity = startExport(imageBackup(), 14);
        activity.findViewById(R.id.export_button).performClick();
        // Printing happens after background work, so settling goes on until a job is recorded or
        // 50 rounds pass.
        for (int i = 0; i < 50 && RecordingPrintManager.JOBS.isEmpty(); i++) {
            AppStart.settle();
        }

        // One job, named after the backup file without its .xml ending.
        assertEquals(java.util.Collections.singletonList("sms-image"), RecordingPrintManager.JOBS);
        // sLastUrl points to the page file given to the WebView, so its text shows what was
        // printed.
        String printed = new String(Files.readAllBytes(new File(Uri.parse(LoadingWebView.sLastUrl).getPath()).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(printed.contains("Hello Alice"));
        assertTrue(printed.contains("Look at this"));
    }

    @Test
    public void exportWithoutABackupIsRefused() {
        // The intent has a FileOperation but no CurrentBackupFile extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class).putExtra("FileOperation", 15);
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        // With no file, the screen finishes at once and shows the invalid-file toast.
        assertEquals(activity.getString(R.string.invalid_file), ShadowToast.getTextOfLatestToast());
    }
}
