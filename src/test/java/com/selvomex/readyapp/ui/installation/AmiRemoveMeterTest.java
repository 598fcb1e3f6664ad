package com.selvomex.readyapp.ui.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.DeviceInventory;
import com.selvomex.readyapp.db.model.RegisterValue;

import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import meter.base.ByteStringDecoder;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.selvomex.readyapp.ui.readabledevice.ReadableDevice;

import server.standin.BackendServer;
import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;

/**
 * Behind the installation menu's AMI gate (hidden without a licence), a meter the state check finds
 * not in AMI mode is set back to AMR over the two-way session (frequencies 0, AMI state off), read, its
 * inventory read again and its radio turned off; the meter exchange is not offered without its licence.
 * A meter still in AMI mode first gets its AMR configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class AmiRemoveMeterTest {

    private BackendServer server;

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    private static final String KEY = "0123456789ABCDEF1032547698BADCFE";
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");

    @Test
    public void meterIsSetBackToAmrReadAndRadioTurnedOff() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        InstallationActivity menu = Robolectric.buildActivity(InstallationActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.remove_ami_button).getVisibility());

        TestSession.storeMeterWithInventory(db, "12345678", "flowIQ 2200", KEY, "8B01");
        TestSession.storeConfigurationOption(db, "AMR", "ValidateExecutePayloadAmr", "8B01");
        TestSession.tablesAsSyncStoresThem();
        TestSession.dataSynced();

        // AMI state on, but status AMR: the meter never joined an AMI network.
        StandInMeter kmp = meter(4);
        AmiRemoveMeterActivity wizard = remove(kmp, false);

        assertEquals(0, kmp.get(RegisterId.UplinkFrequency).getValue());
        assertEquals(0, kmp.get(RegisterId.DownlinkFrequency).getValue());
        assertEquals(0, kmp.get(RegisterId.RFAMIState).getValue());
        assertEquals(1, kmp.get(RegisterId.RFStatus).getValue());
        // the inventory is read again from the meter (a plain meter, no router: none), and its reading is kept
        assertTrue(db.getTypedDao(DeviceInventory.class).queryForAll().isEmpty());
        RegisterValue reading = (RegisterValue) db.getTypedDao(RegisterValue.class).queryForAll().get(0);
        assertEquals("4.270 m3", reading.value + " " + reading.unit);
        // no meter exchange without its licence
        assertEquals(View.GONE, current(wizard).getView().findViewById(R.id.primary_button).getVisibility());
    }

    @Test
    public void meterStillInAmiModeGetsItsAmrConfigurationBeforeItsRadioIsTurnedOff() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        server = TestSession.syncWithConfigurations(db, getClass().getResourceAsStream("amr-configuration-server.json"));
        // status AMI: the meter is in an AMI network, its walk-by telegram every 96 s
        StandInMeter kmp = meter(0).put(new NumericRegister(RegisterId.RFIntervalWalkBy, Unit.number, (byte) 2, 0, 96));
        remove(kmp, true);

        // the AMR configuration (walk-by every 16 s, AMI state off), then frequencies 0 and the radio off
        assertEquals(16, kmp.get(RegisterId.RFIntervalWalkBy).getValue());
        assertEquals(0, kmp.get(RegisterId.RFAMIState).getValue());
        assertEquals(0, kmp.get(RegisterId.UplinkFrequency).getValue());
        assertEquals(1, kmp.get(RegisterId.RFStatus).getValue());
    }

    @Test
    public void screenRecreatedAtTheConfirmationStillWritesTheAmrConfiguration() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        server = TestSession.syncWithConfigurations(db, getClass().getResourceAsStream("amr-configuration-server.json"));
        StandInMeter kmp = meter(0).put(new NumericRegister(RegisterId.RFIntervalWalkBy, Unit.number, (byte) 2, 0, 96));
        remove(kmp, true, true); // e.g. turned to landscape before accepting

        assertEquals(16, kmp.get(RegisterId.RFIntervalWalkBy).getValue());
        assertEquals(0, kmp.get(RegisterId.RFAMIState).getValue());
    }

    /** A flowIQ 2200 with AMI state on and both frequencies set, its radio on. */
    private static StandInMeter meter(int amiStatus) {
        return new StandInMeter(0x26, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.RFAMIState, Unit.number, (byte) 1, 0, 1))
                .put(new NumericRegister(RegisterId.RFAMIStatus, Unit.number, (byte) 1, 0, amiStatus))
                .put(new NumericRegister(RegisterId.UplinkFrequency, Unit.Hz, (byte) 4, 0, 868950000))
                .put(new NumericRegister(RegisterId.DownlinkFrequency, Unit.Hz, (byte) 4, 0, 869525000))
                .put(new NumericRegister(RegisterId.RFStatus, Unit.number, (byte) 1, 0, 0))
                .put(new NumericRegister(RegisterId.Volume1, Unit.m3, (byte) 4, -3, 4270));
    }

    /**
     * Picks the meter (heard over the converter) in the removal wizard and confirms; a meter in AMI mode first
     * passes the list of its AMR configurations (the only one is chosen). Returns once the removal is finished.
     */
    private static AmiRemoveMeterActivity remove(StandInMeter kmp, boolean amiMode) throws Exception {
        return remove(kmp, amiMode, false);
    }

    /** As above; with recreate, the screen is recreated (as on rotation) at the confirmation. */
    private static AmiRemoveMeterActivity remove(StandInMeter kmp, boolean amiMode, boolean recreate) throws Exception {
        RadioMeterStandIn radio = new RadioMeterStandIn(kmp, ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        DeviceBench bench = new DeviceBench();
        RadioConverterStandIn converter = new RadioConverterStandIn(0x8607, 4, 80).addMeter(radio);
        bench.connect("selvomex 8607", "00:11:22:33:44:59", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());

        ActivityController<AmiRemoveMeterActivity> controller = Robolectric.buildActivity(AmiRemoveMeterActivity.class).setup();
        AmiRemoveMeterActivity wizard = controller.get();
        Fragment select = current(wizard);
        StartSteps.idle(0);
        ListFragment list = (ListFragment) select.getChildFragmentManager().findFragmentByTag("METER_LIST_FRAGMENT");
        bench.await(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        int row = 0;
        while (!((ReadableDevice) list.getListAdapter().getItem(row)).serialNumber.equals("12345678")) row++;
        list.getListView().performItemClick(list.getListAdapter().getView(row, null, list.getListView()), row, -1);
        StartSteps.idle(0);
        View checking = current(wizard).getView().findViewById(R.id.progress_view);
        assertTrue(checking.isShown() && checking.getHeight() > 0);
        if (amiMode) {
            bench.transmitUntil(converter, radio, READING, () -> current(wizard) instanceof ConfigurationSelectFragment);
            current(wizard).getView().findViewById(R.id.ok_button).performClick();
        }
        bench.transmitUntil(converter, radio, READING, () -> current(wizard) instanceof ConfirmConfigurationFragment);
        AmiRemoveMeterActivity shown = recreate ? controller.recreate().get() : wizard;

        current(shown).getView().findViewById(R.id.accept_button).performClick();
        shown.getSupportFragmentManager().executePendingTransactions();
        ProgressBar bar = current(shown).getView().findViewById(R.id.progress_bar);
        bench.transmitUntil(converter, radio, READING, () -> current(shown) instanceof MeterRemovalFinishedFragment);
        assertEquals("the upload step's bar showed its end", 100, bar.getProgress());
        return shown;
    }

    private static Fragment current(AmiRemoveMeterActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_id);
    }
}
