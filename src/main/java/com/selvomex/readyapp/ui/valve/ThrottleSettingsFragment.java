/*
 * Lets the user pick a throttle value from 0 to 100 and hands it to the hosting context when save
 * is tapped. newInstance stores the starting value in the arguments. onCreateView seeds the picker
 * from saved state if there is any, and otherwise from that argument. onSaveInstanceState stores
 * the current picker value so a re-created view keeps the user's unsaved choice. The host must
 * implement OnSaveThrottleListener: onAttach takes it and onDetach clears it, and a save tapped
 * with no listener does nothing.
 */
package com.selvomex.readyapp.ui.valve;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;

public class ThrottleSettingsFragment extends Fragment {

    private OnSaveThrottleListener listener;
    private NumberPicker picker;

    public ThrottleSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Implemented by the host; it receives the current picker value, always within 0 to 100, each
     * time save is tapped.
     */
    public interface OnSaveThrottleListener {
        void onThrottleSaved(int throttle);
    }

    /**
     * Use this instead of the constructor, since the framework rebuilds fragments through the
     * empty constructor and restores only the arguments bundle.
     */
    public static ThrottleSettingsFragment newInstance(int currentThrottle) {
        final ThrottleSettingsFragment f = new ThrottleSettingsFragment();
        final Bundle b = new Bundle();
        b.putInt("current_throttle", currentThrottle);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in onCreateView; without it a re-created view would
        // fall back to the argument value.
        outState.putInt("NumberPicker", picker.getValue());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_valve_throttle_settings, container, false);
        // Falls back to AppConfig.maxRetryCount when the argument is absent.
        final int defaultValue = getArguments().getInt("current_throttle", AppConfig.maxRetryCount);

        picker = view.findViewById(R.id.numberPicker);
        // These bounds limit the value passed to onThrottleSaved.
        picker.setMinValue(0);
        picker.setMaxValue(100);
        if (savedInstanceState != null) {
            int intValue = savedInstanceState.getInt("NumberPicker", defaultValue);
            picker.setValue(intValue);
        } else {
            picker.setValue(defaultValue);
        }

        // With wrapping off, scrolling past 100 does not jump back to 0, or the reverse.
        picker.setWrapSelectorWheel(false);

        final Button button1 = view.findViewById(R.id.btn_save_throttle);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the fragment is attached to one)
                    // that the throttle value has been saved.
                    listener.onThrottleSaved(picker.getValue());
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSaveThrottleListener) {
            listener = (OnSaveThrottleListener) context;
        } else {
            // A host missing the callback fails here at attach time rather than silently ignoring
            // every save.
            throw new RuntimeException(context.toString() + " must implement OnSaveThrottleListener");
        }
    }
}
