/*
 * Exercises three reading jobs end to end under Robolectric: a group reading started from
 * StartReadingActivity, a single on-demand reading, and a logger read through an optical eye whose
 * results are stored and charted. Each test starts from a fresh login and one meter made before
 * it, asserts that an entry screen hides its menu item or text, then connects a DeviceBench and
 * drives the screens by clicks. It polls until MeterOrderStatus gets a read time or a view
 * appears. Results are read back from the database or chart and compared to fixed strings. Static
 * helpers build KMP registers, compact radio frames and the polling loops.
 */
package com.selvomex.readyapp.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.GroupMeterRelation;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.LoggerRegisterValue;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.logger.LoggerContract;
import com.selvomex.readyapp.logger.LoggerGraphConfig;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.log.config.LogConfigType;
import kmp.message.DateTimeRegister;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import meter.base.ByteStringDecoder;
import meter.base.Crc16;
import app.telegram.decode.RadioMode;
import standin.device.OpticalEyeStandIn;
import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading jobs against the device stand-ins, each started at the screen behind its licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {

    /**
     * Kept as hex text: meter() stores it on the Meter row, and hearFullThenCompactFrame turns it
     * into bytes for the radio.
     */
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE";
    /** CI 0x78: volume 427 (10 l), storage-1 volume 319, error flags 0. */
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");

    /**
     * Set anew before each test from the session that logIn returns; every DAO query in this class
     * goes through it.
     */
    private PersistenceManager db;
    private Meter meter;
    /**
     * Assigned by converter() or by the logger test; awaitRead polls through it, so one of them
     * must run first.
     */
    private DeviceBench bench;

    @Before
    public void logInWithMeter() throws Exception {
        // Each test gets a new session and one meter with serial 12345678 and the shared key,
        // created before the test body runs.
        db = TestSession.logIn("3579");
        meter = meter("12345678", KEY);
    }

    @Test
    public void groupReadingMarksMeterReadWithTelegramValues() throws Exception {
        Group group = new Group();
        group.syncId = "group-1";
        group.name = "Route 1";
        // The group and its meter relation are written straight to the DAOs; dataSynced is called
        // only once both rows exist.
        db.getDao(Group.class).create(group);
        GroupMeterRelation relation = new GroupMeterRelation();
        relation.group = group;
        relation.meter = meter;
        db.getDao(GroupMeterRelation.class).create(relation);
        TestSession.dataSynced();
        // The gate: without the meter-readings licence home offers no "Read meters".
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StartSteps.idle(0);
        assertFalse(MeterScreensTest.texts(home.getWindow().getDecorView()).contains(home.getString(R.string.read_meters)));
        // The bench is connected only after the home screen check, and this replaces the bench
        // field that awaitRead uses.
        RadioConverterStandIn converter = converter();

        StartReadingActivity start = Robolectric.buildActivity(StartReadingActivity.class).setup().get();
        GroupPickerFragment picker = (GroupPickerFragment) start.getSupportFragmentManager().findFragmentByTag("group_list_fragment");
        // Waits for three rows; row 2 is clicked as the group to read, so the list's order decides
        // which group is chosen.
        MeterScreensTest.awaitRows(picker, 3);
        ListView rows = picker.getListView();
        // performItemClick takes the row view, its position and an id; here both position and id
        // are 2.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        Button startButton = start.findViewById(R.id.btn_start_meter_reading);
        assertTrue(startButton.isEnabled());
        startButton.performClick();
        // The reading only proceeds after the dialog's accept button is pressed; awaitDialog polls
        // because the dialog is not there at once.
        awaitDialog(start).getView().findViewById(R.id.maps_disclaimer_accept_btn).performClick();
        // Robolectric records the started intent but does not launch it, so MeterReadingActivity
        // is built by hand from that intent.
        Intent next = awaitStarted(start);
        assertEquals(MeterReadingActivity.class.getName(), next.getComponent().getClassName());
        MeterReadingActivity reading = Robolectric.buildActivity(MeterReadingActivity.class, next).setup().get();

        hearFullThenCompactFrame(converter);
        awaitRead();

        // The volume matches the compact frame's 0.428 rather than the full frame's 0.427, so the
        // stored value comes from the second frame.
        assertEquals("8.1.1.0.0.255=0.428 m3;8.1.1.1.0.255=0.319 m3;", readValues());
        assertEquals(OrderExecutionManager.OrderExecutionState.NO_ORDER_EXECUTION, reading.orderManager.getState());
    }

    @Test
    public void singleMeterIsReadOnDemand() throws Exception {
        TestSession.loadMeterCache(); // loaded as the meter list loads it
        // The gate: the meter's view offers "read meter" only with the meter-readings licence.
        Intent view = new Intent(RuntimeEnvironment.getApplication(), MeterViewActivity.class).putExtra("meter_id", "12345678");
        MeterViewActivity meterView = Robolectric.buildActivity(MeterViewActivity.class, view).setup().get();
        StartSteps.idle(0);
        // findItem must return the item, or this throws; the item exists but is invisible.
        assertFalse(((androidx.appcompat.widget.Toolbar) meterView.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_read_meter).isVisible());
        RadioConverterStandIn converter = converter();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleMeterReadingActivity.class).putExtra("meter_id", "12345678");
        SingleMeterReadingActivity single = Robolectric.buildActivity(SingleMeterReadingActivity.class, intent).setup().get();
        StartSteps.idle(0);
        // C2 reading needs an AMI or AMR licence: its box stays hidden.
        assertEquals(View.GONE, single.findViewById(R.id.checkbox_use_c2_reading).getVisibility());
        // The progress bar sits in the block that the fragment hides until a reading runs.
        View bar = single.findViewById(R.id.progressbar);
        // isShown is false while an ancestor is hidden, so this checks the hidden block, not the
        // bar's own visibility.
        assertFalse(bar.isShown());
        single.findViewById(R.id.btn_start_reading).performClick();

        hearFullThenCompactFrame(converter);
        awaitRead();
        // One more idle lets the screen apply the finished read before its headline and buttons
        // are checked.
        StartSteps.idle(0);

        assertEquals("8.1.1.0.0.255=0.428 m3;8.1.1.1.0.255=0.319 m3;", readValues());
        assertEquals(single.getString(R.string.reading_meter_completed), ((TextView) single.findViewById(R.id.headline)).getText().toString());
        assertEquals(View.VISIBLE, single.findViewById(R.id.btn_show_result).getVisibility());
        // The same bar view, captured before the click, is now shown with a laid-out height.
        assertTrue(bar.isShown() && bar.getHeight() > 0);
    }

    @Test
    public void loggerReadOverTheEyeFillsTheGraph() throws Exception {
        meter.consumptionType = "VolumeCold";
        meter.meterType = meter.internalMeterType = "flowIQ 2200";
        // The meter is changed and saved before the cache is loaded, so the cache holds the flowIQ
        // 2200 type.
        db.getDao(Meter.class).update(meter);
        TestSession.loadMeterCache();
        TestSession.tablesAsSyncStoresThem();
        // The gate: the meter's view offers "read log" only with the logger licence.
        Intent view = new Intent(RuntimeEnvironment.getApplication(), MeterViewActivity.class).putExtra("meter_id", "12345678");
        MeterViewActivity meterView = Robolectric.buildActivity(MeterViewActivity.class, view).setup().get();
        StartSteps.idle(0);
        assertFalse(((androidx.appcompat.widget.Toolbar) meterView.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_read_log).isVisible());
        // Three day-log records, one for each of days 1 to 3. Values are in hundredths:
        // volume(1250) is 12.5 m3 and reverse(9) is 0.09 m3, as the stored values checked below
        // show.
        StandInMeter eyeMeter = new StandInMeter(0x26, 0x01, 12345678)
                .log(LogConfigType.DayLog, time(1), volume(1000), reverse(7), info())
                .log(LogConfigType.DayLog, time(2), volume(1250), reverse(9), info())
                .log(LogConfigType.DayLog, time(3), volume(1600), reverse(12), info());
        bench = new DeviceBench();
        bench.connect("K01-BLUE 7", "00:11:22:33:44:66", new OpticalEyeStandIn(eyeMeter));
        // The logger screen is built only after the bench reports the BTO device type as ready.
        bench.await(() -> bench.ready(ConnectDeviceType.BTO));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoggerReadingActivity.class).putExtra("meter_id", "12345678");
        LoggerReadingActivity reading = Robolectric.buildActivity(LoggerReadingActivity.class, intent).setup().get();
        StartSteps.idle(0);
        View eye = reading.findViewById(R.id.btn_use_bto);
        assertTrue(eye.isShown() && eye.getHeight() > 0);
        eye.performClick();
        Button startButton = reading.findViewById(R.id.btn_start_log_reading);
        // Polls until the start button is both visible and enabled after the eye is chosen.
        bench.await(() -> startButton.getVisibility() == View.VISIBLE && startButton.isEnabled());
        // The register picker: volume and info code come selected; the user takes reverse volume for the info code.
        StartSteps.idle(0);
        View registersRow = reading.findViewById(R.id.ll_select_registers);
        assertTrue(registersRow.isShown() && registersRow.getHeight() > 0);
        assertFalse("no wait text at the selection step", reading.findViewById(R.id.logger_headline).isShown());
        registersRow.performClick();
        // The row click starts RegisterSelectActivity for a result; its recorded intent is used to
        // build the chooser and later to deliver the result.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(reading).getNextStartedActivityForResult();
        RegisterSelectActivity chooser = Robolectric.buildActivity(RegisterSelectActivity.class, pick.intent).setup().get();
        // The list sits two fragment levels down: the container fragment's child manager holds the
        // content fragment.
        androidx.fragment.app.ListFragment list = (androidx.fragment.app.ListFragment) chooser.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().findFragmentById(R.id.contentFragment);
        MeterScreensTest.awaitRows(list, 3);
        // For each wanted register, every row is scanned, and the row whose adapter id equals
        // id.convert() is clicked; a register with no row gets no click.
        for (RegisterId id : new RegisterId[]{RegisterId.InfoCode, RegisterId.Volume1Reverse}) {
            ListView rows = list.getListView();
            for (int i = 0; i < rows.getAdapter().getCount(); i++)
                if (rows.getAdapter().getItemId(i) == id.convert()) rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, id.convert());
        }
        chooser.findViewById(R.id.text_view_select).performClick();
        // Robolectric does not route the chooser's result on its own, so its code and intent are
        // handed back to the reading screen here.
        shadowOf(reading).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        startButton.performClick();
        Button result = reading.findViewById(R.id.btn_show_result);
        bench.await(() -> result.getVisibility() == View.VISIBLE);
        result.performClick();
        assertTrue(shadowOf(reading).getResultIntent().getBooleanExtra("showLog", false));

        StringBuilder logged = new StringBuilder();
        // Rows are ordered by logger time, then by OBIS code. Each day gives volume before reverse
        // volume, because 8.1.1. sorts before 8.1.162 ('.' is below '6').
        for (LoggerRegisterValue v : db.getTypedDao(LoggerRegisterValue.class).queryBuilder().orderBy("logger_time", true).orderBy("obis_code", true).query()) {
            // stripTrailingZeros with toPlainString turns 12.50 into 12.5 and 16.00 into 16, not
            // 1.6E+1.
            logged.append(v.obisCode).append('=').append(v.value.stripTrailingZeros().toPlainString()).append(' ').append(v.unit).append(';');
        }
        // No info code rows appear: the info code, which starts selected, was clicked off in the
        // picker. Each of the three days gives a volume and a reverse volume.
        assertEquals("8.1.1.0.0.255=10 m3;8.1.162.0.0.255=0.07 m3;8.1.1.0.0.255=12.5 m3;8.1.162.0.0.255=0.09 m3;"
                + "8.1.1.0.0.255=16 m3;8.1.162.0.0.255=0.12 m3;", logged.toString());

        // The meter is fetched from the repository singleton so the LoggerActivity intent carries
        // its cached form.
        CachedMeter cached = TestSession.<MeterRepository>singleton("meterRepositoryProvider").getMeterBySerialNumber("12345678");
        Intent graphIntent = new Intent(RuntimeEnvironment.getApplication(), LoggerActivity.class).putExtra("meter", cached).putExtra("tab_index", 1);
        org.robolectric.android.controller.ActivityController<LoggerActivity> firstLogger = Robolectric.buildActivity(LoggerActivity.class, graphIntent).setup();
        CombinedChart chart = firstLogger.get().findViewById(R.id.chart_combined);
        // Chart data stays null until the logger data has loaded, so the test polls for it.
        bench.await(() -> chart.getData() != null);
        LoggerGraphConfig graph = TestSession.<LoggerContract>singleton("loggerContractProvider").getGraphConfig();
        assertEquals(LoggerType.DayLogger, graph.selectedLoggerType);
        // Two presentations, one for each of the two stored registers.
        assertEquals(2, graph.availableObisValuePresentations.size());
        StringBuilder plotted = new StringBuilder();
        for (IDataSet<? extends Entry> set : chart.getData().getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) plotted.append(set.getEntryForIndex(i).getVal()).append(';');
        }
        // Data sets come in order, volume then reverse, with each day in turn: 10, 12.5, 16, then
        // 0.07, 0.09, 0.12, printed as floats.
        assertEquals("10.0;12.5;16.0;0.07;0.09;0.12;", plotted.toString());
        // The left axis formatter appends the unit and prints a whole value without decimals: 16f
        // becomes 16 m3.
        assertEquals("16 m3", chart.getAxisLeft().getValueFormatter().getFormattedValue(16f, chart.getAxisLeft()));
        View days = firstLogger.get().findViewById(R.id.radio_days);
        assertTrue("the period choices sit under the chart", days.isShown() && days.getHeight() > 0);

        // Back, then the logger again on its info code tab: it opens and says that the read holds no info codes.
        firstLogger.get().onBackPressed();
        // The first logger goes through pause, stop and destroy before the second is built, so
        // only one LoggerActivity is alive at a time.
        firstLogger.pause().stop().destroy();
        LoggerActivity logger = Robolectric.buildActivity(LoggerActivity.class, new Intent(graphIntent).putExtra("tab_index", 0)).setup().get();
        TextView noInfocodes = logger.findViewById(android.R.id.empty);
        bench.await(() -> noInfocodes.isShown() && noInfocodes.getHeight() > 0);
        assertEquals(logger.getString(R.string.no_infocodes_in_logger), noInfocodes.getText().toString());

        // The graph settings offer the logger's registers, selected, in the register picker.
        LoggerGraphConfigActivity config = Robolectric.buildActivity(LoggerGraphConfigActivity.class,
                LoggerGraphConfigActivity.createIntent(logger, cached, 2)).setup().get();
        StartSteps.idle(0);
        for (int id : new int[]{R.id.graph_config_select_start_date, R.id.graph_config_select_start_time, R.id.graph_config_select_end_date, R.id.graph_config_select_end_time}) {
            android.widget.ImageButton dateTime = config.findViewById(id);
            // Each date and time button must be shown, have a laid-out width and carry a drawable.
            assertTrue(dateTime.isShown() && dateTime.getWidth() > 0 && dateTime.getDrawable() != null);
        }
        View graphRegistersRow = config.findViewById(R.id.graph_config_select_registers);
        assertTrue(graphRegistersRow.isShown() && graphRegistersRow.getHeight() > 0);
        graphRegistersRow.performClick();
        Intent picker = shadowOf(config).getNextStartedActivity();
        // The picker is not launched for this check; the list is read from the started intent's
        // extras, and both entries must start selected.
        List<RegisterSelectActivity.SelectableItem> offered = picker.getParcelableArrayListExtra("extra_object_list");
        assertEquals(2, offered.size());
        assertTrue(offered.get(0).selected && offered.get(1).selected);
        RegisterSelectActivity limited = Robolectric.buildActivity(RegisterSelectActivity.class, picker).setup().get();
        StartSteps.idle(0);
        String title = ((TextView) limited.findViewById(R.id.listHeadline)).getText().toString();
        // The headline only has to contain the count 2; the title string is the failure message.
        assertTrue(title, title.contains("2"));
    }

    /**
     * Builds a timestamp register in year 24, month 1; only the day varies between records, and it
     * is cast to byte.
     */
    private static KmpRegister time(int day) {
        DateTimeRegister time = new DateTimeRegister();
        time.registerId = RegisterId.TimeHcw;
        time.unit = Unit.Time_HCW;
        time.year = 24;
        time.month = 1;
        time.day = (byte) day;
        return time;
    }

    private static KmpRegister volume(int hundredths) {
        // hundredths is the raw value; with the -2 argument, 1000 is stored as 10 m3 and 1600 as
        // 16 m3.
        return new NumericRegister(RegisterId.Volume1, Unit.m3, (byte) 4, -2, hundredths);
    }

    private static KmpRegister reverse(int hundredths) {
        return new NumericRegister(RegisterId.Volume1Reverse, Unit.m3, (byte) 4, -2, hundredths);
    }

    private static KmpRegister info() {
        // An info code register whose value is 0 in every record.
        return new NumericRegister(RegisterId.InfoCode, Unit.number, (byte) 2, 0, 0);
    }

    private RadioConverterStandIn converter() throws Exception {
        // Replaces any earlier bench, connects it to a new converter, and blocks until the reader
        // manager reports it as supported.
        bench = new DeviceBench();
        RadioConverterStandIn converter = new RadioConverterStandIn(0x860B, 11, 80);
        bench.connect("selvomex 860B", "00:11:22:33:44:55", converter);
        bench.await(() -> bench.readerManager.hasSupportedBcu());
        return converter;
    }

    /** A T1 meter's full frame (volume 0.427 m3) teaches the format; the compact frame after it carries 0.428 m3. */
    private static void hearFullThenCompactFrame(RadioConverterStandIn converter) {
        // One RadioMeterStandIn sends both frames in mode T; the full frame must be heard before
        // the compact one that depends on it.
        RadioMeterStandIn radio = new RadioMeterStandIn(new StandInMeter(0x26, 0x01, 12345678), ByteStringDecoder.hexToBytes(KEY), 0x1B, 0x07);
        converter.hear(radio.telegram(READING), RadioMode.ModeT);
        converter.hear(radio.telegram(compact("0C134C1302FD17", "0C13280400004C131903000002FD170000", "28040000190300000000")), RadioMode.ModeT);
    }

    private void awaitRead() throws InterruptedException {
        // Polls until readTime returns a non-null read time for this test's meter.
        bench.await(() -> readTime() != null);
    }

    /** The stored registers but the hour counter, which the frame's header gives. */
    private String readValues() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Codes starting with 0. are skipped, leaving only the 8.x volume codes. Each value is
        // written as code=value unit; in the order the DAO returns them.
        for (RegisterValue v : db.getTypedDao(RegisterValue.class).queryForAll()) {
            if (!v.obisCode.startsWith("0.")) sb.append(v.obisCode).append('=').append(v.value).append(' ').append(v.unit).append(';');
        }
        return sb.toString();
    }

    /** A compact frame (CI 0x79): format signature and data CRC of the full frame's records, then the data alone. */
    private static byte[] compact(String difVif, String records, String data) {
        // Both checksums use the MBus preset. The frame is 79, then the CRC of difVif in hex, then
        // the CRC of records in hex, then data unchanged.
        Crc16 crc = new Crc16(Crc16.CrcPreset.MBus);
        return ByteStringDecoder.hexToBytes("79" + ByteStringDecoder.toHexString(crc.checksumBytes(ByteStringDecoder.hexToBytes(difVif)))
                + ByteStringDecoder.toHexString(crc.checksumBytes(ByteStringDecoder.hexToBytes(records))) + data);
    }

    private Object readTime() {
        try {
            List<MeterOrderStatus> statuses = db.getTypedDao(MeterOrderStatus.class).queryForEq("meter_id", meter.id);
            // No status row yet gives null; otherwise the first row's readTime is returned, which
            // may itself still be null.
            return statuses.isEmpty() ? null : statuses.get(0).readTime;
        } catch (Exception e) {
            // DAO exceptions are rethrown unchecked, so callers need not handle them.
            throw new IllegalStateException(e);
        }
    }

    private static DialogFragment awaitDialog(android.app.Activity activity) throws InterruptedException {
        // Up to 200 tries, idling the main looper and sleeping 25 ms after each, about 5 s in all.
        // Returns the first dialog fragment whose view exists.
        for (int i = 0; i < 200; i++) {
            StartSteps.idle(0);
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && f.getView() != null) return (DialogFragment) f;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog");
    }

    private static Intent awaitStarted(android.app.Activity activity) throws InterruptedException {
        // Up to 400 tries, about 10 s of sleep in all. getNextStartedActivity removes the intent
        // it returns, so the found intent is handed back at once.
        for (int i = 0; i < 400; i++) {
            StartSteps.idle(0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        throw new AssertionError("no activity started");
    }

    /**
     * The location is created first so the id set on it by create can be stored on the meter as
     * text. Sync ids carry the serial, e.g. loc-12345678 and meter-12345678.
     */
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
