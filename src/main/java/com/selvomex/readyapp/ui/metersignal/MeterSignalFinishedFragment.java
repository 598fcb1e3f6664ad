/*
 * Final screen of the signal flow, whose OK button closes the hosting activity and ends the flow.
 */
package com.selvomex.readyapp.ui.metersignal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;

public class MeterSignalFinishedFragment extends Fragment {

    public static MeterSignalFinishedFragment newInstance() {
        return new MeterSignalFinishedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_meter_signal_finished, container, false);
        Button okButton = view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity() returns null once the fragment is detached, so a late click is
                // ignored instead of throwing.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        return view;
    }
}
