/*
 * Drives the message list, search and call-result screens under Robolectric against backups built
 * by helpers of sibling tests in this package. The attachment test opens one conversation, clicks
 * the row holding one attachment and reads the started viewer's content URI back through the
 * content resolver. The search tests store the backup folder as the backup_folder preference
 * before the search screen is built, select everything, then enter a query through the menu's
 * dialog. The call search follows a chain of two result screens, each built from the intent the
 * one before started.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.List;

/** An MMS image opens from the message view; the search screen, its empty query and a call found by number. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AttachmentAndSearchTest {

    @Test
    public void mmsImageAttachmentOpensInAViewer() throws Exception {
        MessageContactNumbers alice = new MessageContactNumbers();
        alice.addNumber("+15551230001", "Hello Alice", 2, 1700000400000L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class)
                .putExtra("CurrentBackupFile", PrintExportTest.imageBackup())
                .putExtra(MessageContactNumbers.BundleName, alice);
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
        BackupViewActivitiesTest.awaitLoaded(messages, "message_list_progress");

        List<Object> items = BackupViewActivitiesTest.items(messages);
        // Which of the first two rows is the MMS is not fixed, so the test takes row 0 when that
        // message has exactly one attachment and row 1 otherwise. Either way the MMS must be one
        // of the first two items.
        int mms = ((Message) items.get(0)).getAttachmentsCount() == 1 ? 0 : 1;
        ((ListView) messages.findViewById(android.R.id.list)).performItemClick(null, mms, mms);
        // The viewer may start only after pending work runs, so the loop settles up to 20 times
        // until an activity has started. If none starts, viewer stays null and the next assertion
        // throws a NullPointerException.
        Intent viewer = null;
        for (int i = 0; i < 20 && viewer == null; i++) {
            AppStart.settle();
            viewer = shadowOf(messages).getNextStartedActivity();
        }

        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/png", viewer.getType());
        Uri uri = viewer.getData();
        assertEquals("com.mirazo.SMSBackupRestore.provider", uri.getAuthority());
        // Reading through the resolver proves the provider serves the attachment's bytes. copyOf
        // trims the buffer to the count read, so unused buffer slots play no part in the
        // comparison.
        try (InputStream in = messages.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[64];
            int read = in.read(buffer);
            assertArrayEquals(PrintExportTest.IMAGE, java.util.Arrays.copyOf(buffer, read));
        }
    }

    /**
     * Builds the search screen and settles its start-up work, so menu clicks that follow act on a
     * ready screen.
     */
    private static SearchActivity searchScreen() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        AppStart.settle();
        return search;
    }

    /**
     * Opens the search-text dialog from the menu, fills its edit text and confirms. Idling the
     * main looper afterwards runs whatever the positive button posted, so callers can check
     * started activities or the latest dialog straight away.
     */
    private static void enterSearchText(SearchActivity search, String text) {
        shadowOf(search).clickMenuItem(R.id.menu_search_search);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_dialog_editText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void anEmptyQueryIsRefused() throws Exception {
        BackupFile backup = BackupViewActivitiesTest.messagesBackup();
        // The folder is stored before the screen is built, so the screen sees this backup when it
        // starts.
        PreferenceHelper.setStringPreference(RuntimeEnvironment.getApplication(), "backup_folder", backup.getFolder());
        SearchActivity search = searchScreen();
        shadowOf(search).clickMenuItem(R.id.menu_search_select_all);
        // Two spaces must count as empty. The test expects no result screen and a dialog showing
        // enter_search_text, so the query is trimmed before it is checked.
        enterSearchText(search, "  ");

        assertNull(shadowOf(search).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(search.getString(R.string.enter_search_text), message.getText().toString());
    }

    @Test
    public void aCallIsFoundByItsNumber() throws Exception {
        // Two calls with different numbers, and only the second contains the digits 98700. The
        // search must therefore match part of a number and return exactly one call.
        BackupFile calls = BackupViewActivitiesTest.writeBackup("calls-search.xml", "calls", "<calls count=\"2\">"
                + "<call number=\"+15551230001\" duration=\"60\" date=\"1700000100000\" type=\"1\" />"
                + "<call number=\"+15559870002\" duration=\"5\" date=\"1700000200000\" type=\"2\" /></calls>");
        PreferenceHelper.setStringPreference(RuntimeEnvironment.getApplication(), "backup_folder", calls.getFolder());
        SearchActivity search = searchScreen();
        shadowOf(search).clickMenuItem(R.id.menu_search_select_all);
        enterSearchText(search, "98700");

        // The first screen started is the message results. Once its loading dialog is gone it
        // starts the call results, which are built from that intent in turn.
        Intent results = shadowOf(search).getNextStartedActivity();
        MessagesSearchResultActivity messageResults =
                Robolectric.buildActivity(MessagesSearchResultActivity.class, results).setup().get();
        BackupViewActivitiesTest.awaitLoaded(messageResults, "search_progress_dialog");
        Intent callResults = shadowOf(messageResults).getNextStartedActivity();
        CallsSearchResultActivity callsScreen =
                Robolectric.buildActivity(CallsSearchResultActivity.class, callResults).setup().get();
        BackupViewActivitiesTest.awaitLoaded(callsScreen, "search_progress_dialog");

        List<Object> found = BackupViewActivitiesTest.items(callsScreen);
        assertEquals(1, found.size());
        assertEquals("+15559870002", ((CallDetail) found.get(0)).getNumber());
    }
}
