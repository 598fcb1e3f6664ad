/*
 * Edits a NumberPickerPreference with a NumberPicker centred in a frame. newInstance stores the
 * preference key and the range in the arguments. onCreate resolves the preference and the range
 * again, onBindDialogView applies the range and the current number to the picker, and
 * onDialogClosed writes the chosen value back only on a positive result.
 */
package com.selvomex.readyapp.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceDialogFragmentCompat;

public class NumberPickerDialogFragment extends PreferenceDialogFragmentCompat {

    private NumberPickerPreference preference;
    private int minValue;
    private int maxValue;

    private NumberPicker picker;

    /**
     * Needed so that the framework can recreate the fragment; the fields are then filled only from
     * the arguments in onCreate.
     */
    public NumberPickerDialogFragment() {
    }

    /**
     * The arguments hold the preference key under "key" and the range under "minValue" and
     * "maxValue", so the fields can be restored when the fragment is recreated.
     */
    private NumberPickerDialogFragment(NumberPickerPreference preference, int minValue, int maxValue) {
        this.preference = preference;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public static DialogFragment newInstance(NumberPickerPreference preference, int minValue, int maxValue) {
        NumberPickerDialogFragment dialogFragment = new NumberPickerDialogFragment(preference, minValue, maxValue);
        Bundle args = new Bundle(1);
        args.putString("key", preference.getKey());
        args.putInt("minValue", minValue);
        args.putInt("maxValue", maxValue);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getPreference() finds the preference through the "key" argument, so this works even when
        // the private constructor was not used.
        preference = (NumberPickerPreference) getPreference();
        Bundle args = getArguments();
        // Falls back to the field values when an argument is missing; after recreation those
        // fields are 0.
        minValue = args.getInt("minValue", minValue);
        maxValue = args.getInt("maxValue", maxValue);
    }

    @Override
    protected View onCreateDialogView(Context context) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = android.view.Gravity.CENTER;

        picker = new NumberPicker(context);
        picker.setLayoutParams(layoutParams);

        FrameLayout dialogView = new FrameLayout(context);
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        // Stops scrolling past maxValue from wrapping round to minValue.
        picker.setWrapSelectorWheel(false);

        picker.setValue(preference.getNumber());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus commits a number still being typed into the picker's text field, so
            // getValue returns that number.
            picker.clearFocus();
            preference.setNumber(picker.getValue());
        }
    }
}
