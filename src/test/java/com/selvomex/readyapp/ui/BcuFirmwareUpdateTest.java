package com.selvomex.readyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvomex.androidutils.bcumanager.BcuStateMachine.BcuState;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.device.RadioConverterStandIn;

/**
 * A converter reporting older firmware than the app's target for its unit type opens the update
 * screen from home; Yes checks the battery and loads the image for the unit type. The test assets hold
 * a small image for unit 8605 only (src/test/assets/BCU_Firmware_8605.json, version 6): it is written and
 * booted, and the converter comes back with it; for an 860B there is none, so that upload ends in its
 * error state and the converter is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class BcuFirmwareUpdateTest {
    private ReaderDevice device;
    private ActivityController<BcuFirmwareUpdateActivity> control;
    private BcuFirmwareUpdateActivity screen;

    @Test
    public void uploadWithoutAFirmwareImageEndsInTheErrorState() throws Exception {
        DeviceBench bench = openUpdateScreen(new RadioConverterStandIn(0x860B, 10, 80));

        screen.findViewById(R.id.buttonOk).performClick();
        bench.await(() -> screen.getString(R.string.bcu_firmware_update_error_message).equals(status()));

        assertEquals(80, device.bcuBatteryLevel);
        assertNull(ReaderManager.loadedUnitType);
        // the cancelled upload drops the converter
        bench.await(() -> !device.isConnected());
        // turned, the screen shows its layout's question again: its buttons carry their words
        control.recreate();
        StartSteps.idle(0);
        Button yes = control.get().findViewById(R.id.buttonOk);
        assertTrue(yes.isShown() && yes.getHeight() > 0);
        assertEquals(control.get().getString(R.string.yes), yes.getText().toString());
        assertEquals(control.get().getString(R.string.no), ((Button) control.get().findViewById(R.id.buttonCancel)).getText().toString());
    }

    @Test
    public void uploadWritesTheImageAndTheRestartedConverterReportsItsVersion() throws Exception {
        RadioConverterStandIn converter = new RadioConverterStandIn(0x8605, 4, 80);
        DeviceBench bench = openUpdateScreen(converter);

        screen.findViewById(R.id.buttonOk).performClick();
        StartSteps.idle(0);
        ProgressBar bar = screen.findViewById(R.id.progressBarFirmwareUpdate);
        assertTrue(bar.isShown() && bar.getHeight() > 0 && !bar.isIndeterminate());
        bench.await(() -> screen.getString(R.string.bcu_will_automatically_reset_and_reconnect).equals(status()));
        assertEquals("the bar showed the upload to its end", 100, bar.getProgress());
        assertEquals("8605", ReaderManager.loadedUnitType);
        // the converter boots the image and drops its link; it comes back on a new socket, and the
        // reconnect that the upload asked for runs its version check again
        bench.await(() -> !device.isConnected());
        ShadowBluetoothDevice.reset();
        bench.attach("selvomex 860B", "00:11:22:33:44:55", converter);
        StartSteps.idle(2000);
        bench.await(() -> device.getStateHandler().getCurrentState() == BcuState.ConnectedAndReady);
        assertEquals(6, device.bcuFirmwareVersion);
    }

    @Test
    public void lowBatteryWithoutExternalPowerRefusesTheUpload() throws Exception {
        DeviceBench bench = openUpdateScreen(new RadioConverterStandIn(0x860B, 10, 15).unplugged());

        screen.findViewById(R.id.buttonOk).performClick();
        bench.await(() -> device.getStateHandler().getCurrentState() == BcuState.BatteryLevelToLow);

        assertEquals(15, device.bcuBatteryLevel);
        assertEquals(screen.getString(R.string.bcu_battery_is_low_firmware_update_not_allowed), status());
    }

    /** Home opens the update screen when the connected converter's state machine asks for an upload. */
    private DeviceBench openUpdateScreen(RadioConverterStandIn converter) throws Exception {
        TestSession.logIn("2468");
        DeviceBench bench = new DeviceBench();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the target firmware is 11 for an 860B, 6 for an 8605
        device = bench.connect("selvomex 860B", "00:11:22:33:44:55", converter);
        bench.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent update = shadowOf(home).getNextStartedActivity();
        assertEquals(BcuFirmwareUpdateActivity.class.getName(), update.getComponent().getClassName());
        control = Robolectric.buildActivity(BcuFirmwareUpdateActivity.class, update).setup();
        screen = control.get();
        assertEquals(screen.getString(R.string.do_you_want_to_start_firmware_update), status());
        return bench;
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.textFirmwareStatus)).getText().toString();
    }
}
