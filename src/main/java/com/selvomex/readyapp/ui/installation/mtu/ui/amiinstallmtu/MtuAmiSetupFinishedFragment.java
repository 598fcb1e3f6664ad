/*
 * Shows the outcome of an MTU AMI setup and passes the user's choice to the host activity.
 * newInstance stores a success flag and the applied settings in the arguments. onActivityCreated
 * reads them, formats a confirmation message from the settings, and binds an ActionViewModel that
 * reports three actions back to this fragment. Each action is forwarded to the host's
 * MtuAmiSetupFinishedListener: the first goes back to the start, the second finishes and the third
 * retries. onCreateView must have created the binding before onActivityCreated sets the view
 * model.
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
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.databinding.MtuAmiSetupFinishedBinding;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.settings.ActionViewModel;

import java.util.Locale;

public class MtuAmiSetupFinishedFragment extends Fragment implements ActionViewModel.ActionListener {

    /**
     * Set in onAttach and cleared in onDetach; the three action callbacks call through it.
     */
    private MtuAmiSetupFinishedListener listener;
    private MtuAmiSetupFinishedBinding binding;

    public interface MtuAmiSetupFinishedListener {
        void onDone();
        void onBackToStart();
        void onRetry();
    }

    /**
     * settings must not be null. That is only checked when onActivityCreated reads the arguments, not here.
     */
    public static MtuAmiSetupFinishedFragment newInstance(boolean success, ParcelableSettings settings) {
        MtuAmiSetupFinishedFragment fragment = new MtuAmiSetupFinishedFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SUCCESS, success);
        args.putParcelable(ARG_AMI, settings);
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

        // getBoolean returns false when the key is absent, so a bundle without the flag reads as a
        // failed setup.
        boolean success = args.getBoolean(ARG_SUCCESS);

        ParcelableSettings settings = args.getParcelable(ARG_AMI);
        if (settings == null) {
            throw new IllegalArgumentException("Missing configuration");
        }

        // The range bounds are cast to int before formatting, which drops any fraction: a bound of
        // 12.7 appears as "12". All four values fill the confirmation format as strings, in the
        // order label, description, minimum, maximum.
        String msg = String.format(
                Locale.getDefault(),
                getString(R.string.configuration_frequency_confirmation),
                settings.label,
                settings.description,
                String.valueOf((int)settings.minValue),
                String.valueOf((int)settings.maxValue));
        ActionViewModel viewModel = new ActionViewModel(this, success, msg);

        binding.setViewModel(viewModel);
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
        // The binding gets this fragment as its listener here, before the view model exists.
        binding = DataBindingUtil.inflate(inflater, R.layout.mtu_ami_setup_finished_fragment, container, false);
        binding.setListener(this);
        return binding.getRoot();
    }

    /**
     * First action maps to going back to the start, second to done, third to retry.
     */
    @Override
    public void onFirstAction() {
        listener.onBackToStart();
    }

    @Override
    public void onSecondAction() {
        listener.onDone();
    }

    @Override
    public void onThirdAction() {
        listener.onRetry();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MtuAmiSetupFinishedListener; any other context makes attaching
        // throw.
        if (context instanceof MtuAmiSetupFinishedListener) {
            listener = (MtuAmiSetupFinishedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IMTUAMISetupFinishedListener");
        }
    }

    /**
     * Argument keys written by newInstance and read in onActivityCreated.
     */
    private static final String ARG_SUCCESS = "success";
    private static final String ARG_AMI = "ami_conf";
}
