/*
 * A dialog with yes and no buttons: yes calls onConfirmed on the hosting activity and no just
 * dismisses the dialog. The host is captured in onAttach and must implement
 * OrderConfirmationListener, or attaching throws. The reference is cleared in onDestroyView.
 */
package com.selvomex.readyapp.ui.order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.R;

/**
 * Asks the user to confirm and forwards a confirmation to the {@link #listener}.
 */
public class OrderConfirmationDialogFragment extends DialogFragment {

    /**
     * OrderBaseActivity implements this and answers by dismissing the dialog by tag and then
     * cancelling the order.
     */
    interface OrderConfirmationListener {

        /**
         * Called when the user confirms.
         */
        void onConfirmed();
    }

    private OrderConfirmationListener listener;

    public static OrderConfirmationDialogFragment newInstance() {

        return new OrderConfirmationDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field drops the activity reference held here once the view and its buttons
        // are gone.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bulk_order_confirmation, container, false);

        Button yesButton = view.findViewById(R.id.btn_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog does not dismiss itself on yes; the listener set in onAttach is
                // responsible for that, as OrderBaseActivity.onConfirmed does.
                listener.onConfirmed();
            }
        });

        Button noButton = view.findViewById(R.id.btn_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // An incompatible host fails at attach time instead of on the first click.
        if(!(context instanceof OrderConfirmationListener)) {
            throw new RuntimeException(context.toString() + " must implement OrderBulkConfirmationListener");
        }
        listener = (OrderConfirmationListener) context;
    }
}
