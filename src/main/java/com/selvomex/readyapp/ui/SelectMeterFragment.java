/*
 * Hosts a MeterListFragment child and checks each meter it reports before forwarding the serial
 * number to the activity. onAttach requires the activity to implement OnSelectMeterListener, and
 * newInstance packs the options into arguments. onCreateView reads those options into
 * requiresEncryptionKey and enableGatewayFallback before adding the child list. onMeterSelected
 * then looks up the meter in meterRepository and either forwards the selection or shows a snackbar
 * about the missing encryption key.
 */
package com.selvomex.readyapp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import app.util.AppLog;

import java.util.ArrayList;

import javax.inject.Inject;

public class SelectMeterFragment extends Fragment implements MeterListFragment.MeterListListener
{
    @Inject MeterRepository meterRepository;

    private OnSelectMeterListener listener;
    private boolean requiresEncryptionKey;
    private boolean enableGatewayFallback;
    private View rootView;
    private Snackbar snackbar;

    public interface OnSelectMeterListener {
        void onMeterSelected(String serialNumber);
    }

    /**
     * The guard lets this run before any snackbar has been created.
     */
    private void dismissSnackbar() {
        if(snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /**
     * Dismisses any earlier snackbar first so at most one is visible; rootView must already be
     * inflated.
     */
    private void showEncryptionKeyMissing() {
        dismissSnackbar();
        snackbar = Snackbar.make(rootView, getString(R.string.encryption_key_not_found_for_meter_select_meter_with_valid_encryption_key), Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Same as the four-argument newInstance with gateway fallback disabled.
     */
    public static Fragment newInstance(boolean includeStockMeters, ArrayList<String> supportedMeterTypes, boolean requiresEncryptionKey) {
        return newInstance(includeStockMeters, supportedMeterTypes, requiresEncryptionKey, false);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getContext() != null) {
            ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);
        }
    }

    @Override
    public void onMeterSelected(String serialNumber) {
        // The serial number must resolve to a repository meter, since meter is dereferenced
        // without a null check.
        CachedMeter meter = meterRepository.getMeterBySerialNumber(serialNumber);
        boolean usesGateway = false;
        if(!TextUtils2.isNullOrBlank(meter.gatewaySerialNumber)) {
            usesGateway = true;
            AppLog.logTrace("SelectMeterFragment", "Selected meter uses a gateway");
        }
        /*
        1. No encryption key is required or the meter has an encryption key
        2. The meter uses a gateway
        3. Gateway fallback is enabled
        4. The repository lookup for the gateway is not blank

        If 1 or 2 + 3 + 4 is fulfilled, then the selection is ok
         */
        if(!requiresEncryptionKey || (!TextUtils2.isNullOrBlank(meter.encryptionKey) || (usesGateway && enableGatewayFallback && !TextUtils2.isNullOrBlank(meterRepository.getEncryptionKey(meter.gatewaySerialNumber))))) {
            // Example: a key is required and the meter's key is blank, but its gatewaySerialNumber
            // is set, fallback is on and the repository has a non-blank key for the gateway, so
            // the selection is forwarded. With fallback off, the same meter shows the snackbar.
            dismissSnackbar();
            // listener is set in onAttach and cleared in onDetach. It is not null-checked here.
            listener.onMeterSelected(serialNumber);
        } else {
            showEncryptionKeyMissing();
        }
    }

    @Override public void onCountChanged(int count) {

    }

    @Override public void onDetach() {
        super.onDetach();

        // Clearing drops the reference to the detached activity.
        listener = null;
    }

    public static Fragment newInstance(boolean includeStockMeters, ArrayList<String> supportedMeterTypes, boolean requiresEncryptionKey, boolean enableGatewayFallback) {
        Fragment fragment = new SelectMeterFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_stock_meters", includeStockMeters);
        if(supportedMeterTypes != null) {
            args.putStringArrayList("supported_meter_types", supportedMeterTypes);
        }
        args.putBoolean("requires_encryption_key", requiresEncryptionKey);
        args.putBoolean("enable_gateway_fallback", enableGatewayFallback);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_select_meter, container, false);
        TextView warning = (TextView) rootView.findViewById(R.id.two_way_meter_requirement);
        ArrayList<String> supportedMeterTypes = null;
        Bundle args = getArguments();
        // Without arguments the defaults are stock meters shown, key required, no fallback, and
        // the two-way warning left visible; with arguments the warning is hidden.
        boolean includeStockMeters = true;
        requiresEncryptionKey = true;
        enableGatewayFallback = false;
        if (args != null)
        {
            supportedMeterTypes = args.getStringArrayList("supported_meter_types");
            includeStockMeters = args.getBoolean("show_stock_meters", false);
            warning.setVisibility(View.GONE);
            requiresEncryptionKey = args.getBoolean("requires_encryption_key", true);
            enableGatewayFallback = args.getBoolean("enable_gateway_fallback", false);
        }


        // After recreation the child fragment manager restores the tagged list, so it is added
        // only when absent to avoid a second copy.
        if (getChildFragmentManager().findFragmentByTag("METER_LIST_FRAGMENT") == null)
        {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container,
                    MeterListFragment.newInstanceWithTypes(includeStockMeters, supportedMeterTypes),
                    "METER_LIST_FRAGMENT");
            ft.commit();
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Any host not implementing the interface fails at once with a RuntimeException.
        if (context instanceof OnSelectMeterListener)
        {
            listener = (OnSelectMeterListener) context;
        } else
        {
            throw new RuntimeException(context.toString()
                    + " must implement OnSelectMeterListener");
        }
    }
}
