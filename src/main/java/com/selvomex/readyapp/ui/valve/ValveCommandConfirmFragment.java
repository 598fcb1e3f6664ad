/*
 * Shows a confirmation screen for one valve command and reports the user's OK or cancel to the
 * host. newInstance puts the command's enum name into the arguments. onCreate turns that name back
 * into a ValveCommand, using Unknown when there are no arguments or no key. onCreateView then
 * picks the description text for that command and wires the OK and cancel buttons. The host must
 * implement OnCommandConfirmListener: onAttach stores it, onDetach clears it, and clicks that
 * arrive with no listener are dropped.
 */
package com.selvomex.readyapp.ui.valve;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppLog;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.valve.ValveCommand;

public class ValveCommandConfirmFragment extends Fragment {

    private OnCommandConfirmListener mListener;
    /**
     * Set in onCreate, which runs before onCreateView reads it, so it is not null by the time the
     * switch uses it.
     */
    private ValveCommand mCommand;

    public ValveCommandConfirmFragment() {
        // Required empty public constructor
    }

    /**
     * onConfigurationSelected gets back the same command the fragment was created with;
     * onCommandCancelled carries no data.
     */
    public interface OnCommandConfirmListener {
        void onConfigurationSelected(ValveCommand command);

        void onCommandCancelled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name; a
            // name written by newInstance always parses back to the same constant.
            mCommand = ValveCommand.valueOf(bundle.getString("command", ValveCommand.Unknown.name()));
        } else {
            mCommand = ValveCommand.Unknown;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public static ValveCommandConfirmFragment newInstance(ValveCommand command) {
        final ValveCommandConfirmFragment f = new ValveCommandConfirmFragment();
        final Bundle b = new Bundle();
        // The enum is stored as its name so the Bundle holds a plain string that valueOf in
        // onCreate can turn back into the constant.
        b.putString("command", command.name());
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_valve_command_confirm, container, false);
        // Setup instructions for confirming the command
        final TextView text = (TextView) view.findViewById(R.id.valve_command_text);
        switch (mCommand) {
            // In Java the position of default does not matter; it catches every constant without
            // its own case, Unknown included.
            default:
                text.setText(R.string.unknown);
                break;
            case Close:
                text.setText(R.string.confirm_valve_command_description_close);
                break;
            case Throttle:
                text.setText(R.string.confirm_valve_command_description_throttle);
                break;
            case Open:
                text.setText(R.string.confirm_valve_command_description_open);
                break;
            case OpenConditionally:
                text.setText(R.string.confirm_valve_command_description_open_conditionally);
                break;
            case EnableValveConfiguration:
                text.setText(R.string.confirm_valve_command_description_enable_valve_configuration);
                break;
            case SetThrottle:
                text.setText(R.string.confirm_valve_command_description_set_throttle_value);
                break;
            case ClearTamperInfo:
                text.setText(R.string.confirm_valve_command_clear_tamper_info);
                break;
        }
        final Button button1 = (Button) view.findViewById(R.id.buttonOk);

        // A missing OK button is only logged, so the screen still shows but cannot confirm.
        if (button1 != null) {
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the fragment is attached to one) that the command has been confirmed.
                        mListener.onConfigurationSelected(mCommand);
                    }
                }
            });
        } else {
            AppLog.logInfo("ValveCommandConfirmFragment", "Failed to assign button click listener.");
        }

        final Button button2 = (Button) view.findViewById(R.id.buttonCancel);

        // A missing cancel button is likewise only logged, leaving no way to cancel from this
        // view.
        if (button2 != null) {
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the fragment is attached to one) that the command has been cancelled.
                        mListener.onCommandCancelled();
                    }
                }
            });
        } else {
            AppLog.logInfo("ValveCommandConfirmFragment", "Failed to assign button click listener.");
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCommandConfirmListener) {
            mListener = (OnCommandConfirmListener) context;
        } else {
            // A host without the callback fails at attach time rather than silently ignoring both
            // buttons.
            throw new RuntimeException(context.toString() + " must implement OnCommandConfirmListener");
        }
    }
}
