/*
 * Two Robolectric tests drive the bulk AMI/AMR wizard reached from the device update menu. The
 * first stores a meter, an AMI configuration option and a frequency licence directly in the
 * database and marks a recent sync in preferences. It then checks that the AMI choice, with its
 * empty frequency list, is stopped by a toast and writes no Order. The second syncs configurations
 * from a JSON-backed server and connects a converter with two meters. It follows the group path
 * through to OrderBulkActivity, then checks both meters' registers and the success counts. The
 * server field is shared with stopServer, which closes it after each test.
 */
package com.selvomex.readyapp.ui.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.ui.DeviceUpdateMenuActivity;
import com.selvomex.readyapp.ui.HomeActivity;

import java.util.Date;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.order.OrderManager;
import com.selvomex.readyapp.ui.order.OrderBulkActivity;

import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import meter.base.ByteStringDecoder;

import org.junit.After;

import server.standin.BackendServer;
import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The bulk AMI/AMR reconfiguration behind home's "update devices" (not offered without a
 * licence): an AMI configuration needs a frequency, and a stored frequency licence that fails its
 * signature check offers none, so no order is made.
 */
@RunWith(RobolectricTestRunner.class)
public class AmiAmrBulkReconfigureTest {

    /**
     * Both radios in the group test are built with these key bytes.
     */
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE";
    /**
     * The one payload each radio transmits until its wait condition holds.
     */
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");

    /**
     * Assigned only by the group test; it stays null in the AMI test.
     */
    private BackendServer server;

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    @Test
    public void amiConfigurationIsRefusedWithoutALicensedFrequency() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StartSteps.idle(0);
        // texts gathers only shown text, so the update-devices title must appear nowhere on home
        // before anything is stored.
        assertFalse(texts(home.getWindow().getDecorView()).contains(home.getString(R.string.title_update_devices)));

        TestSession.storeMeterWithInventory(db, "12345678", "flowIQ 2200", null, "8B01");
        TestSession.storeConfigurationOption(db, "AMI 24h", "ValidateExecutePayloadAmi", "8B01");
        // This is the licence whose signature check fails, which leaves the frequency spinner
        // empty below.
        TestSession.storeUnsignedFrequencyLicence(db);
        // commit writes synchronously, so the sync time is stored before the meter cache loads and
        // the wizard opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("restsyncmanager", Context.MODE_PRIVATE).edit()
                .putLong("last_successfull_sync_date", new Date().getTime()).commit();
        TestSession.loadMeterCache();

        AmiAmrBulkInstallationActivity wizard = openWizard();
        wizard.findViewById(R.id.single_meter_btn).performClick();
        StartSteps.idle(0);
        ListFragment meters = (ListFragment) current(wizard);
        // Polls every 5 ms for up to 20 s until the adapter exists and lists exactly the one
        // stored meter.
        for (long end = System.currentTimeMillis() + 20000; meters.getListAdapter() == null || meters.getListAdapter().getCount() != 1; Thread.sleep(5)) {
            assertTrue("meter list", System.currentTimeMillis() < end);
            StartSteps.idle(0);
        }
        ListView rows = meters.getListView();
        // The click is given a real row view, built by the adapter for position 0.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, -1);
        StartSteps.idle(0);
        assertTrue(current(wizard) instanceof SelectAmiConfigurationFragment);
        assertEquals("12345678", ((TextView) wizard.findViewById(R.id.meter_serial_number)).getText().toString());
        View info = wizard.findViewById(R.id.meter_information_container);
        assertTrue("the chosen meter is shown", info.isShown() && info.getHeight() > 0);

        View page = current(wizard).getView();
        ((Spinner) page.findViewById(R.id.configuration_file_spinner)).setSelection(1);
        StartSteps.idle(0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.frequency_view).getVisibility());
        // No frequency is offered, since the licence failed its check.
        assertEquals(0, ((Spinner) page.findViewById(R.id.frequency_spinner)).getAdapter().getCount());
        page.findViewById(R.id.ok_button).performClick();
        StartSteps.idle(0);
        // The OK tap must only raise this toast and leave the wizard on the same page.
        assertEquals(wizard.getString(R.string.you_must_select_a_configuration_and_frequencies_to_continue), ShadowToast.getTextOfLatestToast());
        assertTrue(current(wizard) instanceof SelectAmiConfigurationFragment);
        // Not a single Order row may have been written.
        assertEquals(0, db.getTypedDao(Order.class).countOf());
    }

    @Test
    public void amrConfigurationOfAGroupIsWrittenToEachMeterOverTheConverter() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        server = TestSession.syncWithConfigurations(db, getClass().getResourceAsStream("amr-configuration-server.json"));
        // Both meters start with RFAMIState 1 and a walk-by interval of 96; the configuration
        // should leave them at 0 and 16.
        StandInMeter first = amiMeter(12345678), second = amiMeter(12345679);
        RadioMeterStandIn radio1 = new RadioMeterStandIn(first, ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        RadioMeterStandIn radio2 = new RadioMeterStandIn(second, ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        DeviceBench bench = new DeviceBench();
        RadioConverterStandIn converter = new RadioConverterStandIn(0x8607, 4, 80).addMeter(radio1).addMeter(radio2);
        bench.connect("selvomex 8607", "00:11:22:33:44:57", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());

        AmiAmrBulkInstallationActivity wizard = openWizard();
        wizard.findViewById(R.id.group_btn).performClick();
        StartSteps.idle(0);
        // The group list is the first child fragment of the current wizard page.
        ListFragment groups = (ListFragment) current(wizard).getChildFragmentManager().getFragments().get(0);
        // Waits for three groups; the click then picks the third, at position 2 with id 2.
        bench.await(() -> groups.getListAdapter() != null && groups.getListAdapter().getCount() == 3);
        ListView rows = groups.getListView();
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        wizard.findViewById(R.id.group_selected_btn).performClick();
        StartSteps.idle(0);
        View page = current(wizard).getView();
        ((Spinner) page.findViewById(R.id.configuration_file_spinner)).setSelection(1);
        StartSteps.idle(0);
        // For this configuration the frequency view stays GONE, unlike the AMI case.
        assertEquals(View.GONE, page.findViewById(R.id.frequency_view).getVisibility());
        page.findViewById(R.id.ok_button).performClick();
        StartSteps.idle(0);
        current(wizard).getView().findViewById(R.id.accept_button).performClick();
        Intent toBulk = null;
        // Polls every 5 ms for up to 20 s until accepting the order has started the bulk screen.
        for (long end = System.currentTimeMillis() + 20000; (toBulk = shadowOf(wizard).getNextStartedActivity()) == null; Thread.sleep(5)) {
            assertTrue("order", System.currentTimeMillis() < end);
            StartSteps.idle(0);
        }
        OrderBulkActivity bulk = Robolectric.buildActivity(OrderBulkActivity.class, toBulk).setup().get();
        OrderManager orders = TestSession.singleton("orderManagerProvider");
        // The order manager must be running before any telegram is sent.
        bench.await(orders::isRunning);
        // Each meter transmits until its step is done: the first until one order is left pending,
        // the second until the status dialog appears.
        bench.transmitUntil(converter, radio1, READING, () -> orders.getPendingCount() == 1);
        bench.transmitUntil(converter, radio2, READING, () -> bulk.getSupportFragmentManager().findFragmentByTag("STATUS_DIALOG_FRAGMENT_TAG") != null);
        StartSteps.idle(0);

        // Both meters must now hold RFAMIState 0 and a walk-by interval of 16, changed from 1 and
        // 96.
        for (StandInMeter meter : new StandInMeter[]{first, second}) {
            assertEquals(0L, meter.get(RegisterId.RFAMIState).getValue());
            assertEquals(16L, meter.get(RegisterId.RFIntervalWalkBy).getValue());
        }
        View status = ((DialogFragment) bulk.getSupportFragmentManager().findFragmentByTag("STATUS_DIALOG_FRAGMENT_TAG")).getView();
        // Both meters must count as successful and none as failed.
        assertEquals("2", ((TextView) status.findViewById(R.id.meters_successful_count)).getText().toString());
        assertEquals("0", ((TextView) status.findViewById(R.id.meters_failed_count)).getText().toString());
    }

    /** A flowIQ 2200 in AMI state, its walk-by telegram every 96 s. */
    private static StandInMeter amiMeter(int serial) {
        // Starts with RFAMIState 1 and a walk-by interval of 96, the values the group test expects
        // to be overwritten.
        return new StandInMeter(0x26, 0x01, serial)
                .put(new NumericRegister(RegisterId.RFAMIState, Unit.number, (byte) 1, 0, 1))
                .put(new NumericRegister(RegisterId.RFIntervalWalkBy, Unit.number, (byte) 2, 0, 96));
    }

    /** Device update menu, then "install meters for AMI". */
    private static AmiAmrBulkInstallationActivity openWizard() {
        DeviceUpdateMenuActivity menu = Robolectric.buildActivity(DeviceUpdateMenuActivity.class).setup().get();
        menu.findViewById(R.id.install_meters_for_ami_btn).performClick();
        // The wizard is built from the intent the menu button started, so any extras the menu set
        // reach it.
        return Robolectric.buildActivity(AmiAmrBulkInstallationActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private static Fragment current(AmiAmrBulkInstallationActivity activity) {
        // The wizard shows one page at a time in fragment_container; this returns whichever page
        // is there now.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String texts(View v) {
        // Goes depth-first, adding the text of each shown TextView followed by a newline. Because
        // isShown also checks ancestors, text under a hidden parent adds nothing.
        StringBuilder sb = new StringBuilder(v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
