/*
 * Displays a reading status text, a handled/total counter and a progress bar. The initial values
 * come from the arguments and are drawn in onCreateView; later setProgress calls update the
 * counter and bar. Each updateCounts call advances the status text through a four-step cycle of
 * zero to three trailing dots. When AndroidUtils.hasTestData is true, updateCounts also shows the
 * three raw counters.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.util.AndroidUtils;

import java.util.Locale;

public class ReadingStatusFragment extends Fragment
{

    private String statusText;
    private int metersHandled;
    private int metersTotal;

    private TextView statusTextView;
    private TextView countTextView;
    private ProgressBar progressBar;
  private TextView packageTextView;

  public static ReadingStatusFragment newInstance(String statusText, int metersHandled, int metersTotal)
    {
        ReadingStatusFragment fragment = new ReadingStatusFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_STATUS_TEXT", statusText);
        args.putInt("EXTRA_METERS_HANDLED", metersHandled);
        args.putInt("EXTRA_METERS_TOTAL", metersTotal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        statusText = getArguments().getString("EXTRA_STATUS_TEXT", "");
        // The dotted variants are built once here; with status "Reading" they are "Reading.",
        // "Reading.." and "Reading...".
        statusTextSecond = statusText + ".";
        statusTextThird = statusTextSecond + ".";
        statusTextFourth = statusTextThird + ".";
        metersHandled = getArguments().getInt("EXTRA_METERS_HANDLED", 0);
        metersTotal = getArguments().getInt("EXTRA_METERS_TOTAL", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_meter_reading_status, container, false);
        statusTextView = (TextView)root.findViewById(R.id.reading_status_text);
        statusTextView.setText(statusText);
        countTextView = (TextView)root.findViewById(R.id.reading_status_count);
      packageTextView = root.findViewById(R.id.data_package_received);
        progressBar = (ProgressBar)root.findViewById(R.id.progressBarReading);
        setProgress(metersHandled, metersTotal);
        return root;
    }

    /**
     * Values passed here are not stored in metersHandled or metersTotal, so a call before
     * onCreateView changes nothing visible and the view later shows the argument counts. Example:
     * 3 and 10 show "3/10" and a bar at 3 of 10.
     */
    public void setProgress(int metersHandled, int metersTotal)
    {
        String countString = metersHandled + "/" + metersTotal;

        if(countTextView != null) {
            countTextView.setText(countString);
        }

        if(progressBar != null) {
            // Max is set before progress because ProgressBar clamps progress to the current max.
            progressBar.setMax(metersTotal);
            progressBar.setProgress(metersHandled);
        }
    }

  /**
   * Counts updateCounts calls from 1 to 4 and resets to 0 after the fourth, so the dots repeat
   * every four calls.
   */
  private int statusCycle = 0;
  private String statusTextSecond;
  private String statusTextThird;
  private String statusTextFourth;
  /**
   * Needs the view, since statusTextView and packageTextView are used without null checks.
   */
  public void updateCounts(int dataPackageCounter, int inOrderCounter, int fullDataCounter) {
    if (AndroidUtils.hasTestData(getActivity())) {
      String status = String.format(Locale.getDefault(),"Data: %d, InOrder: %d, Full: %d", dataPackageCounter, inOrderCounter, fullDataCounter);
      packageTextView.setText(status);
    }
    statusCycle++;
    if (statusCycle == 1) {
      statusTextView.setText(statusText);
    } else if (statusCycle == 2) {
      statusTextView.setText(statusTextSecond);
    } else if (statusCycle == 3) {
      statusTextView.setText(statusTextThird);
    } else if (statusCycle == 4) {
      statusTextView.setText(statusTextFourth);
      statusCycle = 0;
    }
  }
}
