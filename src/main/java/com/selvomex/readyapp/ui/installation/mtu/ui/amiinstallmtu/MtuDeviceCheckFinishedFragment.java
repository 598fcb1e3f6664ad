/*
 * Shows the result of an MTU device check. On success it lists the device's collectors; on failure
 * it shows an error text. The success factory stores the device data with the flag true, and the
 * error factory stores an error enum name with the flag false. onActivityCreated picks the info
 * text from those arguments, fills the collectors list in the success case, and binds a
 * ConfigGroupViewModel that calls back into this fragment. Its edit and delete callbacks are
 * forwarded to the host as retry and next step.
 */
package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.databinding.MtuDeviceCheckFinishedBinding;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.model.DeviceData;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.data.CollectorsAdapter;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ConfigGroupViewModel;
import com.selvomex.readyapp.ui.syncerrors.MeterErrorMessages;

public class MtuDeviceCheckFinishedFragment extends Fragment implements ConfigGroupViewModel.ConfigGroupListener {

    private MtuDeviceCheckFinishedListener listener;
    private ListView collectorsList;
    /**
     * Created in onCreateView; onActivityCreated needs it to bind the view model.
     */
    private MtuDeviceCheckFinishedBinding binding;

    public interface MtuDeviceCheckFinishedListener {
        void onRetry();
        void onNextStep();
    }

    /**
     * Rejects null device data up front, so a success instance always carries the data
     * onActivityCreated requires.
     */
    public static MtuDeviceCheckFinishedFragment newInstance(DeviceData deviceData) {
        if (deviceData == null) {
            throw new IllegalArgumentException("Missing device data");
        }

        MtuDeviceCheckFinishedFragment fragment = new MtuDeviceCheckFinishedFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SUCCESS, true);
        args.putParcelable(ARG_DEVICE, deviceData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The error is stored by enum name and turned back with valueOf in onActivityCreated, so renaming a constant
     * breaks arguments already saved.
     */
    public static MtuDeviceCheckFinishedFragment newErrorInstance(DeviceCheckError deviceCheckError) {
        if (deviceCheckError == null) {
            throw new IllegalArgumentException("Missing deviceCheckError");
        }

        MtuDeviceCheckFinishedFragment fragment = new MtuDeviceCheckFinishedFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SUCCESS, false);
        args.putString(ARG_ERROR, deviceCheckError.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Missing arguments");
        }

        boolean success = args.getBoolean(ARG_SUCCESS);
        // Only success instances store device data, so on failure deviceData is null here and is
        // not required.
        DeviceData deviceData = args.getParcelable(ARG_DEVICE);
        if (success && deviceData == null) {
            throw new IllegalArgumentException("Missing DeviceData");
        }

        String infoText;
        // A failure with a stored error and an attached context gets that error's message. A
        // failure without the error key or without a context gets the generic unknown-error text.
        // Because !success is tested first, the null deviceData of a failure is never
        // dereferenced. A success whose collectors are null also shows the unknown-error text and
        // leaves the list empty.
        if (!success && args.containsKey(ARG_ERROR) && getContext() != null) {
            DeviceCheckError deviceCheckError = DeviceCheckError.valueOf(args.getString(ARG_ERROR));
            infoText = MeterErrorMessages.getErrorMessage(getContext(), deviceCheckError);
        } else if (!success || deviceData.collectors == null) {
            infoText = getString(R.string.error_unknown);
        } else {
            // The adapter receives the activity, the collectors and the dBm unit string.
            CollectorsAdapter adapter = new CollectorsAdapter(getActivity(), deviceData.collectors, getString(R.string.dbm));
            collectorsList.setAdapter(adapter);
            infoText = getString(R.string.the_device_can_be_read);
        }

        // deviceData is passed as is, null in the failure case.
        ConfigGroupViewModel configGroupViewModel = new ConfigGroupViewModel(this, success, infoText, deviceData);
        binding.setViewModel(configGroupViewModel);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        binding = DataBindingUtil.inflate(inflater, R.layout.mtu_device_check_finished_fragment, container, false);
        binding.setListener(this);
        View layout = binding.getRoot();
        // collectorsList is assigned here, and onActivityCreated relies on it when filling the list.
        collectorsList = (ListView) layout.findViewById(R.id.collectors_list_view);
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MtuDeviceCheckFinishedListener; any other context makes
        // attaching throw.
        if (context instanceof MtuDeviceCheckFinishedListener) {
            listener = (MtuDeviceCheckFinishedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IMTUDeviceCheckFinishedListener");
        }
    }

    /**
     * The view model's edit request means retry here, and its delete request means moving on to
     * the next step.
     */
    @Override
    public void onEditRequested() {
        listener.onRetry();
    }

    @Override
    public void onDeleteRequested() {
        listener.onNextStep();
    }

    /**
     * Keys are written by the two factories and read in onActivityCreated; ARG_DEVICE appears only
     * in success instances and ARG_ERROR only in error instances.
     */
    private static final String ARG_SUCCESS = "success";
    private static final String ARG_DEVICE = "device_data";
    private static final String ARG_ERROR = "device_error";
}
