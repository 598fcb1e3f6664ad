package com.selvomex.readyapp.ui;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckActivity;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckSelectInstallationTypeFragment;

import kmp.message.RegisterId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        StandInMeter kmp = DeviceBench.meterWithRadioOff();
        DeviceBench bench = DeviceBench.withOpticalEye(kmp);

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
