package com.selvomex.readyapp.ui.devicecheck;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.model.DeviceType;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DeviceCheckSelectConnectionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeviceCheckSelectConnectionFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. The button handlers assume it is set.
     */
    private ConnectionTypeListener connectionListener;

    /**
     * Implemented by the host activity; onAttach throws if it is not.
     */
    public interface ConnectionTypeListener {
        void onConnectionTypeSelected(DeviceType connectionType);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DeviceCheckSelectConnectionFragment.
     */
    public static DeviceCheckSelectConnectionFragment newInstance() {
        return new DeviceCheckSelectConnectionFragment();
    }

    public DeviceCheckSelectConnectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        connectionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each button reports one DeviceType. The fragment keeps no selection of its own.
        View view = inflater.inflate(R.layout.fragment_device_check_select_connection, container, false);

        Button btnBto = view.findViewById(R.id.btn_use_bto);
        btnBto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionListener.onConnectionTypeSelected(DeviceType.BTO);
            }
        });
        Button btnBcu = view.findViewById(R.id.btn_use_bcu);
        btnBcu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionListener.onConnectionTypeSelected(DeviceType.BCU);
            }
        });
        Button btnButtons = view.findViewById(R.id.btn_use_buttons);
        btnButtons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionListener.onConnectionTypeSelected(DeviceType.BUTTONS);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof ConnectionTypeListener) {
            connectionListener = (ConnectionTypeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDeviceCheckSelectDeviceCheckInitiationTypeListener");
        }
    }
}
