/*
 * Hosts the manual meter reading fragment from its layout and acts as its StatusListener, turning
 * setBusy and clearMessage into a result code and then closing itself.
 */
package com.selvomex.readyapp.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;

public class ManualMeterReadingActivity extends BaseActivity implements StatusListener {

    /**
     * A busy flag of true returns RESULT_OK and false returns RESULT_CANCELED; in both cases the
     * activity finishes.
     */
    @Override
    public void setBusy(boolean busy) {
        this.setResult(busy ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void showMessage(String message) {

    }
    
    @Override
    public void clearMessage() {
        this.setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Injection is done before super.onCreate, so the injected fields are set before the base
     * class and the fragment are created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppDatabase().inject(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manual_meter_reading);
        ManualMeterReadingFragment monthlyFragment = (ManualMeterReadingFragment) getSupportFragmentManager().findFragmentById(R.id.manual_meter_reading_fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without setting a result, leaving whatever result was set before.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
