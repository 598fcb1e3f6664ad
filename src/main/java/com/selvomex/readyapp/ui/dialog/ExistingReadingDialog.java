/*
 * Displays the counts of the order session the manager reports as active and offers four actions
 * on it: resume it by opening MeterReadingActivity, close the dialog without touching the order,
 * stop it after a confirmation dialog, or list its failed meter IDs. The manager comes from the
 * injection in onCreate and can be null, so setupButtons and every click handler check it before
 * use. The session is read once when the buttons are set up, and the failed-meter list later shows
 * that same session object. Dismissal is reported to DialogManager as READING_RESUME.
 */
package com.selvomex.readyapp.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionSession;
import com.selvomex.readyapp.ui.HomeActivity;
import com.selvomex.readyapp.ui.MeterReadingActivity;

public class ExistingReadingDialog extends ReadingStatusDialogFragment {
    OrderExecutionManager orderExecutionManager;

    @Override
    public void setupButtons() {
        // Stays null when there is no manager or no active order; the count views are then not
        // written.
        OrderExecutionSession activeOrderExecutionSession = null;
        if(orderExecutionManager != null){
            activeOrderExecutionSession = orderExecutionManager.getActiveOrder();
        }

        statusText.setText(R.string.existing_reading_found);
        if(activeOrderExecutionSession != null) {
            infoCodesCount.setText(String.valueOf(activeOrderExecutionSession.getNotificationCount()));
            metersReadCount.setText(String.valueOf(activeOrderExecutionSession.getReadCount()));
            meterFailedCount.setText(String.valueOf(activeOrderExecutionSession.getFailedMeterCount()));
            // Remaining meters are those neither read nor failed: 20 meters with 12 read and 3
            // failed give 5.
            metersRemainingCount.setText(String.valueOf(activeOrderExecutionSession.getMeterCount() - activeOrderExecutionSession.getReadCount() - activeOrderExecutionSession.getFailedMeterCount()));
            // Progress counts read and failed meters as done, so the same example gives 15 of 20.
            setProgress(activeOrderExecutionSession.getReadCount()+activeOrderExecutionSession.getFailedMeterCount(), activeOrderExecutionSession.getMeterCount());
        }

        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from starting the activity or from resumeOrder is dropped, so the
                // dialog is dismissed in every case.
                try {
                    getActivity().startActivity(new Intent(getActivity(), MeterReadingActivity.class));
                    if(orderExecutionManager != null) {
                        orderExecutionManager.resumeOrder();
                    }
                }catch (Exception e){}
                dismiss();
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; the order keeps its current state.
                dismiss();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is null once the fragment is detached, and the guard keeps the
                // transaction code from using it then.
                if (isAdded()) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    // Removing an earlier confirmation under the same tag keeps a second one from
                    // stacking on top of it.
                    Fragment oldDialog = fm.findFragmentByTag("finishOrderDialog");
                    if (oldDialog != null) {
                        transaction.remove(oldDialog);
                    }
                    // Puts the confirmation on the back stack, so Back pops it like any other
                    // back-stack entry.
                    transaction.addToBackStack(null);
                    OkCancelDialogFragment okCancelDialogFragment = new OkCancelDialogFragment();
                    okCancelDialogFragment.configure(new OkCancelDialogFragment.OkCancelListener() {
                        @Override
                        public void onOkClicked() {
                            if(orderExecutionManager != null){
                                orderExecutionManager.stopOrder();
                            }
                            // Refreshes the tabs only when the host is HomeActivity; other hosts
                            // just see the dialog close.
                            if(getActivity() instanceof HomeActivity ){
                                ((HomeActivity) getActivity()).refreshTabs();
                            }
                            dismiss();
                        }
                        @Override
                        public void onCancelClicked() {
                        }
                    }, null, getString(R.string.finish_order_dialog_message));
                    // show(transaction, tag) adds the confirmation and commits the transaction
                    // built above.
                    okCancelDialogFragment.show(transaction, "finishOrderDialog");
                }
            }
        });
        // The local variable is reassigned above, so a final copy is needed before the listener
        // can capture it.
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
                // An empty string means no session or no failed IDs, and the user then sees a
                // fixed message in place of a blank body.
                failedMetersList = failedMetersList.equals("") ? "No meters failed." : failedMetersList;

                failedMetersDialogBuilder.setMessage(failedMetersList);
                failedMetersDialogBuilder.setPositiveButton(
                        getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // The dialog can't be cancelled, so it closes only through the OK button.
                failedMetersDialogBuilder.setCancelable(false);
                AlertDialog failedMetersDialog = failedMetersDialogBuilder.create();
                failedMetersDialog.show();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills orderExecutionManager. Before this, the field is null and handlers skip the manager.
        App app = (App) getContext().getApplicationContext();
        app.getAppDatabase().inject(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports the close to DialogManager before the base class handles it.
        DialogManager.dismiss(DialogManager.DialogType.READING_RESUME);
        super.onDismiss(dialog);
    }
}
