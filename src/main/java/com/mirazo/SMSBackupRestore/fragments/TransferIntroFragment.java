/*
 * Shows the first transfer step and passes the user's send or receive choice to the activity
 * through ITransferIntroFragmentHolder. onResume decides on every return whether the location note
 * is needed, and tapping that note opens the location settings.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.location.LocationManagerCompat;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.WifiDirectHelper;

/**
 * First transfer step: the user picks whether this phone sends or receives. Before Android 13
 * Wi-Fi Direct finds other phones only with location services on, so a note leading to the
 * location settings is shown while they are off.
 */
public class TransferIntroFragment extends BaseFragment {

    /**
     * The transfer screen, told about the user's choice and about a completed pairing.
     */
    public interface ITransferIntroFragmentHolder {
        void onUserPickedSend();

        void onUserPickedReceive();

        void onPairedWithDevice(WifiDirectHelper wifiDirectHelper);
    }

    private TextView mLocationTextView;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transfer_intro, container, false);

        // The holder is cast at click time, so the activity must implement
        // ITransferIntroFragmentHolder or the click throws.
        view.findViewById(R.id.transfer_initial_send_button).setOnClickListener(v -> getHolder().onUserPickedSend());
        view.findViewById(R.id.transfer_initial_receive_button).setOnClickListener(v -> getHolder().onUserPickedReceive());

        mLocationTextView = view.findViewById(R.id.transfer_initial_location_textView);
        mLocationTextView.setOnClickListener(v -> {
            try {
                // A settings screen that fails to open is only logged.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception e) {
                LogHelper.logError(getContext(), "Could not open the location settings", e);
            }
        });

        return view;
    }

    /**
     * Checked on every resume, since the user may come back from the location settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        Context context = requireContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // On Android 12 with location off the note is shown; from Android 13 on it is hidden
        // whatever the location state. A missing LocationManager counts as location off.
        boolean locationNeeded = !SdkHelper.hasAndroid13()
                && (locationManager == null || !LocationManagerCompat.isLocationEnabled(locationManager));
        // The text is set on each resume, together with the visibility.
        mLocationTextView.setText(R.string.location_services_disabled);
        mLocationTextView.setVisibility(locationNeeded ? View.VISIBLE : View.GONE);
    }

    private ITransferIntroFragmentHolder getHolder() {
        return (ITransferIntroFragmentHolder) requireActivity();
    }
}
