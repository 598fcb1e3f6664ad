/*
 * Checks the device check's BCU path end to end. One MULTICAL 603 meter is stored and a converter
 * is connected with unit type 0x860B, firmware 11 (the 860B target named in BcuFirmwareUpdateTest)
 * and battery 80. The BCU button must start BcuSelectMeterActivity for a result. The converter
 * then hears a telegram from meter 12345678. The picker must list that meter with its stored type,
 * and a tap must finish with RESULT_OK and a DeviceAddress labelled with the serial.
 */
package com.selvomex.readyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckActivity;

import app.meter.reader.model.DeviceAddress;
import meter.base.ByteStringDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;

/** The device check's BCU path opens the picker, which lists the meter the converter hears; a tap returns it. */
@RunWith(RobolectricTestRunner.class)
public class BcuSelectMeterTest {
    /**
     * The radio meter encrypts its telegram with this key; the stored Meter row has no
     * encryptionKey set.
     */
    private static final byte[] KEY = ByteStringDecoder.hexToBytes("0123456789ABCDEF1032547698BADCFE");
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");

    @Test
    public void pickerListsTheHeardMeterAndReturnsTheTappedOne() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        Meter meter = new Meter();
        meter.syncId = "meter-12345678";
        meter.serialNumber = "12345678";
        meter.internalMeterType = "MULTICAL 603";
        meter.measurePointId = 1L;
        db.getDao(Meter.class).create(meter);
        // The cache is loaded after the insert. The row's "MULTICAL 603" can only come from the
        // stored meter, since the heard meter carries only its serial and device codes.
        TestSession.loadMeterCache();
        DeviceBench bench = new DeviceBench();
        RadioConverterStandIn converter = new RadioConverterStandIn(0x860B, 11, 80);
        bench.connect("selvomex 860B", "00:11:22:33:44:55", converter);
        // The BCU button is pressed only once the reader manager accepts the converter as a
        // supported BCU.
        bench.await(() -> bench.readerManager.hasSupportedBcu());

        DeviceCheckActivity check = Robolectric.buildActivity(DeviceCheckActivity.class).setup().get();
        check.findViewById(R.id.btn_use_bcu).performClick();
        // The picker is started for a result, so the tapped meter goes back to the device check.
        Intent pick = shadowOf(check).getNextStartedActivityForResult().intent;
        assertEquals(BcuSelectMeterActivity.class.getName(), pick.getComponent().getClassName());
        BcuSelectMeterActivity picker = Robolectric.buildActivity(BcuSelectMeterActivity.class, pick).setup().get();
        // The telegram is injected after the picker is set up, so it arrives while the picker is
        // listening.
        converter.hear(new RadioMeterStandIn(new StandInMeter(0x26, 0x01, 12345678), KEY, 0x1B, 0x07).telegram(READING));
        ListView rows = picker.findViewById(android.R.id.list);
        // The adapter may still be null before the first telegram is handled, so the wait checks
        // for null before counting exactly one row.
        bench.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);

        String row = MeterScreensTest.texts(rows.getAdapter().getView(0, null, rows));
        assertTrue(row, row.contains("12345678") && row.contains("MULTICAL 603"));
        shadowOf(rows).performItemClick(0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picked meter travels in the result intent under the "MbusDevice" key.
        DeviceAddress picked = (DeviceAddress) shadowOf(picker).getResultIntent().getSerializableExtra("MbusDevice");
        assertEquals("12345678", picked.label);
    }
}
