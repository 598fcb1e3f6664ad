/*
 * Shows an unsupported-configuration message that can't be cancelled and offers one visible
 * button. That button and the Back key both run the same close routine. When the
 * "close_calling_activity" argument is true, the routine also finishes the host activity and
 * starts HomeActivity. Dismissal is reported to DialogManager as UNSUPPORTED_CONFIGURATION.
 */
package com.selvomex.readyapp.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.HomeActivity;

public class UnsupportedConfigDialog extends DialogFragment {

    /**
     * Read from the arguments in onCreateView and stays false when no arguments are set.
     */
    private boolean closeCallingActivity = false;

    private void finishAndReturnHome(){
        // The key listener is removed first, so another Back press during closing doesn't run this
        // routine a second time.
        getDialog().setOnKeyListener(null);
        if(closeCallingActivity){
            // The routine checks for null because the fragment may already be detached, and then
            // only the dialog is dismissed.
            if(getActivity() != null) {
                getActivity().finish();
                startActivity(new Intent(getActivity(), HomeActivity.class));
            }
        }
        dismiss();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogCustomTheme);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DialogManager.dismiss(DialogManager.DialogType.UNSUPPORTED_CONFIGURATION);
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            closeCallingActivity = getArguments().getBoolean("close_calling_activity");
        }
        View dialogView = inflater.inflate(R.layout.fragment_selection_dialog, container, false);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.txt_title);
        TextView dialogBody = (TextView) dialogView.findViewById(R.id.txt_dialog);
        dialogTitle.setText(R.string.unsupported_configuration_title);
        dialogBody.setText(R.string.unsupported_configuration_message);
        Button middleButton = (Button) dialogView.findViewById(R.id.button_third);
        // The layout's third button has no role in this dialog and is hidden.
        middleButton.setVisibility(View.GONE);
        Button replaceButton = (Button) dialogView.findViewById(R.id.button_first);
        replaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAndReturnHome();
            }
        });
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP makes one Back press run the routine once, though both
                // its down and up events reach the listener.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    finishAndReturnHome();
                }
                // Returns false so the event isn't consumed; setCancelable(false) keeps Back from
                // cancelling the dialog itself.
                return false;
            }
        });
        setCancelable(false);
        return dialogView;
    }
}
