/*
 * Shows a form view model filled with a meter serial number and an encoded output id from the
 * fragment arguments, and passes the user's answer to the host. The view model calls back onSubmit
 * with both values, which are forwarded to onOutputIdAccepted, or calls onCancel, which is
 * forwarded to onBackToStart. Both values are required: newInstance and onActivityCreated throw
 * when either one is missing.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.databinding.AmiInstallMtuBinding4;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ObservableFormViewModel;

import app.util.AppLog;

/**
 * Screen to confirm or override the encoded output id of a meter. The host Context must implement
 * SetupEncodedOutputIdListener, or onAttach throws.
 */
public class SetupEncodedOutputIdFragment extends Fragment implements ObservableFormViewModel.Listener {
    /**
     * Argument keys written by newInstance and read back in onActivityCreated.
     */
    private static final String ARGS_ENCODED_OUTPUT_ID = "args_encoded_output_id";
    private static final String ARGS_METER_SERIAL_NUMBER = "args_meter_serial_number";

    private static final String TAG = "SetupEncodedOutputIdFragment";

    private AmiInstallMtuBinding4 binding;
    /**
     * Host set in onAttach and cleared in onDetach; the callbacks dereference it, so they only
     * work while the fragment is attached.
     */
    private SetupEncodedOutputIdListener listener;

    public interface SetupEncodedOutputIdListener {
        void onBackToStart();

        void onOutputIdAccepted(String meterSerialNumber, String encodedOutputId);
    }

    /**
     * Rejects a null serial number or a null output id up front, so onActivityCreated finds both;
     * only null is checked, so an empty string passes.
     */
    public static Fragment newInstance(String meterSerialNumber, String encodedOutputId) {
        if (meterSerialNumber == null) {
            throw new IllegalArgumentException("Missing meter serial number");
        } else if (encodedOutputId != null) {
            Fragment fragment = new SetupEncodedOutputIdFragment();
            Bundle bundle = new Bundle();
            bundle.putString(ARGS_METER_SERIAL_NUMBER, meterSerialNumber);
            bundle.putString(ARGS_ENCODED_OUTPUT_ID, encodedOutputId);
            fragment.setArguments(bundle);
            return fragment;
        } else {
            throw new IllegalArgumentException("Missing encoded output id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.binding = (AmiInstallMtuBinding4) DataBindingUtil.inflate(layoutInflater, R.layout.mtu_setup_encoded_output_id_fragment, viewGroup, false);
        return this.binding.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SetupEncodedOutputIdListener) {
            this.listener = (SetupEncodedOutputIdListener) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement ISetupEncodedOutputIdListener");
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Bundle args = getArguments();
        if (args != null) {
            String encodedOutputId = args.getString(ARGS_ENCODED_OUTPUT_ID);
            // Each value is checked again here, and a missing one throws before any view model is
            // bound.
            if (encodedOutputId != null) {
                String meterSerialNumber = args.getString(ARGS_METER_SERIAL_NUMBER);
                if (meterSerialNumber != null) {
                    // The view model gets this fragment as its listener, which is how onSubmit and
                    // onCancel are reached.
                    this.binding.setViewModel(new ObservableFormViewModel(this, meterSerialNumber, encodedOutputId));
                } else {
                    throw new IllegalStateException("Missing meter serial number");
                }
            } else {
                throw new IllegalArgumentException("Missing encoded output id");
            }
        } else {
            throw new IllegalArgumentException("Missing arguments");
        }
    }

    @Override
    public void onSubmit(String meterSerialNumber, String encodedOutputId) {
        // Forwards the two values as the view model supplies them; the listener is null after
        // onDetach.
        AppLog.logDebug(TAG, "Overriding encoded output accepted");
        this.listener.onOutputIdAccepted(meterSerialNumber, encodedOutputId);
    }

    @Override
    public void onCancel() {
        // Cancelling sends the host back to its start screen instead of accepting an id.
        this.listener.onBackToStart();
    }

    @Override
    public void onDetach() {
        // Drops the host reference taken in onAttach.
        super.onDetach();
        this.listener = null;
    }
}
