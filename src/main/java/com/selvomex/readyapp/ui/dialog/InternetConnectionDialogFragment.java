/*
 * Blocks the screen until the device has a network connection. The retry button checks
 * connectivity through AndroidUtils.isNetworkConnected; when connected it notifies the
 * RetryListener and closes, and otherwise it shows a toast. The cancel button finishes the host
 * activity instead. The listener is set from outside with setListener and cleared on every
 * dismissal, so a caller must set it again each time the dialog is shown.
 */
package com.selvomex.readyapp.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.util.AndroidUtils;

public class InternetConnectionDialogFragment extends DialogFragment {

    /**
     * Set by setListener; while it is null, a successful retry only closes the dialog.
     */
    private RetryListener listener;

    /**
     * Holds the last toast so that a new tap cancels it first instead of queuing another message
     * behind it.
     */
    private Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogCustomTheme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog() is available at this point but not yet in onCreate, so the window animation
        // is set here.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogCustomAnimation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_internet_connection_dialog, container, false);

        Button retryButton = (Button) v.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks that arrive while getContext() returns null are ignored.
                if (getContext() != null) {
                    // Retry reaches the listener only with a connection present; without a
                    // listener set after the last dismissal the dialog just closes.
                    if (AndroidUtils.isNetworkConnected(getContext())) {
                        if (listener != null) {
                            listener.onRetry();
                        }
                        // dismiss() leads to onDismiss, which clears the listener, so onRetry has
                        // to be called before it.
                        dismiss();
                    } else {
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(getContext(), "You are not connected to the internet.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // Back presses and outside taps do not close the dialog, so it can be left only through
        // the two buttons.
        setCancelable(false);

        return v;
    }

    public void setListener(RetryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        listener = null;
    }

    public interface RetryListener {

        void onRetry();
    }
}
