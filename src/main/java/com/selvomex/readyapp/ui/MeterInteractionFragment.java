/*
 * Shows which meter is being handled, with an optional gateway line, and a progress bar that the
 * host updates through setProgress. newInstance packs the serial number, address and gateway
 * address into the arguments, onCreate unpacks them, and onCreateView renders them. isSerialNumber
 * lets a caller check which meter this instance shows.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.util.TextUtils2;

public class MeterInteractionFragment extends Fragment
{
    private String serialNumber;
    private String address;
    private String gatewayAddress;
    private ProgressBar progressBar;

    public static MeterInteractionFragment newInstance(String serialNumber, String address, String gatewayAddress) {
        MeterInteractionFragment fragment = new MeterInteractionFragment();
        Bundle args = new Bundle();
        args.putString("SERIAL_NUMBER_EXTRA", serialNumber);
        args.putString("ADDRESS_EXTRA", address);
        args.putString("gateway_extra", gatewayAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must come from newInstance, since getArguments() is used without a null check.
        // Bundle.getString with a default also returns "" when null was stored, so the three
        // fields are never null after onCreate.
        serialNumber = getArguments().getString("SERIAL_NUMBER_EXTRA", "");
        address = getArguments().getString("ADDRESS_EXTRA", "");
        gatewayAddress = getArguments().getString("gateway_extra", "");
    }

    /**
     * Before onCreate, serialNumber is still null and equals would throw.
     */
    public boolean isSerialNumber(String serialNumber) {
        return this.serialNumber.equals(serialNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_meter_interaction, container, false);
        TextView meterInfoTextView = root.findViewById(R.id.meter_information);
        // Example: address "12" and serial "A7" give "12 - A7"; a blank address shows only "A7".
        String meterInfo = TextUtils2.isNullOrBlank(address) ? serialNumber : address + " - " + serialNumber;
        meterInfoTextView.setText(meterInfo);

        TextView gatewayInfoTextView = root.findViewById(R.id.gateway_information);
        if(TextUtils2.isNullOrBlank(gatewayAddress)) {
            gatewayInfoTextView.setVisibility(View.GONE);
        } else {
            gatewayInfoTextView.setText(String.format(getString(R.string.using_gateway_XXX), gatewayAddress));
        }

        progressBar = (ProgressBar)root.findViewById(R.id.progress_bar_read_meter);
        return root;
    }

    /**
     * progress is shown out of max. The call is ignored until the view is created.
     */
    public void setProgress(boolean isIndeterminate, int progress, int max) {
        if(progressBar != null) {
            progressBar.setIndeterminate(isIndeterminate);
            // setMax comes first because ProgressBar clamps progress to the current max; setting
            // progress 50 against an old max of 10 would store 10.
            progressBar.setMax(max);
            progressBar.setProgress(progress);
        }
    }
}
