/*
 * Drives one Wi-Fi Direct transfer session from pairing to teardown. registerReceiver must come
 * first, because every later step reacts to system broadcasts: peer changes are passed to the
 * consumer, and a formed group triggers onConnectionInfoAvailable. That method starts openSocket
 * on its own thread, which either accepts as group owner or retries connecting to the owner, then
 * publishes mSocket and posts onConnected. The caller then runs transferFiles off the UI thread,
 * and closeConnections ends the session. mClosing is shared by all threads: once closeConnections
 * sets it, errors caused by the teardown are not reported, so a helper serves one session only.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Pairs this phone with another over Wi-Fi Direct and opens one socket between them. The group
 * owner listens and the other phone connects to the owner's address, so either phone can be the
 * sender. transferFiles is the sending half of the wire format that tasks.FileReceiverTask reads:
 * the receiver writes its accept flag; the sender writes the transfer set id (UTF), the file
 * count (int), if above zero the total size (long), then per file its name (UTF), its size (long)
 * and its bytes; the receiver answers with an ack (UTF).
 * <p>
 * Events go to the current IWifiDirectConsumer on the UI thread.
 */
public class WifiDirectHelper {

    /**
     * Receives the helper's events on the UI thread.
     */
    public interface IWifiDirectConsumer {
        void onPeersAvailable(List<WifiP2pDevice> peers);

        void onThisDeviceChanged(String deviceName);

        /**
         * The socket to the other phone is open.
         */
        void onConnected(WifiDirectHelper wifiDirectHelper);

        void markTransferFailed(String reason, Intent resultIntent);
    }

    /**
     * Both phones use this fixed port: the owner binds it and the other phone connects to it.
     */
    private static final int PORT = 48235;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int ACCEPT_TIMEOUT_MS = 120000;
    /**
     * With a 5 s connect timeout and a 1 s pause, 20 attempts last at most about 20 × 6 = 120 s,
     * the same span that ACCEPT_TIMEOUT_MS gives the owner.
     */
    private static final int CONNECT_ATTEMPTS = 20;
    private static final long CONNECT_RETRY_DELAY_MS = 1000;
    private static final int BUFFER_SIZE = 8192;
    // Must match what FileReceiverTask writes once all files arrived.
    private static final String FILES_RECEIVED_ACK = "files_received_ack";

    /**
     * Every consumer callback is posted through this handler, so methods running on the socket or
     * transfer threads can report events.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final String mTransferSetId;
    private final WifiP2pManager mManager;
    private final WifiP2pManager.Channel mChannel;
    /**
     * Always an application context. updateConsumer can swap it, but it never holds an activity.
     */
    private Context mContext;
    /**
     * Posted callbacks copy this field into a local first, so a consumer swapped in between the
     * null check and the call cannot be skipped. A null consumer drops the event.
     */
    private IWifiDirectConsumer mConsumer;
    private BroadcastReceiver mReceiver;
    private boolean mReceiverRegistered;
    /**
     * Written by the socket thread and read by the transfer and UI threads, hence volatile.
     */
    private volatile Socket mSocket;
    private volatile ServerSocket mServerSocket;
    /**
     * Set by closeConnections and never cleared.
     */
    private volatile boolean mClosing;
    /**
     * Only read and written from main-looper callbacks, so it needs no volatile.
     */
    private boolean mSocketSetupStarted;
    /**
     * Set by connect on the phone that starts the pairing, and from the group info on the other
     * phone. It can still be null when the transfer starts.
     */
    private volatile String mRemoteDeviceName;

    /**
     * transferSetId is sent with the files; a receiving phone passes null.
     */
    public WifiDirectHelper(Context context, IWifiDirectConsumer consumer, String transferSetId) {
        mContext = context.getApplicationContext();
        mConsumer = consumer;
        mTransferSetId = transferSetId;
        mManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel's callbacks run on the main looper. The null listener means a lost channel
        // is not reported here.
        mChannel = mManager != null ? mManager.initialize(mContext, Looper.getMainLooper(), null) : null;
        if (mChannel == null) {
            LogHelper.logError(mContext, "Wi-Fi Direct is not available on this phone");
            // The failure is posted, so the consumer gets it only after the constructor has
            // returned.
            fail(mContext.getString(R.string.wifi_direct_not_available), null);
        }
    }

    /**
     * Hands the events to the screen that now shows the transfer.
     */
    public void updateConsumer(IWifiDirectConsumer consumer, Context context) {
        // A null consumer is accepted; events are then dropped until another consumer is set.
        mConsumer = consumer;
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    public String getRemoteDeviceName() {
        return mRemoteDeviceName;
    }

    /**
     * Null until the socket to the other phone is open.
     */
    public Socket getClientSocket() {
        return mSocket;
    }

    /**
     * Starts listening for the Wi-Fi Direct broadcasts. Calling it again while registered does
     * nothing.
     */
    public void registerReceiver() {
        // Without a channel, no receiver is registered, so no broadcast events arrive.
        if (mReceiverRegistered || mChannel == null) {
            return;
        }

        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBroadcast(intent);
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        ContextCompat.registerReceiver(mContext, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        mReceiverRegistered = true;

        // requestDeviceInfo needs Android 10. Before that, this phone's name arrives only through
        // the THIS_DEVICE_CHANGED broadcast.
        if (SdkHelper.hasAndroid10()) {
            try {
                mManager.requestDeviceInfo(mChannel, device -> {
                    if (device != null) {
                        notifyThisDeviceChanged(device.deviceName);
                    }
                });
            } catch (SecurityException e) {
                LogHelper.logError(mContext, "No permission to read this phone's Wi-Fi Direct name", e);
            }
        }
    }

    /**
     * Searching also makes this phone visible to the other phone.
     */
    public void discoverPeers() {
        if (mChannel == null) {
            return;
        }

        try {
            mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    LogHelper.logDebug("Wi-Fi Direct peer discovery started");
                }

                @Override
                public void onFailure(int reason) {
                    LogHelper.logWarn("Wi-Fi Direct peer discovery failed: " + reason);
                    // BUSY is only logged and not reported. Any other failure code sends the user
                    // to the Wi-Fi settings.
                    if (reason == WifiP2pManager.P2P_UNSUPPORTED) {
                        fail(mContext.getString(R.string.wifi_direct_not_available), null);
                    } else if (reason != WifiP2pManager.BUSY) {
                        fail(mContext.getString(R.string.transfer_make_sure_wifi_on),
                                new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }
            });
        } catch (SecurityException e) {
            LogHelper.logError(mContext, "No permission to search for Wi-Fi Direct peers", e);
            fail(mContext.getString(R.string.permission_required_operation, mContext.getString(R.string.app_name)),
                    Common.createSettingsIntent(mContext));
        }
    }

    /**
     * Asks to pair with the device. This phone prefers not to own the group, so the other phone
     * usually listens for the socket.
     */
    public void connect(WifiP2pDevice device) {
        if (mChannel == null) {
            return;
        }

        // Recorded before the request succeeds, so transferFiles can show the name even if no
        // group info is fetched.
        mRemoteDeviceName = device.deviceName;
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        // 0 is the lowest owner intent, giving the other phone the strongest claim to own the
        // group.
        config.groupOwnerIntent = 0;

        try {
            mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    LogHelper.logDebug("Wi-Fi Direct connection requested to " + device.deviceName);
                }

                @Override
                public void onFailure(int reason) {
                    LogHelper.logWarn("Wi-Fi Direct connection to " + device.deviceName + " failed: " + reason);
                    fail(mContext.getString(R.string.connection_failed), null);
                }
            });
        } catch (SecurityException e) {
            LogHelper.logError(mContext, "No permission to connect over Wi-Fi Direct", e);
            fail(mContext.getString(R.string.connection_failed), null);
        }
    }

    /**
     * Sends the files to the paired phone and waits for its acknowledgement. Blocks, so it must
     * not run on the UI thread. A refusal or failure is reported to the consumer and gives false.
     */
    public boolean transferFiles(List<BackupFile> backupFiles, ProgressDialogFragment progressDialogFragment) {
        // A local copy, because closeConnections can set mSocket to null on another thread during
        // the transfer.
        Socket socket = mSocket;
        if (socket == null) {
            fail(mContext.getString(R.string.transfer_connection_closed), null);
            return false;
        }

        String remoteName = mRemoteDeviceName != null ? mRemoteDeviceName : "";
        try {
            DataInputStream inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            if (progressDialogFragment != null) {
                progressDialogFragment.setIndeterminateProgress(
                        mContext.getString(R.string.preparing_transfer_to, remoteName));
            }

            // Blocks until the receiver decides. If the receiver closes the socket instead, the
            // read throws an EOFException, which the catch handles.
            if (!inputStream.readBoolean()) {
                LogHelper.logDebug("The receiving phone declined the transfer");
                fail(mContext.getString(R.string.operation_cancelled, mContext.getString(R.string.transfer)), null);
                return false;
            }

            // Sizes are read from storage, because a file just written may not know its size yet.
            BackupFileHelper fileHelper = BackupFileHelper.Instance();
            // All sizes are collected before anything is sent, because the total goes into the
            // header ahead of the first file.
            long[] sizes = new long[backupFiles.size()];
            long totalBytes = 0;
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = fileHelper.getFileSizeBytes(mContext, backupFiles.get(i).getFullPath());
                totalBytes += sizes[i];
            }

            // writeUTF cannot take null, so a receiving-side helper with no id sends an empty
            // string.
            outputStream.writeUTF(mTransferSetId != null ? mTransferSetId : "");
            outputStream.writeInt(backupFiles.size());
            // With zero files no total is written, and the sender goes straight to waiting for the
            // ack.
            if (!backupFiles.isEmpty()) {
                outputStream.writeLong(totalBytes);
            }

            // Progress is counted in kilobytes, as on the receiving side.
            if (progressDialogFragment != null) {
                // Example: 5,000,000 bytes give a maximum of 4882 KB. The int cast holds up to
                // about 2 TB in total.
                progressDialogFragment.resetProgress(mContext.getString(R.string.transferring_to_device, remoteName),
                        (int) (totalBytes / 1024L), ProgressDialogFragment.DEFAULT_NUMBER_FORMAT);
            }

            long totalBytesSent = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            for (int i = 0; i < sizes.length; i++) {
                BackupFile backupFile = backupFiles.get(i);
                LogHelper.logDebug("Sending " + backupFile.getFullPath() + ", size: " + sizes[i] + " bytes");
                outputStream.writeUTF(backupFile.getFileName());
                outputStream.writeLong(sizes[i]);

                // Exactly the announced number of bytes is sent, so the next header stays in step.
                long bytesLeft = sizes[i];
                // try-with-resources closes each file before the next header is written, even when
                // a read fails.
                try (InputStream fileStream = BackupFileHelper.createNormalInputStream(mContext, backupFile.getFullPath())) {
                    int bytesRead;
                    while (bytesLeft > 0
                            && (bytesRead = fileStream.read(buffer, 0, (int) Math.min(buffer.length, bytesLeft))) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        bytesLeft -= bytesRead;
                        totalBytesSent += bytesRead;
                        if (progressDialogFragment != null) {
                            progressDialogFragment.setProgressValue((int) (totalBytesSent / 1024L));
                        }
                    }
                }
                // A short file aborts the whole transfer through the catch below, because the
                // receiver would otherwise read the next header from file data.
                if (bytesLeft > 0) {
                    throw new IOException("File " + backupFile.getFullPath() + " ended " + bytesLeft + " bytes early");
                }
            }
            // Without this flush the last buffered bytes could stay in this phone. The receiver
            // would then wait for data while this side waits for the ack.
            outputStream.flush();

            String ack = inputStream.readUTF();
            LogHelper.logDebug("Transfer of " + backupFiles.size() + " files finished, receiver answered " + ack);
            if (!FILES_RECEIVED_ACK.equals(ack)) {
                fail(mContext.getString(R.string.transfer_connection_closed), null);
                return false;
            }
            return true;
        } catch (IOException e) {
            LogHelper.logError(mContext, "Transfer failed", e);
            // When closeConnections closes the socket, the blocked read throws. That teardown is
            // not reported as a failure.
            if (!mClosing) {
                fail(mContext.getString(R.string.transfer_connection_closed), null);
            }
            return false;
        }
    }

    /**
     * Closes the socket and stops listening. removeGroup also leaves the Wi-Fi Direct group, which
     * disconnects the other phone. Safe to call more than once.
     */
    public void closeConnections(boolean removeGroup) {
        // Set before closing, so the IOExceptions this close causes in the socket and transfer
        // threads are already recognized as teardown.
        mClosing = true;
        // Closing the socket and the server socket unblocks a pending read, connect or accept.
        closeQuietly(mSocket);
        mSocket = null;
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                LogHelper.logDebug("Could not close the server socket", e);
            }
            mServerSocket = null;
        }

        if (mReceiverRegistered) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                LogHelper.logDebug("Wi-Fi Direct receiver was not registered", e);
            }
            mReceiverRegistered = false;
        }

        if (mChannel != null) {
            try {
                // The null listeners mean the results of these requests are ignored.
                mManager.stopPeerDiscovery(mChannel, null);
                mManager.cancelConnect(mChannel, null);
                if (removeGroup) {
                    mManager.removeGroup(mChannel, null);
                }
            } catch (SecurityException e) {
                LogHelper.logDebug("Could not stop Wi-Fi Direct", e);
            }
        }
    }

    private void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra counts as disabled.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
            if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED && !mClosing) {
                fail(mContext.getString(R.string.wifi_disabled), new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            try {
                mManager.requestPeers(mChannel, peers -> {
                    // Copied into a list because the consumer takes a List.
                    List<WifiP2pDevice> devices = new ArrayList<>(peers.getDeviceList());
                    IWifiDirectConsumer consumer = mConsumer;
                    if (consumer != null) {
                        consumer.onPeersAvailable(devices);
                    }
                });
            } catch (SecurityException e) {
                LogHelper.logError(mContext, "No permission to list Wi-Fi Direct peers", e);
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            mManager.requestConnectionInfo(mChannel, this::onConnectionInfoAvailable);
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            if (device != null) {
                notifyThisDeviceChanged(device.deviceName);
            }
        }
    }

    /**
     * A formed group opens the socket once. A group that goes away after that ends the transfer.
     */
    private void onConnectionInfoAvailable(WifiP2pInfo info) {
        // After the socket setup has started, a group that is missing or not formed counts as a
        // lost connection. Before that, the broadcast is ignored.
        if (info == null || !info.groupFormed) {
            if (mSocketSetupStarted && !mClosing) {
                fail(mContext.getString(R.string.wifi_connectivity_lost), null);
            }
            return;
        }

        // The socket is opened at most once per helper, even if the group forms again.
        if (mSocketSetupStarted) {
            return;
        }
        mSocketSetupStarted = true;

        // The phone that did not start the pairing learns the other's name from the group.
        if (mRemoteDeviceName == null) {
            try {
                // The name arrives later on the main looper and can come after onConnected.
                mManager.requestGroupInfo(mChannel, group -> mRemoteDeviceName = getOtherDeviceName(group, info.isGroupOwner));
            } catch (SecurityException e) {
                LogHelper.logError(mContext, "No permission to read the Wi-Fi Direct group", e);
            }
        }

        // accept and connect block, so they run on their own thread and not on the main looper.
        new Thread(() -> openSocket(info), "wifiDirectSocket").start();
    }

    private void openSocket(WifiP2pInfo info) {
        try {
            Socket socket;
            if (info.isGroupOwner) {
                ServerSocket serverSocket = new ServerSocket();
                // Lets a new server socket bind the port while an earlier connection on it is
                // still closing.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(PORT));
                // After two minutes with no connection, accept throws SocketTimeoutException,
                // which is reported as a failed connection.
                serverSocket.setSoTimeout(ACCEPT_TIMEOUT_MS);
                mServerSocket = serverSocket;
                LogHelper.logDebug("Waiting for the other phone to open the socket");
                socket = serverSocket.accept();
                // Only one phone is accepted; the listener closes right after.
                serverSocket.close();
                mServerSocket = null;
            } else {
                socket = connectToGroupOwner(info);
            }

            // closeConnections may have run while this thread was connecting. The new socket is
            // then closed and never published.
            if (mClosing) {
                closeQuietly(socket);
                return;
            }

            mSocket = socket;
            LogHelper.logDebug("Socket to the other phone is open");
            // mClosing is checked again on the UI thread, because closing can happen between the
            // post and its run.
            mUiHandler.post(() -> {
                IWifiDirectConsumer consumer = mConsumer;
                if (consumer != null && !mClosing) {
                    consumer.onConnected(this);
                }
            });
        } catch (IOException e) {
            LogHelper.logError(mContext, "Could not open the socket to the other phone", e);
            if (!mClosing) {
                fail(mContext.getString(R.string.connection_failed), null);
            }
        }
    }

    /**
     * The owner may not listen yet when the group forms, so the connection is retried.
     */
    private Socket connectToGroupOwner(WifiP2pInfo info) throws IOException {
        IOException lastException = null;
        // The loop stops early once closing starts.
        for (int attempt = 0; attempt < CONNECT_ATTEMPTS && !mClosing; attempt++) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(info.groupOwnerAddress, PORT), CONNECT_TIMEOUT_MS);
                return socket;
            } catch (IOException e) {
                lastException = e;
                closeQuietly(socket);
                try {
                    Thread.sleep(CONNECT_RETRY_DELAY_MS);
                } catch (InterruptedException interruptedException) {
                    // Restores the interrupt flag and gives up, so the last connect error is
                    // thrown.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // lastException is null only when no attempt ran, that is, when mClosing was already set
        // before the first one.
        throw lastException != null ? lastException : new IOException("Connection to the group owner was cancelled");
    }

    private static String getOtherDeviceName(WifiP2pGroup group, boolean isGroupOwner) {
        if (group == null) {
            return null;
        }
        // The non-owner's peer is the owner. The owner takes the first device in its client list.
        if (!isGroupOwner) {
            return group.getOwner() != null ? group.getOwner().deviceName : null;
        }
        for (WifiP2pDevice client : group.getClientList()) {
            return client.deviceName;
        }
        return null;
    }

    private void notifyThisDeviceChanged(String deviceName) {
        mUiHandler.post(() -> {
            IWifiDirectConsumer consumer = mConsumer;
            if (consumer != null) {
                consumer.onThisDeviceChanged(deviceName);
            }
        });
    }

    private void fail(String reason, Intent resultIntent) {
        mUiHandler.post(() -> {
            IWifiDirectConsumer consumer = mConsumer;
            if (consumer != null) {
                consumer.markTransferFailed(reason, resultIntent);
            }
        });
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LogHelper.logDebug("Could not close the socket", e);
            }
        }
    }
}
