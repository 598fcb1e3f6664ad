/*
 * Runs the reading screen of the active order. It shows either the list fragment or the map
 * fragment in a single container, remembers that choice in preferences, and updates the read
 * count, the progress bar and the action bar subtitle through the MeterSelectionListener
 * callbacks. The sound listener is registered with the order manager only between onResume and
 * onPause. Back, home and the pause item all pause the order and open the paused dialog instead of
 * closing the screen.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionListener;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionSession;
import com.selvomex.readyapp.orderexecution.OrderMeter;
import com.selvomex.readyapp.ui.dialog.DialogManager;
import com.selvomex.readyapp.ui.dialog.ReadingFinishedDialogFragment;
import com.selvomex.readyapp.ui.map.PlayServicesChecker;
import com.selvomex.readyapp.ui.selection.MeterSelectionListener;
import com.selvomex.readyapp.util.SoundManager;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Reading screen for the active order: shows the order as a list (MeterReadingFragment) or as a map
 * (the MeterReadingMapFragment from ViewModelFactory), the read count and progress, and the meter
 * being read. Back pauses the order and shows the paused dialog instead of leaving.
 */
public class MeterReadingActivity extends BaseActivity implements MeterSelectionListener {

    /**
     * Fragments are looked up by these tags to tell which presentation is currently shown.
     */
    private static final String LIST_FRAGMENT_TAG = "READING_LIST_FRAGMENT_TAG";
    private static final String MAP_FRAGMENT_TAG = "READING_MAP_FRAGMENT_TAG";
    private static final String FINISHED_DIALOG_TAG = "READING_FINISHED_DIALOG_TAG";
    /**
     * This preference holds the ResultType name of the last presentation; onCreate opens the map
     * only when it reads MAP.
     */
    private static final String PRESENTATION_KEY = "last_used_reading_presentation";

    @Inject
    SoundManager soundSettings;

    @Inject
    PersistenceManager preferences;

    @Inject
    OrderExecutionManager orderManager;

    @Inject
    MeterRepository meterCache;

    private TextView readCountText;
    private TextView progressText;
    private ProgressBar readProgress;

    /**
     * Plays the read sound for each meter read, the info sound when the read brought info codes.
     */
    private final OrderExecutionListener soundListener = new OrderExecutionListener() {
        @Override
        public void onConnectionRestored(OrderExecutionSession session) {
        }

        @Override
        public void onMeterReadStarted(String meterId) {
        }

        @Override
        public void onConnectionLost(OrderExecutionSession session) {
        }

        @Override
        public void onOrderPaused(OrderExecutionSession session) {
        }

        @Override
        public void onMeterRead(OrderMeter meter) {
            // A null meter falls through to the laser sound.
            if (meter != null && meter.ensureExtraText()) {
                soundSettings.playInfoSound();
            } else {
                soundSettings.playLaserSound();
            }
        }

        @Override
        public void onMeterFailed(OrderMeter meter) {
        }

        @Override
        public void onMeterReadEnded(String meterId) {
        }

        @Override
        public void onProgress(int telegramCount, int orderMeterFrameCount, int waitingFullFrameCount) {
        }

        @Override
        public void onOrderResumed(OrderExecutionSession session) {
        }

        @Override
        public void onOrderStopped(OrderExecutionSession session) {
        }

        @Override
        public void onOrderStarted(OrderExecutionSession session) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);

        // Injection runs first so that preferences is already set when it is read below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_meters);

        readCountText = findViewById(R.id.reading_count_text);
        progressText = findViewById(R.id.reading_progress_text);
        readProgress = findViewById(R.id.reading_progress);

        // After recreation the fragment manager restores the fragment that was shown.
        if (savedInstanceState == null) {
            // The comparison starts from the constant, so a missing preference gives false and the
            // list opens.
            if (PersistenceManager.ResultType.MAP.toString().equals(preferences.getString(PRESENTATION_KEY))) {
                showMapView();
            } else {
                showListView();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adding the listener here and removing it in onPause limits the sounds to the time the
        // screen is in front.
        orderManager.addListener(soundListener);

        final OrderExecutionSession order = orderManager.getActiveOrder();
        if (order != null) {
            // Each time the screen returns, the count and the bar are brought up to the order's
            // state; with no active order they keep their last values.
            onSelectionChanged(order.getReadCount(), order.getMeterCount());
        }
    }

    @Override
    protected void onPause() {
        orderManager.removeListener(soundListener);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the activity directly.
        pauseReading();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_meter_reading, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the option for the other presentation is offered: with the map shown, only "show
        // list" is visible.
        final boolean mapShown = getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG) != null;
        menu.findItem(R.id.show_map_view).setVisible(!mapShown);
        menu.findItem(R.id.show_list_view).setVisible(mapShown);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home || id == R.id.pause_reading) {
            pauseReading();
            return true;
        } else if (id == R.id.show_map_view) {
            showMapView();
            return true;
        } else if (id == R.id.show_list_view) {
            prepareListView();
            showListView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void pauseReading() {
        orderManager.pauseOrder();
        DialogManager.show(this, DialogManager.DialogType.READING_PAUSED);
    }

    /**
     * Makes the list the presentation this screen opens with next time.
     */
    public void prepareListView() {
        preferences.setSecureString(PRESENTATION_KEY, PersistenceManager.ResultType.LIST.toString());
    }

    public void showListView() {
        // The fragment is not recreated if the list is already shown, but the preference is still
        // written.
        if (getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG) == null) {
            showFragment(new MeterReadingFragment(), LIST_FRAGMENT_TAG);
        }
        prepareListView();
    }

    /**
     * The map is shown only when Play Services can draw it; otherwise the list stays.
     */
    public void showMapView() {
        if (getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG) != null) {
            return;
        }
        // Without Play Services the list is shown and LIST is stored, so the next opening also
        // starts with the list.
        if (!new PlayServicesChecker().checkPlayServices(this)) {
            showListView();
            return;
        }
        showFragment(new ViewModelFactory().createMapFragment(), MAP_FRAGMENT_TAG);
        preferences.setSecureString(PRESENTATION_KEY, PersistenceManager.ResultType.MAP.toString());
    }

    private void showFragment(Fragment fragment, String tag) {
        // replace leaves only one presentation in the container; commitAllowingStateLoss lets this
        // run after the state is saved, and in that case the change can be lost when the activity
        // is restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .commitAllowingStateLoss();
        // The menu is rebuilt so that onPrepareOptionsMenu can swap the map and list options.
        invalidateOptionsMenu();
    }

    /**
     * Shows the summary of a finished or cancelled order. Its OK button closes this screen.
     */
    public void showReadingSummary(int readCount, int infoCodeCount, ArrayList<String> failedMeters) {
        // No dialog is opened while the activity is closing, and a second one is not opened while
        // one is already shown.
        if (isFinishing() || getSupportFragmentManager().findFragmentByTag(FINISHED_DIALOG_TAG) != null) {
            return;
        }
        // newInstance takes the info code count before the read count, the reverse of this
        // method's parameters.
        ReadingFinishedDialogFragment.newInstance(infoCodeCount, readCount, failedMeters)
                .show(getSupportFragmentManager(), FINISHED_DIALOG_TAG);
    }

    public void showReadingResult(int readCount, int infoCodeCount, ArrayList<String> failedMeters) {
        showReadingSummary(readCount, infoCodeCount, failedMeters);
    }

    @Override
    public void onSelectionChanged(int selectedCount, int totalCount) {
        // For example, 3 of 10 meters gives a bar with a maximum of 10 and a progress of 3.
        readCountText.setText(getString(R.string.reading_read_count, selectedCount, totalCount));
        readProgress.setMax(totalCount);
        readProgress.setProgress(selectedCount);
    }

    @Override
    public void onCleared() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(null);
        }
    }

    @Override
    public void onRangeChanged(int selectedCount, int totalCount, int lastChangedIndex) {
        progressText.setText(getString(R.string.reading_progress_counts, selectedCount, totalCount, lastChangedIndex));
    }

    /**
     * The message is the serial number of the meter being read; it is shown as the subtitle.
     */
    @Override
    public void showMessage(String message) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Without an action bar the message is dropped.
            actionBar.setSubtitle(getString(R.string.reading_current_meter, message));
        }
    }
}
