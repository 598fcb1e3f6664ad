package com.selvomex.readyapp.ui;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckActivity;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckSelectInstallationTypeFragment;

import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.device.OpticalEyeStandIn;
import standin.device.StandInMeter;

/** F6: installation mode set over the optical eye; the device check moves on to the installation type. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckTest {

    @Test
    public void installationModeIsSetOverTheOpticalEye() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        Meter meter = new Meter();
        meter.syncId = "meter-12345678";
        meter.serialNumber = "12345678";
        meter.internalMeterType = "MULTICAL 21";
        meter.measurePointId = 1L;
        db.getDao(Meter.class).create(meter);
        TestSession.loadMeterCache();
        DeviceBench bench = new DeviceBench();
        // radio off (RFStatus 1); ModuleInstallationsReq: installation mode supported (bit 2), not transmitting
        StandInMeter kmp = new StandInMeter(0x12, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.RFStatus, Unit.number, (byte) 1, 0, 1))
                .put(new NumericRegister(RegisterId.ModuleInstallationsReq, Unit.number, (byte) 1, 0, 0x04));
        bench.connect("K01-BLUE 7", "00:11:22:33:44:66", new OpticalEyeStandIn(kmp));
        bench.await(() -> bench.ready(ConnectDeviceType.BTO));

        DeviceCheckActivity check = Robolectric.buildActivity(DeviceCheckActivity.class).setup().get();
        check.findViewById(R.id.btn_use_bto).performClick();
        bench.await(() -> current(check) instanceof DeviceCheckSelectInstallationTypeFragment
                || current(check) instanceof com.selvomex.readyapp.ui.devicecheck.DeviceCheckFailureFragment);

        assertEquals(String.valueOf(current(check).getArguments()), DeviceCheckSelectInstallationTypeFragment.class, current(check).getClass());
        assertEquals(0, kmp.get(RegisterId.RFStatus).getValue());
        // bit 1: the meter answers calls in installation mode
        assertEquals(2, kmp.get(RegisterId.ModuleInstallationsReq).getValue());
    }

    private static Fragment current(DeviceCheckActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
