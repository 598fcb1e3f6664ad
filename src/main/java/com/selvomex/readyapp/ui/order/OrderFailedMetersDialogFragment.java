/*
 * A frameless full-screen dialog that lists failed meters in a child MeterListScreen. It has a
 * close button, and a retry-all button that calls the host's onRetryAll and then dismisses.
 * newInstance stores the meter list in a static field, so all instances share it and it is still
 * there when the framework recreates the fragment without newInstance. onCreate runs the app's
 * injection for this fragment, and onAttach requires the host activity to implement
 * FailedMetersListener.
 */
package com.selvomex.readyapp.ui.order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppLog;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.order.OrderManager;
import com.selvomex.readyapp.order.status.OrderMeter;

import java.util.List;

public class OrderFailedMetersDialogFragment extends DialogFragment {


    /**
     * Implemented by the activity that handles
     * requests to retry failed meters.
     */
    interface FailedMetersListener {
        /**
         * Called when retry-all is pressed, before the dialog dismisses itself.
         */
        void onRetryAll();
    }

    /**
     * Because this is static, the last list passed to newInstance is the one every instance of
     * this dialog shows.
     */
    private static List<OrderMeter> failedMeters;

    private FailedMetersListener listener;

    /**
     * FailedMetersInjector.injectExecutionManager can assign this field.
     */
    OrderManager executionManager;


    private void setFailedMeters(List<OrderMeter> failedMeters) {
        // Assigning through this still writes the static field, so the change applies to every
        // instance.
        this.failedMeters = failedMeters;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App app = (App) requireActivity().getApplicationContext();
        // Injection runs in onCreate, before onCreateView builds anything.
        app.getAppDatabase().inject(this);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener = null;
    }


    public static OrderFailedMetersDialogFragment newInstance(List<OrderMeter> failedMeters) {

        OrderFailedMetersDialogFragment instance = new OrderFailedMetersDialogFragment();
        instance.setFailedMeters(failedMeters);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_failed_meters_list, container, false);
        // With no list, the bare layout is returned without a meter list or button listeners, so
        // neither button does anything.
        if(failedMeters == null) {

            AppLog.logVerbose("OrderBulkFailedMetersDialogFragment", "mOrderMeters not set, view not created!");
            return view;
        }

        // The tag check keeps a second list from being added when the view is rebuilt while the
        // child fragment is still attached.
        if(getChildFragmentManager().findFragmentByTag("METER_LIST_FRAGMENT") == null) {

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, MeterListScreen.create(failedMeters), "METER_LIST_FRAGMENT");

            fragmentTransaction.commit();
        }

        Button closeButton = view.findViewById(R.id.back_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        Button retryButton = view.findViewById(R.id.retry_all_btn);
        // For example, an empty list disables retry and a list of 3 meters enables it.
        retryButton.setEnabled(failedMeters.size() > 0);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The host is notified before the dismiss; listener is non-null between onAttach
                // and onDestroyView.
                listener.onRetryAll();
                dismiss();
            }
        });

        return view;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // An incompatible host fails at attach time instead of on the first retry click.
        if(!(context instanceof FailedMetersListener)) {
            throw new RuntimeException(context.toString() + " must implement OrderBulkConfirmationListener");
        }
        listener = (FailedMetersListener) context;
    }

}
