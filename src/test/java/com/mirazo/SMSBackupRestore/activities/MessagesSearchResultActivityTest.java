/*
 * Checks MessagesSearchResultActivity over the backup files chosen in BackupFileHelper's shared
 * selection. search() puts the files into that selection, passes the query as the SearchText extra
 * and waits until the search_progress_dialog finishes. The tests then read the list adapter's
 * Message items. They cover matches across several files, matches in MMS text and addresses, and
 * the hand-off to CallsSearchResultActivity when no message matches but a calls backup is
 * selected.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Searching the selected backup files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MessagesSearchResultActivityTest {

    /**
     * The selection is set on the shared BackupFileHelper instance before the activity starts,
     * because the activity takes its files from there rather than from the intent.
     */
    private static MessagesSearchResultActivity search(String text, BackupFile... files) throws Exception {
        BackupFileHelper.Instance().setSelectedFiles(new ArrayList<>(Arrays.asList(files)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesSearchResultActivity.class)
                .putExtra("SearchText", text);
        MessagesSearchResultActivity activity =
                Robolectric.buildActivity(MessagesSearchResultActivity.class, intent).setup().get();
        // Returns only after the progress dialog is done, so the list is filled when the test
        // reads it.
        BackupViewActivitiesTest.awaitLoaded(activity, "search_progress_dialog");
        return activity;
    }

    @Test
    public void findsMatchingMessagesInEverySelectedFile() throws Exception {
        BackupFile first = BackupViewActivitiesTest.messagesBackup();
        // A second file with one message that matches and one that does not, to show each selected
        // file is searched and non-matches are dropped.
        BackupFile second = BackupViewActivitiesTest.writeBackup("sms-second.xml", "sms",
                "<smses count=\"2\">" + BackupViewActivitiesTest.sms("+15550000003", 1700000500000L, 1, "alice is late")
                        + BackupViewActivitiesTest.sms("+15550000003", 1700000600000L, 1, "nothing here") + "</smses>");

        // The query is upper case while the bodies are mixed or lower case, so a match proves the
        // search ignores case.
        MessagesSearchResultActivity activity = search("ALICE", first, second);

        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> bodies = new ArrayList<>();
        HashSet<String> files = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Message message = (Message) adapter.getItem(i);
            // Bodies are trimmed before comparing, so whitespace around a body does not affect the
            // check.
            bodies.add(message.getBody().trim());
            files.add(message.getBackupFile().getFileName());
        }
        // Three matches in this exact order: the one from the second file first, then the two from
        // the first file.
        assertEquals(Arrays.asList("alice is late", "See you, Alice", "Hello Alice"), bodies);
        assertEquals(new HashSet<>(Arrays.asList("sms-test.xml", "sms-second.xml")), files);
    }

    @Test
    public void mmsTextAndAddressesAreSearchedToo() throws Exception {
        // caption appears only in an MMS text part, so this hit shows MMS text is searched.
        MessagesSearchResultActivity activity = search("caption", BackupViewActivitiesTest.messagesBackup());
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Photo caption", ((Message) adapter.getItem(0)).getBody().trim());

        // 98700 matches a message by its address, since the returned body does not contain it.
        activity = search("98700", BackupViewActivitiesTest.messagesBackup());
        adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Hi Bob", ((Message) adapter.getItem(0)).getBody());
    }

    @Test
    public void noMessageMatchWithCallsSelectedOpensTheCallResults() throws Exception {
        BackupFile calls = BackupViewActivitiesTest.writeBackup("calls-s.xml", "calls",
                "<calls count=\"1\"><call number=\"+15551230001\" duration=\"1\" date=\"1700000100000\" type=\"1\" /></calls>");
        // Nothing matches zzz-none, and a calls backup is among the selected files.
        MessagesSearchResultActivity activity = search("zzz-none", BackupViewActivitiesTest.messagesBackup(), calls);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallsSearchResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("zzz-none", next.getStringExtra("SearchText"));
        // The activity forwards the same text to the call search and finishes itself instead of
        // showing an empty list.
        assertTrue(activity.isFinishing());
    }
}
