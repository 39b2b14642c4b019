/*
 * Writes a three-call backup with BackupViewActivitiesTest.writeBackup and opens it in
 * CallsSummaryActivity to check the summary by contact. It then taps one contact and checks the
 * call list the same screen shows for it. Both lists are read with the shared items helper, so the
 * same android.R.id.list holds contacts first and call details after the tap.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The call logs of a backup, by contact. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class CallsSummaryActivityTest {

    @Test
    public void callLogsOfABackupByContact() throws Exception {
        // Two calls share +15551230001 (durations 60 and 15) and one call is with +15559870002, so
        // two contacts are expected.
        BackupFile calls = BackupViewActivitiesTest.writeBackup("calls-test.xml", "calls", "<calls count=\"3\" backup_date=\"1700000900000\">\n"
                + "<call number=\"+15551230001\" duration=\"60\" date=\"1700000100000\" type=\"1\" presentation=\"1\" subscription_id=\"1\" />\n"
                + "<call number=\"+15559870002\" duration=\"0\" date=\"1700000200000\" type=\"3\" presentation=\"1\" subscription_id=\"1\" />\n"
                + "<call number=\"+15551230001\" duration=\"15\" date=\"1700000300000\" type=\"2\" presentation=\"1\" subscription_id=\"1\" />\n"
                + "</calls>");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallsSummaryActivity.class)
                .putExtra("CurrentBackupFile", calls);
        CallsSummaryActivity activity = Robolectric.buildActivity(CallsSummaryActivity.class, intent).setup().get();
        BackupViewActivitiesTest.awaitLoaded(activity, "calls_summary_progress");

        List<Object> contacts = BackupViewActivitiesTest.items(activity);
        assertEquals(2, contacts.size());
        // The order of the two contact rows is not asserted, so the test first finds which row
        // holds +15551230001 and taps that one.
        int aliceRow = ((CallContactNumbers) contacts.get(0)).containsNumber("+15551230001") ? 0 : 1;
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, aliceRow, aliceRow);
        // The tap starts a second load behind the same progress tag, so the test waits again
        // before reading the list.
        BackupViewActivitiesTest.awaitLoaded(activity, "calls_summary_progress");

        assertEquals(2, BackupViewActivitiesTest.items(activity).size());
        // Of that contact's two calls (dates ending 100000 and 300000), the later one is expected
        // first, with duration 15 and type 2 as written in the XML.
        CallDetail newest = (CallDetail) BackupViewActivitiesTest.items(activity).get(0);
        assertEquals(1700000300000L, newest.getDate());
        assertEquals(15, newest.getDuration());
        assertEquals(2, newest.getCallType());
    }
}
