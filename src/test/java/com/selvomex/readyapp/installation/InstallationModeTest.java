/*
 * Runs a device check over a Bluetooth optical eye. TestSession logs in and stores and caches the
 * meter, and a DeviceBench connects the eye to a meter holding preset registers. The app's
 * InstallationModeManager then creates its optical-eye worker and reports through the registered
 * listener. The test checks the registers as the worker left them, and TimeUtil's expiry window
 * relative to the time the result arrived.
 */
package com.selvomex.readyapp.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.installation.mode.InstallationModeManager;
import com.selvomex.readyapp.installation.worker.WorkerStep;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.model.DeviceType;
import com.selvomex.readyapp.radiosurvey.EndpointDevice;
import com.selvomex.readyapp.radiosurvey.RadioProtocol;

import app.telegram.model.KmpBuffer;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.StringRegister;
import kmp.message.Unit;

import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.OpticalEyeStandIn;
import standin.device.StandInMeter;

/**
 * E (device check with installation mode): installation mode is set on a meter over the optical eye
 * by the installation mode manager's optical eye worker; the time it was set in stays valid for the
 * meter's installation window only.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallationModeTest {

    @Test
    public void installationModeIsSetOverTheEyeAndExpires() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        TestSession.storeMeter(db, "12345678");
        TestSession.loadMeterCache(); // loaded as the meter lists load it

        // Starting values the worker must change: ModuleInstallationsReq 0x04 and RFStatus 1,
        // which read 2 and 0 after the run.
        StandInMeter meter = new StandInMeter(0x26, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.ModuleInstallationsReq, Unit.number, (byte) 1, 0, 0x04))
                .put(new NumericRegister(RegisterId.RFStatus, Unit.number, (byte) 1, 0, 1))
                .put(text(RegisterId.UniversalMeterID, "5KAM12345678"));
        DeviceBench bench = new DeviceBench();
        bench.connect("K01-BLUE 7", "00:11:22:33:44:66", new OpticalEyeStandIn(meter));
        bench.await(() -> bench.ready(ConnectDeviceType.BTO));

        // The app's own manager instance, so the worker runs inside the app's wiring rather than a
        // copy built here.
        InstallationModeManager manager = TestSession.<InstallationModeManager>singleton("installationModeManagerProvider");
        AtomicReference<EndpointDevice> done = new AtomicReference<>();
        AtomicReference<DeviceCheckError> failed = new AtomicReference<>();
        manager.createWorker(DeviceType.BTO, null);
        manager.registerListener(new InstallationModeManager.InstallationListener() {
            @Override public void onProgress(int progress, WorkerStep step) { }
            @Override public void onError(DeviceCheckError error) { failed.set(error); }
            @Override public void onComplete(EndpointDevice result, RadioProtocol type, boolean supported) { done.set(result); }
        });
        // Either callback ends the wait, so an error shows up in the assertions below rather than
        // as a timeout.
        bench.await(() -> done.get() != null || failed.get() != null);
        long activated = DateTime.now().getMillis(); // as the device check screen records it

        assertNull(failed.get());
        // The asserted serial and manufacturer id both appear inside the UniversalMeterID text set
        // on the meter.
        assertEquals("12345678", done.get().serialNumber);
        assertEquals("KAM", done.get().manufacturerId);
        assertEquals("radio switched on", 0L, meter.get(RegisterId.RFStatus).getValue());
        assertEquals("installation mode requested", 2L, meter.get(RegisterId.ModuleInstallationsReq).getValue());
        // The window lies between 8 and 9 minutes: a time 480000 ms old is still valid, one 540000
        // ms old has expired.
        assertTrue(TimeUtil.isNotExpired(activated));
        assertTrue(TimeUtil.isNotExpired(activated - 8 * 60 * 1000));
        assertFalse(TimeUtil.isNotExpired(activated - 9 * 60 * 1000));
    }

    /**
     * Builds a string register by writing its raw record and parsing it back: register id, ASCII
     * unit, text length, a 0 byte and the ASCII text. For the 12-character id above, the length
     * byte is 12.
     */
    private static StringRegister text(RegisterId id, String value) throws Exception {
        KmpBuffer record = new KmpBuffer();
        record.writeIntEnum(id);
        record.writeByte(Unit.ASCIIdata.convert());
        record.writeByte(value.length());
        record.writeByte(0);
        record.writeBytes(value.getBytes("US-ASCII"));
        StringRegister register = new StringRegister();
        register.read(record);
        return register;
    }
}
