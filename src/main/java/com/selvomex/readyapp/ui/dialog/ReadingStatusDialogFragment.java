/*
 * Base class for the reading status dialogs. onCreateView inflates the status layout, binds the
 * package-private text, progress and button fields, and then calls setupButtons, so that each
 * subclass fills in texts and click handlers on views that are already bound. The fragment is
 * retained across configuration changes, and onDestroyView keeps that retained dialog from being
 * dismissed when its view goes away.
 */
package com.selvomex.readyapp.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.R;

public abstract class ReadingStatusDialogFragment extends DialogFragment {

    TextView statusText;
    TextView infoCodesCount;
    TextView metersReadCount;
    TextView meterFailedCount;
    TextView metersRemainingLabel;
    TextView metersRemainingCount;

    ProgressBar progressBar;

    Button resumeButton;
    Button pauseButton;
    Button stopButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reading_status, container, false);

        statusText = (TextView) view.findViewById(R.id.reading_status_text);
        infoCodesCount = (TextView) view.findViewById(R.id.infocodes_count);
        metersReadCount = (TextView) view.findViewById(R.id.meters_read_count);
        meterFailedCount = (TextView) view.findViewById(R.id.meter_failed_count);
        metersRemainingLabel = (TextView) view.findViewById(R.id.meters_remaining_text);
        metersRemainingCount = (TextView) view.findViewById(R.id.meters_remaining_count);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBarReading);

        resumeButton = (Button) view.findViewById(R.id.btn_resume_reading);
        pauseButton = (Button) view.findViewById(R.id.btn_pause_reading);
        stopButton = (Button) view.findViewById(R.id.btn_stop_reading);


        // Must stay after the lookups above, because subclasses use these fields inside
        // setupButtons.
        setupButtons();

        return view;
    }

    protected abstract void setupButtons();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogCustomTheme);
        // Keeps this instance alive across configuration changes instead of recreating it, so the
        // subclass fields survive rotation.
        setRetainInstance(true);

    }

    /**
     * Sets max before the value so that a value above the old max is not clipped; for example,
     * setProgress(100, 100) shows a full bar.
     */
    protected void setProgress(int value, int max) {
        progressBar.setMax(max);
        progressBar.setProgress(value);
    }

    @Override
    public void onDestroyView() {

        // keep the retained dialog from being dismissed together with the view
        if (getDialog() != null && getRetainInstance())
                getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

}
