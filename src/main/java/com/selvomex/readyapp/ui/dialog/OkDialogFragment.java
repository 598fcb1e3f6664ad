/*
 * Shows a message with one OK button in the shared selection dialog layout, with the third button
 * hidden, and reports to one static OkListener. configure sets the title, the text and the
 * listener before the view is built. The title and text are saved and restored across recreation,
 * and the listener is cleared when the view of the instance that set it is destroyed.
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

public class OkDialogFragment extends DialogFragment {

    TextView messageView;
    TextView titleView;
    Button okButton;

    String title = null;
    String dialogText = null;

    /**
     * Static: configure on any instance replaces the listener for all of them, and onDestroyView on the
     * instance that last set it sets it to null.
     */
    static OkListener listener;

    /**
     * Lets onDestroyView clear the listener only for the instance that last configured it, so
     * tearing down an older dialog keeps a newer one's listener.
     */
    private static OkDialogFragment listenerOwner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selection_dialog, container, false);
        titleView = (TextView) view.findViewById(R.id.txt_title);
        messageView = (TextView) view.findViewById(R.id.txt_dialog);
        okButton = (Button) view.findViewById(R.id.button_first);

        //hide cancel button
        Button cancelButton = (Button) view.findViewById(R.id.button_third);
        cancelButton.setVisibility(View.GONE);

        if (title != null) {
            titleView.setText(title);
        }

        if (dialogText != null) {
            messageView.setText(dialogText);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before notifying means the listener runs once this dialog is already
                // closing.
                dismiss();
                if (listener != null) {
                    listener.onOkClicked();
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title and text come back from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("TITLE");
            dialogText = savedInstanceState.getString("DIALOG_TEXT");
        }

        setStyle(STYLE_NO_FRAME, R.style.DialogCustomTheme);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TITLE", title);
        outState.putString("DIALOG_TEXT", dialogText);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            // Cancelling by back press or outside tap also calls onOkClicked, so the listener
            // cannot tell the two apart.
            listener.onOkClicked();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.logInfo("OkDialogFragment", "onDestroyView");
        // Rotation also destroys the view, so after recreation the listener is null until
        // configure is called again.
        if (listenerOwner == this) {
            listener = null;
            listenerOwner = null;
        }
    }

    public void configure(OkListener listener, String title, String dialogText) {
        OkDialogFragment.listener = listener;
        listenerOwner = this;
        this.title = title;
        this.dialogText = dialogText;
    }

    /**
     * Leaves the title and text as they are, so the layout defaults or the restored values are
     * shown.
     */
    public void configure(OkListener listener) {
        OkDialogFragment.listener = listener;
        listenerOwner = this;
    }

    public interface OkListener {

        void onOkClicked();
    }
}
