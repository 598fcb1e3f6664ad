/*
 * Shows a title and a progress bar for a single-device step, with the bar's indeterminate state
 * and counts kept in fields. onCreate reads the text resource id from the arguments and builds the
 * searching and connecting titles; onCreateView shows the searching title and applies the stored
 * or saved progress. Later calls to setProgressState and updateTitleText change the bar and the
 * title.
 */
package com.selvomex.readyapp.ui.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.R;

import app.util.AppLog;

/**
 * Keeps indeterminate state and progress counts and saves them in onSaveInstanceState so the bar can be
 * restored when the view is rebuilt.
 */
public class OrderSingleProgressFragment extends Fragment {

	private ProgressBar progressBar;
	private TextView titleText;
	private int textResId;
    /**
     * Both titles are built in onCreate; searchingText is shown first, and updateTitleText
     * switches to connectingText.
     */
    private String searchingText;
    private String connectingText;

	/**
	 * These defaults apply until the first setProgressState call or a restore from saved state.
	 */
	boolean indeterminate = true;
	int currentProgress = 0, totalProgress = 0;
	
	/**
	 * The resource id stored here is shown as the title by every setProgressState call once the
	 * view exists.
	 */
	public static OrderSingleProgressFragment newInstance(int textRes) {
		OrderSingleProgressFragment f = new OrderSingleProgressFragment();
        Bundle args = new Bundle();
        args.putInt("text_res_id", textRes);
        f.setArguments(args);

        return f;
	}

    /**
     * Does nothing before onCreateView has run.
     */
    public void updateTitleText() {
        if (titleText != null) {
            titleText.setText(connectingText);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_order_single_progress, container, false);

		titleText = (TextView) v.findViewById(R.id.progress_title_text);
        titleText.setText(searchingText);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

		// State is restored when a saved bundle exists. Otherwise the kept field values are applied.
		if (savedInstanceState != null) {
			// The keys and defaults match those written in onSaveInstanceState.
			indeterminate = savedInstanceState.getBoolean("mIndeterminate", true);
			currentProgress = savedInstanceState.getInt("mCurrentProgress", 0);
			totalProgress = savedInstanceState.getInt("mTotalProgress", 0);
			setProgressState(indeterminate, currentProgress, totalProgress);
		} else {
			progressBar.setIndeterminate(indeterminate);
			progressBar.setMax(totalProgress);
			progressBar.setProgress(currentProgress);
		}
		
		return v;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Stays 0 when the fragment was created without arguments.
            textResId  = getArguments().getInt("text_res_id");
        }

        final String deviceString = getString(R.string.device);
        // The same device word is inserted into both templates.
        searchingText = String.format(getString(R.string.searching_for_device), deviceString);
        connectingText = String.format(getString(R.string.connecting_to_device), deviceString);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mIndeterminate", indeterminate);
		outState.putInt("mCurrentProgress", currentProgress);
		outState.putInt("mTotalProgress", totalProgress);
	}
	
	public void setProgressState(boolean indeterminate, int currentProgress, int totalProgress) {
		// The values are always stored, so saved state and a rebuilt view reflect the latest call.
		this.indeterminate = indeterminate;
		this.currentProgress = currentProgress;
		this.totalProgress = totalProgress;
		if (progressBar != null) {
			progressBar.setIndeterminate(indeterminate);
            progressBar.setMax(totalProgress);
            progressBar.setProgress(currentProgress);

            // Every progress update replaces the searching or connecting title with the text from
            // textResId.
            titleText.setText(textResId);
        } else {
			// The values are still stored, so onCreateView applies them when the view is built.
			AppLog.logVerbose("OrderSingleProgressFragment", "mProgressBar was null");
		}
	}
	
}
