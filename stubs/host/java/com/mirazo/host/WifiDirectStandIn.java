package com.mirazo.host;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's Wi-Fi Direct radio, whose peer search Robolectric's own
 * ShadowWifiP2pManager (kept for connect, connection and group info) lacks, so that
 * discoverPeers would throw. The host uses it for every run (src/test/resources/
 * robolectric.properties). Discovery succeeds, requestPeers lists the phones in the air (PEERS,
 * which a test fills), stopping a search or a pending connection is accepted, and each phone
 * reports its name. It keeps the channels in the order the app opened them.
 */
@Implements(WifiP2pManager.class)
public class WifiDirectStandIn extends ShadowWifiP2pManager {
    public static final List<WifiP2pDevice> PEERS = new ArrayList<>();
    public static final List<WifiP2pManager.Channel> CHANNELS = new ArrayList<>();

    @Implementation
    @Override
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        WifiP2pManager.Channel channel = super.initialize(context, looper, listener);
        CHANNELS.add(channel);
        return channel;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Succeeds at once but finds nothing by itself and sends no peers-changed broadcast,
        // unlike a phone, so the app sees PEERS only when it calls requestPeers.
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList list = new WifiP2pDeviceList();
        for (WifiP2pDevice device : PEERS) {
            list.update(device);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
    }

    /** Each phone of the run is named after the order its channel was opened in. */
    @Implementation
    protected void requestDeviceInfo(WifiP2pManager.Channel channel, WifiP2pManager.DeviceInfoListener listener) {
        // Only the name is set here; the real call also fills in this device's status and other
        // fields.
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "Phone " + (CHANNELS.indexOf(channel) + 1);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDeviceInfoAvailable(device));
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        PEERS.clear();
        CHANNELS.clear();
    }

    private static void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }
}
