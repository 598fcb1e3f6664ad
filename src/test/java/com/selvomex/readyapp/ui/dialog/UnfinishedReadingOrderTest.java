/*
 * Builds a group "Route 1" holding two meters, registers the phone with a local BackendServer and
 * connects a radio converter through DeviceBench. It then reads one meter by feeding two radio
 * telegrams through the converter. The reading screen is paused, and the home screen's resume
 * dialog shows one meter read and one remaining. Resuming puts the order back IN_PROGRESS.
 * Send/receive then opens the count screen, whose dialog must be answered with the
 * finish-and-continue button before the transfer screen starts. The order is then stored with an
 * end time. awaitDialog and awaitStarted poll with the main looper idled, because reading and sync
 * work runs on other threads.
 */
package com.selvomex.readyapp.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.ui.GroupPickerFragment;
import com.selvomex.readyapp.ui.HomeActivity;
import com.selvomex.readyapp.ui.MeterReadingActivity;
import com.selvomex.readyapp.ui.StartReadingActivity;
import com.selvomex.readyapp.ui.synchronization.SyncRetrieveMeasurePointCountActivity;
import com.selvomex.readyapp.ui.synchronization.TransferDataActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.telegram.decode.RadioMode;
import meter.base.ByteStringDecoder;
import meter.base.Crc16;
import server.standin.BackendServer;
import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group reading is paused with one of its two meters read; the unfinished-reading dialog shows
 * what is left and resumes it, and send/receive refuses to start until the user finishes the order.
 */
@RunWith(RobolectricTestRunner.class)
public class UnfinishedReadingOrderTest {

    /**
     * The same key is stored on each Meter and given to RadioMeterStandIn to build the telegrams,
     * so what the converter hears matches the key the app holds.
     */
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE";

    private BackendServer server;
    private DeviceBench bench;

    @After
    public void tearDown() {
        // The server is started inside the test, so it is closed only when the test got that far.
        if (server != null) server.close();
    }

    @Test
    public void pausedOrderIsShownAndFinishedBeforeSync() throws Exception {
        PersistenceManager db = TestSession.logIn("3579");
        server = new BackendServer(new InputStreamReader(getClass().getResourceAsStream(
                "/com/selvomex/readyapp/sync/server-data.json"), StandardCharsets.UTF_8)).start();
        // The phone is registered with the server's QR text, so send/receive can reach the server
        // later.
        StartSteps.registerPhone(server.qrText());
        Group group = new Group();
        group.syncId = "group-1";
        group.name = "Route 1";
        db.getDao(Group.class).create(group);
        // Two meters are linked to the one group, so a reading of the group covers exactly two
        // meters.
        for (String serial : new String[]{"12345678", "12345679"}) {
            GroupMeterRelation relation = new GroupMeterRelation();
            relation.group = group;
            relation.meter = meter(db, serial);
            db.getDao(GroupMeterRelation.class).create(relation);
        }
        TestSession.dataSynced();
        bench = new DeviceBench();
        RadioConverterStandIn converter = new RadioConverterStandIn(0x860B, 11, 80);
        bench.connect("selvomex 860B", "00:11:22:33:44:55", converter);
        // The reading starts only once the reader manager reports a supported converter on the
        // bench.
        bench.await(() -> bench.readerManager.hasSupportedBcu());

        // the reading starts behind home's licence gate, at the group picker
        StartReadingActivity start = Robolectric.buildActivity(StartReadingActivity.class).setup().get();
        GroupPickerFragment picker = (GroupPickerFragment) start.getSupportFragmentManager().findFragmentByTag("group_list_fragment");
        // The picker is awaited until it lists 3 rows. Row 2 is then clicked by position, using
        // the view the adapter makes for that position.
        bench.await(() -> picker.getListAdapter() != null && picker.getListAdapter().getCount() == 3);
        ListView rows = picker.getListView();
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        start.findViewById(R.id.btn_start_meter_reading).performClick();
        // The disclaimer dialog must be accepted before the reading screen is started.
        awaitDialog(start).getView().findViewById(R.id.maps_disclaimer_accept_btn).performClick();
        MeterReadingActivity reading = Robolectric.buildActivity(MeterReadingActivity.class, awaitStarted(start)).setup().get();
        // The radio meter uses serial 12345678, one of the two stored meters, so its telegrams
        // read one meter of the group.
        RadioMeterStandIn radio = new RadioMeterStandIn(new StandInMeter(0x26, 0x01, 12345678), ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        converter.hear(radio.telegram(ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000")), RadioMode.ModeT);
        // the full frame teaches the format; the reading is kept from the compact frame after it
        Crc16 crc = new Crc16(Crc16.CrcPreset.MBus);
        // The compact frame's hex is assembled from two checksums, each computed with the MBus CRC
        // preset over a byte string and turned back into hex, followed by fixed data bytes.
        converter.hear(radio.telegram(ByteStringDecoder.hexToBytes("79" + ByteStringDecoder.toHexString(crc.checksumBytes(ByteStringDecoder.hexToBytes("0C134C1302FD17")))
                + ByteStringDecoder.toHexString(crc.checksumBytes(ByteStringDecoder.hexToBytes("0C13280400004C131903000002FD170000"))) + "28040000190300000000")), RadioMode.ModeT);
        OrderExecutionManager orders = TestSession.singleton("orderExecutionManagerProvider");
        // A read count of 1 marks one of the two meters as read.
        bench.await(() -> orders.getActiveOrder() != null && orders.getActiveOrder().getReadCount() == 1);

        // paused: the reading screen closes, the order stays open
        reading.onBackPressed();
        awaitDialog(reading).getView().findViewById(R.id.btn_pause_reading).performClick();
        // Choosing pause finishes the reading screen while the order stays active.
        assertTrue(reading.isFinishing());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StartSteps.idle(0);
        DialogManager.show(home, DialogManager.DialogType.READING_RESUME); // as home's "Read meters" does with an open order
        View existing = awaitDialog(home).getView();
        assertEquals("1", ((TextView) existing.findViewById(R.id.meters_read_count)).getText().toString());
        assertEquals("1", ((TextView) existing.findViewById(R.id.meters_remaining_count)).getText().toString());
        android.widget.ProgressBar bar = existing.findViewById(R.id.progressBarReading);
        // The bar must be determinate at 1 of 2, matching the read and remaining counts.
        assertTrue(!bar.isIndeterminate() && bar.getProgress() == 1 && bar.getMax() == 2);
        existing.findViewById(R.id.btn_resume_reading).performClick();
        assertEquals(MeterReadingActivity.class.getName(), awaitStarted(home).getComponent().getClassName());
        // Resuming starts the reading screen and puts the order back IN_PROGRESS.
        assertEquals(OrderExecutionManager.OrderExecutionState.IN_PROGRESS, orders.getState());

        // send/receive: the count screen asks to finish the order first
        home.findViewById(R.id.mainmenu_button1).performClick();
        SyncRetrieveMeasurePointCountActivity count = Robolectric.buildActivity(SyncRetrieveMeasurePointCountActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        View question = awaitDialog(count).getView();
        assertTrue(texts(question).contains(count.getString(R.string.meter_reading_order_not_finished)));
        // the dialog's buttons stand under its message, one under the other
        android.view.ViewGroup buttons = question.findViewById(R.id.root_view);
        // The button group's top lies at or below the message's bottom, so the buttons sit under
        // the message.
        assertTrue(buttons.getTop() >= question.findViewById(R.id.description_text_view).getBottom());
        // Each button must be shown with a positive width, so none is squeezed out of the row.
        for (int i = 0; i < buttons.getChildCount(); i++) assertTrue(buttons.getChildAt(i).isShown() && buttons.getChildAt(i).getWidth() > 0);
        // The button is found by its label, since clickText searches the dialog's views for that
        // exact text.
        clickText(question, count.getString(R.string.finish_and_continue));
        assertEquals(TransferDataActivity.class.getName(), awaitStarted(count).getComponent().getClassName());
        // The order is closed off the main thread, so the test waits until no order is active.
        bench.await(() -> !orders.hasActiveOrder());
        List<OrderExecution> done = db.getTypedDao(OrderExecution.class).queryForAll();
        // Exactly one order is stored, and its endTime being set shows it was finished, not
        // discarded.
        assertEquals(1, done.size());
        assertNotNull(done.get(0).endTime);
    }

    private static Meter meter(PersistenceManager db, String serial) throws Exception {
        Meter meter = new Meter();
        // The "meter-" prefix plus the serial gives each meter a distinct syncId.
        meter.syncId = "meter-" + serial;
        meter.serialNumber = serial;
        meter.encryptionKey = KEY;
        // The chained assignment sets meterType and internalMeterType to the same string.
        meter.internalMeterType = meter.meterType = "flowIQ 2100";
        meter.measurePointId = 1L;
        db.getDao(Meter.class).create(meter);
        return meter;
    }

    private static DialogFragment awaitDialog(Activity activity) throws InterruptedException {
        // There are up to 400 rounds of idle(20) plus a 25 ms sleep, at least 10 s of sleeping,
        // before "no dialog". A DialogFragment that is being removed is skipped, so a dialog on
        // its way out is not returned instead of the next one.
        for (int i = 0; i < 400; i++) {
            StartSteps.idle(20);
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && f.getView() != null && !f.isRemoving()) return (DialogFragment) f;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog");
    }

    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // getNextStartedActivity consumes the intent it returns, so each started activity is
        // returned once. The same 400-round limit applies as in awaitDialog.
        for (int i = 0; i < 400; i++) {
            StartSteps.idle(20);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        throw new AssertionError("no activity started");
    }

    private static String texts(View v) {
        // Each TextView adds its text plus "\n", found depth-first, so contains() matches the text
        // of any single view in the dialog.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static boolean clickText(View v, String text) {
        // contentEquals compares the String with the view's CharSequence text. A matching view
        // returns performClick's result, so the search goes on if that click reports false.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                // The walk stops at the first child that reports a click, so at most one matching
                // view is clicked.
                if (clickText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
