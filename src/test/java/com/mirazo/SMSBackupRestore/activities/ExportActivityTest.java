/*
 * Drives ExportActivity under Robolectric from its intent to a finished CSV file, and checks the
 * rules of its screen. Each export test builds an intent that carries a backup from
 * BackupViewActivitiesTest. exportCsv then taps the date, scope and format choices, presses
 * Export, answers the create-document request with a file in the cache directory, polls until the
 * success dialog shows, and splits the file into records. The last two tests check that a copy
 * marked for deletion survives a recreate but not a real close, and that the selected-conversation
 * mode keeps Export disabled until a conversation is picked.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Exporting a backup to CSV through the document the user creates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ExportActivityTest {

    /** Chooses CSV, presses Export and answers the save dialog with a local file; returns its records. */
    private static List<String> exportCsv(Intent intent, String outName) throws Exception {
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        // The layout checks neither "all" choice, so the user taps them.
        activity.findViewById(R.id.export_date_all_radioButton).performClick();
        // A conversation passed in the intent already fixes the scope, so the all-conversations
        // choice is tapped only when that extra is absent.
        if (!intent.hasExtra(MessageContactNumbers.BundleName)) {
            activity.findViewById(R.id.export_all_conversations_radioButton).performClick();
        }
        activity.findViewById(R.id.export_format_csv_radioButton).performClick();
        android.view.View export = activity.findViewById(R.id.export_button);
        // This catches a missed tap before the click, since Export is expected to be enabled only
        // once date, scope and format are all set.
        assertTrue(export.isEnabled());
        export.performClick();

        // Export asks for a result from the system save dialog, so the test reads that pending
        // request rather than a started screen.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("text/csv", request.intent.getType());
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), outName);
        // Answers the request as the user would, with RESULT_OK and a file Uri in the cache
        // directory that the test can read back afterwards.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // The export runs on the IO dispatcher; it ends with the "export successful" dialog.
        String done = activity.getString(R.string.export_successful);
        String shown = null;
        // Polls up to 100 times, settling pending work each round, and stops once the latest
        // dialog's message equals the success text; a missing dialog or message view leaves shown
        // null for another round.
        for (int i = 0; i < 100 && !done.equals(shown); i++) {
            AppStart.settle();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            android.widget.TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            shown = message == null ? null : message.getText().toString();
        }
        // If the rounds ran out, this fails with the last message seen, before the file is read.
        assertEquals(done, shown);
        // Records end with CRLF; a quoted MMS body may hold a plain newline.
        return java.util.Arrays.asList(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).split("\r\n"));
    }

    @Test
    public void exportsEveryMessageOfABackupToCsv() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra("CurrentBackupFile", BackupViewActivitiesTest.messagesBackup());
        List<String> lines = exportCsv(intent, "all.csv");

        // String.split drops the empty string after the last CRLF, so five records means a header
        // and four message rows.
        assertEquals(5, lines.size());
        // The header begins with the UTF-8 byte order mark U+FEFF, then the opening quote of its
        // first column.
        assertTrue(lines.get(0).startsWith("\uFEFF\""));
        // Newest first, one row per message with its body as the last column.
        assertTrue(lines.get(1), lines.get(1).endsWith(",\"Photo caption\n\""));
        assertTrue(lines.get(2).endsWith(",\"See you, Alice\""));
        assertTrue(lines.get(3).endsWith(",\"Hi Bob\""));
        assertTrue(lines.get(4).endsWith(",\"Hello Alice\""));
    }

    @Test
    public void aChosenConversationLimitsTheExport() throws Exception {
        MessageContactNumbers bob = new MessageContactNumbers();
        // Passing this conversation as an extra preselects it, so exportCsv skips the
        // all-conversations tap.
        bob.addNumber("+15559870002", "Hi Bob", 1, 1700000200000L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra("CurrentBackupFile", BackupViewActivitiesTest.messagesBackup())
                .putExtra(MessageContactNumbers.BundleName, bob);
        List<String> lines = exportCsv(intent, "bob.csv");

        // A header plus one row: only the chosen conversation's message is exported.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).endsWith(",\"Hi Bob\""));
    }

    @Test
    public void callsBackupExportsCallRows() throws Exception {
        // The two calls have different dates, so the row order shows the newest-first sort: the
        // call to +15559870002 dated 1700000200000 must come before the one dated 1700000100000.
        BackupFile calls = BackupViewActivitiesTest.writeBackup("calls-x.xml", "calls",
                "<calls count=\"2\"><call number=\"+15551230001\" duration=\"60\" date=\"1700000100000\" type=\"1\" />"
                        + "<call number=\"+15559870002\" duration=\"5\" date=\"1700000200000\" type=\"2\" /></calls>");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra("CurrentBackupFile", calls);
        List<String> lines = exportCsv(intent, "calls.csv");

        // Header plus one row per call.
        assertEquals(3, lines.size());
        assertTrue(lines.get(1).contains("+15559870002"));
        assertTrue(lines.get(2).contains("+15551230001"));
    }

    @Test
    public void aViewedCopyStaysThroughARotationAndGoesWhenTheScreenCloses() throws Exception {
        BackupFile copy = BackupViewActivitiesTest.messagesBackup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra("CurrentBackupFile", copy).putExtra("delete_after_processing_finished", true);
        ActivityController<ExportActivity> screen = Robolectric.buildActivity(ExportActivity.class, intent).setup();
        // recreate destroys and rebuilds the activity as a rotation does, and the file must
        // survive that destroy.
        screen.recreate();

        assertFalse(screen.get().isFinishing());
        assertTrue(new File(copy.getFullPath()).exists());
        // finish() is called before the lifecycle is torn down, so this destroy is a real close,
        // which is when the copy has to go.
        screen.get().finish();
        screen.pause().stop().destroy();
        assertFalse(new File(copy.getFullPath()).exists());
    }

    @Test
    public void selectedConversationModeNeedsAConversationBeforeExport() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra("CurrentBackupFile", BackupViewActivitiesTest.messagesBackup());
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        activity.findViewById(R.id.export_date_all_radioButton).performClick();
        activity.findViewById(R.id.export_format_csv_radioButton).performClick();
        activity.findViewById(R.id.export_selected_conversation_radioButton).performClick();
        // With no conversation chosen yet, Export stays disabled even though date and format are
        // set.
        assertFalse(activity.findViewById(R.id.export_button).isEnabled());

        activity.findViewById(R.id.export_select_conversation_textView).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactListActivity.class.getName(), picker.getComponent().getClassName());
        // getIntExtra defaults to 0 here, so a picker started without the FileOperation extra
        // fails this check.
        assertEquals(15, picker.getIntExtra("FileOperation", 0));
    }
}
