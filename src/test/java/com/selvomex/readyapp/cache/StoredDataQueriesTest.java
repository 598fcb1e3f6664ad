/*
 * Writes rows straight through the DAOs of the database a CacheProvider opens, then checks what
 * its cached queries and OrderExecutionUtil return for them. Each test starts with a fresh
 * CacheProvider unlocked with a code in the @Before step, and builds meters through a helper that
 * fills only the fields these queries read. The tests cover measured versus stock meters, reload
 * after reset, the info code filter, and picking the latest read status with its registers.
 */
package com.selvomex.readyapp.cache;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.InfoCodeDb;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
import com.selvomex.readyapp.util.RegisterUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.telegram.decode.DeviceType;
import f.b.b.match.ObisCodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rows written through the DAOs, read back through the queries of the meter list and find-meter
 * screens, the info code list and the readings tab of the meter view.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredDataQueriesTest {

    private CacheProvider cache;
    private PersistenceManager pm;

    @Before
    public void logIn() throws Exception {
        // The same repository the screens get, on the app's own database, unlocked as the login does.
        cache = new CacheProvider(RuntimeEnvironment.getApplication());
        pm = cache.database;
        // loadKeys has to succeed before any DAO is used, so the assertion stops the test here if
        // the code cannot unlock the database key.
        assertTrue(pm.loadKeys("1234"));
    }

    private Meter meter(String serial, Long measurePoint) throws Exception {
        Meter m = new Meter();
        m.syncId = "sync-" + serial;
        m.serialNumber = serial;
        m.internalMeterType = "Multical 21";
        // A null measure point makes a stock meter. The meter list leaves it out, and findMeter
        // returns it only when its second argument is true.
        m.measurePointId = measurePoint;
        pm.getDao(Meter.class).create(m);
        return m;
    }

    @Test
    public void meterListAndFindMeterSeeMeasuredMetersAndStockOnlyWhenAsked() throws Exception {
        meter("68500643", 1L);
        meter("77000001", null);

        List<CachedMeter> listed = cache.getMeters();
        assertEquals(1, listed.size());
        assertEquals("68500643", listed.get(0).serialNumber);
        assertNotNull(cache.getMeterBySerialNumber("68500643"));
        assertNull(cache.findMeter("77000001", false));
        assertNotNull(cache.findMeter("77000001", true));
    }

    @Test
    public void stockMeterListReloadsAfterResetAndAMeterGoneFromTheDatabaseStaysListed() throws Exception {
        meter("77000001", null);
        // The first call fills the cached stock list. reset clears it, so the following call
        // reloads from the database and counts both meters.
        assertEquals(1, cache.getUnmeasuredMeters().size());
        Meter gone = meter("77000002", null);
        cache.reset();
        assertEquals(2, cache.getUnmeasuredMeters().size());

        CachedMeter listed = cache.findMeter("77000002", true);
        // Even after its row is deleted, reloadMeter still returns a meter with the listed serial
        // number instead of failing.
        pm.getTypedDao(Meter.class).deleteById(gone.id);
        assertEquals("77000002", cache.reloadMeter(listed).serialNumber);
    }

    @Test
    public void infoCodeListShowsMetersWhoseStoredCodeIsNotZero() throws Exception {
        Meter alarmed = meter("68500643", 1L);
        Meter quiet = meter("68500644", 2L);
        Date readTime = new Date(1700000000000L);
        String obis = ObisCodes.InfoCodes.extract(DeviceType.WaterMeter);
        for (Object[] row : new Object[][] {{alarmed, "4"}, {quiet, "0"}}) {
            InfoCodeDb code = new InfoCodeDb();
            // Each info code row takes its meter's id as its own id, so createOrUpdate keeps one
            // code per meter.
            code.id = ((Meter) row[0]).id;
            code.infoCode = (String) row[1];
            code.obisCode = obis;
            code.orderExecutionId = 1;
            code.readTime = readTime;
            pm.getTypedDao(InfoCodeDb.class).createOrUpdate(code);
        }

        // Only the meter whose code is "4" is listed, while the one with "0" is left out. The
        // listed meter carries its measure points and the read time of its stored code.
        List<CachedMeter> active = cache.getActiveMeters();
        assertEquals(1, active.size());
        assertEquals("68500643", active.get(0).serialNumber);
        assertFalse(active.get(0).measurePoints.isEmpty());
        assertEquals(readTime, active.get(0).lastRead);
    }

    @Test
    public void meterViewShowsTheLatestReadStatusWithItsRegisters() throws Exception {
        Meter m = meter("68500643", 1L);
        String volume = ObisCodes.Volume1.extract(DeviceType.WaterMeter);
        List<MeterOrderStatus> statuses = new ArrayList<>();
        // Three statuses are created: two read a day apart (1700086400000 - 1700000000000 =
        // 86400000 ms) and a third with no read time. The one at index 1 has to win, even though
        // the unread status is created after it.
        Date[] readTimes = {new Date(1700000000000L), new Date(1700086400000L), null};
        for (int i = 0; i < readTimes.length; i++) {
            OrderExecution execution = new OrderExecution();
            execution.syncId = "exec-" + i;
            execution.startTime = new Date();
            pm.getTypedDao(OrderExecution.class).create(execution);
            MeterOrderStatus status = new MeterOrderStatus();
            status.meterId = m.id;
            status.orderExecution = execution;
            status.readTime = readTimes[i];
            pm.getTypedDao(MeterOrderStatus.class).create(status);
            if (readTimes[i] != null) {
                // For index 1 the raw count is 123457 with final argument 11, and the test expects
                // the stored value 123.457.
                RegisterUtils.createRegisterValue(pm, cache, status, volume, "m3", BigInteger.valueOf(123456 + i), readTimes[i], 11);
            }
            statuses.add(status);
        }

        MeterOrderStatus latest = OrderExecutionUtil.getLatestMeterOrderStatus(pm, m.id);
        assertEquals(statuses.get(1).id, latest.id);
        List<RegisterValue> registers = new ArrayList<>(latest.registerValues);
        assertEquals(1, registers.size());
        assertEquals(volume, registers.get(0).obisCode);
        // compareTo ignores scale, so 123.457 matches whatever scale the stored value has, where
        // equals would not.
        assertEquals(0, new BigDecimal("123.457").compareTo(registers.get(0).value));
    }
}
