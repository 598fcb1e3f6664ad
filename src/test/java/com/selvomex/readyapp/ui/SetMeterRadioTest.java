/*
 * Runs the radio screen twice against a StandInMeter that DeviceBench attaches over the optical
 * eye: first the deactivate button, then the activate button. Each run uses a fresh
 * SetMeterRadioActivity built by switchRadio, which waits for the done headline and a full
 * progress bar. After each run the test reads the meter's RFStatus register, expecting 1 and then
 * 0. It finally waits until OperationState is 1 again.
 */
package com.selvomex.readyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.TestSession;

import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.device.StandInMeter;

/**
 * The set-meter-radio screen switches the radio of a Multical 603 (its radio switched in its
 * setup loop) off and on over the optical eye. No screen of the app opens it; the test does.
 */
@RunWith(RobolectricTestRunner.class)
public class SetMeterRadioTest {

    @Test
    public void screenSwitchesTheMeterRadioOffAndOn() throws Exception {
        // A meter with the serial the StandInMeter reports is stored, and the meter cache is
        // loaded, so the app knows that serial.
        TestSession.storeMeter(TestSession.logIn("2468"), "12345678");
        TestSession.loadMeterCache();
        StandInMeter meter = new StandInMeter(0x1B, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.RFStatus, Unit.number, (byte) 1, 0, 0))
                .put(new NumericRegister(RegisterId.OperationState, Unit.number, (byte) 1, 0, 1));
        DeviceBench bench = DeviceBench.withOpticalEye(meter);

        switchRadio(bench, R.id.btn_start_deactivate_radio, R.string.meter_radio_deactivated);
        assertEquals(1, meter.get(RegisterId.RFStatus).getValue());
        switchRadio(bench, R.id.btn_start_activate_radio, R.string.meter_radio_activated);
        assertEquals(0, meter.get(RegisterId.RFStatus).getValue());
        bench.await(() -> meter.get(RegisterId.OperationState).getValue() == 1); // out of the setup loop again
    }

    private static void switchRadio(DeviceBench bench, int button, int done) throws Exception {
        // A new screen is built for each switch, because each run ends by pressing the screen's
        // complete button.
        SetMeterRadioActivity screen = Robolectric.buildActivity(SetMeterRadioActivity.class).setup().get();
        screen.findViewById(button).performClick();
        TextView headline = screen.findViewById(R.id.set_meter_radio_headline);
        // bench.await keeps polling until the headline shows the given done string, or fails on
        // timeout.
        bench.await(() -> headline.getText().toString().equals(screen.getString(done)));
        ProgressBar bar = screen.findViewById(R.id.progressBar);
        // The run counts as finished only when the bar is shown with a positive max and its
        // progress equals that max.
        assertTrue("the bar shows the finished run", bar.isShown() && bar.getMax() > 0 && bar.getProgress() == bar.getMax());
        screen.findViewById(R.id.btn_complete_set_radio).performClick();
    }
}
