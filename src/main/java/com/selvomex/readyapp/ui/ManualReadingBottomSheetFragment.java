/*
 * Bottom sheet dialog that shows the manual reading layout without darkening the screen behind it.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.selvomex.readyapp.R;

public class ManualReadingBottomSheetFragment extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.manual_reading_bottom_sheet_dialog, container, false);
        // Clearing FLAG_DIM_BEHIND keeps the underlying screen undimmed. The checks skip this step
        // when no dialog or window exists yet.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return v;
    }

}
