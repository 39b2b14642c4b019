/*
 * Runs the pairing on the sending side. The helper created in onCreate searches for peers and
 * reports them through onPeersAvailable, which refills the list the adapter shows. Tapping a row
 * shows a cancellable progress dialog and asks the helper to connect; onConnected then marks the
 * pairing and passes the helper to the activity. The mPaired flag decides whether onDestroy may
 * close the helper.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.DialogInterface;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.utilities.WifiDirectHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sending step: lists the phones found over Wi-Fi Direct and pairs with the one the user taps.
 * Once the socket to it is open, the paired helper is handed to the transfer screen, which goes
 * on to the file selection. The fragment is retained, so the search survives a rotation.
 */
public class TransferSendFragment extends TransferFragment {
    private static final String TAG_CONNECTING_PROGRESS_DIALOG = "connecting_progress_dialog";

    private WifiDirectHelper mWifiDirectHelper;
    /**
     * Final because the adapter is built on this same list object, so it is always refilled in
     * place and the adapter is notified.
     */
    private final List<WifiP2pDevice> mPeers = new ArrayList<>();
    private String mThisDeviceName;
    /**
     * Set in onConnected before the helper is handed on, so onDestroy leaves the handed-over
     * connection open.
     */
    private boolean mPaired;
    private ArrayAdapter<WifiP2pDevice> mPeersAdapter;
    private TextView mThisPhoneTextView;
    private TextView mHeadingTextView;
    private View mProgressBar;
    private View mDivider;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the helper and the found peers across rotation; only the views are rebuilt.
        setRetainInstance(true);

        if (mWifiDirectHelper == null) {
            // Created only on the first creation of the retained instance, and given the holder's
            // transfer set id.
            mWifiDirectHelper = new WifiDirectHelper(requireContext(), this,
                    getTransferFragmentHolder().getTransferSetId());
            mWifiDirectHelper.registerReceiver();
            initializeStep();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transfer_send_layout, container, false);

        mThisPhoneTextView = view.findViewById(R.id.transfer_send_this_phone_textView);
        mHeadingTextView = view.findViewById(R.id.transfer_send_receiver_list_heading_textView);
        mProgressBar = view.findViewById(R.id.transfer_send_progressBar);
        mDivider = view.findViewById(R.id.transfer_send_listView_divider);

        mPeersAdapter = new ArrayAdapter<WifiP2pDevice>(requireContext(), R.layout.transfer_device_list_row,
                R.id.device_list_row_name_textView, mPeers) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.device_list_row_name_textView))
                        .setText(getItem(position).deviceName);
                return row;
            }
        };
        ListView listView = view.findViewById(R.id.transfer_send_receiver_listView);
        listView.setAdapter(mPeersAdapter);
        // Row positions map straight to mPeers, the adapter's backing list.
        listView.setOnItemClickListener((parent, row, position, id) -> pairWith(mPeers.get(position)));

        updateDisplay();
        return view;
    }

    /**
     * Leaving this step before pairing ends the search. After pairing the helper belongs to the
     * file selection step, which closes it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWifiDirectHelper != null && !mPaired) {
            mWifiDirectHelper.closeConnections(true);
        }
    }

    @Override
    public void onPeersAvailable(List<WifiP2pDevice> peers) {
        // Each report replaces the whole list, so the rows always match the latest report.
        mPeers.clear();
        mPeers.addAll(peers);
        updateDisplay();
    }

    @Override
    public void onThisDeviceChanged(String deviceName) {
        mThisDeviceName = deviceName;
        updateDisplay();
    }

    @Override
    public void onConnected(WifiDirectHelper wifiDirectHelper) {
        // Set first so that onDestroy, whenever it runs after the handover, leaves the helper open
        // for the next step.
        mPaired = true;
        // Closes the connecting dialog that pairWith opened.
        dismissTransferProgressDialogFragment();
        ((TransferIntroFragment.ITransferIntroFragmentHolder) requireActivity()).onPairedWithDevice(wifiDirectHelper);
    }

    /**
     * Cancelling the pairing ends the transfer.
     */
    @Override
    public void onDialogCancel(String tag, DialogInterface dialog) {
        if (TAG_CONNECTING_PROGRESS_DIALOG.equals(tag)) {
            mWifiDirectHelper.closeConnections(true);
            requireActivity().finish();
        } else {
            super.onDialogCancel(tag, dialog);
        }
    }

    @Override
    protected void initializeStep() {
        mWifiDirectHelper.discoverPeers();
    }

    private void pairWith(WifiP2pDevice device) {
        // The dialog opens before connect, so the user can cancel while pairing is in progress; a
        // cancel goes to onDialogCancel, and success dismisses the dialog in onConnected.
        showTransferProgressDialogFragment(new ProgressDialogFragment.Builder(requireContext())
                .setMessage(getString(R.string.preparing_transfer_to, device.deviceName))
                .setShowCancelButton(true)
                .setConfirmCancel(false)
                .build(), TAG_CONNECTING_PROGRESS_DIALOG);
        mWifiDirectHelper.connect(device);
    }

    private void updateDisplay() {
        // Null until onCreateView runs; peer and name reports that arrive earlier are shown once
        // the view exists.
        if (mPeersAdapter == null) {
            return;
        }

        mPeersAdapter.notifyDataSetChanged();
        if (mThisDeviceName != null) {
            mThisPhoneTextView.setText(getString(R.string.this_phone, mThisDeviceName));
        }

        // The progress bar shows that the search goes on while no phone was found.
        boolean found = !mPeers.isEmpty();
        // For example, with no peers the heading asks to open the transfer on both phones, the
        // spinner shows and the divider hides; with one peer the heading asks to pick a phone, the
        // spinner hides and the divider shows.
        mHeadingTextView.setText(found ? R.string.select_phone_to_pair_with : R.string.open_transfer_both_devices);
        mProgressBar.setVisibility(found ? View.GONE : View.VISIBLE);
        mDivider.setVisibility(found ? View.VISIBLE : View.GONE);
    }
}
