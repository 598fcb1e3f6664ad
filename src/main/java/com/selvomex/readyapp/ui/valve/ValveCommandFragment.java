/*
 * Shows four valve command buttons and an options-menu item for changing the throttle. Each button
 * reports its own fixed ValveCommand to the host through onCommandSelected, and the menu item
 * calls onThrottleChangeRequested. setHasOptionsMenu in onCreate makes the framework call
 * onCreateOptionsMenu and onOptionsItemSelected. The host must implement
 * OnCommandSelectedListener: onAttach stores it, onDetach clears it, and events that arrive with
 * no listener are dropped.
 */
package com.selvomex.readyapp.ui.valve;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.util.AppLog;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.valve.ValveCommand;

public class ValveCommandFragment extends Fragment {

    private OnCommandSelectedListener listener;

    public ValveCommandFragment() {
        // Required empty public constructor
    }

    public static ValveCommandFragment newInstance() {
        return new ValveCommandFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_change_throttle:
                if (listener != null) {
                    listener.onThrottleChangeRequested();
                }
                // Returns true even when no listener is set, so the menu event counts as handled
                // and goes no further.
                return true;
            default:
                // Every other item goes to the default Fragment handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu, and the throttle menu
        // item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_valve_command, container, false);

        // Each call ties one layout id to one command; a new command button needs its id in the
        // layout and one more call here.
        bindCommandButton(view, R.id.btn_valve_close, ValveCommand.Close);
        bindCommandButton(view, R.id.btn_valve_throttle, ValveCommand.Throttle);
        bindCommandButton(view, R.id.btn_valve_open, ValveCommand.Open);
        bindCommandButton(view, R.id.btn_valve_open_conditionally, ValveCommand.OpenConditionally);

        return view;
    }

    /**
     * The command is captured by the click handler, so each button reports its own value; the
     * listener is read at click time, so clicks after detach are ignored.
     */
    private void bindCommandButton(final View view, final int resourceId, final ValveCommand command) {
        final Button button = (Button) view.findViewById(resourceId);

        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        // Notify the active callbacks interface (the activity, if the fragment is attached to one) that the command has been selected.
                        listener.onCommandSelected(command);
                    }
                }
            });
        } else {
            AppLog.logInfo("ValveCommandFragment", "Failed to assign button click listener.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_valve_command_menu, menu);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCommandSelectedListener) {
            listener = (OnCommandSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCommandSelectedListener");
        }
    }

    /**
     * onCommandSelected receives the command bound to the tapped button; onThrottleChangeRequested
     * comes from the options-menu item.
     */
    public interface OnCommandSelectedListener {
        void onCommandSelected(ValveCommand command);
        void onThrottleChangeRequested();
    }
}
