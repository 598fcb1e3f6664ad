/*
 * Shows the outcome of a finished valve command. newInstance packs the command name and a success
 * flag into the fragment arguments, onCreate reads them back, and onCreateView picks an icon and a
 * message for that command and outcome. The host must implement OnCompletedListener, which is
 * captured in onAttach and cleared in onDetach, and the OK button forwards to it.
 */
package com.selvomex.readyapp.ui.valve;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;
import app.util.AppLog;
import com.selvomex.readyapp.valve.ValveCommand;

/**
 * Fragment which notifies the user that the command completed.
 */
public class ValveCommandCompletedFragment extends Fragment {

    /**
     * Command whose outcome is shown; set only in onCreate from the arguments, and Unknown when
     * there are none.
     */
    private ValveCommand command;
    private boolean success;
    /**
     * Host callback, non-null only between onAttach and onDetach, which is why the click handler
     * checks it before calling.
     */
    private OnCompletedListener listener;

    /**
     * Interface implemented by owning context.
     */
    public interface OnCompletedListener {
        void onCompleted();
    }

    public ValveCommandCompletedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no ValveCommand
            // constant; names written by newInstance come from command.name() and so always match.
            command = ValveCommand.valueOf(
                    args.getString("command", ValveCommand.Unknown.name()));
            success = args.getBoolean("success", false);
        } else {
            // Without arguments the screen shows the generic unknown text together with the
            // failure icon, because success is false.
            command = ValveCommand.Unknown;
            success = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference after detach turns a late OK click into a no-op instead of a
        // call into a detached host.
        listener = null;
    }

    /**
     * Creates an instance of the fragment and configures it.
     *
     * @param command the completed command.
     * @param success true, if the command completed successfully.
     */
    public static ValveCommandCompletedFragment newInstance(ValveCommand command, boolean success) {
        ValveCommandCompletedFragment fragment = new ValveCommandCompletedFragment();
        Bundle args = new Bundle();
        // Stored by name so onCreate can rebuild the enum with valueOf; a null command throws
        // here.
        args.putString("command", command.name());
        args.putBoolean("success", success);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_valve_command_completed, container, false);

        // Only failure swaps the icon; on success the image defined in the layout stays.
        if (!success) {
            ((ImageView)view.findViewById(R.id.iv_command_completed_icon)).setImageResource(R.drawable.command_failed);
        }

        TextView text = view.findViewById(R.id.valve_command_completed_text);
        // Each listed command maps to one success and one failure string. GetStatus success shows
        // the generic unknown text, and Unknown or any unlisted command falls to default whatever
        // the success flag is.
        switch (command) {
            case Open:
                if (success) {
                    text.setText(R.string.valve_completed_opening_successfully);
                } else {
                    text.setText(R.string.valve_completed_opening_failed);
                }
                break;

            case OpenConditionally:
                if (success) {
                    text.setText(R.string.valve_completed_opening_conditionally_successfully);
                } else {
                    text.setText(R.string.valve_completed_opening_conditionally_failed);
                }
                break;

            case Throttle:
                if (success) {
                    text.setText(R.string.valve_completed_throttle_successfully);
                } else {
                    text.setText(R.string.valve_completed_throttle_failed);
                }
                break;

            case Close:
                if (success) {
                    text.setText(R.string.valve_completed_closing_successfully);
                } else {
                    text.setText(R.string.valve_completed_closing_failed);
                }
                break;

            case EnableValveConfiguration:
                if (success) {
                    text.setText(R.string.valve_completed_enable_valve_configuration_successfully);
                } else {
                    text.setText(R.string.valve_completed_enable_valve_configuration_failed);
                }
                break;

            case GetStatus:
                if (success) {
                    text.setText(R.string.unknown);
                } else {
                    text.setText(R.string.valve_completed_get_status_failed);
                }
                break;

            case SetThrottle:
                if (success) {
                    text.setText(R.string.valve_completed_set_throttle_successfully);
                } else {
                    text.setText(R.string.valve_completed_set_throttle_failed);
                }
                break;
            case ClearTamperInfo:
                if (success) {
                    text.setText(R.string.valve_completed_clear_tamper_info_successfully);
                } else {
                    text.setText(R.string.valve_completed_clear_tamper_info_failed);
                }
                break;
            default:
                text.setText(R.string.unknown);
        }

        Button button = view.findViewById(R.id.button_ok);
        // If the layout has no button_ok, the screen still shows but can never notify the host;
        // only an info log records it.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCompleted();
                    }
                }
            });
        } else {
            AppLog.logInfo("ValveCommandCompletedFragment", "Failed to assign button click listener.");
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface is treated as a programming error and stops with an
        // exception rather than leaving the OK button silently dead.
        if (context instanceof OnCompletedListener) {
            listener = (OnCompletedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCompletedListener");
        }
    }
}
