/*
 * Exports CSV within a date range in two scopes: one conversation chosen through
 * ContactListActivity, and every call of a calls backup. Both tests build a backup whose records
 * sit at NOV_1, nine days later and nineteen days later, and open the export screen with CSV
 * chosen. exportFrom5To15 then picks the range through the date dialogs, presses Export, answers
 * the save request with a cache file and polls for the success dialog. Only records nine days
 * after NOV_1 fall inside the picked days 5 to 15, so each export yields a header and one row.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** CSV export of one conversation, picked from the backup, and of calls, within a date range. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ExportDateRangeTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;
    /** 2023-11-01 12:00 UTC. */
    private static final long NOV_1 = 1698840000000L;

    /**
     * Opens the date dialog from the given text view, sets the date and confirms with the positive
     * button, so the activity's date listener receives the value.
     */
    private static void pickDate(ExportActivity activity, int textViewId, int day) {
        activity.findViewById(textViewId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 10 is November; day is the day of the month.
        picker.updateDate(2023, 10, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void oneConversationWithinADateRange() throws Exception {
        // Alice has messages before, inside and after the range, and Bob has one inside it, so the
        // result shows both the date filter and the conversation filter at work.
        BackupFile backup = BackupViewActivitiesTest.writeBackup("sms-range.xml", "sms", "<smses count=\"4\">\n"
                + BackupViewActivitiesTest.sms("+15551230001", NOV_1, 1, "Alice early")
                + BackupViewActivitiesTest.sms("+15551230001", NOV_1 + 9 * DAY, 2, "Alice in range")
                + BackupViewActivitiesTest.sms("+15559870002", NOV_1 + 9 * DAY, 1, "Bob in range")
                + BackupViewActivitiesTest.sms("+15551230001", NOV_1 + 19 * DAY, 1, "Alice late")
                + "</smses>");
        ExportActivity activity = openCsvExport(backup);

        // The conversation comes from the backup's conversation list, picked for the export.
        activity.findViewById(R.id.export_selected_conversation_radioButton).performClick();
        activity.findViewById(R.id.export_select_conversation_textView).performClick();
        // The conversation picker is started for a result, so its reply has to be routed back with
        // receiveResult below.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The real ContactListActivity is built from the same intent, so the returned result is
        // the one the app itself produces.
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, pick.intent).setup().get();
        BackupViewActivitiesTest.awaitLoaded(contacts, "contact_list_progress");
        ListView list = contacts.findViewById(android.R.id.list);
        // The list order is not assumed: row 0 is used if it holds Alice's number, otherwise row
        // 1.
        int alice = ((MessageContactNumbers) list.getAdapter().getItem(0)).containsNumber("+15551230001") ? 0 : 1;
        list.performItemClick(null, alice, alice);
        // Hands the picker's result code and intent back to the export screen, as the system does
        // when the picker closes.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

        List<String> lines = exportFrom5To15(activity);
        // Header plus "Alice in range"; "Bob in range" has the same date but belongs to the other
        // conversation.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1), lines.get(1).endsWith(",\"Alice in range\""));
    }

    @Test
    public void callsWithinADateRange() throws Exception {
        BackupFile backup = BackupViewActivitiesTest.writeBackup("calls-range.xml", "calls", "<calls count=\"3\">"
                + "<call number=\"+15550000001\" duration=\"1\" date=\"" + NOV_1 + "\" type=\"1\" />"
                + "<call number=\"+15550000002\" duration=\"1\" date=\"" + (NOV_1 + 9 * DAY) + "\" type=\"1\" />"
                + "<call number=\"+15550000003\" duration=\"1\" date=\"" + (NOV_1 + 19 * DAY) + "\" type=\"1\" />"
                + "</calls>");
        ExportActivity activity = openCsvExport(backup);
        // Calls use the all-conversations choice as their scope.
        activity.findViewById(R.id.export_all_conversations_radioButton).performClick();

        List<String> lines = exportFrom5To15(activity);
        assertEquals(2, lines.size());
        // +15550000002 is the only call dated nine days after NOV_1.
        assertTrue(lines.get(1), lines.get(1).contains("+15550000002"));
    }

    /** Opens the export screen for the backup, as its viewer does, with CSV chosen. */
    private static ExportActivity openCsvExport(BackupFile backup) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra("CurrentBackupFile", backup);
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        activity.findViewById(R.id.export_format_csv_radioButton).performClick();
        return activity;
    }

    /** Sets the range to 5 to 15 November, presses Export and saves to a local file; returns its records. */
    private static List<String> exportFrom5To15(ExportActivity activity) throws Exception {
        activity.findViewById(R.id.export_date_range_radioButton).performClick();
        pickDate(activity, R.id.export_start_date_textView, 5);
        pickDate(activity, R.id.export_end_date_textView, 15);
        activity.findViewById(R.id.export_button).performClick();

        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        // Written under the activity's cache directory, so the test can read it back directly.
        File out = new File(activity.getCacheDir(), "range.csv");
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        String done = activity.getString(R.string.export_successful);
        String shown = null;
        // Polls up to 50 rounds, settling the export's background work each round, until the
        // latest dialog's message is the success text.
        for (int i = 0; i < 50 && !done.equals(shown); i++) {
            AppStart.settle();
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            shown = message == null ? null : message.getText().toString();
        }
        assertEquals(done, shown);
        // Splitting on CRLF drops the final empty string, so the list holds the header and the
        // data rows only.
        return Arrays.asList(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).split("\r\n"));
    }
}
