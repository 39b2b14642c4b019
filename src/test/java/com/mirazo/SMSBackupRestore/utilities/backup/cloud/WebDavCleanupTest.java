/*
 * Checks count-based cleanup with a single backup kept per type: older call and SMS backups are
 * planted both in the local backup folder and in the WebDAV server's folder, a new backup is run,
 * and afterwards only the new files remain in each place.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import static org.junit.Assert.assertEquals;


import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.BackupCleanupHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

/** Keeping the newest backup of each type deletes the older ones on the phone and on the WebDAV server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WebDavCleanupTest {
    private final BackupJobFixture f = new BackupJobFixture();

    /** An older backup of the type, on the phone and on the server, dated the given day. */
    private void oldBackup(String name, String root, int day) throws Exception {
        // Writing each file into both folders gives the local and the server cleanup the same two
        // older backups of each type to remove.
        for (File folder : new File[]{f.folder, LocalServers.webDavFolder()}) {
            File file = new File(folder, name);
            try (FileWriter writer = new FileWriter(file)) {
                // The long literal keeps the product from overflowing int for larger days; day 2
                // gives 2 × 86400000 = 172800000 ms after the epoch.
                writer.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<" + root
                        + " count=\"0\" backup_date=\"" + (day * 86400000L) + "\">\n</" + root + ">\n");
            }
            // The file time is set to the same instant as backup_date, so the file time and the
            // date inside the file put the backups in the same order.
            file.setLastModified(day * 86400000L);
        }
    }

    @Test
    public void keepingTheNewestBackupDeletesTheOlderOnesLocallyAndOnTheServer() throws Exception {
        LocalServers.clear();
        LocalServers.saveWebDavSettings(LocalServers.get("webdav.password"));
        PreferenceHelper.setBooleanPreference(f.app, "send_backup_web_dav", true);
        // A count of 1 for both the local and the web_dav destination means each type keeps only
        // its newest backup, so the two older days must go on both sides.
        for (String destination : new String[]{"local", "web_dav"}) {
            PreferenceHelper.setIntPreference(f.app, destination + "_cleanup_mode", BackupCleanupHelper.MODE_COUNT);
            PreferenceHelper.setIntPreference(f.app, destination + "_cleanup_count", 1);
        }
        oldBackup("calls-1.xml", "calls", 1);
        oldBackup("sms-1.xml", "smses", 1);
        oldBackup("calls-2.xml", "calls", 2);
        oldBackup("sms-2.xml", "smses", 2);
        f.seed();

        // The new backups are day-less, so they rank newest; calls-1, calls-2, sms-1 and sms-2
        // should be deleted.
        f.backupNow("calls-3.xml", "sms-3.xml");

        List<String> newest = Arrays.asList("calls-3.xml", "sms-3.xml");
        assertEquals(newest, LocalServers.webDavFiles());
        String[] local = f.folder.list();
        // File.list gives no set order, so the names are sorted before they are compared with the
        // expected list.
        Arrays.sort(local);
        assertEquals(newest, Arrays.asList(local));
    }
}
