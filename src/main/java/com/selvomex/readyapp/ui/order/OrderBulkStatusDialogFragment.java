/*
 * Dialog that shows the injected order manager's counts of pending, successful and failed meters
 * with a progress bar, and reports the user's choice to the host through OrderBulkStatusListener.
 * onCreate injects dependencies and reads the completion flag, onCreateView binds the views and
 * fills them through refreshStatus, and onDismiss tells the host whether the dialog was closed to
 * resume or to finish. A dismissal that happens during view teardown or after detach is not
 * reported.
 */
package com.selvomex.readyapp.ui.order;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.order.OrderManager;

public class OrderBulkStatusDialogFragment extends DialogFragment {

    /**
     * Set only by the finish button; it decides whether onDismiss reports onFinishRequested or
     * onStatusDismissed.
     */
    private boolean dismissedByUser;
    /**
     * True only while super.onDestroyView runs, so a dismissal raised by view teardown is not
     * reported to the host.
     */
    private boolean viewDestroying;
    private OrderBulkStatusListener statusListener;
    /**
     * When true, onCreateView hides the resume button.
     */
    private boolean orderComplete;

    TextView pendingCountText;

    TextView successCountText;

    TextView failedCountText;

    ProgressBar progressBar;

    Button resumeButton;

    Button finishButton;

    LinearLayout showFailedMetersLayout;

    ImageButton showFailedMetersButton;

    /**
     * Package-private so that OrderBulkStatusFragmentInjector can assign it during onCreate.
     */
    OrderManager orderManager;

    interface OrderBulkStatusListener {
        void onStatusDismissed();
        void onFailedMetersRequested();
        void onFinishRequested();
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so arguments go
     * through newInstance.
     */
    public OrderBulkStatusDialogFragment() {}

    /**
     * The flag is kept in the arguments bundle and read back in onCreate, where it defaults to
     * false.
     */
    public static OrderBulkStatusDialogFragment newInstance(boolean orderComplete) {
        OrderBulkStatusDialogFragment frag = new OrderBulkStatusDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("ORDER_COMPLETE", orderComplete);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Needs the views from onCreateView and an injected orderManager. Listeners are replaced on every
     * call.
     */
    public void refreshStatus() {
        int successCount, pendingCount, failedCount, totalCount;

        // Example: total 10 and pending 4 set the bar to 6 of 10.
        totalCount = orderManager.getTotalCount();
        pendingCount = orderManager.getPendingCount();
        successCount = orderManager.getSuccessCount();
        failedCount = orderManager.getFailedCount();

        pendingCountText.setText(String.valueOf(pendingCount));
        successCountText.setText(String.valueOf(successCount));
        failedCountText.setText(String.valueOf(failedCount));

        setProgress(totalCount - pendingCount, totalCount);

        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves dismissedByUser unchanged, so onDismiss reports onStatusDismissed.
                dismiss();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss so that onDismiss reports onFinishRequested.
                dismissedByUser = true;
                dismiss();
            }
        });

        showFailedMetersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the failed-meters row and its button make the same request to the host.
                statusListener.onFailedMetersRequested();
            }
        });

        showFailedMetersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusListener.onFailedMetersRequested();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called in onCreate, before the dialog is built, so the frameless style takes effect.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
        ((App) getContext().getApplicationContext()).getAppDatabase().inject(this);

        // Must be read before onCreateView builds the view, which uses it to hide the resume button.
        orderComplete = getArguments().getBoolean("ORDER_COMPLETE", false);
    }

    protected void setProgress(int progress, int max) {
        // The max is set first, because ProgressBar clamps the progress to the current max; with
        // the old max still 0, a progress of 6 would become 0.
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Once onDetach() has cleared the listener, a dismissal reports nothing.
        if (statusListener != null && !viewDestroying) {
            if (!dismissedByUser) {
                statusListener.onStatusDismissed();
            } else {
                statusListener.onFinishRequested();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The flag is reset right after the superclass call, so only dismissals during teardown
        // are skipped.
        viewDestroying = true;
        super.onDestroyView();
        viewDestroying = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, onDismiss reports nothing; the click listeners still call statusListener
        // directly.
        statusListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_bulk_order_status, container, false);
        TextView statusText = (TextView) v.findViewById(R.id.status_text);
        pendingCountText = (TextView) v.findViewById(R.id.meters_pending_count);
        successCountText = (TextView) v.findViewById(R.id.meters_successful_count);
        failedCountText = (TextView) v.findViewById(R.id.meters_failed_count);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        resumeButton = (Button) v.findViewById(R.id.btn_resume);
        // The resume button is hidden for a completed order, leaving finish as the only way to
        // close the dialog by a button.
        resumeButton.setVisibility(orderComplete ? View.GONE : View.VISIBLE);
        finishButton = (Button) v.findViewById(R.id.btn_finish);
        showFailedMetersLayout = (LinearLayout) v.findViewById(R.id.layout_show_failed_meters);
        showFailedMetersButton = (ImageButton) v.findViewById(R.id.btn_show_failed_meters);
        // The counts are filled at once, so orderManager must already be injected by onCreate.
        refreshStatus();
        return v;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception to remind the developer
        if (!(context instanceof OrderBulkStatusListener)) {
            throw new RuntimeException(context.toString() + " must implement OrderBulkStatusListener");
        }

        // Kept until onDetach clears it.
        statusListener = (OrderBulkStatusListener) context;
    }
}
