/*
 * Shows a two-button screen where the user picks either a single meter or a group, and passes that
 * choice to the host activity. The host is captured as the listener in onAttach, which throws if
 * the host does not implement the nested interface. The reference is dropped again in onDetach.
 */
package com.selvomex.readyapp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;

public class SelectMeterOrGroupFragment extends Fragment {

    private SelectMeterOrGroupListener listener;

    public static SelectMeterOrGroupFragment newInstance() {
        return new SelectMeterOrGroupFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each button calls straight into the listener captured in onAttach. The fragment keeps no
        // state of its own about which choice was made.
        View v = inflater.inflate(R.layout.fragment_data_configuration_select_meter_or_group, container, false);

        ((Button) v.findViewById(R.id.single_meter_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSingleMeterSelected();
            }
        });

        ((Button) v.findViewById(R.id.group_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGroupSelected();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SelectMeterOrGroupListener) {
            listener = (SelectMeterOrGroupListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement DataConfigurationSelectMeterOrGroupListener");
        }
    }

    /**
     * Callbacks the host activity must implement, one for each button.
     */
    public interface SelectMeterOrGroupListener {
        public void onSingleMeterSelected();
        public void onGroupSelected();
    }
}
