/*
 * Checks the unsynced count and the old-exchange deletion of MeterExchangeUtil against a real
 * PersistenceManager2 database that is opened and unlocked before each test. The store helper
 * writes exchanges that differ only in state and completion age.
 */
package com.selvomex.readyapp.meterexchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.j256.ormlite.dao.Dao;
import com.selvomex.readyapp.db.PersistenceManager2;
import com.selvomex.readyapp.db.model.MeterExchange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeterExchangeUtilTest {

    private PersistenceManager2 database;

    @Before
    public void openDatabase() throws Exception {
        database = new PersistenceManager2(RuntimeEnvironment.getApplication(), "test.sqlite");
        assertTrue(database.loadKeys("1234"));
    }

    /**
     * Writes one exchange in the given state, completed the given number of days before now, with
     * a fresh random sync id so that no two rows share one.
     */
    private MeterExchange store(int state, long completedDaysAgo) throws Exception {
        MeterExchange exchange = new MeterExchange();
        exchange.reason = "Broken";
        exchange.exchangeTime = new Date();
        exchange.syncId = UUID.randomUUID().toString();
        exchange.state = state;
        exchange.completionTime = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(completedDaysAgo));
        database.getDao(MeterExchange.class).create(exchange);
        return exchange;
    }

    @Test
    public void onlySubmittedExchangesCountAsUnsynced() throws Exception {
        // Of states 0, 1, 2, 2 and 4, only the two rows in state 2 are counted.
        store(0, 0);
        store(1, 0);
        store(2, 0);
        store(2, 0);
        store(4, 0);

        assertEquals(2, MeterExchangeUtil.countUnsyncedMeterExchanges(database));
    }

    /**
     * Only the row that is both in state 4 and completed 31 days ago is deleted. The state 4 row
     * completed one day ago stays, and so does the state 2 row completed 31 days ago, so both
     * state and age must match.
     */
    @Test
    public void onlyCompletedExchangesPastTheAgeLimitAreDeleted() throws Exception {
        store(4, 31);
        MeterExchange recentCompleted = store(4, 1);
        MeterExchange oldSubmitted = store(2, 31);

        MeterExchangeUtil.deleteOldCompletedMeterExchanges(database);

        List<Integer> left = new ArrayList<>();
        Dao<MeterExchange, Integer> dao = database.getTypedDao(MeterExchange.class);
        for (MeterExchange exchange : dao.queryForAll()) {
            left.add(exchange.id);
        }
        assertEquals(2, left.size());
        assertTrue(left.contains(recentCompleted.id));
        assertTrue(left.contains(oldSubmitted.id));
    }
}
