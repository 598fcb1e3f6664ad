/*
 * Tells the user that the map cannot be shown because GPS coordinates are unknown, putting the
 * remaining-meters text from the arguments into the message. One OK button closes the dialog. It
 * reuses the selection dialog layout with its third button hidden, and reports every dismissal to
 * DialogManager as MISSING_GPS_POSITION.
 */
package com.selvomex.readyapp.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.R;

public class MissingGpsPositionDialogFragment extends DialogFragment {

    private String remainingMeters;

    private Button okButton;
    private TextView messageView;

    private void bindViews() {
        // The string resource is used as a format pattern that takes remainingMeters as its
        // argument; with no arguments an empty string is passed.
        String text = String.format(getString(R.string.cannot_show_map_gps_corrdinates_are_unknown), remainingMeters);
        messageView.setText(text);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogCustomTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The key is spelled remaing_meters_to_read and must match exactly where the arguments
            // are built; a missing key yields null here, not the empty string.
            remainingMeters = getArguments().getString("remaing_meters_to_read");
        } else {
            remainingMeters = "";
        }

        View view = inflater.inflate(R.layout.fragment_selection_dialog, container, false);

        messageView = (TextView) view.findViewById(R.id.txt_dialog);
        okButton = (Button) view.findViewById(R.id.button_first);

        //hide cancel button
        Button cancelButton = (Button) view.findViewById(R.id.button_third);
        cancelButton.setVisibility(View.GONE);

        // Called only after messageView and okButton are bound, since bindViews uses both.
        bindViews();

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DialogManager.dismiss(DialogManager.DialogType.MISSING_GPS_POSITION);
        super.onDismiss(dialog);
    }
}
