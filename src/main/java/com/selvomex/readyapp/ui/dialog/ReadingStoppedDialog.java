/*
 * Shows the counts of the order session the manager reports as active and wires the same four
 * controls as the resume dialog, with different outcomes. Resume closes the dialog and then
 * resumes the order. Each manager call outcome maps to one reaction: a resume that throws
 * AppException opens the connection-lost dialog, and one that throws UnsupportedException finishes
 * the host activity. Pause clears the order and finishes the host activity. A confirmed stop stops
 * the order and also finishes the host activity. The manager comes from injection in onCreate and
 * may be null, in which case every handler skips it. Dismissal is reported to DialogManager as
 * READING_PAUSED.
 */
package com.selvomex.readyapp.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.error.AppException;
import com.selvomex.readyapp.error.UnsupportedException;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionSession;

public class ReadingStoppedDialog extends ReadingStatusDialogFragment {
    OrderExecutionManager orderExecutionManager;

    @Override
    public void setupButtons() {
        // Stays null when there is no manager or no active order, and the count views are then not
        // written.
        OrderExecutionSession activeOrderExecutionSession = null;
        if(orderExecutionManager != null){
            activeOrderExecutionSession = orderExecutionManager.getActiveOrder();
        }

        statusText.setText(R.string.reading_stopped);
        if(activeOrderExecutionSession != null) {
            infoCodesCount.setText(String.valueOf(activeOrderExecutionSession.getNotificationCount()));
            metersReadCount.setText(String.valueOf(activeOrderExecutionSession.getReadCount()));
            meterFailedCount.setText(String.valueOf(activeOrderExecutionSession.getFailedMeterCount()));
            // Remaining = meters - read - failed; for example 8 meters with 5 read and 1 failed
            // leaves 2.
            metersRemainingCount.setText(String.valueOf(activeOrderExecutionSession.getMeterCount() - activeOrderExecutionSession.getReadCount() - activeOrderExecutionSession.getFailedMeterCount()));
            // Read and failed meters both count toward progress, so the example above shows 6 of
            // 8.
            setProgress(activeOrderExecutionSession.getReadCount()+activeOrderExecutionSession.getFailedMeterCount(), activeOrderExecutionSession.getMeterCount());
        }

        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog is dismissed before resumeOrder, so an error dialog shown below
                    // appears in its place and not on top of it.
                    dismiss();
                    if(orderExecutionManager != null){
                        orderExecutionManager.resumeOrder();
                    }
                } catch (AppException e) {
                    // AppException from resumeOrder opens the connection-lost dialog through
                    // DialogManager instead of crashing.
                    DialogManager.show(getActivity(), DialogManager.DialogType.BCU_CONNECTION_LOST);
                } catch (UnsupportedException e) {
                    // UnsupportedException ends the host activity and does not show an error
                    // dialog.
                    getActivity().finish();
                }
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(orderExecutionManager != null) {
                    // Clears the order before finishing the activity, so the host closes with no
                    // active order left in the manager.
                    orderExecutionManager.clearOrder();
                }
                // getActivity() is called before dismiss(), while the fragment is still attached.
                getActivity().finish();
                dismiss();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard stops the handler from reading the fragment manager through a null
                // activity after detachment.
                if (isAdded()) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    // An existing confirmation with this tag is removed in the same transaction,
                    // so only one is shown at a time.
                    Fragment oldDialog = fm.findFragmentByTag("finishOrderDialog");
                    if (oldDialog != null) {
                        transaction.remove(oldDialog);
                    }
                    // The transaction goes on the back stack, so Back can pop the confirmation.
                    transaction.addToBackStack(null);
                    OkCancelDialogFragment okCancelDialogFragment = new OkCancelDialogFragment();
                    okCancelDialogFragment.configure(new OkCancelDialogFragment.OkCancelListener() {
                        @Override
                        public void onOkClicked() {
                            if(orderExecutionManager != null){
                                orderExecutionManager.stopOrder();
                            }
                            // A confirmed stop closes the host activity as well as this dialog.
                            getActivity().finish();
                            dismiss();
                        }
                        @Override
                        public void onCancelClicked() {
                        }
                    }, null, getString(R.string.finish_order_dialog_message));
                    okCancelDialogFragment.show(transaction, "finishOrderDialog");
                }
            }
        });
        // A final copy of the reassigned local is needed for the listener to capture it. The copy
        // holds the session as it was during setup.
        final OrderExecutionSession failedSession = activeOrderExecutionSession;
        meterFailedCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder failedMetersDialogBuilder = new AlertDialog.Builder(getActivity());
                failedMetersDialogBuilder.setIcon(R.drawable.ic_dialog_alert_holo_light);
                failedMetersDialogBuilder.setTitle("Failed meters");

                String failedMetersList = "";
                if(failedSession != null){
                    for (String failedMeter : failedSession.getFailedMeterIds()) {
                        failedMetersList += failedMeter + "\n";
                    }
                }
                // With no session or no failed IDs the list stays empty, and a fixed message
                // replaces the blank text.
                failedMetersList = failedMetersList.equals("") ? "No meters failed." : failedMetersList;

                failedMetersDialogBuilder.setMessage(failedMetersList);
                failedMetersDialogBuilder.setPositiveButton(
                        getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Not cancellable, so only the OK button closes the list.
                failedMetersDialogBuilder.setCancelable(false);
                AlertDialog failedMetersDialog = failedMetersDialogBuilder.create();
                failedMetersDialog.show();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills orderExecutionManager. Until this runs, the field is null and every handler skips the
        // manager.
        App app = (App) getContext().getApplicationContext();
        app.getAppDatabase().inject(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports READING_PAUSED as closed to DialogManager, then lets the base class finish
        // dismissing.
        DialogManager.dismiss(DialogManager.DialogType.READING_PAUSED);
        super.onDismiss(dialog);
    }
}
