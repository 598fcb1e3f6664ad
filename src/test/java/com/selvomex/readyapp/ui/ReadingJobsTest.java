package com.selvomex.readyapp.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.RegisterValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import meter.base.ByteStringDecoder;
import meter.base.Crc16;
import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** D1, D3, D7/D8: reading jobs against the device stand-ins, each started at the screen behind its licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {

    private static final String KEY = "0123456789ABCDEF1032547698BADCFE";
    /** CI 0x78: volume 427 (10 l), storage-1 volume 319, error flags 0. */
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");

    private PersistenceManager db;
    private Meter meter;

    @Before
    public void logInWithMeter() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ch.qos.logback.classic.LoggerContext lc = (ch.qos.logback.classic.LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        ch.qos.logback.core.ConsoleAppender<ch.qos.logback.classic.spi.ILoggingEvent> ca = new ch.qos.logback.core.ConsoleAppender<>();
        ca.setContext(lc);
        ch.qos.logback.classic.encoder.PatternLayoutEncoder enc = new ch.qos.logback.classic.encoder.PatternLayoutEncoder();
        enc.setContext(lc); enc.setPattern("APPLOG %level %msg%n%ex"); enc.start();
        ca.setEncoder(enc); ca.start();
        ch.qos.logback.classic.Logger rl = lc.getLogger("READy"); rl.addAppender(ca); rl.setLevel(ch.qos.logback.classic.Level.ALL);
        db = TestSession.logIn("3579");
        meter = meter("12345678", KEY);
    }

    @org.junit.After
    public void dumpLog() throws Exception {
        java.io.File f = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), "readyapp.log");
        if (f.exists()) System.out.println("APPLOG\n" + new String(java.nio.file.Files.readAllBytes(f.toPath())));
    }

    @Test
    public void groupReadingMarksMeterReadWithTelegramValues() throws Exception {
        Group group = new Group();
        group.syncId = "group-1";
        group.name = "Route 1";
        db.getDao(Group.class).create(group);
        GroupMeterRelation relation = new GroupMeterRelation();
        relation.group = group;
        relation.meter = meter;
        db.getDao(GroupMeterRelation.class).create(relation);
        TestSession.dataSynced();
        DeviceBench bench = new DeviceBench();
        RadioConverterStandIn converter = new RadioConverterStandIn(0x860B, 11, 80);
        bench.connect("selvomex 860B", "00:11:22:33:44:55", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());

        StartReadingActivity start = Robolectric.buildActivity(StartReadingActivity.class).setup().get();
        // No AMI/AMR licence: the menu offers no C2 reading.
        assertFalse(shadowOf(start).getOptionsMenu() != null
                && shadowOf(start).getOptionsMenu().findItem(R.id.use_c2_reading) != null);
        GroupPickerFragment picker = (GroupPickerFragment) start.getSupportFragmentManager().findFragmentByTag("group_list_fragment");
        MeterScreensTest.awaitRows(picker, 3);
        ListView rows = picker.getListView();
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        Button startButton = start.findViewById(R.id.btn_start_meter_reading);
        assertEquals(true, startButton.isEnabled());
        startButton.performClick();
        DialogFragment disclaimer = awaitDialog(start);
        disclaimer.getView().findViewById(R.id.maps_disclaimer_accept_btn).performClick();

        Intent next = awaitStarted(start);
        assertEquals(MeterReadingActivity.class.getName(), next.getComponent().getClassName());
        MeterReadingActivity reading = Robolectric.buildActivity(MeterReadingActivity.class, next).setup().get();
        RadioMeterStandIn radio = new RadioMeterStandIn(new StandInMeter(0x26, 0x01, 12345678), ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        converter.hear(radio.telegram(READING));
        converter.hear(radio.telegram(compact("0C134C1302FD17", "0C132A0400004C131903000002FD170000", "2A040000190300000000")));
        com.selvomex.readyapp.orderexecution.OrderExecutionManager m = reading.readingController;
        System.out.println("DIAG state=" + m.getState() + " order=" + m.getActiveOrder() + " mode=" + converter.getMode()
            + " meters=" + (m.getActiveOrder() == null ? null : m.getActiveOrder().meters) + " bcu=" + bench.readerManager.hasSupportedBcu());
        bench.readerManager.addConnectionListener(new com.selvomex.androidutils.reader.ReaderDeviceCallbackAdapter() {
            @Override
            public void onFrameSent(com.selvomex.androidutils.reader.ReaderDevice device, byte[] data, telegram.TelegramSnapshot snapshot) {
                System.out.println("DIAG frame " + snapshot);
            }
        });
        bench.await(() -> readTime() != null);

        List<RegisterValue> values = db.getTypedDao(RegisterValue.class).queryForAll();
        assertEquals(values.toString(), "", values.toString());
    }

    /** A compact frame (CI 0x79): format signature and data CRC of the full frame's records, then the data alone. */
    private static byte[] compact(String difVif, String records, String data) {
        Crc16 crc = new Crc16(Crc16.CrcPreset.MBus);
        return ByteStringDecoder.hexToBytes("79" + ByteStringDecoder.toHexString(crc.checksumBytes(ByteStringDecoder.hexToBytes(difVif)))
                + ByteStringDecoder.toHexString(crc.checksumBytes(ByteStringDecoder.hexToBytes(records))) + data);
    }

    private Object readTime() {
        try {
            List<MeterOrderStatus> statuses = db.getTypedDao(MeterOrderStatus.class).queryForEq("meter_id", meter.id);
            return statuses.isEmpty() ? null : statuses.get(0).readTime;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static DialogFragment awaitDialog(StartReadingActivity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            StartSteps.idle(0);
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && f.getView() != null) return (DialogFragment) f;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog");
    }

    private static Intent awaitStarted(android.app.Activity activity) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            StartSteps.idle(0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        throw new AssertionError("no activity started");
    }

    private Meter meter(String serial, String key) throws Exception {
        Location location = new Location();
        location.syncId = "loc-" + serial;
        location.streetName = "Birkevej";
        location.streetNumber = "12";
        location.address = "Birkevej 12";
        location.city = "Skanderborg";
        db.getDao(Location.class).create(location);
        Meter meter = new Meter();
        meter.syncId = "meter-" + serial;
        meter.serialNumber = serial;
        meter.encryptionKey = key;
        meter.internalMeterType = "flowIQ 2100";
        meter.meterType = "flowIQ 2100";
        meter.measurePointId = 1L;
        meter.locationId = String.valueOf(location.id);
        db.getDao(Meter.class).create(meter);
        return meter;
    }
}
