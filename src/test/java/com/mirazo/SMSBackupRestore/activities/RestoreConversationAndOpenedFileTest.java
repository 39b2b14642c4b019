/*
 * Covers two ways into restore besides the drawer. One opens Bob's conversation from
 * ContactListActivity in MessageListActivity and uses its restore menu, then checks that only his
 * SMS reach the provider. The other shares the same backup through a FileProvider URI with VIEW
 * and SEND intents and answers the ask_file_action dialog to view the file or to restore it.
 * writeMessagesBackup builds the XML both tests read, and BackupJobFixture supplies the folder,
 * the providers, the SMS role and the service runner.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/** Restore one conversation from the message view; a backup file opened from another app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class RestoreConversationAndOpenedFileTest {
    private final BackupJobFixture f = new BackupJobFixture();

    /** A messages backup a test writes: Alice has two SMS and an MMS, Bob one SMS. */
    private File writeMessagesBackup(File folder) throws Exception {
        // Creates the folder first so the writer can open the file inside it.
        folder.mkdirs();
        File file = new File(folder, "sms-shared.xml");
        try (FileWriter writer = new FileWriter(file)) {
            // Holds three SMS and one MMS, which gives the 3 and 1 a full restore yields later;
            // Alice's entries all use one number, Bob's the other.
            writer.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<smses count=\"4\" backup_date=\"1700000900000\">\n"
                    + sms("+15551230001", 1700000100000L, "Hello Alice") + sms("+15559870002", 1700000200000L, "Hi Bob")
                    + sms("+15551230001", 1700000300000L, "See you, Alice")
                    + "<mms date=\"1700000400000\" msg_box=\"1\" m_type=\"132\" m_id=\"m1\" tr_id=\"t1\" text_only=\"1\" address=\"+15551230001\">"
                    + "<parts><part seq=\"0\" ct=\"text/plain\" text=\"Photo caption\" /></parts>"
                    + "<addrs><addr address=\"+15551230001\" type=\"137\" charset=\"106\" /></addrs></mms>\n</smses>");
        }
        return file;
    }

    private static String sms(String address, long date, String body) {
        // Address and body are pasted in unescaped, so they must not contain quotes or markup
        // characters.
        return "<sms protocol=\"0\" address=\"" + address + "\" date=\"" + date + "\" type=\"1\" body=\"" + body + "\" read=\"1\" status=\"-1\" />\n";
    }

    private static DialogFragment dialog(RestoreActivity activity, String tag) {
        // The cast passes null through when no fragment has the tag.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void restoringOneConversationFromTheMessageViewRestoresOnlyIt() throws Exception {
        File file = writeMessagesBackup(f.folder);
        BackupFile backupFile = new BackupFile(f.folder.getAbsolutePath() + "/", file.getName());
        // Fills in the file's details before the contact list reads it.
        BackupFileHelper.Instance().setFileDetails(f.app, backupFile, "");
        // Holding the SMS role lets the restore write messages.
        f.holdSmsRole();

        Intent intent = new Intent(f.app, ContactListActivity.class).putExtra("CurrentBackupFile", backupFile);
        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
        AppStart.settle();
        ListView list = contacts.findViewById(android.R.id.list);
        int bob = 0;
        // Scans the entries for the one with Bob's number instead of assuming the list order.
        while (!((MessageContactNumbers) list.getAdapter().getItem(bob)).containsNumber("+15559870002")) {
            bob++;
        }
        list.performItemClick(null, bob, bob);
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class,
                shadowOf(contacts).getNextStartedActivity()).setup().get();
        AppStart.settle();

        shadowOf(messages).clickMenuItem(R.id.menu_messages_view_restore_conversation);
        Intent restoreIntent = shadowOf(messages).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), restoreIntent.getComponent().getClassName());
        // Setting up the restore screen with this intent starts the service on its own; no tap
        // follows.
        Robolectric.buildActivity(RestoreActivity.class, restoreIntent).setup();
        f.runStartedService();

        // Only Bob's single SMS is restored; Alice's two SMS and her MMS stay out.
        assertEquals(0, f.count("content://mms"));
        try (Cursor c = f.resolver().query(Uri.parse("content://sms"), new String[]{"address", "body"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("+15559870002", c.getString(0));
            assertEquals("Hi Bob", c.getString(1));
        }
    }

    @Test
    public void aBackupFileOpenedFromAnotherAppIsOfferedForViewOrRestoreAndRestores() throws Exception {
        File file = writeMessagesBackup(new File(f.app.getCacheDir(), "mail"));
        // The URI uses the app's own FileProvider authority, the way another app would hand over
        // an attachment.
        Uri uri = FileProvider.getUriForFile(f.app, "com.mirazo.SMSBackupRestore.provider", file);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/xml")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<ResolveInfo> handlers = f.app.getPackageManager().queryIntentActivities(view, 0);
        // Exactly one activity, RestoreActivity, handles viewing XML, and exactly one handles a
        // sent binary stream.
        assertEquals(1, handlers.size());
        assertEquals(RestoreActivity.class.getName(), handlers.get(0).activityInfo.name);
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, uri);
        assertEquals(1, f.app.getPackageManager().queryIntentActivities(send, 0).size());
        f.holdSmsRole();
        // The phone's storage has room for the temporary copy.
        ShadowStatFs.registerStats(new File(f.app.getApplicationInfo().dataDir), 1000000, 500000, 500000);

        // View: the file's conversations open.
        RestoreActivity viewer = Robolectric.buildActivity(RestoreActivity.class, view).setup().get();
        AppStart.settle();
        ((AlertDialog) dialog(viewer, "ask_file_action").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        Intent opened = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ContactListActivity.class.getName(), opened.getComponent().getClassName());
        // The backup opened from the URI carries messages.
        assertTrue(((BackupFile) opened.getSerializableExtra("CurrentBackupFile")).hasMessages());

        // Restore: the copy is set on the restore screen and restores.
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, send).setup().get();
        AppStart.settle();
        ((AlertDialog) dialog(restore, "ask_file_action").getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.settle();
        restore.findViewById(R.id.restore_first_time_local_backup_location_button).performClick();
        restore.findViewById(R.id.restore_restore_textView).performClick();
        f.runStartedService();

        // The full file is restored: 3 SMS and 1 MMS.
        assertEquals(3, f.count("content://sms"));
        assertEquals(1, f.count("content://mms"));
    }
}
