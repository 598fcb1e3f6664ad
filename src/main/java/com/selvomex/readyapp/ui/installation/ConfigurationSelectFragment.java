/*
 * Lets the user pick one configuration option from a spinner and reports the chosen settings to
 * the hosting activity. newInstance packs the option list and a settings object into the
 * arguments, and onCreate unpacks them. populateSpinner sorts the options by name and shows them
 * behind a prompt row. Choosing a row writes the option's name, id and a battery-warranty flag
 * into the shared settings object. The OK button passes that object to the listener taken from the
 * host in onAttach, or shows a toast while no label is set.
 */
package com.selvomex.readyapp.ui.installation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.utils.ui.NothingSelectedSpinnerAdapter;
import com.selvomex.readyapp.utils.ui.SpinnerItem;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;

public class ConfigurationSelectFragment extends Fragment {

    @Inject
    PersistenceManager repository;

    public ArrayList<OrderCommandOption> options;
    protected ParcelableSettings configuration;

    public interface OnConfigurationSelectedListener {
        void onConfigurationSelected(ParcelableSettings configuration);
    }

    public OnConfigurationSelectedListener listener;

    public static final String CONFIGURATION_TYPE_FILTER_KEY = "CONFIGURATION_TYPE_FILTER";
    public static final String CONFIGURATION_MODEL_KEY = "CONFIGURATION_MODEL";

    public static ConfigurationSelectFragment newInstance(ArrayList<OrderCommandOption> options, ParcelableSettings configuration) {
        // The object returned is a SelectAmiConfigurationFragment, so any method that subclass
        // overrides takes effect instead of the one here.
        ConfigurationSelectFragment fragment = new SelectAmiConfigurationFragment();

        Bundle args = new Bundle();
        args.putSerializable(CONFIGURATION_TYPE_FILTER_KEY, options);
        args.putParcelable(CONFIGURATION_MODEL_KEY, configuration);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dependencies are injected right after super.onCreate, before the arguments are read.
        super.onCreate(savedInstanceState);
        ((App) requireContext().getApplicationContext()).getAppDatabase().inject(this);

        Bundle args = getArguments();
        // Both keys are required; a fragment created without newInstance fails here with
        // IllegalArgumentException.
        if (args == null || !args.containsKey(CONFIGURATION_TYPE_FILTER_KEY) || !args.containsKey(CONFIGURATION_MODEL_KEY)) {
            throw new IllegalArgumentException("Missing arguments");
        }

        // Unchecked cast: the value is expected to be the ArrayList that newInstance stored.
        options = (ArrayList<OrderCommandOption>) args.getSerializable(CONFIGURATION_TYPE_FILTER_KEY);
        configuration = args.getParcelable(CONFIGURATION_MODEL_KEY);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the OK button no longer holds the detached host; onAttach sets it again.
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_install_meter_select_configuration, container, false);

        Button okButton = (Button) layout.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null label means an option was chosen, either in onItemSelected or already
                // present in the settings passed to newInstance.
                if (configuration.label != null) {
                    listener.onConfigurationSelected(configuration);
                } else {
                    Toast.makeText(requireContext(), R.string.you_must_select_a_configuration_to_continue, Toast.LENGTH_SHORT).show();
                }
            }
        });

        populateSpinner(layout, options);
        return layout;
    }

    public void populateSpinner(View layout, ArrayList<OrderCommandOption> options) {
        Spinner spinner = (Spinner) layout.findViewById(R.id.configuration_file_spinner);
        List<SpinnerItem> spinnerItems = new ArrayList<>();
        // Sorts in place. Because onCreateView passes the options field, the fragment's own list
        // is reordered by name; for example "B", "A" becomes "A", "B".
        Collections.sort(options, new Comparator<OrderCommandOption>() {
            @Override
            public int compare(OrderCommandOption option1, OrderCommandOption option2) {
                return option1.name.compareTo(option2.name);
            }
        });
        for (OrderCommandOption option : options) {
            SpinnerItem item = new SpinnerItem(option.name, option);
            spinnerItems.add(item);
        }

        // The adapter puts a prompt row at position 0, so option i appears at position i + 1.
        // onItemSelected and the single-option preselect below both rely on that offset.
        NothingSelectedSpinnerAdapter spinnerAdapter = new NothingSelectedSpinnerAdapter(R.string.prompt_select_configuration, spinnerItems, getActivity());

        spinner.setPrompt(getString(R.string.prompt_select_configuration));
        spinner.setAdapter(spinnerAdapter);

        if (configuration.label != null) {
            // Restores an earlier choice by finding the row whose label matches the stored
            // configuration.label.
            spinner.setSelection(spinnerAdapter.getPositionOf(configuration.label));
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                if (position == 0) {
                    // prompt selected, do nothing
                } else {

                    // Each SpinnerItem wraps the OrderCommandOption it was built from in this
                    // method, so its value is cast back to that type.
                    Object value = ((SpinnerItem) parentView.getSelectedItem()).getValue();
                    OrderCommandOption parsedOption = (OrderCommandOption) value;

                    // Update model
                    configuration.label = parsedOption.name;
                    configuration.priority = parsedOption.getId();
                    Gson jsonDeserializer = new Gson();
                    // presentationArgs is parsed as JSON into a Properties map, for example
                    // {"LossOfBatteryWarranty":"true"}.
                    Properties properties = jsonDeserializer.fromJson(parsedOption.presentationArgs, Properties.class);

                    // The hook runs after label and priority are set but before active is updated.
                    onTopicSelected(parsedOption.topic);

                    if (properties.getProperty("LossOfBatteryWarranty") != null) {
                        // Only the exact string "true" sets active to true. "TRUE", "false" or any
                        // other value gives false, as does a missing key.
                        configuration.active = properties.getProperty("LossOfBatteryWarranty").equals("true");
                    } else {
                        configuration.active = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // Never forced to select
            }
        });

        // Pre-select the configuration option if there is only a single option
        if (configuration.label == null && spinnerItems.size() == 1) {
            // Position 1 is the only option once the prompt row is counted. This is skipped when a
            // label was already restored above.
            spinner.setSelection(1);
        }
    }

    /**
     * Empty hook for subclasses, called with the chosen option's topic on every selection other
     * than the prompt.
     */
    public void onTopicSelected(String topic) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnConfigurationSelectedListener; any other context fails the
        // attach with a RuntimeException.
        if (context instanceof ConfigurationSelectFragment.OnConfigurationSelectedListener) {
            listener = (ConfigurationSelectFragment.OnConfigurationSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement AmiAmrConfigurationModelListener and OnInstallMeterConfigurationListener");
        }
    }
}
