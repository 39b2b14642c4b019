/*
 * Writes small XML backups into the app's files folder and opens them in ContactListActivity and
 * MessageListActivity. The tests check the grouped conversations, the message order, the
 * picked-conversation result and the error path. The static helpers writeBackup, sms, mms,
 * awaitLoaded and items are shared with other tests in the package, such as
 * CallsSummaryActivityTest. Each test passes the backup as a serialized BackupFile extra named
 * CurrentBackupFile and waits for the loading fragment to go away. It then reads the rows straight
 * from the list adapter.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** The conversations and messages of a backup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BackupViewActivitiesTest {

    /**
     * Writes the XML declaration and then body to a file of that name under getFilesDir. It then
     * describes the file with a BackupFile built from the same folder path, name, modification
     * time and length, tagged with mode (for example sms or calls).
     */
    static BackupFile writeBackup(String name, String mode, String body) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), name);
        // try-with-resources closes the writer before lastModified and length are read, so both
        // describe the finished file.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" + body);
        }
        BackupFile backupFile = new BackupFile(context.getFilesDir().getPath(), name, file.lastModified(), false, file.length());
        backupFile.setBackupMode(mode);
        return backupFile;
    }

    /**
     * Builds one sms element by plain concatenation with no escaping, so address and body must not
     * contain quotes or angle brackets.
     */
    static String sms(String address, long date, int type, String body) {
        return "<sms protocol=\"0\" address=\"" + address + "\" date=\"" + date + "\" type=\"" + type
                + "\" subject=\"null\" body=\"" + body + "\" read=\"1\" status=\"-1\" sub_id=\"1\" />\n";
    }

    /**
     * Builds one mms element with a single text/plain part and one addr entry. The date is reused
     * to form m_id and tr_id, so two MMS with the same date would share those ids.
     */
    static String mms(String address, long date, int box, String text) {
        return "<mms date=\"" + date + "\" msg_box=\"" + box + "\" m_type=\"132\" m_id=\"m" + date
                + "\" tr_id=\"t" + date + "\" sub_id=\"1\" text_only=\"1\" address=\"" + address + "\">"
                + "<parts><part seq=\"0\" ct=\"text/plain\" text=\"" + text + "\" /></parts>"
                + "<addrs><addr address=\"" + address + "\" type=\"137\" charset=\"106\" /></addrs></mms>\n";
    }

    /**
     * Four records in two conversations: three with +15551230001 (two SMS and then an MMS, the
     * newest) and one with +15559870002. The dates rise by 100000 ms each, and that fixes the
     * newest-first order the tests expect.
     */
    static BackupFile messagesBackup() throws Exception {
        return writeBackup("sms-test.xml", "sms", "<smses count=\"4\" backup_date=\"1700000900000\">\n"
                + sms("+15551230001", 1700000100000L, 1, "Hello Alice")
                + sms("+15559870002", 1700000200000L, 2, "Hi Bob")
                + sms("+15551230001", 1700000300000L, 2, "See you, Alice")
                + mms("+15551230001", 1700000400000L, 1, "Photo caption")
                + "</smses>");
    }

    /** Waits until the screen's loading dialog (TAG) is gone. */
    static void awaitLoaded(androidx.fragment.app.FragmentActivity activity, String tag) throws Exception {
        // The first pass always settles, because the progress fragment may not have been added
        // yet. After that the loop runs while a fragment with that tag is still present. It gives
        // up after 50 passes without failing, so a screen that never finishes loading is caught by
        // the later asserts instead.
        for (int i = 0; i < 50 && (i == 0 || activity.getSupportFragmentManager().findFragmentByTag(tag) != null); i++) {
            AppStart.settle();
        }
    }

    static List<Object> items(Activity activity) {
        // Reads whatever the screen shows in android.R.id.list, so it works for any of these list
        // screens; items come back in adapter order.
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void conversationsThenMessagesOfABackup() throws Exception {
        BackupFile backupFile = messagesBackup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactListActivity.class)
                .putExtra("CurrentBackupFile", backupFile);
        // setup() takes the activity through create, start and resume, which starts loading the
        // backup.
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
        awaitLoaded(contacts, "contact_list_progress");

        List<Object> conversations = items(contacts);
        // Two rows, one per distinct address. The first row is expected to be the three-record
        // conversation.
        assertEquals(2, conversations.size());
        MessageContactNumbers alice = (MessageContactNumbers) conversations.get(0);
        assertTrue(alice.containsNumber("+15551230001"));
        assertEquals(3, alice.getCount());
        assertEquals("Photo caption", alice.getBody()); // the newest message, an MMS, gives the snippet
        assertEquals(1, ((MessageContactNumbers) conversations.get(1)).getCount());

        ListView list = contacts.findViewById(android.R.id.list);
        // In the default mode, tapping row 0 starts MessageListActivity and returns no result. The
        // started intent is then used to build that screen.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(contacts).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), next.getComponent().getClassName());

        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class, next).setup().get();
        awaitLoaded(messages, "message_list_progress");
        // Bodies are trimmed because an MMS body is built from its parts and can carry extra
        // whitespace.
        List<String> bodies = new ArrayList<>();
        for (Object item : items(messages)) {
            bodies.add(((Message) item).getBody().trim());
        }
        // Newest first by default.
        assertEquals(java.util.Arrays.asList("Photo caption", "See you, Alice", "Hello Alice"), bodies);
    }

    @Test
    public void pickingAConversationForExportReturnsIt() throws Exception {
        // With the FileOperation extra present, the same screen acts as a picker instead of
        // opening the conversation.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactListActivity.class)
                .putExtra("CurrentBackupFile", messagesBackup()).putExtra("FileOperation", 15);
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
        awaitLoaded(contacts, "contact_list_progress");

        ((ListView) contacts.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        // Tapping row 1 finishes the screen with RESULT_OK, and the picked MessageContactNumbers
        // is put in the result under its BundleName key.
        assertTrue(contacts.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        MessageContactNumbers picked = (MessageContactNumbers) shadowOf(contacts).getResultIntent()
                .getSerializableExtra(MessageContactNumbers.BundleName);
        assertTrue(picked.containsNumber("+15559870002"));
    }

    @Test
    public void aCorruptBackupShowsAnErrorAndNoConversations() throws Exception {
        // The body breaks off inside an sms tag, so parsing fails. The screen must still finish
        // loading, show a dialog and leave the list empty.
        BackupFile broken = writeBackup("sms-broken.xml", "sms", "<smses count=\"1\"><sms address=\"1\" date=\"5\" <<");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactListActivity.class)
                .putExtra("CurrentBackupFile", broken);
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
        awaitLoaded(contacts, "contact_list_progress");

        assertEquals(0, items(contacts).size());
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
