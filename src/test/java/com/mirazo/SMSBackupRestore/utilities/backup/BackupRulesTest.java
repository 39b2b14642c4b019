/*
 * Runs real backups through BackupJobFixture against the seeded device, three SMS, one MMS and
 * three calls, and checks the counts in each OperationResult. The first test applies a date range,
 * then selects and then excludes thread 1, using numbersIn to read a written file back through
 * BackupContentHelper and see which addresses it holds. The second turns on compression with an
 * encryption password and checks that the zip cannot be extracted without the password while the
 * app's own reader still returns every record.
 */
package com.mirazo.SMSBackupRestore.utilities.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.CryptoHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.HostApplication;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** The rules a backup follows: the date filter, selected conversations, compression with encryption. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BackupRulesTest {
    private final BackupJobFixture f = new BackupJobFixture();

    private Set<String> numbersIn(String fileName) throws Exception {
        Set<String> numbers = new HashSet<>();
        // Reads the messages file back with BackupContentHelper's export reader and collects each
        // message's address.
        for (Message m : BackupContentHelper.instance().getMessageListForExport(f.app, f.file(fileName), null, 0, 0, false)) {
            numbers.add(m.getNumber());
        }
        return numbers;
    }

    @Test
    public void dateFilterAndSelectedConversationsLimitTheRecords() throws Exception {
        f.seed();
        // Only the SMS of 2 000 000 and 3 000 000 ms fall in the range; every call is earlier.
        PreferenceHelper.setBooleanPreference(f.app, "backup_date_filter_enabled", true);
        PreferenceHelper.setLongPreference(f.app, "backup_date_filter_start", 1500000L);
        PreferenceHelper.setLongPreference(f.app, "backup_date_filter_end", 3500000L);
        OperationResult dated = f.backupNow("calls-d.xml", "sms-d.xml");
        assertEquals(2, dated.getMessagesResult().getSuccessfulCount());
        assertEquals(0, dated.getCallsResult().getSuccessfulCount());

        // Thread 1 is +15551110001 (two SMS); thread 2 holds one SMS and one MMS.
        PreferenceHelper.setBooleanPreference(f.app, "backup_date_filter_enabled", false);
        PreferenceHelper.setBooleanPreference(f.app, "backup_selected_conversations_only", true);
        PreferenceHelper.setStringPreference(f.app, "selected_conversations", "1");
        // selected_conversations holds thread ids; "1" keeps only thread 1's two SMS.
        assertEquals(2, f.backupNow("calls-c.xml", "sms-c.xml").getMessagesResult().getSuccessfulCount());
        assertEquals(Set.of("+15551110001"), numbersIn("sms-c.xml"));

        PreferenceHelper.setBooleanPreference(f.app, "exclude_selected_conversations", true);
        // With exclude on, the same selection "1" now means every thread but 1: thread 2's SMS and
        // MMS.
        assertEquals(2, f.backupNow("calls-e.xml", "sms-e.xml").getMessagesResult().getSuccessfulCount());
        assertEquals(Set.of("+15551110002"), numbersIn("sms-e.xml"));
    }

    @Test
    public void compressedEncryptedBackupNeedsThePasswordAndReadsBackWhole() throws Exception {
        f.seed();
        PreferenceHelper.setBooleanPreference(f.app, "compression_enabled", true);
        PreferenceHelper.setBooleanPreference(f.app, "encryption_enabled", true);
        // The preference holds the password as CryptoHelper.encryptData returns it.
        PreferenceHelper.setStringPreference(f.app, "encryption_password", CryptoHelper.encryptData("secret"));
        OperationResult result = f.backupNow("calls-z.xml.zip", "sms-z.xml.zip");
        // Four message records, the three SMS and the MMS, since no date filter is set in this
        // test.
        assertEquals(4, result.getMessagesResult().getSuccessfulCount());

        File zip = new File(f.folder, "sms-z.xml.zip");
        assertTrue(new ZipFile(zip).isEncrypted());
        try {
            // Without a password the encrypted zip must refuse extraction with a ZipException.
            new ZipFile(zip).extractAll(new File(f.folder, "out").getPath());
            fail("extracted without the password");
        } catch (ZipException expected) {
        }
        // The app's reader opens the zip and yields all four messages and all three calls.
        ArrayList<Message> messages = BackupContentHelper.instance().getMessageListForExport(f.app, f.file("sms-z.xml.zip"), null, 0, 0, false);
        assertEquals(4, messages.size());
        assertEquals(3, BackupContentHelper.instance().getCallList(f.app, f.file("calls-z.xml.zip"), null, 0, 0).size());
    }
}
