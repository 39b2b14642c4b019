/*
 * Runs a sending and a receiving TransferActivity in one process and moves the sender's backup to
 * the receiver over Wi-Fi Direct. The @Before opens the receiver first and then the sender, adds
 * one peer, and lets the sender pick it. It then gives both channels connection info for the same
 * group on loopback and waits until the sender reaches the file_selection step. Each test answers
 * the receiver's dialogs through ScreenSupport. It runs the service the fixture recorded as
 * started and then reads files, content providers or the final dialogs of each side. Dialogs live
 * in a step fragment's child manager, which steps() looks up by tag.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.mirazo.SMSBackupRestore.activities.ScreenSupport.*;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;
import com.mirazo.host.HostApplication;
import com.mirazo.host.WifiDirectStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Send and receive: two transfer screens of the app in one run, the receiving one owning
 * the Wi-Fi Direct group on loopback. The device stand-ins are one database here, so the receiver
 * restores after the sender's records (and its own backup files) are removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class TransferActivityTest {
    private BackupJobFixture fx;
    private TransferActivity sender;
    private TransferActivity receiver;
    private File folder;
    private final List<ActivityController<TransferActivity>> screens = new ArrayList<>();

    @Before
    public void pairTwoPhones() throws Exception {
        // WifiDirectStandIn keeps static peers and channels, so clearing it first stops one test's
        // peers and channels from leaking into the next.
        WifiDirectStandIn.reset();
        fx = new BackupJobFixture();
        Shadows.shadowOf(fx.app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        fx.holdSmsRole();
        fx.seed();
        // Files are looked for in this folder; both the sender's backup and the receiver's copies
        // are expected to be written there.
        folder = new File(StorageHelper.findLocationWithMostSpace(fx.app));
        // The receiver is opened first, so its channel is CHANNELS.get(0), which is made group
        // owner below.
        receiver = open(R.id.transfer_initial_receive_button);
        sender = open(R.id.transfer_initial_send_button);

        WifiP2pDevice phone = new WifiP2pDevice();
        phone.deviceName = "Receiving phone";
        phone.deviceAddress = "02:00:00:00:00:02";
        WifiDirectStandIn.PEERS.add(phone);
        fx.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // The peers-changed broadcast is handled on posted work, so the test polls until the
        // sender's list shows exactly the one added phone.
        ListView peers = await(() -> {
            ListView list = sender.findViewById(R.id.transfer_send_receiver_listView);
            return list.getCount() == 1 ? list : null;
        });
        Shadows.shadowOf(peers).performItemClick(0);

        ShadowWifiP2pManager p2p = Shadow.extract(fx.app.getSystemService(WifiP2pManager.class));
        // Both sides get the same formed group on loopback: the receiver as owner and the sender
        // as client, so they connect inside this process.
        p2p.setConnectionInfo(WifiDirectStandIn.CHANNELS.get(0), group(true));
        p2p.setConnectionInfo(WifiDirectStandIn.CHANNELS.get(1), group(false));
        fx.app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        // The sender moves to the file_selection step only once the connection broadcast is
        // handled; every test starts from that step.
        await(() -> sender.getSupportFragmentManager().findFragmentByTag("file_selection"));
    }

    @Test
    public void sendingCurrentStateDeliversCallsAndMessagesFiles() throws Exception {
        File[] sent = sendCurrentState();
        File[] files = backups();
        // Two sent files plus the receiver's two copies of them.
        assertEquals(4, files.length);
        for (File original : sent) {
            File copy = null;
            for (File f : files) {
                // A copy is any other file whose name ends with the sent file's name, since the
                // receiver adds a prefix; its bytes must match exactly.
                if (!f.equals(original) && f.getName().endsWith(original.getName())) copy = f;
            }
            assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
        }
        assertEquals(sender.getString(R.string.check_receiving_phone),
                await(() -> message(steps(sender, "file_selection"), "transfer_complete")));
    }

    @Test
    public void receiverRestoresTheSendersRecords() throws Exception {
        // The sent files and all SMS, MMS and call rows are removed, so the counts after restore
        // can only come from the received copies.
        for (File original : sendCurrentState()) {
            assertTrue(original.delete());
        }
        for (String uri : new String[]{"content://sms", "content://mms", "content://call_log/calls"}) {
            fx.resolver().delete(Uri.parse(uri), null, null);
            assertEquals(0, fx.count(uri));
        }

        click(steps(receiver, "receive_fragment"), "accept_restore", DialogInterface.BUTTON_POSITIVE);
        // Accepting the restore starts a service, and the fixture runs it here so the records are
        // written before the counts.
        fx.runStartedService();

        // Expected after restore: 3 SMS, 1 MMS and 3 call rows from the received files.
        assertEquals(3, fx.count("content://sms"));
        assertEquals(1, fx.count("content://mms"));
        assertEquals(3, fx.count("content://call_log/calls"));
    }

    @Test
    public void declinedTransferEndsBothSidesWithTheAppsMessages() throws Exception {
        // Declining on the receiver comes before the sender presses next, so the send is refused.
        click(steps(receiver, "receive_fragment"), "accept_transfer", DialogInterface.BUTTON_NEGATIVE);
        sender.findViewById(R.id.wizard_action_next_textView).performClick();
        fx.runStartedService();

        // Both sides show the same "operation cancelled" text for a transfer, and the sender's
        // dialog also carries the "operation failed" title.
        String cancelled = sender.getString(R.string.operation_cancelled, sender.getString(R.string.transfer));
        assertEquals(cancelled, await(() -> message(steps(sender, "file_selection"), "transfer_failed")));
        assertEquals(sender.getString(R.string.operation_failed, sender.getString(R.string.transfer)),
                dialog(steps(sender, "file_selection"), "transfer_failed").requireArguments().getString("title"));
        assertEquals(cancelled, await(() -> message(steps(receiver, "receive_fragment"), "transfer_done")));
    }

    private File[] sendCurrentState() throws Exception {
        click(steps(receiver, "receive_fragment"), "accept_transfer", DialogInterface.BUTTON_POSITIVE);
        sender.findViewById(R.id.wizard_action_next_textView).performClick();
        fx.runStartedService();
        // The sender's backup, not the copies that the receiver names new_… as they arrive.
        File[] sent = folder.listFiles((dir, name) -> name.matches("(calls|sms)-.*\\.xml"));
        // Exactly one calls file and one sms file make up the sender's backup.
        assertEquals(2, sent.length);
        // The receiver asks to restore only after it has the files, so waiting for that dialog
        // ends the transfer before the files are used.
        await(() -> dialog(steps(receiver, "receive_fragment"), "accept_restore"));
        return sent;
    }

    @After
    public void closeBoth() {
        for (ActivityController<TransferActivity> screen : screens) {
            // Each screen is taken through pause, stop and destroy so no activity stays live into
            // the next test.
            screen.pause().stop().destroy();
        }
    }

    private File[] backups() {
        return folder.listFiles((dir, name) -> name.endsWith(".xml"));
    }

    private TransferActivity open(int button) throws Exception {
        ActivityController<TransferActivity> screen = Robolectric.buildActivity(TransferActivity.class).setup();
        screens.add(screen);
        TransferActivity activity = screen.get();
        activity.findViewById(button).performClick();
        // The click adds its step fragment through posted work, so the test waits until the
        // fragment manager has at least one fragment.
        await(() -> activity.getSupportFragmentManager().getFragments().size() > 0 ? activity : null);
        return activity;
    }

    private static WifiP2pInfo group(boolean owner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        // Loopback is the group owner address, so the sender's connection reaches the receiver in
        // the same process.
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        return info;
    }

    private static FragmentManager steps(TransferActivity activity, String step) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(step);
        // A null step gives a null manager, which ScreenSupport maps to "no dialog", so await
        // keeps polling until the step exists.
        return fragment == null ? null : fragment.getChildFragmentManager();
    }
}
