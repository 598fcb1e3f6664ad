/*
 * Shows the last screen of a meter installation: a message that the meter is configured for AMI,
 * plus two buttons. The primary button closes the activity and opens a device check for the
 * configured unit. The secondary button only closes the activity. newInstance and onCreate carry
 * the settings through the fragment arguments, so the unit is available when a button is tapped.
 */
package com.selvomex.readyapp.ui.installation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckActivity;

public class MeterInstallFinishedFragment extends Fragment {

    protected ParcelableSettings configuration;

    /**
     * A null configuration is rejected here, and onCreate checks the key again, so a fragment
     * built without newInstance also fails early.
     */
    public static MeterInstallFinishedFragment newInstance(ParcelableSettings configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Missing configuration");
        }

        MeterInstallFinishedFragment finishedFragment = new MeterInstallFinishedFragment();

        Bundle args = new Bundle();
        args.putParcelable("configuration", configuration);
        finishedFragment.setArguments(args);

        return finishedFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are kept when the fragment is recreated, so onCreate re-reads the settings
        // from them every time it runs.
        Bundle args = getArguments();

        if (args == null || !args.containsKey("configuration")) {
            throw new IllegalStateException("missing arguments");
        }

        configuration = args.getParcelable("configuration");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_install_meter_upload_finished, container, false);

        TextView finishedLabel = (TextView) layout.findViewById(R.id.finished_text_view);
        finishedLabel.setText(R.string.meter_is_now_configured_for_ami);

        Button primaryButton = (Button) layout.findViewById(R.id.primary_button);
        primaryButton.setText(R.string.check_readability);
        primaryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_check_readability, 0, 0, 0);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity returns null once the fragment is detached; a tap then does nothing.
                if (getActivity() != null) {
                    // finish only asks the activity to close, so the same activity can still build
                    // the intent and start DeviceCheckActivity in the next lines.
                    getActivity().finish();

                    Intent intent = new Intent(getActivity(), DeviceCheckActivity.class);
                    // The serial number handed to the device check is configuration.unit.
                    intent.putExtra("serial_number_extra", configuration.unit);
                    startActivity(intent);
                }
            }
        });

        Button secondaryButton = (Button) layout.findViewById(R.id.secondary_button);
        secondaryButton.setText(getString(R.string.done));
        secondaryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_meter_installation_finished, 0, 0, 0);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        return layout;
    }
}
