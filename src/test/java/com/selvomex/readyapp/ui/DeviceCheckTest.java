package com.selvomex.readyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.model.DeviceCheckManager;
import com.selvomex.readyapp.model.DeviceData;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckActivity;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckFailureFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckSuccessFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckSelectInstallationTypeFragment;

import app.telegram.model.KmpBuffer;
import kmp.factory.RegisterListResponse;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import meter.base.ByteStringDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.standin.BackendServer;
import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;

/**
 * Installation mode set over the optical eye; the device check moves on to the installation type.
 * With a back end of 1.16 the device check requests the meter from the device monitor instead.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckTest {

    /**
     * The same hex key is stored on the Meter rows and converted to bytes for the radio meters, so
     * the app holds the key the telegrams are encrypted with.
     */
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE";
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");

    private BackendServer server;

    @After
    public void close() {
        // Only the monitor test starts a server, so the field can be null. The trust-store
        // property is cleared so it does not leak into later tests in the same JVM.
        if (server != null) server.close();
        System.clearProperty("javax.net.ssl.trustStoreProvider");
    }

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
        // Pending transactions are run so the progress fragment is attached before its bar is
        // looked up. The bar is kept to check its last state after the check moves on.
        check.getSupportFragmentManager().executePendingTransactions();
        ProgressBar bar = check.findViewById(R.id.progressBar);
        // The wait also ends on the failure fragment, so a failed check is reported by the next
        // assertion, with the fragment's arguments as the message, instead of timing out.
        bench.await(() -> current(check) instanceof DeviceCheckSelectInstallationTypeFragment
                || current(check) instanceof com.selvomex.readyapp.ui.devicecheck.DeviceCheckFailureFragment);

        assertEquals(String.valueOf(current(check).getArguments()), DeviceCheckSelectInstallationTypeFragment.class, current(check).getClass());
        assertEquals(0, kmp.get(RegisterId.RFStatus).getValue());
        // bit 1: the meter answers calls in installation mode
        assertEquals(2, kmp.get(RegisterId.ModuleInstallationsReq).getValue());
        assertTrue("the installation step's bar showed its progress", !bar.isIndeterminate() && bar.getProgress() > 0);
    }

    @Test
    public void deviceMonitorShowsTheCollectorsThatHeardTheInstallFrame() throws Exception {
        // the host JVM reads its CA store with its own provider (App puts SpongyCastle first, which wants a store password)
        System.setProperty("javax.net.ssl.trustStoreProvider", "SUN");
        PersistenceManager db = TestSession.logIn("2468");
        db.setSecureString("ready_manager_version", "1.16.0.0"); // as the sync stores it from the back end's features answer
        // The flags are reset after the version is stored so they are worked out again from
        // 1.16.0.0.
        FeatureFlags.reset();
        // Two meters are stored because requestDevice waits for exactly two rows. Only 12345678
        // will ever have its frame handed to the server.
        for (String serial : new String[]{"12345678", "12345679"}) {
            Meter meter = new Meter();
            meter.syncId = "meter-" + serial;
            meter.serialNumber = serial;
            meter.internalMeterType = "flowIQ 2200";
            meter.encryptionKey = KEY;
            meter.measurePointId = 1L;
            db.getDao(Meter.class).create(meter);
        }
        TestSession.loadMeterCache();
        // The server's answers come from the device-monitor-server.json resource, and the device
        // monitor runs at the app's own endpoint_device_monitor string.
        server = new BackendServer(new InputStreamReader(getClass().getResourceAsStream("device-monitor-server.json"), StandardCharsets.UTF_8))
                .start().startDeviceMonitor(RuntimeEnvironment.getApplication().getString(R.string.endpoint_device_monitor));
        RadioMeterStandIn heard = new RadioMeterStandIn(inAmi(12345678), ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        RadioMeterStandIn unheard = new RadioMeterStandIn(inAmi(12345679), ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        DeviceBench bench = new DeviceBench();
        // Both radio meters sit behind one converter, so either can be reached from the same BCU
        // connection.
        RadioConverterStandIn converter = new RadioConverterStandIn(0x860B, 11, 80).addMeter(heard).addMeter(unheard);
        bench.connect("selvomex 860B", "00:11:22:33:44:57", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());

        DeviceCheckActivity check = requestDevice(bench, 0);
        // READING is sent repeatedly from the heard meter until its ModuleInstallationReqID turns
        // non-zero, which marks the point where the check has written an installation request to
        // it.
        bench.transmitUntil(converter, heard, READING, () -> heard.getKmp().get(RegisterId.ModuleInstallationReqID).getValue() != 0);
        // the collectors that hear the meter pass on the install frame it now sends
        server.heard("12345678", installFrame(heard.getKmp()));
        bench.await(() -> current(check) instanceof DeviceCheckSuccessFragment);
        ListAdapter rows = ((ListView) current(check).getView().findViewById(R.id.collectors_list_view)).getAdapter();
        assertEquals(2, rows.getCount()); // not the collector that holds a frame of an earlier check
        // The expected order puts the -71 dBm collector ahead of the -88 dBm one. Each row is the
        // collector serial, a space, then the signal text with the dBm suffix.
        assertEquals("90000002 -71" + check.getString(R.string.dbm), row(rows, 0));
        assertEquals("90000001 -88" + check.getString(R.string.dbm), row(rows, 1));
        assertFalse("a meter heard itself has no gateway row", current(check).getView().findViewById(R.id.gateway_serial_number).isShown());

        DeviceCheckActivity second = requestDevice(bench, 1);
        // This time the wait ends once the server has received the installationdata query for
        // 12345679. No frame is ever supplied for that meter, so the poll stays waiting.
        bench.transmitUntil(converter, unheard, READING, () -> server.requests().contains("GET /installationdata?serialNumber=12345679&manufacturer=KAM"));
        // a poll interrupted in its wait (the check reset) ends without a result, not with "device not found"
        Field poll = DeviceCheckManager.class.getDeclaredField("thread");
        poll.setAccessible(true);
        Thread pollThread = (Thread) poll.get(TestSession.singleton("deviceCheckServiceProvider"));
        pollThread.interrupt();
        bench.await(() -> !pollThread.isAlive());
        // Idling the main looper runs anything the ended poll posted, so a failure fragment would
        // be showing before the assertion.
        ShadowLooper.idleMainLooper();
        assertFalse(current(second) instanceof DeviceCheckFailureFragment);
    }

    @Test
    public void successScreenBackFromTheBackStackStillCloses() throws Exception {
        TestSession.logIn("2468");
        DeviceCheckActivity check = Robolectric.buildActivity(DeviceCheckActivity.class).setup().get();
        FragmentManager fragments = check.getSupportFragmentManager();
        // The first replace uses commitNow. The second uses commit and executePendingTransactions
        // because commitNow cannot be combined with addToBackStack.
        fragments.beginTransaction().replace(R.id.fragment_container,
                DeviceCheckSuccessFragment.newInstanceForDevice(new DeviceData("12345678", new ArrayList<>()))).commitNow();
        fragments.beginTransaction().replace(R.id.fragment_container, new Fragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        // Popping the back stack brings the success fragment back with a recreated view, and its
        // OK button must still finish the activity.
        fragments.popBackStackImmediate();
        current(check).getView().findViewById(R.id.ok_button).performClick();
        assertTrue(check.isFinishing());
    }

    /** AMI on, its frequencies set, ready to take an installation request. */
    private static StandInMeter inAmi(int serial) {
        // Builds a KMP meter in AMI state with its uplink and downlink frequencies set.
        // ModuleInstallationReqID starts at 0, so transmitUntil can see when the check writes it.
        return new StandInMeter(0x26, 0x01, serial)
                .put(new NumericRegister(RegisterId.RFAMIState, Unit.number, (byte) 1, 0, 1))
                .put(new NumericRegister(RegisterId.RFAMIStatus, Unit.number, (byte) 1, 0, 0))
                .put(new NumericRegister(RegisterId.UplinkFrequency, Unit.Hz, (byte) 4, 0, 868950000))
                .put(new NumericRegister(RegisterId.DownlinkFrequency, Unit.Hz, (byte) 4, 0, 869525000))
                .put(new NumericRegister(RegisterId.ModuleInstallationReqID, Unit.number, (byte) 4, 0, 0));
    }

    /** The meter list's row picked on the device check's first screen. */
    private static DeviceCheckActivity requestDevice(DeviceBench bench, int row) throws Exception {
        // A new activity is built on each call, and its meter list must show both stored meters
        // before the row is clicked.
        DeviceCheckActivity check = Robolectric.buildActivity(DeviceCheckActivity.class).setup().get();
        ListFragment list = (ListFragment) current(check).getChildFragmentManager().findFragmentByTag("METER_LIST_FRAGMENT");
        bench.await(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        list.getListView().performItemClick(list.getListAdapter().getView(row, null, list.getListView()), row, -1);
        return check;
    }

    /** The install frame a meter sends: its installation request id as a KMP register list. */
    private static String installFrame(StandInMeter meter) {
        // The frame holds only the current ModuleInstallationReqID register, serialised through
        // KmpBuffer and passed to server.heard as hex.
        RegisterListResponse frame = new RegisterListResponse();
        frame.registers.add(meter.get(RegisterId.ModuleInstallationReqID));
        KmpBuffer bytes = new KmpBuffer();
        frame.write(bytes);
        return ByteStringDecoder.toHex(bytes.toByteArray());
    }

    private static String row(ListAdapter rows, int i) {
        View row = rows.getView(i, null, null);
        return ((TextView) row.findViewById(R.id.collector_serial_number_text_view)).getText() + " "
                + ((TextView) row.findViewById(R.id.collector_signal_strength_text_view)).getText();
    }

    /**
     * All device-check screens are placed in fragment_container, so this lookup returns the screen
     * currently shown.
     */
    private static Fragment current(DeviceCheckActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
