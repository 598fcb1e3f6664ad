/*
 * Shows a confirmation step with a prompt, a confirmation text, a bottom text, an optional
 * battery-warranty notice, and accept and previous buttons. newInstance packs the texts and the
 * flag into the fragment arguments, onCreate reads them back, and onCreateView places them on the
 * inflated layout. Button clicks are forwarded to the host, which onAttach requires to implement
 * ConfirmConfigurationListener; onDetach drops that reference.
 */
package com.selvomex.readyapp.ui.installation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;

public class ConfirmConfigurationFragment extends Fragment {

    private String promptText;
    private String confirmText;
    private String bottomText;
    private boolean batteryWarrantyFlag;

    /**
     * The contract the host activity implements to receive the two button clicks.
     */
    public interface ConfirmConfigurationListener {
        void onPreviousClicked();
        void onAcceptClicked();
    }

    /**
     * Set in onAttach and cleared in onDetach. The click handlers call it without a null check, so
     * they rely on the fragment still being attached.
     */
    private ConfirmConfigurationListener listener;

    // Reads the texts and the battery warranty flag from the fragment arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must have been set, normally through newInstance; otherwise getArguments()
        // returns null and this call throws. Any missing key falls back to an empty string, or to
        // false for the flag.
        promptText = getArguments().getString("PROMPT_TEXT", "");

        confirmText = getArguments().getString("CONFIRM_TEXT", "");

        bottomText = getArguments().getString("BOTTOM_TEXT", "");

        batteryWarrantyFlag = getArguments().getBoolean("BATTERY_WARRANTY_FLAG", false);
    }

    // Releases the listener
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Building the fragment through this factory stores the values as arguments, so the framework
     * keeps them when it recreates the fragment.
     */
    public static ConfirmConfigurationFragment newInstance(String promptText, String confirmText, String bottomText,
                                                           boolean batteryWarrantyFlag) {
        ConfirmConfigurationFragment result = new ConfirmConfigurationFragment();

        Bundle args = new Bundle();
        args.putString("PROMPT_TEXT", promptText);
        args.putString("CONFIRM_TEXT", confirmText);
        args.putString("BOTTOM_TEXT", bottomText);
        args.putBoolean("BATTERY_WARRANTY_FLAG", batteryWarrantyFlag);

        result.setArguments(args);

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_install_meter_confirm_configuration, container, false);

        final TextView promptTextView = (TextView) result.findViewById(R.id.prompt_text_view);
        promptTextView.setText(promptText);

        LinearLayout batteryWarrantyLostView = (LinearLayout) result.findViewById(R.id.battery_warranty_lost_view);
        // GONE takes the notice out of the layout entirely, so no empty space is left when the
        // flag is false.
        batteryWarrantyLostView.setVisibility(batteryWarrantyFlag ? View.VISIBLE : View.GONE);

        final TextView confirmTextView = (TextView) result.findViewById(R.id.confirm_configuration_text_view);
        confirmTextView.setText(confirmText);

        final TextView bottomTextView = (TextView) result.findViewById(R.id.bottom_text_view);
        bottomTextView.setText(bottomText);

        Button acceptButton = (Button) result.findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAcceptClicked();
            }
        });

        Button previousButton = (Button) result.findViewById(R.id.previous_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPreviousClicked();
            }
        });

        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checking the host at attach time makes a host that lacks the interface fail as soon as
        // it attaches, not later on the first click.
        if (context instanceof ConfirmConfigurationListener) {
            listener = (ConfirmConfigurationListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnInstallMeterConfirmConfigurationListener");
        }
    }


}
