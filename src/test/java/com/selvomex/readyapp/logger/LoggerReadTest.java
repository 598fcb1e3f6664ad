/*
 * Reads a meter's day logger end to end and checks how the graph presents it. TestSession logs in,
 * stores and caches meter 12345678 and lays out the tables, and a DeviceBench connects an optical
 * eye to a meter holding three day-log entries. LoggerManager2 runs in two steps in a fixed order:
 * startDeviceConfigRead delivers a RegisterStore to the listener, and startLoggerReading uses that
 * store's DayLogger entry. The app's LoggerContract then loads the graph config for the cached
 * meter and refreshes its data, with onLoadingChanged(false) marking each refresh as done.
 */
package com.selvomex.readyapp.logger;

import static org.junit.Assert.assertEquals;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.logger2.LoggerManager2;
import com.selvomex.readyapp.logger2.LoggerManagerError;
import com.selvomex.readyapp.logger2.LoggerState;
import com.selvomex.readyapp.logger2.RegisterListener;
import com.selvomex.readyapp.logger2.RegisterStore;
import com.selvomex.readyapp.loggerreader.action.ProgressTracker;

import app.log.config.LogConfigType;
import kmp.message.DateTimeRegister;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.OpticalEyeStandIn;
import standin.device.StandInMeter;

/**
 * G (logger read and logger graph): the day logger of a water meter is read over the optical eye by
 * LoggerManager2 and its actions, stored, and returned by the logger graph's manager.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerReadTest {

    @Test
    public void dayLoggerReadOverTheEyeIsStoredAndShownByTheGraph() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        TestSession.storeMeter(db, "12345678");
        TestSession.loadMeterCache(); // loaded as the meter lists load it
        TestSession.tablesAsSyncStoresThem();

        // Three daily readings: 10.00, 12.50 and 16.00 m3 on the first three days of January 2024.
        StandInMeter meter = new StandInMeter(0x26, 0x01, 12345678)
                .log(LogConfigType.DayLog, time(1), volume(1000))
                .log(LogConfigType.DayLog, time(2), volume(1250))
                .log(LogConfigType.DayLog, time(3), volume(1600));
        DeviceBench bench = new DeviceBench();
        bench.connect("K01-BLUE 7", "00:11:22:33:44:66", new OpticalEyeStandIn(meter));
        bench.await(() -> bench.ready(ConnectDeviceType.BTO));

        LoggerManager2 logger = new LoggerManager2(bench.app);
        AtomicReference<RegisterStore> config = new AtomicReference<>();
        logger.registerLoggerManagerListener(new RegisterListener() {
            @Override public void onDeviceConfigRead(RegisterStore store) { config.set(store); }
            @Override public void onProgressUpdate(ProgressTracker status) { }
            @Override public void onError(LoggerManagerError error) { }
            @Override public void onMeterFound() { }
            @Override public void onMeterConnected() { }
            @Override public void onLoggerReadingFinished() { }
        });
        logger.setDeviceType(ConnectDeviceType.BTO);
        logger.startDeviceConfigRead();
        // Ends on either the config or the Error state; the assertion message carries getError so
        // a failed read shows its cause.
        bench.await(() -> config.get() != null || logger.getState() == LoggerState.Error);
        assertEquals(String.valueOf(logger.getError()), "12345678", config.get().name);
        // Reads only the day logger, with the selection the config read stored for that logger
        // type.
        logger.startLoggerReading(LoggerType.DayLogger, config.get().findEntry(LoggerType.DayLogger).selected);
        bench.await(() -> logger.getState() == LoggerState.LoggerReadingFinished || logger.getState() == LoggerState.Error);
        assertEquals(String.valueOf(logger.getError()), LoggerState.LoggerReadingFinished, logger.getState());

        LoggerContract graph = TestSession.<LoggerContract>singleton("loggerContractProvider");
        CachedMeter cached = TestSession.<MeterRepository>singleton("meterRepositoryProvider").getMeterBySerialNumber("12345678");
        graph.loadGraphConfig(cached);
        LoggerGraphConfig graphConfig = graph.getGraphConfig();
        assertEquals(LoggerType.DayLogger, graphConfig.selectedLoggerType);
        // Setting the end to now puts all three January 2024 entries before the end of the graph's
        // range.
        graphConfig.endDate = System.currentTimeMillis();
        // Holds the latest loading flag; the wait below ends on false, when the refresh has
        // finished.
        AtomicReference<Boolean> shown = new AtomicReference<>();
        graph.setDataListener(new LoggerContract.DataListener() {
            @Override public void onRegistersChanged() { }
            @Override public void onLoggerTypesChanged() { }
            @Override public void onLoadingChanged(boolean loading) { shown.set(loading); }
        });
        graph.refreshGraph(cached);
        bench.await(() -> Boolean.FALSE.equals(shown.get()));

        GraphData data = graph.getData();
        assertEquals(1, data.dataSets.size());
        BigDecimal[] values = data.dataSets.get(0).values;
        // One value per stored reading (10.00, 12.50, 16.00 m3), of which the first and last are
        // checked.
        assertEquals(3, values.length);
        // compareTo ignores scale, so 10.00 matches whatever scale the graph returns, whereas
        // BigDecimal.equals would also compare scale.
        assertEquals(0, new BigDecimal("10.00").compareTo(values[0]));
        assertEquals(0, new BigDecimal("16.00").compareTo(values[2]));

        // the day graph in litres shows each day's use: the differences of the converted readings
        db.setSecureString("license_preferred_volume_unit", "l");
        graphConfig.rangeType = LoggerGraphConfig.GraphPeriod.DAY;
        // Cleared so the wait below cannot pass on the false left by the first refresh.
        shown.set(null);
        graph.refreshGraph(cached);
        bench.await(() -> Boolean.FALSE.equals(shown.get()));
        BigDecimal[] daily = graph.getData().dataSets.get(0).values;
        // Three readings give two differences, converted to litres: (12.50 − 10.00) × 1000 = 2500
        // and (16.00 − 12.50) × 1000 = 3500.
        assertEquals(2, daily.length);
        assertEquals(0, new BigDecimal("2500").compareTo(daily[0]));
        assertEquals(0, new BigDecimal("3500").compareTo(daily[1]));
    }

    /** Day n of January 2024, midnight. */
    private static KmpRegister time(int day) {
        DateTimeRegister time = new DateTimeRegister();
        time.registerId = RegisterId.TimeHcw;
        time.unit = Unit.Time_HCW;
        time.year = 24;
        time.month = 1;
        time.day = (byte) day;
        return time;
    }

    /** Volume in m3 with two decimals. */
    private static KmpRegister volume(int hundredths) {
        // The exponent -2 scales the raw value, so 1000 becomes 10.00 and 1250 becomes 12.50.
        return new NumericRegister(RegisterId.Volume1, Unit.m3, (byte) 4, -2, hundredths);
    }
}
