/*
 * Runs whole command-job flows in Robolectric activities against the device classes from
 * standin.device, wired up through a DeviceBench. Each test first writes what it needs into the
 * logged-in database in the db field (meters, inventory, command options, orders or an update
 * package). It then opens the chain of screens by clicking, and lets the bench transmit telegrams
 * until the screen reaches an expected state. The started, until and runOrder helpers bridge
 * activities: they pick up the intent a screen started, poll for conditions, and hand a finished
 * order's result back to its caller. Screens with a reader are built only after the bench reports
 * its reader ready.
 */
package com.selvomex.readyapp.ui.order;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import com.selvomex.readyapp.order.OrderManager;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.order.status.OrderMeter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.appcompat.widget.Toolbar;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.ui.HomeActivity;
import com.selvomex.readyapp.ui.MeterViewActivity;
import com.selvomex.readyapp.ui.valve.ValveControlActivity;
import com.selvomex.readyapp.ui.DeviceUpdateMenuActivity;
import com.selvomex.readyapp.ui.datapackageconfiguration.DataConfigurationActivity;
import com.selvomex.readyapp.ui.deviceupdate.DeviceUpdateWizardActivity;
import com.selvomex.readyapp.ui.metersignal.MeterSignalActivity;
import com.selvomex.readyapp.ui.metersignal.MeterSignalFinishedFragment;
import com.selvomex.readyapp.ui.readabledevice.ReadableDevice;
import com.selvomex.readyapp.db.model.DeviceInventory;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.meter.UpdatePackageSignatureTest;
import com.selvomex.readyapp.server.dto.MeterUpdatePackageData;
import com.selvomex.readyapp.server.dto.OrderCommandOptionData;
import com.selvomex.androidutils.reader.ConnectDeviceType;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Spinner;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Date;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.device.OpticalEyeStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import lib.app.meter.valve.ValveState;
import meter.base.ByteStringDecoder;
import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Command jobs against the device stand-ins, each started at the screen behind its gate (the
 * meter view's valve menu; home's "update devices" and its full-access menu, which home refuses
 * without licences): valve close, bulk order, data limit configuration, meter signal, and a device
 * update package refused at its signature check.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandJobsTest {

    /**
     * Used both as the stored meters' encryption key (in meter()) and, hex-decoded, as the key of
     * each RadioMeterStandIn, so the stored key and the radio's key are the same value.
     */
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE";
    /** CI 0x78: volume 427 (10 l), storage-1 volume 319, error flags 0. */
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");

    private PersistenceManager db;

    @Before
    public void logIn() throws Exception {
        // Runs before each test, so every test starts with a fresh login and its own database
        // handle.
        db = TestSession.logIn("1357");
    }

    @Test
    public void valveCloseRunsOverTwoWaySessionAndScreenShowsReportedState() throws Exception {
        meter("12345678", "Acme Valve");
        TestSession.loadMeterCache();
        // The valve starts open at throttle 35 with info code 1; the status check at 303 expects
        // "open", the throttle picker at 312 expects 35, and the clear-tamper step must bring the
        // info code down to 0.
        StandInMeter valve = new StandInMeter(0x30, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.ValveMode, Unit.number, (byte) 1, 0, 0))
                .put(new NumericRegister(RegisterId.ValveStatus, Unit.number, (byte) 1, 0, ValveState.Open.code))
                .put(new NumericRegister(RegisterId.ValveProgress, Unit.number, (byte) 1, 0, 100))
                .put(new NumericRegister(RegisterId.ValveThrottlePosition, Unit.number, (byte) 1, 0, 35))
                .put(new NumericRegister(RegisterId.InfoCode, Unit.number, (byte) 2, 0, 1)); // tampered with
        RadioMeterStandIn radio = new RadioMeterStandIn(valve, ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        DeviceBench bench = new DeviceBench();
        // One converter carrying a single meter; the valve screens are opened only after
        // bench.await sees hasSupportedBcu() on the reader manager.
        RadioConverterStandIn converter = new RadioConverterStandIn(0x860B, 11, 80).addMeter(radio);
        bench.connect("selvomex 860B", "00:11:22:33:44:57", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());
        // A telegram is heard before any screen opens, so it is already there when the control
        // screen starts its first order.
        converter.hear(radio.telegram(READING));

        // The meter view offers the valve menu only for a valve.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeterViewActivity.class).putExtra("meter_id", "12345678");
        MeterViewActivity meterView = Robolectric.buildActivity(MeterViewActivity.class, open).setup().get();
        StartSteps.idle(0);
        Menu menu = ((Toolbar) meterView.findViewById(R.id.toolbar)).getMenu();
        // The valve menu item must be visible for this meter before the test uses it.
        assertTrue(menu.findItem(R.id.menu_change_valve_status).isVisible());
        menu.performIdentifierAction(R.id.menu_change_valve_status, 0);
        // getNextStartedActivity takes the intent off the shadow's queue, so the valve screen is
        // built from exactly what the menu started.
        Intent toValve = shadowOf(meterView).getNextStartedActivity();
        ActivityController<ValveControlActivity> control = Robolectric.buildActivity(ValveControlActivity.class, toValve).setup();

        // The control screen starts an order as soon as it is set up; runOrder collects that
        // order, runs it and feeds its result back, which fills the status text checked next.
        runOrder(bench, control);
        TextView status = control.get().findViewById(R.id.valve_status_text);
        assertEquals(control.get().getString(R.string.valve_state_open), status.getText().toString());
        // the state shows under the commands, within the screen
        int[] at = new int[2];
        status.getLocationInWindow(at);
        assertTrue(status.isShown() && status.getHeight() > 0
                && at[1] + status.getHeight() <= control.get().getWindow().getDecorView().getHeight());
        // the throttle picker opens at the throttle the meter reported; back returns to the commands
        shadowOf(control.get()).clickMenuItem(R.id.menu_change_throttle);
        StartSteps.idle(0);
        assertEquals(35, ((NumberPicker) control.get().findViewById(R.id.numberPicker)).getValue());
        // Leaves the throttle picker without changing anything, so the next click lands on the
        // command buttons.
        control.get().onBackPressed();
        StartSteps.idle(0);

        control.get().findViewById(R.id.btn_valve_close).performClick();
        StartSteps.idle(0);
        // Confirms the close; a new telegram is heard before runOrder, so the second order has one
        // to work from.
        control.get().findViewById(R.id.buttonOk).performClick();
        converter.hear(radio.telegram(READING));
        runOrder(bench, control);

        // The close is checked on the meter's own register, not only on the screen.
        assertEquals(ValveState.Closed.code, valve.get(RegisterId.ValveStatus).getValue());
        assertEquals(control.get().getString(R.string.valve_completed_closing_successfully),
                ((TextView) control.get().findViewById(R.id.valve_command_completed_text)).getText().toString());
        // the order's reading is kept for the meter: the valve status it reported (its actual-valve-status code)
        List<RegisterValue> kept = db.getTypedDao(RegisterValue.class).queryForEq("obis_code", "15.1.96.10.1.255");
        assertEquals(1, kept.size());
        assertEquals(ValveState.Closed.code, kept.get(0).value.byteValue());

        // clear tamper info, from the meter view's menu: the meter's info code is cleared
        menu.performIdentifierAction(R.id.menu_clear_tamper_info, 0);
        ActivityController<ValveControlActivity> clear = Robolectric.buildActivity(ValveControlActivity.class,
                shadowOf(meterView).getNextStartedActivityForResult().intent).setup();
        clear.get().findViewById(R.id.buttonOk).performClick();
        converter.hear(radio.telegram(READING));
        runOrder(bench, clear);
        assertEquals(0, valve.get(RegisterId.InfoCode).getValue());
        assertEquals(clear.get().getString(R.string.valve_completed_clear_tamper_info_successfully),
                ((TextView) clear.get().findViewById(R.id.valve_command_completed_text)).getText().toString());
    }

    @Test
    public void bulkOrderRunsOverTwoMetersAndShowsWhichSucceeded() throws Exception {
        Meter first = meter("12345678", "flowIQ 2100");
        Meter second = meter("12345679", "flowIQ 2100");
        TestSession.loadMeterCache();
        // One order over both meters, with a single SetLeakLimit option carrying the value 20.
        OrderUtils.createOrderWithName(db, Arrays.asList(first.id, second.id), Collections.singletonList(
                OrderUtils.createCommandOption("SetLeakLimit", "Leak limit", "{ \"Value\": 20 }", "SetLeakLimit", "", null, null)),
                "Route 7", false);
        // The first meter knows the leak limit register; the second does not, so its write is refused.
        StandInMeter known = new StandInMeter(0x26, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.LeakVolumenLimitPercent, Unit.Percentage, (byte) 2, 0, 10));
        RadioMeterStandIn radio1 = new RadioMeterStandIn(known, ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        // This meter has no registers at all, so the leak limit write has nothing to land on.
        RadioMeterStandIn radio2 = new RadioMeterStandIn(new StandInMeter(0x26, 0x01, 12345679), ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        DeviceBench bench = new DeviceBench();
        RadioConverterStandIn converter = new RadioConverterStandIn(0x8607, 4, 80).addMeter(radio1).addMeter(radio2);
        bench.connect("selvomex 8607", "00:11:22:33:44:57", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());

        // The orders sit behind "update devices" and its full-access menu; with no licence home does not offer it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StartSteps.idle(0);
        // texts() gathers every shown text of home's window; the update-devices title must not be
        // among them.
        assertFalse(texts(home.getWindow().getDecorView()).contains(home.getString(R.string.title_update_devices)));

        OrderSelectionActivity selection = Robolectric.buildActivity(OrderSelectionActivity.class).setup().get();
        ListFragment orders = (ListFragment) selection.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The list must show exactly the one order created above before row 0 is clicked.
        bench.await(() -> orders.getListAdapter() != null && orders.getListAdapter().getCount() == 1);
        ListView rows = orders.getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        selection.findViewById(R.id.btn_next).performClick();
        Intent toBulk = shadowOf(selection).getNextStartedActivity();
        ActivityController<OrderBulkActivity> bulkScreen = Robolectric.buildActivity(OrderBulkActivity.class, toBulk).setup();
        // Waits until the order runs, so that the back press pauses a running order.
        bench.await(() -> orderManager(bulkScreen.get()).isRunning());
        // paused by back, then turned (recreated) with its status up: the order stays paused until resumed
        bulkScreen.get().onBackPressed();
        StartSteps.idle(0);
        // recreate() returns a new activity instance; from here on the test uses bulk, not
        // bulkScreen.get() from before.
        OrderBulkActivity bulk = bulkScreen.recreate().get();
        StartSteps.idle(0);
        assertTrue(orderManager(bulk).isPaused());
        ((DialogFragment) bulk.getSupportFragmentManager().findFragmentByTag("STATUS_DIALOG_FRAGMENT_TAG")).getView().findViewById(R.id.btn_resume).performClick();
        bench.await(() -> orderManager(bulk).isRunning());

        // A pending count of 1 means the first meter is done and only the second is left.
        bench.transmitUntil(converter, radio1, READING, () -> orderManager(bulk).getPendingCount() == 1);
        // the screen counts the first meter handled once its session has ended
        TextView handled = bulk.findViewById(R.id.reading_status_count);
        bench.await(() -> handled.getText().toString().equals("1/2"));
        // The status dialog fragment shows up when the order ends, which here happens after the
        // second meter's session.
        bench.transmitUntil(converter, radio2, READING, () -> bulk.getSupportFragmentManager().findFragmentByTag("STATUS_DIALOG_FRAGMENT_TAG") != null);
        StartSteps.idle(0);

        // The first meter's register now holds the order's value 20, up from 10.
        assertEquals(20, known.get(RegisterId.LeakVolumenLimitPercent).getValue());
        View status = ((DialogFragment) bulk.getSupportFragmentManager().findFragmentByTag("STATUS_DIALOG_FRAGMENT_TAG")).getView();
        // One success and one failure, which adds up to the two handled meters shown as 2/2 and
        // the progress values of 2.
        assertEquals("1", ((TextView) status.findViewById(R.id.meters_successful_count)).getText().toString());
        assertEquals("1", ((TextView) status.findViewById(R.id.meters_failed_count)).getText().toString());
        assertEquals("handled of all meters", "2/2", ((TextView) bulk.findViewById(R.id.reading_status_count)).getText().toString());
        assertEquals(2, ((ProgressBar) bulk.findViewById(R.id.progressBarReading)).getProgress());
        ProgressBar bar = status.findViewById(R.id.progress_bar);
        assertFalse(bar.isIndeterminate());
        assertEquals(2, bar.getProgress());
        List<OrderMeter> failed = orderManager(bulk).getFailedMeters();
        // The meter without the register is the one reported as failed.
        assertEquals("12345679", failed.get(0).serialNumber);
        // the failed meters row opens their list
        View failedRow = status.findViewById(R.id.layout_show_failed_meters);
        assertTrue(failedRow.isShown() && failedRow.getHeight() > 0);
        failedRow.performClick();
        StartSteps.idle(0);
        assertTrue(bulk.getSupportFragmentManager().findFragmentByTag("FAILED_METERS_DIALOG_FRAGMENT_TAG") != null);
    }

    @Test
    public void dataLimitConfigurationIsWrittenToTheMeter() throws Exception {
        Meter meter = meter("12345678", "flowIQ 2100");
        DeviceInventory inventory = new DeviceInventory();
        inventory.meter = meter;
        inventory.address = 1;
        inventory.value = "8B01";
        // The inventory row's value matches the option's deviceTypeFilter written at 425.
        db.getDao(DeviceInventory.class).create(inventory);
        // The limit option and the time of the last sync, as a sync stores them.
        OrderCommandOptionData leak = new OrderCommandOptionData();
        leak.uri = "/api/ordercommandoptions/leak-20";
        leak.updateSeqNo = 1;
        leak.name = "Leak 20 %";
        leak.commandType = leak.topic = "SetLeakLimit";
        leak.commandArgs = "{ \"Value\": 20 }";
        leak.presentationArgs = "";
        leak.deviceTypeFilter = "8B01";
        db.getDao(OrderCommandOption.class).create(DataMapper.toOrderCommandOption(leak));
        // Writes the current time under the sync-date key in the "restsyncmanager" preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("restsyncmanager", Context.MODE_PRIVATE).edit()
                .putLong("last_successfull_sync_date", new Date().getTime()).commit();
        TestSession.loadMeterCache();
        StandInMeter limits = new StandInMeter(0x26, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.LeakVolumenLimitPercent, Unit.Percentage, (byte) 2, 0, 10));
        RadioMeterStandIn radio = new RadioMeterStandIn(limits, ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        DeviceBench bench = new DeviceBench();
        RadioConverterStandIn converter = new RadioConverterStandIn(0x8607, 4, 80).addMeter(radio);
        bench.connect("selvomex 8607", "00:11:22:33:44:57", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());

        DeviceUpdateMenuActivity menu = Robolectric.buildActivity(DeviceUpdateMenuActivity.class).setup().get();
        menu.findViewById(R.id.configuration_btn).performClick();
        // started() waits until the menu has handed over the intent for the configuration screen,
        // then builds the screen from it.
        DataConfigurationActivity config = Robolectric.buildActivity(DataConfigurationActivity.class, started(menu)).setup().get();
        config.findViewById(R.id.single_meter_btn).performClick();
        StartSteps.idle(0);
        ListFragment meters = (ListFragment) config.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        bench.await(() -> meters.getListAdapter() != null && meters.getListAdapter().getCount() == 1);
        ListView rows = meters.getListView();
        TextView banner = config.findViewById(R.id.meter_serial_number);
        // The serial banner has to stay hidden until a meter row is clicked, and afterwards show
        // that meter's serial.
        assertFalse("no meter banner before a meter is picked", banner.isShown());
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, -1);
        StartSteps.idle(0);
        assertTrue(banner.isShown() && banner.getHeight() > 0 && banner.getText().toString().equals("12345678"));
        View choices = config.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ((Spinner) choices.findViewById(R.id.data_leak_configuration_spinner)).setSelection(1);
        StartSteps.idle(0);
        choices.findViewById(R.id.next_btn).performClick();
        // The next button makes the configuration screen start the bulk order screen; its intent
        // is collected through started().
        OrderBulkActivity bulk = Robolectric.buildActivity(OrderBulkActivity.class, started(config)).setup().get();
        bench.await(() -> orderManager(bulk).isRunning());
        bench.transmitUntil(converter, radio, READING, () -> bulk.getSupportFragmentManager().findFragmentByTag("STATUS_DIALOG_FRAGMENT_TAG") != null);
        StartSteps.idle(0);

        assertEquals(20, limits.get(RegisterId.LeakVolumenLimitPercent).getValue());
        View status = ((DialogFragment) bulk.getSupportFragmentManager().findFragmentByTag("STATUS_DIALOG_FRAGMENT_TAG")).getView();
        assertEquals("1", ((TextView) status.findViewById(R.id.meters_successful_count)).getText().toString());
    }

    @Test
    public void meterSignalIsTurnedOnOverTheOpticalEye() throws Exception {
        meter("12345678", "MULTICAL 21");
        // Both stored meters are listed, but the optical eye holds only the meter with serial
        // 12345678.
        meter("12345679", "MULTICAL 21"); // picked first: the eye reads the other meter, which is refused
        TestSession.loadMeterCache();
        // RFStatus starts at 1; the test ends by expecting 0.
        StandInMeter kmp = new StandInMeter(0x12, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.RFStatus, Unit.number, (byte) 1, 0, 1));
        DeviceBench bench = new DeviceBench();
        bench.connect("K01-BLUE 7", "00:11:22:33:44:66", new OpticalEyeStandIn(kmp));
        // Waits until the bench reports the optical-eye connection type ready before any screen is
        // opened.
        bench.await(() -> bench.ready(ConnectDeviceType.BTO));

        DeviceUpdateMenuActivity menu = Robolectric.buildActivity(DeviceUpdateMenuActivity.class).setup().get();
        menu.findViewById(R.id.meter_signal_on).performClick();
        MeterSignalActivity signal = Robolectric.buildActivity(MeterSignalActivity.class, started(menu)).setup().get();
        for (String serial : new String[]{"12345679", "12345678"}) {
            ListFragment meters = (ListFragment) signal.getSupportFragmentManager().findFragmentById(R.id.fragment_container_id);
            // Each round fetches the list fragment again and waits for exactly two rows; with two
            // rows, a serial that is not in row 0 must be in row 1.
            bench.await(() -> meters.getListAdapter() != null && meters.getListAdapter().getCount() == 2);
            ListView rows = meters.getListView();
            int row = serial.equals(((ReadableDevice) rows.getAdapter().getItem(0)).serialNumber) ? 0 : 1;
            rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, -1);
            StartSteps.idle(0);
            assertEquals(serial, ((TextView) signal.findViewById(R.id.meter_serial_number)).getText().toString());
            signal.getSupportFragmentManager().findFragmentById(R.id.fragment_container_id).getView().findViewById(R.id.enable_radio).performClick();
            // Ends the loop right after the second pick's click; the successful run is awaited
            // after the loop.
            if (serial.equals("12345678")) break;
            StartSteps.idle(0);
            // The refused first pick has to end at a visible retry button, with no progress text
            // shown.
            bench.await(() -> signal.findViewById(R.id.retry_button).isShown());
            assertFalse("the failed attempt shows no progress", signal.findViewById(R.id.progress_text_view).isShown());
            // Two back presses, first to the meter's radio step and then to the list, before the
            // next round.
            for (int back = 0; back < 2; back++) { // to the meter's radio step, then to the list
                signal.onBackPressed();
                StartSteps.idle(0);
            }
        }
        // The flow counts as done once the finished fragment fills the container.
        bench.await(() -> signal.getSupportFragmentManager().findFragmentById(R.id.fragment_container_id) instanceof MeterSignalFinishedFragment);

        assertEquals(0, kmp.get(RegisterId.RFStatus).getValue());
    }

    @Test
    public void deviceUpdatePackageIsRefusedAtItsSignatureCheck() throws Exception {
        // The package as the sync stores it: its row, and the .p7b file named by syncid and hash.
        byte[] p7b = UpdatePackageSignatureTest.signedBySomeoneElse("{\"LogicalName\":\"fw 8\"}".getBytes(StandardCharsets.UTF_8));
        MeterUpdatePackageData data = new MeterUpdatePackageData();
        data.uri = "/api/meterupdatepackages/pkg-1";
        data.name = "fw 8";
        data.fileType = "Firmware";
        data.targetCount = 1;
        data.uploadTime = "2024-05-02";
        // The hex SHA-256 of the exact file bytes goes into the row and into the file name as
        // well.
        data.fileHash = ByteStringDecoder.toHex(MessageDigest.getInstance("SHA-256").digest(p7b));
        MeterUpdatePackage mup = DataMapper.toMeterUpdatePackage(data);
        // The file name is built as syncId, underscore, hash and ".p7b", and the bytes are written
        // under that name in the app's files directory.
        mup.fileName = mup.syncId + "_" + data.fileHash + ".p7b";
        Files.write(new File(App.getInstance().getFilesDir(), mup.fileName).toPath(), p7b);
        db.getDao(MeterUpdatePackage.class).create(mup);

        DeviceUpdateMenuActivity menu = Robolectric.buildActivity(DeviceUpdateMenuActivity.class).setup().get();
        menu.findViewById(R.id.firmware_update_btn).performClick();
        DeviceUpdateWizardActivity wizard = Robolectric.buildActivity(DeviceUpdateWizardActivity.class, started(menu)).setup().get();
        ListFragment files = (ListFragment) wizard.getSupportFragmentManager().findFragmentByTag("mSelectDeviceUpdateFileFragment");
        // No bench exists in this test, so until() does the polling instead of bench.await.
        until(() -> files.getListAdapter() != null && files.getListAdapter().getCount() == 1);
        ListView rows = files.getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, -1);
        wizard.findViewById(R.id.btn_next).performClick();
        // the file check's progress dialog, then its verdict
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        assertEquals(wizard.getString(R.string.error_invalid_meter_update_file),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the refusal the wizard stays on the file list fragment.
        assertTrue(wizard.getSupportFragmentManager().findFragmentById(R.id.contentFragment) == files);
    }

    /** The screen the activity started, once its background check has handed it over. */
    private static Intent started(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it took, since
        // getNextStartedActivity removes it from the queue.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Gives up after 400 rounds; each round idles and then sleeps 25 ms, so at least 10 seconds
     * pass before it fails.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 400) throw new AssertionError("condition not reached");
            StartSteps.idle(0);
            Thread.sleep(25);
        }
    }

    private static String texts(View v) {
        // Collects text depth-first, one line per shown TextView; for a group holding shown texts
        // "A" and "B" the result is "A\nB\n". isShown also takes hidden parents into account.
        StringBuilder sb = new StringBuilder(v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static OrderManager orderManager(OrderBulkActivity bulk) {
        // Reads the activity's field directly from within the same package.
        return bulk.orderManager;
    }

    /** The order screen the caller started runs to its end; its result goes back to the caller. */
    private static void runOrder(DeviceBench bench, ActivityController<? extends Activity> caller) throws Exception {
        // The caller must have started an order screen for a result; that intent is taken off the
        // shadow's queue here.
        StartSteps.idle(0);
        Intent toOrder = shadowOf(caller.get()).getNextStartedActivityForResult().intent;
        assertEquals(OrderSingleActivity.class.getName(), toOrder.getComponent().getClassName());
        ActivityController<OrderSingleActivity> order = Robolectric.buildActivity(OrderSingleActivity.class, toOrder).setup();
        // An order screen counts as finished once it calls finish on itself; the wait goes through
        // the bench so that the devices keep answering meanwhile.
        bench.await(() -> order.get().isFinishing());
        // Sends the order's result code and intent back through the caller's onActivityResult, as
        // the system would.
        shadowOf(caller.get()).receiveResult(toOrder, shadowOf(order.get()).getResultCode(), shadowOf(order.get()).getResultIntent());
        order.pause().stop().destroy();
        // Pausing and resuming the caller runs its resume steps after the result has arrived.
        caller.pause().resume();
        StartSteps.idle(0);
    }

    private Meter meter(String serial, String type) throws Exception {
        // Every meter gets its own location, whose syncId is built from the serial.
        Location location = new Location();
        location.syncId = "loc-" + serial;
        location.streetName = "Egevej";
        location.streetNumber = "3";
        location.address = "Egevej 3";
        location.city = "Skanderborg";
        db.getDao(Location.class).create(location);
        Meter meter = new Meter();
        meter.syncId = "meter-" + serial;
        meter.serialNumber = serial;
        meter.encryptionKey = KEY;
        meter.internalMeterType = type;
        meter.meterType = type;
        meter.consumptionType = "VolumeCold";
        meter.measurePointId = 1L;
        // Links the meter to its location through the location's id, read after the location has
        // been created.
        meter.locationId = String.valueOf(location.id);
        db.getDao(Meter.class).create(meter);
        return meter;
    }
}
