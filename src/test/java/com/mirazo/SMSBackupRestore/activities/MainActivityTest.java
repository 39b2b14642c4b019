/*
 * Checks MainActivity's first screen with and without a recorded backup. With no last backup date,
 * the no-backups layout shows how many messages and calls are waiting. These counts come from the
 * content providers that addRecords fills. Once the last_backup_date preference is set, the
 * steady-state card replaces that layout and shows the date, formatted by Common. start() drops
 * PendingRecordsCounter's state before building the activity, so each test counts its own records.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.backup.PendingRecordsCounter;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** No-backups screen with pending counts, status card once a backup date exists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MainActivityTest {

    /**
     * Inserts two incoming SMS, one and two seconds before now, and one 30-second incoming call
     * five seconds before now. This gives counts of 2 and 1.
     */
    private static void addRecords(Application context) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 2; i++) {
            ContentValues sms = new ContentValues();
            sms.put("address", "5550100");
            sms.put("body", "hello " + i);
            sms.put("date", now - 1000 * (i + 1));
            sms.put("type", 1);
            // The SMS insert runs inside BackupJobFixture.asDefaultSmsApp; the call log insert
            // below needs no such wrapper.
            BackupJobFixture.asDefaultSmsApp(() -> context.getContentResolver().insert(Uri.parse("content://sms"), sms));
        }
        ContentValues call = new ContentValues();
        call.put("number", "5550100");
        call.put("date", now - 5000);
        call.put("duration", 30);
        call.put("type", 1);
        context.getContentResolver().insert(Uri.parse("content://call_log/calls"), call);
    }

    private static MainActivity start() throws Exception {
        // Invalidated before the activity is built, so the screen does not reuse counts from an
        // earlier test.
        PendingRecordsCounter.invalidate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settles the application's start-up work so the screen's first state is in place before
        // assertions.
        AppStart.settle();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void noBackupsScreenShowsPendingCounts() throws Exception {
        addRecords(RuntimeEnvironment.getApplication());
        MainActivity activity = start();
        // The counts come from a background query; on a busy machine it can outlast one settle.
        for (int i = 0; i < 20 && text(activity, R.id.main_no_backups_messages_textView).isEmpty(); i++) {
            AppStart.settle();
        }

        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_no_backups_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_cards_layout).getVisibility());
        // One call and two messages, matching what addRecords inserted.
        assertEquals("1", text(activity, R.id.main_no_backups_calls_textView));
        assertEquals("2", text(activity, R.id.main_no_backups_messages_textView));
    }

    @Test
    public void statusCardShowsLastBackupDate() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // An hour in the past; any stored date makes the screen show the status card instead of
        // the no-backups layout.
        long lastBackup = System.currentTimeMillis() - 3600_000L;
        PreferenceHelper.setLongPreference(context, "last_backup_date", lastBackup);
        MainActivity activity = start();

        assertEquals(View.GONE, activity.findViewById(R.id.main_no_backups_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_steady_state_cardView).getVisibility());
        // The expected text uses the same formatter as the screen, so the check does not depend on
        // locale or time zone.
        assertEquals(Common.getDateTimeFormattedForDisplay(context, lastBackup),
                text(activity, R.id.steady_state_last_backup_date_textView));
    }
}
