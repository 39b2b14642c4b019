package com.mirazo.SMSBackupRestore.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The read side of backup files that view, export and search rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.mirazo.host.HostApplication.class)
public class BackupContentHelperTest {
    private static final String IMAGE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    private Application mContext;
    private BackupFile mSmsFile;
    private BackupFile mCallsFile;

    @Before
    public void writeBackups() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        File folder = mContext.getFilesDir();
        Files.write(new File(folder, "sms-test.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
                + "<smses count=\"4\">\n"
                + "<sms protocol=\"0\" address=\"+15550001\" date=\"1700000000000\" type=\"1\" body=\"Hello from Ann\" read=\"1\" status=\"-1\" contact_name=\"Ann\" />\n"
                + "<sms protocol=\"0\" address=\"+15550001\" date=\"1700000100000\" type=\"2\" body=\"Reply to Ann\" read=\"1\" status=\"-1\" contact_name=\"Ann\" />\n"
                + "<sms protocol=\"0\" address=\"+15550002\" date=\"1700000200000\" type=\"1\" body=\"Lunch with Bob?\" read=\"1\" status=\"-1\" contact_name=\"Bob\" />\n"
                + "<mms date=\"1700000300000\" msg_box=\"1\" address=\"+15550002\" m_type=\"132\" text_only=\"0\" contact_name=\"Bob\">"
                + "<parts><part seq=\"0\" ct=\"text/plain\" text=\"Picture of lunch\" />"
                + "<part seq=\"1\" ct=\"image/png\" cl=\"lunch.png\" data=\"" + IMAGE + "\" /></parts>"
                + "<addrs><addr address=\"+15550002\" type=\"137\" charset=\"106\" /></addrs></mms>\n"
                + "</smses>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "calls-test.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
                + "<calls count=\"3\">\n"
                + "<call number=\"+15550001\" duration=\"60\" date=\"1700000000000\" type=\"1\" contact_name=\"Ann\" />\n"
                + "<call number=\"+15550001\" duration=\"0\" date=\"1700000500000\" type=\"3\" contact_name=\"Ann\" />\n"
                + "<call number=\"+15550003\" duration=\"30\" date=\"1700000900000\" type=\"2\" contact_name=\"(Unknown)\" />\n"
                + "</calls>\n").getBytes(StandardCharsets.UTF_8));
        mSmsFile = new BackupFile(folder.getPath(), "sms-test.xml");
        mCallsFile = new BackupFile(folder.getPath(), "calls-test.xml");
    }

    @Test
    public void readsConversationsAndTheirMessages() throws Exception {
        List<MessageContactNumbers> contacts = BackupContentHelper.instance().getContactList(mContext, mSmsFile).getContacts();
        assertEquals(2, contacts.size());

        MessageContactNumbers bob = contacts.get(0).containsNumber("+15550002") ? contacts.get(0) : contacts.get(1);
        List<Message> messages = BackupContentHelper.instance().getMessageList(mContext, mSmsFile, bob);
        assertEquals(2, messages.size());
        StringBuilder bodies = new StringBuilder();
        for (Message message : messages) {
            bodies.append(message.getBody()).append('|');
        }
        assertTrue(bodies.toString(), bodies.toString().contains("Lunch with Bob?"));
        assertTrue(bodies.toString(), bodies.toString().contains("Picture of lunch"));
    }

    @Test
    public void readsCallContactsAndCalls() throws Exception {
        List<CallContactNumbers> contacts = BackupContentHelper.instance().getCallContactList(mContext, mCallsFile).getContacts();
        assertEquals(2, contacts.size());

        CallContactNumbers ann = contacts.get(0).containsNumber("+15550001") ? contacts.get(0) : contacts.get(1);
        List<CallDetail> calls = BackupContentHelper.instance().getCallList(mContext, mCallsFile, ann, 0, 0);
        assertEquals(2, calls.size());
        // Only the calls inside the date range are read.
        assertEquals(1, BackupContentHelper.instance().getCallList(mContext, mCallsFile, null, 1700000400000L, 1700000600000L).size());
    }

    @Test
    public void searchFindsMessagesInTheSelectedFiles() throws Exception {
        BackupFileHelper.Instance().setSelectedFiles(Collections.singletonList(mSmsFile));
        List<Message> found = BackupContentHelper.instance().searchMessages(mContext, "lunch", 10);
        assertEquals(2, found.size());
        assertEquals(0, BackupContentHelper.instance().searchMessages(mContext, "nothing like this", 10).size());
    }
}
