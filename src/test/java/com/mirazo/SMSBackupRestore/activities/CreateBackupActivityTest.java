/*
 * Runs whole backup flows: a screen is started, its buttons pressed, the confirmation dialog
 * accepted and the backup service run through BackupJobFixture. The written files in f.folder are
 * then parsed with BackupContentHelper and compared with what the fake content providers hold. The
 * helpers start, backUp, fileStarting and column keep these steps in the same order in every test.
 * The cases cover the home screen's summary after a backup, a new user's folder choice, the chosen
 * file-name date format and the last-days filter.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** "Back up now" from the home screen through CreateBackupActivity, a new user's first backup, its date filter, the file-name date format. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class CreateBackupActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test has its own fixture.
     */
    private final BackupJobFixture f = new BackupJobFixture();

    /**
     * Builds, resumes and settles an activity. A null intent starts it without one, which is how
     * the home, create and settings screens are opened here.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppStart.settle();
        return activity;
    }

    /** Presses "Back up" on the create screen, confirms the local-only warning and runs the service. */
    private void backUp(CreateBackupActivity create) throws Exception {
        create.findViewById(R.id.create_backup_now_textView).performClick();
        AppStart.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        // The create screen closes once the dialog is confirmed, and only then does the fixture
        // run the started service.
        assertTrue(create.isFinishing());
        f.runStartedService();
    }

    /**
     * Returns the first name in the backup folder that begins with prefix, or null when none does.
     */
    private String fileStarting(String prefix) {
        for (String name : f.folder.list()) {
            if (name.startsWith(prefix)) {
                return name;
            }
        }
        return null;
    }

    /**
     * Collects the distinct values of one column from a query through the fixture's resolver, so
     * the expected values come from the same rows the backup read.
     */
    private Set<String> column(String uri, String column) {
        Set<String> values = new HashSet<>();
        try (Cursor c = f.resolver().query(Uri.parse(uri), new String[]{column}, null, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void backUpNowWritesExactlyTheProviderRowsAndHomeShowsTheBackup() throws Exception {
        f.seed();
        // A small last_backup_date is set first so a later check can show the backup replaced it.
        PreferenceHelper.setLongPreference(f.app, "last_backup_date", 1000L);
        MainActivity main = start(MainActivity.class, null);

        main.findViewById(R.id.steady_state_backup_now_textView).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        // Back up now on the home screen opens CreateBackupActivity, and that intent is used so
        // the flow matches the one a user takes.
        assertEquals(CreateBackupActivity.class.getName(), next.getComponent().getClassName());
        backUp(start(CreateBackupActivity.class, next));

        String calls = fileStarting("calls-");
        String messages = fileStarting("sms-");
        List<CallDetail> callList = BackupContentHelper.instance().getCallList(f.app, f.file(calls), null, 0, 0);
        Set<String> numbers = new HashSet<>();
        for (CallDetail call : callList) {
            numbers.add(call.getNumber());
        }
        assertEquals(3, callList.size());
        // As a set, the backup's call numbers must equal the provider's, with none missing and
        // none extra.
        assertEquals(column("content://call_log/calls", "number"), numbers);
        ArrayList<Message> messageList = BackupContentHelper.instance().getMessageListForExport(f.app, f.file(messages), null, 0, 0, false);
        Set<String> bodies = new HashSet<>();
        for (Message m : messageList) {
            bodies.add(m.getBody().trim()); // an MMS body lists its parts line by line
        }
        // The expected bodies are every SMS body in the provider plus the seeded MMS text, four
        // messages in all.
        Set<String> expected = column("content://sms", "body");
        expected.add("mms text");
        assertEquals(4, messageList.size());
        assertEquals(expected, bodies);

        // A new home screen reads the saved date and the counts: 4 messages and 3 calls from this
        // backup.
        MainActivity home = start(MainActivity.class, null);
        long date = PreferenceHelper.getLongPreference(f.app, "last_backup_date");
        assertTrue(date > 1000L);
        assertEquals(Common.getDateTimeFormattedForDisplay(f.app, date),
                ((TextView) home.findViewById(R.id.steady_state_last_backup_date_textView)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.steady_state_messages_textView)).getText().toString().contains("4"));
        assertTrue(((TextView) home.findViewById(R.id.steady_state_calls_textView)).getText().toString().contains("3"));
    }

    @Test
    public void newUserWhoOpenedBackupLocationsIsToldToChooseAFolderAndBacksUpThere() throws Exception {
        // One SMS is seeded and both location preferences are removed, as for a user who has not
        // yet picked where backups go.
        f.sms("+15551110001", "hi", 1000000L);
        PreferenceHelper.removePreference(f.app, "keep_backups_locally");
        PreferenceHelper.removePreference(f.app, "backup_folder");
        // Opening the locations screen stores its defaults, which turns keep_backups_locally on
        // without choosing a folder.
        start(BackupLocationPreferencesActivity.class, null); // stores the screen's defaults
        assertTrue(PreferenceHelper.getBooleanPreference(f.app, "keep_backups_locally"));

        CreateBackupActivity create = start(CreateBackupActivity.class, null);
        assertTrue(create.findViewById(R.id.create_backup_additional_textView).isShown()); // "More backup locations"
        create.findViewById(R.id.create_backup_now_textView).performClick();
        AppStart.settle();
        // With local backups on but no folder chosen, back up shows the cloud_validation dialog
        // instead of the confirmation, and its positive button dismisses it.
        assertEquals("The settings for your phone are incomplete.",
                ScreenSupport.message(create.getSupportFragmentManager(), "cloud_validation"));
        ScreenSupport.click(create.getSupportFragmentManager(), "cloud_validation", DialogInterface.BUTTON_POSITIVE);

        create.findViewById(R.id.create_backup_local_configure_textView).performClick();
        AppStart.settle();
        AlertDialog folders = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup options = folders.findViewById(R.id.local_backup_location_options_radioGroup);
        // The first option is the app's own folder on the phone, which is why the file is then
        // looked for under getFilesDir.
        options.getChildAt(0).performClick(); // the app's folder on the phone
        folders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        backUp(create);

        String[] written = f.app.getFilesDir().list((dir, name) -> name.startsWith("sms-"));
        // Exactly one sms- file there shows that the backup went to the chosen folder.
        assertEquals(1, written.length);
    }

    @Test
    public void chosenFileNameDateFormatNamesTheBackupFiles() throws Exception {
        f.sms("+15551110001", "hi", 1000000L);
        FileNameDateFormatSelectionActivity formats = start(FileNameDateFormatSelectionActivity.class, null);
        ListView list = formats.getListView();
        // Row 3 of the format list is expected to store dd-MM-yyyy_HH-mm-ss, and picking a row
        // closes the screen.
        list.performItemClick(null, 3, list.getItemIdAtPosition(3));
        assertEquals("dd-MM-yyyy_HH-mm-ss", PreferenceHelper.getStringPreference(f.app, "filename_date_format"));
        assertTrue(formats.isFinishing());

        CreateBackupActivity create = start(CreateBackupActivity.class, null);
        String shown = ((EditText) create.findViewById(R.id.create_backup_messages_editText)).getText().toString();
        // The pattern is that format written out: two-digit day and month, a four-digit year, then
        // the time, followed by .xml. The shown text is passed as the message, so a failure prints
        // it.
        assertTrue(shown, shown.matches("sms-\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d-\\d\\d\\.xml"));
        backUp(create);

        // The name shown on the create screen is the name of the file actually written.
        assertEquals(shown, fileStarting("sms-"));
        assertTrue(fileStarting("calls-").matches("calls-\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d-\\d\\d\\.xml"));
    }

    @Test
    public void lastDaysFilterChosenOnTheScreenKeepsOnlyRecentRecords() throws Exception {
        // Every seeded record is far in the past, so only the extra SMS from a minute ago falls
        // inside a two-day window.
        f.seed(); // every seeded record is from 1970
        f.sms("+15551110009", "today", System.currentTimeMillis() - 60000L);
        CreateBackupActivity create = start(CreateBackupActivity.class, null);
        create.findViewById(R.id.create_backup_last_days_radioButton).performClick();
        ((EditText) create.findViewById(R.id.create_backup_last_days_editText)).setText("2");
        backUp(create);

        // The number typed on the screen is saved as backup_last_days when the backup runs.
        assertEquals(2, PreferenceHelper.getIntPreference(f.app, "backup_last_days"));
        ArrayList<Message> messages = BackupContentHelper.instance()
                .getMessageListForExport(f.app, f.file(fileStarting("sms-")), null, 0, 0, false);
        assertEquals(1, messages.size());
        assertEquals("today", messages.get(0).getBody());
        // No call is recent, so the calls file must still exist but hold no entries.
        assertEquals(0, BackupContentHelper.instance().getCallList(f.app, f.file(fileStarting("calls-")), null, 0, 0).size());
    }
}
