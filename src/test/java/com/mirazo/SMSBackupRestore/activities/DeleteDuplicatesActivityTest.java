/*
 * Exercises the Delete duplicates screen under Robolectric. Each test seeds the SMS and MMS
 * providers through insertSms and insertMms, then opens the activity and taps Find through
 * startAndFind. It then checks which tagged dialog fragment appeared and reads the provider back
 * with column. holdSmsRole decides whether the app holds the SMS role, which selects between the
 * confirm-delete path and the role request. The role and the rows must be in place before
 * startAndFind, because the tap there starts the scan.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** TL1: deleting duplicate messages on the phone from the Delete duplicates screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class DeleteDuplicatesActivityTest {
    /**
     * Base URIs of the SMS and MMS providers, used both by the inserts and by column, so rows are
     * written to and read from the same tables.
     */
    private static final Uri SMS = Uri.parse("content://sms");
    private static final Uri MMS = Uri.parse("content://mms");
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Read access to messages and contacts is granted up front, so the activity finds those
        // permissions already held; the SMS role is set separately in each test through
        // holdSmsRole.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Makes the SMS role available in the shadow RoleManager and marks it held only when held is
     * true; with false the role exists but is not held, which is the state that makes the activity
     * ask for it.
     */
    public static void holdSmsRole(boolean held) {
        RoleManager roleManager = RuntimeEnvironment.getApplication().getSystemService(RoleManager.class);
        shadowOf(roleManager).addAvailableRole(RoleManager.ROLE_SMS);
        if (held) {
            shadowOf(roleManager).addHeldRole(RoleManager.ROLE_SMS);
        }
    }

    /**
     * Writes one SMS row inside BackupJobFixture.asDefaultSmsApp, so the insert is made as the
     * default SMS app; the tests treat rows equal in address, date, type and body as duplicates.
     */
    public static void insertSms(String address, long date, int type, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("date", date);
        values.put("type", type);
        values.put("body", body);
        BackupJobFixture.asDefaultSmsApp(() -> RuntimeEnvironment.getApplication().getContentResolver().insert(SMS, values));
    }

    /**
     * Writes one MMS row in msg_box 1, the inbox, with the given thread, date in seconds, m_id and
     * tr_id, again as the default SMS app.
     */
    public static void insertMms(long threadId, long dateSeconds, String messageId, String transactionId) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("date", dateSeconds);
        values.put("msg_box", 1);
        values.put("m_id", messageId);
        values.put("tr_id", transactionId);
        BackupJobFixture.asDefaultSmsApp(() -> RuntimeEnvironment.getApplication().getContentResolver().insert(MMS, values));
    }

    /**
     * Returns the given column of every row at uri as strings, sorted by _id so the list follows
     * insertion order; callers compare it with an expected order or only take its size as a row
     * count.
     */
    public static List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /**
     * Looks a dialog fragment up by its fragment-manager tag; null means the activity never added
     * a dialog with that tag.
     */
    private static DialogFragment dialog(DeleteDuplicatesActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static DeleteDuplicatesActivity startAndFind() throws Exception {
        // Builds and fully sets up the activity, taps Find, then settles so the work the tap
        // starts has run and any dialog it leads to is attached before the caller looks for it.
        DeleteDuplicatesActivity activity = Robolectric.buildActivity(DeleteDuplicatesActivity.class).setup().get();
        activity.findViewById(R.id.delete_duplicates_find_button).performClick();
        AppStart.settle();
        return activity;
    }

    @Test
    public void findsAndDeletesDuplicateSmsAndMms() throws Exception {
        holdSmsRole(true);
        // Rows one and two match in every field, so one of them should go; row three differs in
        // body and row four in address, date, type and body, so both stay.
        insertSms("+15551230001", 1700000100000L, 1, "Hello");
        insertSms("+15551230001", 1700000100000L, 1, "Hello");
        insertSms("+15551230001", 1700000100000L, 1, "Different");
        insertSms("+15559870002", 1700000200000L, 2, "Bye");
        // Two MMS rows identical in thread, date, m_id and tr_id; one of them should be removed.
        insertMms(1, 1700000300L, "mid-1", "tr-1");
        insertMms(1, 1700000300L, "mid-1", "tr-1");

        DeleteDuplicatesActivity activity = startAndFind();
        // Finding duplicates must lead to the confirmation dialog, and nothing is deleted until
        // its positive button is pressed and the work is settled.
        DialogFragment confirm = dialog(activity, DeleteDuplicatesActivity.CONFIRM_DELETE_DIALOG_TAG);
        assertNotNull(confirm);
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.settle();

        // Sorted by _id, the remaining bodies read Hello, Different, Bye: one Hello copy is gone
        // and the other rows keep their order; only one MMS row is left.
        assertEquals(java.util.Arrays.asList("Hello", "Different", "Bye"), column(SMS, "body"));
        assertEquals(1, column(MMS, "_id").size());
        assertNotNull(dialog(activity, DeleteDuplicatesActivity.RESULT_DIALOG_TAG));
    }

    @Test
    public void withoutDuplicatesNothingIsAskedOrDeleted() throws Exception {
        holdSmsRole(true);
        insertSms("+15551230001", 1700000100000L, 1, "Hello");
        // These two rows differ only in type, so they are not duplicates.
        insertSms("+15551230001", 1700000100000L, 2, "Hello");

        DeleteDuplicatesActivity activity = startAndFind();
        // With nothing to delete there is no confirm fragment; the no-duplicates text is read from
        // the latest dialog Robolectric recorded, and both rows are still there.
        assertNull(dialog(activity, DeleteDuplicatesActivity.CONFIRM_DELETE_DIALOG_TAG));
        AlertDialog shown = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.no_duplicates_found),
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        assertEquals(2, column(SMS, "_id").size());
    }

    @Test
    public void withoutTheSmsRoleItAsksForItBeforeScanning() throws Exception {
        // The role is available but not held.
        holdSmsRole(false);
        insertSms("+15551230001", 1700000100000L, 1, "Hello");
        insertSms("+15551230001", 1700000100000L, 1, "Hello");

        DeleteDuplicatesActivity activity = startAndFind();
        // Without the role the activity shows the change_sms_app dialog instead of scanning: no
        // confirm dialog, both identical rows remain, and no fragment was added under
        // delete_duplicates_scan_task.
        assertNotNull(dialog(activity, "change_sms_app"));
        assertNull(dialog(activity, DeleteDuplicatesActivity.CONFIRM_DELETE_DIALOG_TAG));
        assertEquals(2, column(SMS, "_id").size());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("delete_duplicates_scan_task") == null);
    }
}
