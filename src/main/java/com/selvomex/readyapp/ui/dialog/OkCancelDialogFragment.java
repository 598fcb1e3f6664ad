/*
 * Shows a two-button confirmation in the shared selection dialog layout and reports the choice to
 * one static OkCancelListener. A caller calls a configure overload before the view is built,
 * because onCreateView reads the texts only then. Back presses and outside taps go through
 * onCancel and count as cancel. Only title and dialogText are saved across recreation.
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

import app.util.AppLog;

/**
 * Title, message and cancel label come from configure; both buttons call dismiss() before notifying the
 * listener.
 */
public class OkCancelDialogFragment extends DialogFragment {

    TextView messageView;
    TextView titleView;
    Button okButton;
    Button cancelButton;

    String title = null;
    String dialogText = null;
    String cancelButtonText = null;

    /**
     * Static: configure on any instance replaces the listener for all of them, and onDestroyView on the
     * instance that last set it sets it to null.
     */
    static OkCancelListener listener;

    /**
     * Records which instance last called configure, so that only its onDestroyView clears the
     * shared listener; tearing down an older dialog then keeps the listener a newer one set.
     */
    private static OkCancelDialogFragment listenerOwner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selection_dialog, container, false);
        titleView = (TextView) view.findViewById(R.id.txt_title);
        messageView = (TextView) view.findViewById(R.id.txt_dialog);
        okButton = (Button) view.findViewById(R.id.button_first);
        cancelButton = (Button) view.findViewById(R.id.button_third);

        // A null field leaves the layout's own text in place.
        if (title != null) {
            titleView.setText(title);
        }

        if (dialogText != null) {
            messageView.setText(dialogText);
        }

        if (cancelButtonText != null) {
            cancelButton.setText(cancelButtonText);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, so a listener that opens another dialog or
                // finishes the activity runs after this one is already closing.
                dismiss();
                if (listener != null) {
                    listener.onOkClicked();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onCancelClicked();
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on recreation; a new instance keeps what configure set before the fragment was
        // added.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("TITLE");
            dialogText = savedInstanceState.getString("DIALOG_TEXT");
        }

        setStyle(STYLE_NO_FRAME, R.style.DialogCustomTheme);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putString("TITLE", title);
        outState.putString("DIALOG_TEXT", dialogText);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelClicked();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.logInfo("OkCancelDialogFragment", "onDestroyView");
        // A rotation also destroys the view, so the listener is dropped then, and a recreated
        // dialog reports nothing until configure is called again.
        if (listenerOwner == this) {
            listener = null;
            listenerOwner = null;
        }
    }

    public void configure(OkCancelDialogFragment.OkCancelListener listener, String title, String dialogText) {
        OkCancelDialogFragment.listener = listener;
        listenerOwner = this;
        this.title = title;
        this.dialogText = dialogText;
    }

    public void configure(OkCancelDialogFragment.OkCancelListener listener, String title, String dialogText, String cancelButtonText) {
        OkCancelDialogFragment.listener = listener;
        listenerOwner = this;
        this.title = title;
        this.dialogText = dialogText;
        this.cancelButtonText = cancelButtonText;
    }

    public void configure(OkCancelDialogFragment.OkCancelListener listener) {
        OkCancelDialogFragment.listener = listener;
        listenerOwner = this;
    }

    public interface OkCancelListener {

        void onOkClicked();

        void onCancelClicked();
    }
}
