package com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.databinding.MtuBindingBase;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuDetails;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.MtuSummaryViewModel;

/**
 * Final step of MTU setup. It binds a summary view model and forwards that model's callbacks to
 * the host, which must implement MtuSetupFinishedListener.
 */
public class MtuSetupFinishedFragment extends Fragment implements MtuSummaryViewModel.Listener{
    private MtuSetupFinishedListener listener;
    private MtuBindingBase binding;

    /**
     * Interactions with this fragment.
     */
    public interface MtuSetupFinishedListener {
        /**
         * When set up is done
         */
        void onSetupFinished();

        /**
         * When set up should be retried
         */
        void onRetry();

        /**
         * When user pushes back
         */
        void onBackToStart();
    }

    public static MtuSetupFinishedFragment newInstance(MtuDetails reading, boolean linkedCmd) {
        MtuSetupFinishedFragment fragment =  new MtuSetupFinishedFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onActivityCreated. linkedCmd is stored as the flag that
        // hides the AMI configure action.
        args.putParcelable("mtu_reading", reading);
        args.putBoolean("hide_ami_setup", linkedCmd);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Fails fast instead of binding a model with no reading.
        if (args == null) {
            throw new IllegalArgumentException("Missing arguments");
        }
        MtuDetails mtuDetails = args.getParcelable("mtu_reading");
        if (mtuDetails == null) {
            throw new IllegalArgumentException("Missing mtu reading");
        }

        boolean hideConfigureAmiAction = args.getBoolean("hide_ami_setup", false);
        binding.setMeterItem(new MtuSummaryViewModel(this, mtuDetails, hideConfigureAmiAction));
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        binding = DataBindingUtil.inflate(inflater, R.layout.mtu_setup_finished_fragment, container, false);
        return binding.getRoot();
    }


    @Override
    public void onEdit() {
        // listener is null after onDetach(), so these callbacks fail if they fire outside the attached
        // period.
        listener.onRetry();
    }

    @Override
    public void onBack() {
        listener.onBackToStart();
    }

    /**
     * Set the listener to the calling parent.
     * @param context the parent
     * @throws RuntimeException RuntimeException if parent fails to implement IMTUSetupFinishedListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws immediately.
        if (context instanceof MtuSetupFinishedListener) {
            listener = (MtuSetupFinishedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IMTUSetupFinishedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRetry() {
        listener.onSetupFinished();
    }
}
