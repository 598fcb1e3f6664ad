/*
 * Shows an error as a standard alert dialog. newInstance copies the title and message of an
 * ErrorMessages.ErrorMessage into the fragment arguments, and onCreateDialog reads them back to
 * build an AlertDialog with an alert icon and one OK button that only dismisses it.
 */
package com.selvomex.readyapp.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.util.ErrorMessages;

public class ErrorDialogFragment extends DialogFragment {

    /**
     * The texts go into arguments rather than fields, so they are still there when the framework
     * recreates the fragment; a null errorMessage throws NullPointerException here.
     */
    public static ErrorDialogFragment newInstance(ErrorMessages.ErrorMessage errorMessage) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("errorTitle", errorMessage.title);
        args.putString("errorDescription", errorMessage.message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String errorTitle = getArguments().getString("errorTitle");
        String errorDescription = getArguments().getString("errorDescription");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_dialog_alert_holo_light);
        builder.setTitle(errorTitle);
        builder.setMessage(errorDescription);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
