package com.selvomex.readyapp.ui.order;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.ui.HomeActivity;
import com.selvomex.readyapp.ui.MeterViewActivity;
import com.selvomex.readyapp.ui.valve.ValveControlActivity;

import java.lang.reflect.Field;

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
 * E1, E2: command jobs against the device stand-ins, each started at the screen behind its gate (the
 * meter view's valve menu; home's "update devices" and its full-access menu, which home refuses
 * without licences).
 */
@RunWith(RobolectricTestRunner.class)
public class CommandJobsTest {

    private static final String KEY = "0123456789ABCDEF1032547698BADCFE";
    /** CI 0x78: volume 427 (10 l), storage-1 volume 319, error flags 0. */
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");

    private PersistenceManager db;

    @Before
    public void logIn() throws Exception {
        db = TestSession.logIn("1357");
    }

    @Test
    public void valveCloseRunsOverTwoWaySessionAndScreenShowsReportedState() throws Exception {
        meter("12345678", "Acme Valve");
        loadMeterCache();
        StandInMeter valve = new StandInMeter(0x30, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.ValveMode, Unit.number, (byte) 1, 0, 0))
                .put(new NumericRegister(RegisterId.ValveStatus, Unit.number, (byte) 1, 0, ValveState.Open.code))
                .put(new NumericRegister(RegisterId.ValveProgress, Unit.number, (byte) 1, 0, 100))
                .put(new NumericRegister(RegisterId.InfoCode, Unit.number, (byte) 2, 0, 0));
        RadioMeterStandIn radio = new RadioMeterStandIn(valve, ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        DeviceBench bench = new DeviceBench();
        RadioConverterStandIn converter = new RadioConverterStandIn(0x8607, 4, 80).addMeter(radio);
        bench.connect("selvomex 8607", "00:11:22:33:44:57", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());
        converter.hear(radio.telegram(READING));

        // The meter view offers the valve menu only for a valve.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeterViewActivity.class).putExtra("meter_id", "12345678");
        MeterViewActivity meterView = Robolectric.buildActivity(MeterViewActivity.class, open).setup().get();
        StartSteps.idle(0);
        Menu menu = ((Toolbar) meterView.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_change_valve_status).isVisible());
        menu.performIdentifierAction(R.id.menu_change_valve_status, 0);
        Intent toValve = shadowOf(meterView).getNextStartedActivity();
        ActivityController<ValveControlActivity> control = Robolectric.buildActivity(ValveControlActivity.class, toValve).setup();

        runOrder(bench, control);
        TextView status = control.get().findViewById(R.id.valve_status_text);
        assertEquals(control.get().getString(R.string.valve_state_open), status.getText().toString());

        control.get().findViewById(R.id.btn_valve_close).performClick();
        StartSteps.idle(0);
        control.get().findViewById(R.id.buttonOk).performClick();
        converter.hear(radio.telegram(READING));
        runOrder(bench, control);

        assertEquals(ValveState.Closed.code, valve.get(RegisterId.ValveStatus).getValue());
        assertEquals(control.get().getString(R.string.valve_completed_closing_successfully),
                ((TextView) control.get().findViewById(R.id.valve_command_completed_text)).getText().toString());
    }

    @Test
    public void bulkOrderRunsOverTwoMetersAndShowsWhichSucceeded() throws Exception {
        Meter first = meter("12345678", "flowIQ 2100");
        Meter second = meter("12345679", "flowIQ 2100");
        loadMeterCache();
        OrderUtils.createOrderWithName(db, Arrays.asList(first.id, second.id), Collections.singletonList(
                OrderUtils.createCommandOption("SetLeakLimit", "Leak limit", "{ \"Value\": 20 }", "SetLeakLimit", "", null, null)),
                "Route 7", false);
        // The first meter knows the leak limit register; the second does not, so its write is refused.
        StandInMeter known = new StandInMeter(0x26, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.LeakVolumenLimitPercent, Unit.Percentage, (byte) 2, 0, 10));
        RadioMeterStandIn radio1 = new RadioMeterStandIn(known, ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        RadioMeterStandIn radio2 = new RadioMeterStandIn(new StandInMeter(0x26, 0x01, 12345679), ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        DeviceBench bench = new DeviceBench();
        RadioConverterStandIn converter = new RadioConverterStandIn(0x8607, 4, 80).addMeter(radio1).addMeter(radio2);
        bench.connect("selvomex 8607", "00:11:22:33:44:57", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());

        // The orders sit behind "update devices" and its full-access menu; with no licence home does not offer it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StartSteps.idle(0);
        assertFalse(texts(home.getWindow().getDecorView()).contains(home.getString(R.string.title_update_devices)));

        OrderSelectionActivity selection = Robolectric.buildActivity(OrderSelectionActivity.class).setup().get();
        ListFragment orders = (ListFragment) selection.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        bench.await(() -> orders.getListAdapter() != null && orders.getListAdapter().getCount() == 1);
        ListView rows = orders.getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        selection.findViewById(R.id.btn_next).performClick();
        Intent toBulk = shadowOf(selection).getNextStartedActivity();
        OrderBulkActivity bulk = Robolectric.buildActivity(OrderBulkActivity.class, toBulk).setup().get();
        bench.await(() -> orderManager(bulk).isRunning());

        transmitUntil(bench, converter, radio1, () -> orderManager(bulk).getPendingCount() == 1);
        transmitUntil(bench, converter, radio2, () -> bulk.getSupportFragmentManager().findFragmentByTag("STATUS_DIALOG_FRAGMENT_TAG") != null);
        StartSteps.idle(0);

        assertEquals(20, known.get(RegisterId.LeakVolumenLimitPercent).getValue());
        View status = ((DialogFragment) bulk.getSupportFragmentManager().findFragmentByTag("STATUS_DIALOG_FRAGMENT_TAG")).getView();
        assertEquals("1", ((TextView) status.findViewById(R.id.meters_successful_count)).getText().toString());
        assertEquals("1", ((TextView) status.findViewById(R.id.meters_failed_count)).getText().toString());
        List<OrderMeter> failed = orderManager(bulk).getMeters();
        assertEquals("12345679", failed.get(0).serialNumber);
    }

    /** A meter sends its telegram every second or so; the order takes it up once its handler is free. */
    private static void transmitUntil(DeviceBench bench, RadioConverterStandIn converter, RadioMeterStandIn meter,
                                      BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            converter.hear(meter.telegram(READING));
            long end = System.currentTimeMillis() + 1000;
            while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
                StartSteps.idle(0);
                Thread.sleep(20);
            }
        }
        bench.await(done);
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static OrderManager orderManager(OrderBulkActivity bulk) {
        return bulk.orderManager;
    }

    /** The order screen the caller started runs to its end; its result goes back to the caller. */
    private static void runOrder(DeviceBench bench, ActivityController<? extends Activity> caller) throws Exception {
        StartSteps.idle(0);
        Intent toOrder = shadowOf(caller.get()).getNextStartedActivityForResult().intent;
        assertEquals(OrderSingleActivity.class.getName(), toOrder.getComponent().getClassName());
        ActivityController<OrderSingleActivity> order = Robolectric.buildActivity(OrderSingleActivity.class, toOrder).setup();
        bench.await(() -> order.get().isFinishing());
        shadowOf(caller.get()).receiveResult(toOrder, shadowOf(order.get()).getResultCode(), shadowOf(order.get()).getResultIntent());
        order.pause().stop().destroy();
        caller.pause().resume();
        StartSteps.idle(0);
    }

    /** Meters written straight to the database: the cache reloads them, as the meter list does after a sync. */
    private static void loadMeterCache() throws Exception {
        TestSession.dataSynced();
        Field cache = App.class.getDeclaredField("orderProcessor");
        cache.setAccessible(true);
        ((MeterRepository) cache.get(App.getInstance())).getMetersNeedingSync();
    }

    private Meter meter(String serial, String type) throws Exception {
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
        meter.consumptionType = "Water";
        meter.measurePointId = 1L;
        meter.locationId = String.valueOf(location.id);
        db.getDao(Meter.class).create(meter);
        return meter;
    }
}
