/*
 * Tests the Tools screen and two of the tools it opens. The first test clicks each of the three
 * entries and checks which screen each one starts. The second writes an error through LogHelper
 * and reads it back on the logs screen. The third seeds two pairs of duplicate SMS and limits
 * duplicate removal to one picked conversation. The pick screen is built from the intent the tool
 * recorded, and its result is handed back by hand. The SMS helpers are reused from
 * DeleteDuplicatesActivityTest.
 */
package com.mirazo.SMSBackupRestore.activities;

import static com.mirazo.SMSBackupRestore.activities.DeleteDuplicatesActivityTest.column;
import static com.mirazo.SMSBackupRestore.activities.DeleteDuplicatesActivityTest.holdSmsRole;
import static com.mirazo.SMSBackupRestore.activities.DeleteDuplicatesActivityTest.insertSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.Conversation;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Tools: the list opens each tool; TL1 limited to one picked conversation; TL4 the app's logs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ToolsPreferenceActivityTest {

    @Test
    public void theToolsListOpensEachToolScreen() throws Exception {
        ToolsPreferenceActivity tools = Robolectric.buildActivity(ToolsPreferenceActivity.class).setup().get();
        AppStart.settle();
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) tools.getSupportFragmentManager()
                .findFragmentById(R.id.preference_activity_fragment_container);
        // keys and screens are matched by index: the entry keys[i] must start screens[i].
        String[] keys = {"delete_duplicates", "unrestrict_messages", "view_logs"};
        Class<?>[] screens = {DeleteDuplicatesActivity.class, UnrestrictMessagesActivity.class, ViewLogsActivity.class};

        // Matching the count means the list holds exactly these three entries, with none left
        // untested.
        assertEquals(keys.length, list.getPreferenceScreen().getPreferenceCount());
        for (int i = 0; i < keys.length; i++) {
            Preference tool = list.findPreference(keys[i]);
            tool.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass through the loop
            // sees only the screen started by its own click.
            Intent started = shadowOf(tools).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void theLogsScreenShowsWhatTheAppLogged() throws Exception {
        LogHelper.logError(RuntimeEnvironment.getApplication(), "Could not reach the tools test server");
        ViewLogsActivity logs = Robolectric.buildActivity(ViewLogsActivity.class).setup().get();
        AppStart.settle();

        String shown = ((TextView) logs.findViewById(R.id.log_textView)).getText().toString();
        // Errors are shown with the "ERROR! " prefix in front of the logged text.
        assertTrue(shown, shown.contains("ERROR! Could not reach the tools test server"));
    }

    @Test
    public void withOneConversationPickedOnlyItsDuplicatesGo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        // The app must hold the SMS role to delete messages, so the helper sets that up before
        // seeding.
        holdSmsRole(true);
        // Two conversations, each with two rows that match in address, time, type and body, so
        // each conversation has exactly one duplicate.
        insertSms("+15551230001", 1700000100000L, 1, "Alice twice");
        insertSms("+15551230001", 1700000100000L, 1, "Alice twice");
        insertSms("+15559870002", 1700000200000L, 1, "Bob twice");
        insertSms("+15559870002", 1700000200000L, 1, "Bob twice");

        DeleteDuplicatesActivity activity = Robolectric.buildActivity(DeleteDuplicatesActivity.class).setup().get();
        // Choosing "selected conversation" first makes the select link start the picker, which
        // asks for a single pick.
        activity.findViewById(R.id.delete_duplicates_selected_conversation_radioButton).performClick();
        activity.findViewById(R.id.delete_duplicates_select_conversation_textView).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(pick.intent.getBooleanExtra("pick_single", false));
        // Robolectric does not launch the pick screen, so it is built from the intent recorded by
        // the tool, which carries pick_single.
        ConversationListActivity conversations = Robolectric.buildActivity(ConversationListActivity.class, pick.intent).setup().get();
        AppStart.settle();
        ListView list = conversations.findViewById(android.R.id.list);
        // The order of conversations in the list is not assumed: the second number is looked for
        // in row 0's header, and row 1 is used if it is not there.
        int bob = ((Conversation) list.getAdapter().getItem(0)).getNameOrNumberForHeader().contains("9870002") ? 0 : 1;
        list.performItemClick(null, bob, bob);
        // The pick screen's result code and intent are passed back to the tool by hand, as if
        // Android delivered them.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(conversations).getResultCode(), shadowOf(conversations).getResultIntent());

        activity.findViewById(R.id.delete_duplicates_find_button).performClick();
        AppStart.settle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DeleteDuplicatesActivity.CONFIRM_DELETE_DIALOG_TAG);
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        // Of the four rows, only the picked conversation's duplicate goes, so Alice's pair stays
        // and three rows remain.
        assertEquals(Arrays.asList("Alice twice", "Alice twice", "Bob twice"), column(Uri.parse("content://sms"), "body"));
    }
}
