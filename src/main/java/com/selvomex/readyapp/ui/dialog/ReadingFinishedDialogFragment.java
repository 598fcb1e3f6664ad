/*
 * Turns the reading status dialog into a final summary. newInstance puts the counts of meters read
 * and of meters with info codes, plus the list of failed meters, into the arguments. setupButtons,
 * called from the base class's onCreateView, shows them, fills the bar, hides the remaining row
 * and the stop and pause buttons, and turns resume into an OK button that finishes the activity.
 * Tapping the failed count lists each failed meter.
 */
package com.selvomex.readyapp.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.selvomex.readyapp.R;

import java.util.ArrayList;
import java.util.List;

public class ReadingFinishedDialogFragment extends ReadingStatusDialogFragment {

    public static ReadingFinishedDialogFragment newInstance(int readingsWithInfoCodesSaved, int successfulReadingsSaved, ArrayList<String> failedReadingsSaved) {
        ReadingFinishedDialogFragment frag = new ReadingFinishedDialogFragment();
        // Not cancellable, so the summary can be left only through the OK button.
        frag.setCancelable(false);
        Bundle args = new Bundle();
        args.putSerializable("total_meters_with_info_code", readingsWithInfoCodesSaved);
        args.putSerializable("total_meters_read", successfulReadingsSaved);
        args.putStringArrayList("total_meters_failed", failedReadingsSaved);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void setupButtons() {


        int readings = 0;
        int infoCodesOccured = 0;
        List<String> failures = new ArrayList<>();

        if (getArguments() != null) {
            readings = getArguments().getInt("total_meters_read");
            infoCodesOccured = getArguments().getInt("total_meters_with_info_code");
            // getStringArrayList yields null when the list was stored as null; the checks below
            // then show 0 and the no-failures message.
            failures = getArguments().getStringArrayList("total_meters_failed");
        }

        // set  Number of meters read successfully
        if (readings == 0) {
            metersReadCount.setText("0");
        } else {
            metersReadCount.setText(String.valueOf(readings));
        }

        // set Info codes occured
        if (infoCodesOccured == 0) {
            infoCodesCount.setText("0");
        } else {
            infoCodesCount.setText(String.valueOf(infoCodesOccured));
        }

        // set Number of meters read failures
        if (failures != null) {
            // The failed count is the number of list entries; for example, three names give "3".
            meterFailedCount.setText(String.valueOf(failures.size()));
        } else {
            meterFailedCount.setText("0");
        }

        statusText.setText(R.string.order_execution_done);

        // An equal value and max draw a full bar.
        setProgress(100, 100);


        metersRemainingLabel.setVisibility(View.GONE);
        metersRemainingCount.setVisibility(View.GONE);

        stopButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);

        resumeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_checkmark, 0, 0, 0);
        resumeButton.setText(R.string.ok);
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is finished before the dialog is dismissed, so closing the summary
                // also leaves the screen.
                getActivity().finish();
                dismiss();
            }
        });

        // Copied into a final local so that the click listener below can capture it.
        final List<String> failed = failures;
        meterFailedCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
                alert_box.setIcon(R.drawable.ic_dialog_alert_holo_light);
                alert_box.setTitle("Failed meters");

                String data = "";
                if (failed != null) {
                    for (String entry : failed) {
                        // Each name goes on its own line, so ["A", "B"] becomes "A\nB\n"; an empty
                        // or null list leaves data empty, and "No meters failed." is shown
                        // instead.
                        data += entry + "\n";
                    }
                }
                if (data.equals("")) {
                    data = "No meters failed.";
                }

                alert_box.setMessage(data);
                alert_box.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                alert_box.setCancelable(false);
                alert_box.create().show();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports READING_FINISHED for every dismissal, including the one from the OK button.
        DialogManager.dismiss(DialogManager.DialogType.READING_FINISHED);
        super.onDismiss(dialog);
    }

}
