/*
 * Hosts a three-step flow in one fragment container: pick a meter from a list, act on its radio,
 * then enable the radio and reach a finished screen. Each listener callback swaps the container
 * forward, and onBackPressed maps the current fragment one step back. The chosen meter's serial
 * number and address are kept in fields, shown in an info panel and saved across recreation.
 */
package com.selvomex.readyapp.ui.metersignal;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.ui.BaseActivity;
import com.selvomex.readyapp.ui.MeterListFragment;
import com.selvomex.readyapp.ui.installation.AmiEnableRadioFragment;
import com.selvomex.readyapp.ui.installation.RadioActionFragment;
import com.selvomex.readyapp.util.UiUtils;

import javax.inject.Inject;

public class MeterSignalActivity extends BaseActivity implements MeterListFragment.MeterListListener, RadioActionFragment.OnRadioActionListener, AmiEnableRadioFragment.OnInstallMeterEnableRadioListener {

    @Inject
    MeterRepository meterLookup;

    private TextView serialNumberView;
    private TextView addressView;
    private LinearLayout infoContainer;
    private String serialNumber;

    private String meterAddress;

    /**
     * Leaves the panel untouched when nothing is known; if only one value is known, the other
     * shows the not-available text.
     */
    private void showMeterInfo() {
        if (serialNumber == null && meterAddress == null) {
            return;
        }

        infoContainer.setVisibility(View.VISIBLE);
        serialNumberView.setText(serialNumber == null ? getString(R.string.not_available) : serialNumber);
        addressView.setText(meterAddress == null ? getString(R.string.not_available) : meterAddress);
    }

    @Override
    public void onEnableRadio() {
        // Passes the serial number from the last selection or restore; it is null if no cached
        // meter has matched yet.
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(),
                R.id.fragment_container_id, AmiEnableRadioFragment.newInstance(serialNumber));
    }

    @Override
    public void onMeterSelected(String meterId) {
        // If the repository has no meter for this id, the fields keep their earlier values and the
        // flow still advances.
        CachedMeter cachedMeter = meterLookup.getMeterBySerialNumber(meterId);
        if (cachedMeter != null) {
            serialNumber = cachedMeter.serialNumber;
            meterAddress = cachedMeter.address;
        }

        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(),
                R.id.fragment_container_id, RadioActionFragment.newInstance("", false));
        showMeterInfo();
    }

    @Override
    public void onSkip() {
        // Not in use.
    }

    @Override
    public void onCountChanged(int count) {
        // Not in use.
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container_id);

        if (fragment instanceof RadioActionFragment) {
            // Hides the panel because the list step has no selected meter; the fields are not
            // cleared and stay until the next selection.
            infoContainer.setVisibility(View.GONE);
            UiUtils.replaceFragmentSlideLeft(fm,
                    R.id.fragment_container_id, MeterListFragment.newInstance());
        } else if (fragment instanceof AmiEnableRadioFragment) {
            UiUtils.replaceFragmentSlideLeft(fm,
                    R.id.fragment_container_id, RadioActionFragment.newInstance("", false));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);
        // Injection happens just above, before this call, so the repository is set before
        // super.onCreate restores fragments that may call back into the activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_meter);

        serialNumberView = findViewById(R.id.meter_serial_number);
        addressView = findViewById(R.id.meter_address);
        infoContainer = findViewById(R.id.meter_information_container);
        // Starts hidden; showMeterInfo reveals it only once a serial number or address is known.
        infoContainer.setVisibility(View.GONE);

        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the fragment manager restores the last
            // fragment itself.
            UiUtils.replaceFragment(getSupportFragmentManager(), R.id.fragment_container_id, MeterListFragment.newInstance());
        } else {
            // Keys must match those written in onSaveInstanceState.
            serialNumber = savedInstanceState.getString("METER_SERIAL_NUMBER");
            meterAddress = savedInstanceState.getString("METER_ADDRESS");
            showMeterInfo();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow follows the same one-step-back rules as the system back
                // button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("METER_SERIAL_NUMBER", serialNumber);
        outState.putString("METER_ADDRESS", meterAddress);
    }

    @Override
    public void onRadioEnabled() {
        UiUtils.replaceFragmentSlideRight(getSupportFragmentManager(),
                R.id.fragment_container_id, MeterSignalFinishedFragment.newInstance());
    }
}
