/*
 * Shows up to four dropdowns of limit configurations, one for each command type, and passes the
 * user's picks to the host activity. newInstance stores the option list as an argument, onCreate
 * reads it back, and onCreateView builds each dropdown from it. Picks are kept in a map keyed by
 * command type, so each type contributes at most one option. The next button sends those picks to
 * the listener captured in onAttach.
 */
package com.selvomex.readyapp.ui.datapackageconfiguration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.utils.ui.NothingSelectedDropdownSpinnerAdapter;
import com.selvomex.readyapp.utils.ui.SpinnerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataConfigurationSelectionFragment extends Fragment {

    /**
     * Read in onCreate, which runs before onCreateView, so setupSpinner finds it already set.
     */
    public ArrayList<OrderCommandOption> configurationTypeFilter;
    private DataConfigurationSelectionListener listener;
    /**
     * Holds one entry per command type. Choosing an item replaces that type's entry, and choosing
     * the empty entry removes it.
     */
    private HashMap<String, OrderCommandOption> selectedConfigurations = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configurationTypeFilter = (ArrayList<OrderCommandOption>) getArguments().getSerializable("CONFIGURATION_TYPE_FILTER");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public static DataConfigurationSelectionFragment newInstance(ArrayList<OrderCommandOption> configurationTypes) {
        DataConfigurationSelectionFragment fragment = new DataConfigurationSelectionFragment();
        Bundle args = new Bundle();
        args.putSerializable("CONFIGURATION_TYPE_FILTER", configurationTypes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_data_configuration_selection, container, false);
        ((Button) v.findViewById(R.id.next_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy of the map's values is sent, so later spinner changes do not alter the
                // list the listener received.
                if (selectedConfigurations.size() > 0) {
                    listener.onConfigurationsSelected(new ArrayList<>(selectedConfigurations.values()));
                } else {
                    Toast.makeText(getContext(), R.string.you_must_select_a_configuration_to_continue, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Each string is matched exactly against every option's commandType.
        setupSpinner(v, R.id.data_leak_configuration_spinner, R.id.data_leak_configuration_text_view, "SetLeakLimit");
        setupSpinner(v, R.id.data_burst_configuration_spinner, R.id.data_burst_configuration_text_view, "SetBurstLimit");
        setupSpinner(v, R.id.data_temp_ambient_max_configuration_spinner, R.id.data_temp_ambient_max_configuration_text_view, "SetAmbientTempHighLimit");
        setupSpinner(v, R.id.data_temp_ambient_min_configuration_spinner, R.id.data_temp_ambient_min_configuration_text_view, "SetAmbientTempLowLimit");
        return v;
    }

    /**
     * Collects only the options whose commandType equals the given type. The adapter adds an empty
     * entry at index 0, which is why positions are shifted by one below.
     */
    public void setupSpinner(View v, int spinnerId, int tvId, final String commandType) {
        Spinner spinner = (Spinner) v.findViewById(spinnerId);
        TextView textView = (TextView) v.findViewById(tvId);
        final List<SpinnerItem> options = new ArrayList<>();
        for (OrderCommandOption type : configurationTypeFilter) {
            if (type.commandType.equals(commandType)) {
                options.add(new SpinnerItem(type.name, type));
            }
        }
        // With no matching option, the method returns before attaching an adapter or listener. The
        // spinner and label then keep their layout visibility, and that type cannot be picked.
        if (options.size() <= 0) return;

        NothingSelectedDropdownSpinnerAdapter spinnerAdapter = new NothingSelectedDropdownSpinnerAdapter(R.string.prompt_select_data_limit, options, getActivity());
        spinner.setPrompt(getString(R.string.prompt_select_data_limit));
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "nothing selected" entry
                if (position == 0) {
                    selectedConfigurations.remove(commandType);
                } else {
                    // For example, position 2 maps to options.get(1), the second matching option.
                    selectedConfigurations.put(commandType, (OrderCommandOption) options.get(position - 1).getValue());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        spinner.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DataConfigurationSelectionListener) {
            listener = (DataConfigurationSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement DataConfigurationSelectionListener");
        }
    }

    /**
     * Receives one option per picked command type. The only caller never sends an empty list.
     */
    public interface DataConfigurationSelectionListener {
        void onConfigurationsSelected(List<OrderCommandOption> selectedConfigurationTypes);
    }

}
