/*
 * Runs one Robolectric walk-through of a bridge from sync to upload, plus a small check on the
 * address draft. The main test links real screens by hand. It takes each started intent from an
 * activity's shadow, builds the next activity from it, and hands results back with receiveResult,
 * so its steps follow the app's own navigation order. A BackendServer read from a JSON resource
 * answers both syncs, and a DeviceBench connects a RadioConverterStandIn that carries the bridge
 * meter. transfer, pick and runOrder wrap the repeated sync, device-pick and order-run sequences.
 * The server field is shared with tearDown, which closes it after each test.
 */
package com.selvomex.readyapp.ui.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.google.gson.JsonObject;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusExtendedIdentity;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentityState;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentityType;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.cache.InfrastructureDraft;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.db.model.Infrastructure;
import com.selvomex.readyapp.db.model.Location2;
import com.selvomex.readyapp.devices.DeviceType;
import com.selvomex.readyapp.ui.NetworkSelectDeviceActivity;
import com.selvomex.readyapp.ui.installation.InstallationActivity;
import com.selvomex.readyapp.ui.order.OrderSingleActivity;
import com.selvomex.readyapp.ui.synchronization.TransferDataActivity;

import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

import meter.base.ByteStringDecoder;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import server.standin.BackendServer;

import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;

/**
 * A bridge that came with the sync and is heard by the converter is picked from the bridge list
 * (the screen behind the installation menu's licence gate); its address is typed in and its position
 * taken from the GPS, its meter slots are read over the two-way session, a listed meter is swapped for
 * a heard one and applied, the bridge is tested, and the next sync uploads its address and position.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageInfrastructureTest {

    /**
     * The bridge and the water meter are both built with these same key bytes.
     */
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE";
    /**
     * The same payload goes to both radios' telegram methods, so which device the converter hears
     * is chosen by the radio object, not by this value.
     */
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");

    /**
     * Assigned only by the main test; it stays null in the draft test, which is why tearDown
     * checks for null.
     */
    private BackendServer server;

    @Test
    public void bridgeIsLocatedItsMetersSwappedTestedAndUploaded() throws Exception {
        TestSession.logIn("2468");
        // without the infrastructure licence the installation menu offers no bridges
        InstallationActivity menu = Robolectric.buildActivity(InstallationActivity.class).setup().get();
        // GONE rather than INVISIBLE: the button is taken out of the layout entirely.
        assertEquals(View.GONE, menu.findViewById(R.id.infrastructure_button).getVisibility());

        // the bridge comes with the sync, without an address yet
        server = new BackendServer(new InputStreamReader(getClass().getResourceAsStream("bridge-server.json"), StandardCharsets.UTF_8)).start();
        // The phone is registered with this started server's QR text before transfer() runs the
        // first sync.
        StartSteps.registerPhone(server.qrText());
        transfer();
        // Fetched after the sync; the await below polls it until serial 22334455 is found.
        InfrastructureProvider infrastructures = TestSession.singleton("infrastructureProvider");

        // The one identity the bridge lists before the swap; the first slot later shows these
        // bytes as 11112222.
        WMBusExtendedIdentity listed = new WMBusExtendedIdentity();
        listed.identityNumber = new byte[]{0x22, 0x22, 0x11, 0x11};
        listed.manufacturerId = new byte[]{0x2D, 0x2C};
        listed.identityType = WMBusIdentityType.Wildcard;
        listed.status = WMBusIdentityState.Tracking;
        // The bridge carries serial 22334455, the same serial the sync delivered and the one the
        // picked intent must name. Its OperationState starts at 1 and must read 3 after the
        // connection test.
        StandInMeter bridgeKmp = new StandInMeter(0x31, 0x01, 22334455).bridge(listed)
                .put(new NumericRegister(RegisterId.OperationState, Unit.number, (byte) 1, 0, 1))
                .put(new NumericRegister(RegisterId.DataTransportInterval, Unit.number, (byte) 2, 0, 240))
                .put(new NumericRegister(RegisterId.DataSampleIntervalDefault, Unit.number, (byte) 2, 0, 15));
        RadioMeterStandIn bridge = new RadioMeterStandIn(bridgeKmp, ByteStringDecoder.hexToBytes(KEY), 0x01, 0x31);
        RadioMeterStandIn water = new RadioMeterStandIn(new StandInMeter(0x26, 0x01, 12345678), ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        DeviceBench bench = new DeviceBench();
        // Only the bridge is added to the converter; the water meter shows up only through
        // converter.hear in the slot picker.
        RadioConverterStandIn converter = new RadioConverterStandIn(0x8607, 4, 80).addMeter(bridge);
        bench.connect("selvomex 8607", "00:11:22:33:44:57", converter);
        // Waits for both a supported converter unit and the synced bridge in the provider, since
        // the pick needs both.
        bench.await(() -> bench.readerManager.hasSupportedBcu() && infrastructures.findInfrastructure("22334455") != null);

        // The extras carry enum ordinals, so they depend on the declaration order of DeviceType.
        Intent pickBridge = new Intent(RuntimeEnvironment.getApplication(), NetworkSelectDeviceActivity.class)
                .putExtra("deviceType", DeviceType.READy4GBridge.ordinal())
                .putExtra("deviceTargetType", DeviceType.READy4GBridge.ordinal());
        // Hearing the bridge's telegram puts it in the list; tapping it starts the infrastructure
        // screen, whose intent must name the bridge serial.
        Intent open = pick(bench, pickBridge, () -> converter.hear(bridge.telegram(READING))).getNextStartedActivity();
        assertEquals("22334455", open.getStringExtra("infrastructure_id"));

        ActivityController<InfrastructureActivity> screen = Robolectric.buildActivity(InfrastructureActivity.class, open).setup();
        StartSteps.idle(0);
        // without an address the bridge opens in the editor: the address is typed in, the position taken from the GPS
        ((TextView) screen.get().findViewById(R.id.editext_address)).setText("Egevej 3");
        ((TextView) screen.get().findViewById(R.id.editext_postal_code)).setText("8660");
        ((TextView) screen.get().findViewById(R.id.editext_city)).setText("Skanderborg");
        // The time is set to now so the fix is current. The upload later holds these coordinates
        // at six decimals: 56.0443217 becomes 56.044322 and 9.9263511 becomes 9.926351.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(56.0443217);
        fix.setLongitude(9.9263511);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Permissions are granted and the GPS provider enabled before the fix is simulated, so the
        // shadow LocationManager has an enabled provider to deliver it from.
        shadowOf(bench.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(bench.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(bench.app.getSystemService(LocationManager.class)).simulateLocation(fix);
        ImageButton locate = screen.get().findViewById(R.id.btn_request_coordinates);
        // Requires the button to be laid out with a height and a drawable, not merely present,
        // before it is clicked.
        assertTrue("the locate button shows its image", locate.isShown() && locate.getHeight() > 0 && locate.getDrawable() != null);
        locate.performClick();
        screen.get().findViewById(R.id.btn_edit_ready4gbridge_ok).performClick();
        StartSteps.idle(0);
        // The save confirmation is found by its tag; button_first confirms it.
        DialogFragment save = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("editOkcanceldialogfragment_tag");
        save.getDialog().findViewById(R.id.button_first).performClick();
        // After saving, the screen must switch to the fragment tagged frag; fragment() returns
        // null until it does.
        bench.await(() -> fragment(screen) != null);

        // the first read of the identity list comes back without a result; the error's retry reads it again
        StartSteps.idle(0);
        // Answering the first for-result start with RESULT_CANCELED makes the read fail; the error
        // dialog's button_third is the retry.
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        StartSteps.idle(0);
        ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("dialogfragment_tag")).getDialog().findViewById(R.id.button_third).performClick();
        // runOrder runs the retried read and delivers its OK result to the screen.
        runOrder(bench, screen, () -> converter.hear(bridge.telegram(READING))); // the bridge's identity list
        LinearLayout slots = screen.get().findViewById(R.id.attached_meters_list);
        // Each of the two rows must be shown with a non-zero size, so a user could actually tap
        // it.
        assertEquals(2, slots.getChildCount());
        for (int i = 0; i < 2; i++) {
            View slot = slots.getChildAt(i);
            assertTrue("slot " + i + " can be tapped", slot.isShown() && slot.getWidth() > 0 && slot.getHeight() > 0);
        }
        assertEquals("11112222", ((TextView) slots.getChildAt(0).findViewById(R.id.serial_number)).getText().toString());

        // Row 0 is clicked twice: the first click removes the listed meter and the second opens
        // the picker on the now empty slot.
        slots.getChildAt(0).performClick(); // remove
        slots.getChildAt(0).performClick(); // add, from the meters the converter hears
        ShadowActivity.IntentForResult toPicker = shadowOf(screen.get()).getNextStartedActivityForResult();
        // The picker lists only what the converter hears, so the water meter's telegram is sent
        // after the list opens.
        ShadowActivity picker = pick(bench, toPicker.intent, () -> converter.hear(water.telegram(READING)));
        // The picker's result code and intent are handed back by hand, then pause and resume let
        // the screen act on them.
        shadowOf(screen.get()).receiveResult(toPicker.intent, picker.getResultCode(), picker.getResultIntent());
        screen.pause().resume();
        // back with the slots changed but not applied asks first
        screen.get().onBackPressed();
        StartSteps.idle(0);
        assertFalse(screen.get().isFinishing());
        DialogFragment unsaved = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("dialogfragment_tag");
        assertEquals(screen.get().getString(R.string.confirm_you_have_unsaved_changes),
                ((TextView) unsaved.getDialog().findViewById(R.id.txt_dialog)).getText().toString());
        // After button_first the test goes on with the same screen and applies the change.
        unsaved.getDialog().findViewById(R.id.button_first).performClick();
        StartSteps.idle(0);
        screen.get().findViewById(R.id.apply_button).performClick();
        StartSteps.idle(0);
        DialogFragment confirm = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("dialogfragment_tag");
        // Confirming the apply starts an order, which runOrder then runs against the bridge.
        confirm.getDialog().findViewById(R.id.button_first).performClick();
        runOrder(bench, screen, () -> converter.hear(bridge.telegram(READING)));

        // The bridge now lists one identity, the water meter's 12345678, in place of 11112222.
        assertEquals(1, bridgeKmp.identities().size());
        assertEquals("12345678", bridgeKmp.identities().get(0).getIdentityNumber());
        assertEquals("12345678", ((TextView) slots.getChildAt(0).findViewById(R.id.serial_number)).getText().toString());

        // the bridge test: activated, searching for its meters, connecting to the server, then its status read back
        screen.get().findViewById(R.id.btn_test_connection).performClick();
        runOrder(bench, screen, () -> converter.hear(bridge.telegram(READING)));
        // One second into the wait, the progress bar must have moved past zero.
        StartSteps.idle(1000);
        ProgressBar countdown = screen.get().findViewById(R.id.progress_bar);
        assertTrue("the wait before the status read shows how far it is", countdown.isShown() && countdown.getProgress() > 0);
        // the screen turned during the wait waits out the rest before the status read
        screen.recreate();
        countdown = screen.get().findViewById(R.id.progress_bar);
        assertTrue("the wait goes on after the screen is turned", countdown.isShown());
        // Drains every for-result start queued so far. Each must target InfrastructureActivity; an
        // order screen here would mean the status read began before the wait ended.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(screen.get()).getNextStartedActivityForResult()) != null; ) {
            assertEquals("no status read before the wait is over", InfrastructureActivity.class.getName(), started.intent.getComponent().getClassName());
        }
        // Another 1.5 s ends the wait, so the next runOrder is the status read.
        StartSteps.idle(1500);
        runOrder(bench, screen, () -> converter.hear(bridge.telegram(READING)));
        assertEquals(3, bridgeKmp.get(RegisterId.OperationState).getValue());
        assertEquals(screen.get().getString(R.string.connection_ok),
                ((TextView) screen.get().findViewById(R.id.tv_connection_test_result)).getText().toString());
        // countdown refers to the bar found after recreate.
        assertFalse("the finished test shows no progress", countdown.isShown());

        // the next sync sends the bridge's address and position to the server
        transfer();
        // Takes the first infrastructures upload and the first entry of its Body's Infrastructures
        // array.
        JsonObject sent = server.uploads("infrastructures").get(0).getAsJsonObject("Body").getAsJsonArray("Infrastructures").get(0).getAsJsonObject();
        assertEquals("22334455", sent.get("SerialNumber").getAsString());
        assertEquals("Egevej 3", sent.getAsJsonObject("Location").get("Address").getAsString());
        // Latitude and longitude are compared as their strings joined by one space.
        assertEquals("56.044322 9.926351", sent.getAsJsonObject("Location").get("Latitude").getAsString() + " " + sent.getAsJsonObject("Location").get("Longitude").getAsString());
    }

    @Test
    public void addressTypedBackToTheStoredOneIsSavedAsStored() {
        // Stores an infrastructure with one address; the draft is then edited away from it and
        // back.
        Infrastructure stored = new Infrastructure();
        stored.location = new Location2();
        stored.location.address = "Egevej 3";
        InfrastructureDraft draft = new InfrastructureDraft(stored);
        draft.setAddress("Egevej 5"); // kept in the draft when the screen turns
        draft.setAddress("Egevej 3"); // then typed back before saving
        // The draft must yield the address typed last, not the one in between.
        assertEquals("Egevej 3", draft.toInfrastructure().location.address);
    }

    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    /** Send/receive of all measure points, run until the transfer screen shows its end; then closed. */
    private static void transfer() throws Exception {
        // The extra asks the transfer screen to sync all measure points.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransferDataActivity.class).putExtra("EXTRA_SYNC_ALL_MEASURE_POINTS", true);
        TransferDataActivity activity = Robolectric.buildActivity(TransferDataActivity.class, intent).setup().get();
        // Waits until the screen finishes or shows any status text. The next assert then requires
        // the completion message, so a failed sync fails the test here.
        awaitTrue(() -> activity.isFinishing() || ((TextView) activity.findViewById(R.id.sync_status)).length() > 0);
        assertEquals(activity.getString(R.string.sending_receiving_data_complete), ((TextView) activity.findViewById(R.id.sync_status)).getText().toString());
        activity.findViewById(R.id.btn_close).performClick();
    }

    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20000 ms from now. The condition is checked before any wait, so one that
        // is already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            // Each poll runs StartSteps.idle(10) and then sleeps 10 ms before checking again.
            StartSteps.idle(10);
            Thread.sleep(10);
        }
    }

    /** Opens the device list, lets the converter hear the device and taps the one listed. */
    private static ShadowActivity pick(DeviceBench bench, Intent intent, Runnable heard) throws Exception {
        NetworkSelectDeviceActivity list = Robolectric.buildActivity(NetworkSelectDeviceActivity.class, intent).setup().get();
        heard.run();
        ListFragment devices = (ListFragment) list.getSupportFragmentManager().findFragmentByTag("network_select_device");
        // Waits for exactly one row, so the tap at position 0 always hits the device just heard.
        bench.await(() -> devices.getListAdapter().getCount() == 1);
        // A null view and id 0 are enough for the list's item listener to handle the first row.
        devices.getListView().performItemClick(null, 0, 0);
        // Returns the list's shadow, so a caller can read either the activity it started or the
        // result it set.
        return shadowOf(list);
    }

    /**
     * Usable as an await condition: null while no fragment, or another kind of fragment, holds the
     * tag frag.
     */
    private static InfrastructureViewFragment fragment(ActivityController<InfrastructureActivity> screen) {
        StartSteps.idle(0);
        Object shown = screen.get().getSupportFragmentManager().findFragmentByTag("frag");
        return shown instanceof InfrastructureViewFragment ? (InfrastructureViewFragment) shown : null;
    }

    /** Runs the order the screen started; the bridge is heard so the converter can open the session. */
    private static void runOrder(DeviceBench bench, ActivityController<InfrastructureActivity> caller, Runnable heard) throws Exception {
        StartSteps.idle(0);
        // The screen's next queued for-result start is taken as the order to run.
        ShadowActivity.IntentForResult started = shadowOf(caller.get()).getNextStartedActivityForResult();
        ActivityController<OrderSingleActivity> order = Robolectric.buildActivity(OrderSingleActivity.class, started.intent).setup();
        heard.run();
        // Waits for the order screen to finish itself, then requires RESULT_OK.
        bench.await(() -> order.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(order.get()).getResultCode());
        // Delivers the order's result intent to the caller for the same request intent.
        shadowOf(caller.get()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(order.get()).getResultIntent());
        // The order screen is torn down and the caller paused and resumed, as on a return from
        // another activity.
        order.pause().stop().destroy();
        caller.pause().resume();
        StartSteps.idle(0);
    }
}
