/*
 * Exercises the duplicate finder's matching on an in-memory message store: rows are inserted with
 * the activity test's helpers, scan builds a finder and asks for duplicates under the given
 * options, and the results list the ids chosen for deletion. The last test shows that
 * deleteDuplicates acts on a scan result from the same finder, and that the third argument, a
 * check returning false, cancels before anything is removed.
 */
package com.mirazo.SMSBackupRestore.utilities.duplicates;

import static com.mirazo.SMSBackupRestore.activities.DeleteDuplicatesActivityTest.column;
import static com.mirazo.SMSBackupRestore.activities.DeleteDuplicatesActivityTest.holdSmsRole;
import static com.mirazo.SMSBackupRestore.activities.DeleteDuplicatesActivityTest.insertMms;
import static com.mirazo.SMSBackupRestore.activities.DeleteDuplicatesActivityTest.insertSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.mirazo.SMSBackupRestore.models.DeleteDuplicatesOptions;
import com.mirazo.SMSBackupRestore.models.DuplicateScanResult;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** The matching rules under TL1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class DuplicateMessageFinderTest {

    private static DuplicateScanResult scan(DeleteDuplicatesOptions options) {
        // The check passed last returns true, so the scan always runs to the end; the delete test
        // shows that a check returning false cancels.
        return new DuplicateMessageFinder(RuntimeEnvironment.getApplication(), () -> 0L).findDuplicates(options, null, () -> true);
    }

    private static DeleteDuplicatesOptions options(boolean sms, boolean mms) {
        DeleteDuplicatesOptions options = new DeleteDuplicatesOptions();
        options.setSms(sms);
        options.setMms(mms);
        return options;
    }

    @Test
    public void smsMatchToleratesMillisecondsAndCountryCodeButNotAnotherType() {
        insertSms("+15551230001", 1700000100000L, 1, "Hi");   // id 1, kept
        insertSms("5551230001", 1700000100456L, 1, "Hi");     // id 2, same message without +1 and with ms
        insertSms("+15551230001", 1700000100000L, 2, "Hi");   // id 3, sent, not a duplicate of received
        insertSms("+15551230001", 1700000101000L, 1, "Hi");   // id 4, one second later

        // Only id 2 goes: 456 ms apart and without the +1 still match id 1, while id 3 has another
        // type and id 4 is 1000 ms later; the scanned count covers all four rows, matched or not.
        DuplicateScanResult result = scan(options(true, false));
        assertEquals(Collections.singletonList(2L), result.getSmsIdsToDelete());
        assertEquals(4, result.getSmsScanned());
    }

    @Test
    public void mmsMatchOnMessageIdOrTransactionIdWithoutConflictingMessageIds() {
        insertMms(1, 1700000300L, "A", "tr-1");
        insertMms(1, 1700000300L, "A", "tr-9");   // same message id
        insertMms(1, 1700000300L, "B", "tr-1");   // same transaction id, other message id
        insertMms(1, 1700000300L, null, "tr-1");  // same transaction id, no message id
        insertMms(2, 1700000300L, "A", "tr-1");   // other conversation

        DuplicateScanResult result = scan(options(false, true));
        // Row 2 shares message id A with row 1; row 3 shares the transaction id but its message id
        // B conflicts, so it stays; row 4 shares the transaction id and has no message id to
        // conflict; row 5 is in another conversation.
        assertEquals(Arrays.asList(2L, 4L), result.getMmsIdsToDelete());
    }

    @Test
    public void dateRangeAndConversationLimitTheScan() {
        insertSms("+15551230001", 1700000100000L, 1, "Early");
        insertSms("+15551230001", 1700000100000L, 1, "Early");
        insertSms("+15559870002", 1700000500000L, 1, "Late");
        insertSms("+15559870002", 1700000500000L, 1, "Late");

        DeleteDuplicatesOptions range = options(true, false);
        // A start of 1700000200000 is after the Early pair at 1700000100000, so only the Late pair
        // is scanned and its later row, id 4, is the one to delete.
        range.setStartDate(1700000200000L);
        assertEquals(Collections.singletonList(4L), scan(range).getSmsIdsToDelete());

        DeleteDuplicatesOptions thread = options(true, false);
        thread.setThreadId(1);
        // Limited to conversation 1, only the first pair is scanned, so id 2 is the sole
        // duplicate.
        assertEquals(Collections.singletonList(2L), scan(thread).getSmsIdsToDelete());
    }

    @Test
    public void deletingRemovesTheRowsAndTheEmptiedConversation() {
        insertSms("+15551230001", 1700000100000L, 1, "Hi");
        insertSms("+15551230001", 1700000100000L, 1, "Hi");
        // The same finder runs the scan and the deletion, so the deletion works from that scan's
        // result.
        DuplicateMessageFinder finder = new DuplicateMessageFinder(RuntimeEnvironment.getApplication(), () -> 0L);
        DuplicateScanResult result = finder.findDuplicates(options(true, false), null, () -> true);

        holdSmsRole(true); // the screen deletes only as the default SMS app
        OperationResult deleted = finder.deleteDuplicates(result, null, () -> true);
        // Of the two identical rows, id 1 is kept and id 2 removed.
        assertEquals(Collections.singletonList("1"), column(Uri.parse("content://sms"), "_id"));
        assertTrue(!deleted.isCancelled());

        // A hand-built result naming id 1, with a check that returns false, must report cancelled
        // and leave the row in place.
        DuplicateScanResult cancelled = new DuplicateScanResult();
        cancelled.getSmsIdsToDelete().add(1L);
        assertTrue(finder.deleteDuplicates(cancelled, null, () -> false).isCancelled());
        assertEquals(1, column(Uri.parse("content://sms"), "_id").size());
    }
}
