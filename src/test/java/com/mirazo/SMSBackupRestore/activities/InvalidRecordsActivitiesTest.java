/*
 * Checks that records the app could not handle are listed on their own screens, reached from a
 * restore's result dialog and from the home card's menu. Each test uses a BackupJobFixture for its
 * backup folder, provider rows and service runs. The restore test writes a backup that holds one
 * MMS with no address, restores it and follows the link in the result dialog. The backup test
 * inserts a call with no number, backs up and opens the list from the popup menu.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** The invalid records of a restore (its result's "VIEW" link) and of the last backup (the home card's menu). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class InvalidRecordsActivitiesTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own fixture.
     */
    private final BackupJobFixture f = new BackupJobFixture();

    /**
     * Depth-first walk that adds every TextView under view to found and returns that same list; a
     * TextView's own children are not searched.
     */
    private static List<TextView> textViews(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                textViews(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void theRestoreResultsViewLinkListsTheSkippedMessage() throws Exception {
        // One good SMS and an MMS with no address at all, which the restore has to skip.
        try (FileWriter writer = new FileWriter(new File(f.folder, "sms-skip.xml"))) {
            writer.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<smses count=\"2\" backup_date=\"1700000900000\">"
                    + "<sms protocol=\"0\" address=\"+15551230001\" date=\"1700000100000\" type=\"1\" body=\"Hi\" read=\"1\" />"
                    + "<mms date=\"1700000200\" msg_box=\"1\" m_type=\"132\" m_id=\"m1\" tr_id=\"t1\" text_only=\"1\">"
                    + "<parts><part seq=\"0\" ct=\"text/plain\" text=\"lost\" /></parts></mms></smses>");
        }
        // Gives the app the SMS role before the restore starts.
        f.holdSmsRole();
        RestoreActivity restore = RestoreActivityTest.openFromDrawer();
        restore.findViewById(R.id.restore_restore_textView).performClick();
        f.runStartedService();
        AppStart.settle();
        // Only the good SMS reaches the provider; the MMS without an address is skipped.
        assertEquals(1, f.count("content://sms"));

        // The result dialog follows the service's result broadcast; on a busy machine it can come late.
        Intent intent = null;
        for (int i = 0; i < 20 && intent == null; i++) {
            AppStart.settle();
            // Clicks the first link in every text of the latest dialog, then checks whether that
            // started the invalid-messages screen; up to 20 rounds allow for a late dialog.
            for (TextView textView : textViews(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())) {
                if (textView.getText() instanceof Spanned) {
                    ClickableSpan[] spans = ((Spanned) textView.getText()).getSpans(0, textView.getText().length(), ClickableSpan.class);
                    if (spans.length > 0) {
                        spans[0].onClick(textView);
                    }
                }
            }
            intent = shadowOf(restore).getNextStartedActivity();
        }
        assertEquals(InvalidMessagesActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the intent the link produced, so it shows what the restore
        // recorded.
        InvalidMessagesActivity invalid = Robolectric.buildActivity(InvalidMessagesActivity.class, intent).setup().get();
        ListView list = invalid.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The skipped MMS had no address, so it is listed with the number "(Unknown)".
        assertEquals("(Unknown)", ((Message) list.getAdapter().getItem(0)).getNumber());
    }

    @Test
    public void theHomeCardsMenuListsTheCallThatTheLastBackupCountedInvalid() throws Exception {
        f.call("+15551110001", 100000L);
        // A call row with a date, type and duration but no number column.
        android.content.ContentValues noNumber = new android.content.ContentValues();
        noNumber.put("date", 200000L); noNumber.put("type", 1); noNumber.put("duration", 5);
        f.resolver().insert(android.provider.CallLog.Calls.CONTENT_URI, noNumber);
        // The backup reads both the good call and the numberless one.
        f.backupNow("calls-1.xml", "sms-1.xml");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle();
        main.findViewById(R.id.steady_state_view_popup_menu_imageView).performClick();
        // Runs the menu item directly rather than tapping it on screen.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.steady_state_menu_invalid_calls, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InvalidCallsActivity.class.getName(), intent.getComponent().getClassName());
        InvalidCallsActivity invalid = Robolectric.buildActivity(InvalidCallsActivity.class, intent).setup().get();
        ListView list = invalid.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The one listed entry is the numberless call, known by its 200000 date.
        assertEquals(200000L, ((CallDetail) list.getAdapter().getItem(0)).getDate());
    }
}
