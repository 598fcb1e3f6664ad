package com.selvomex.readyapp.meterexchange;

import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.OrderExecution;

import app.util.AppLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Queries over stored meter exchanges. State 2 is submitted and waiting for sync, state 4 is completed
 * (synced). Failures of the count and the clean-up are logged; the serial number queries pass them on.
 */
public class MeterExchangeUtil {
    private static final String TAG = "MeterExchangeUtil";
    static final int STATE_SUBMITTED = 2;
    static final int STATE_COMPLETED = 4;
    /**
     * Completed exchanges older than this are removed by the database cleaner.
     */
    static final long COMPLETED_MAX_AGE_DAYS = 30;

    public static int countUnsyncedMeterExchanges(PersistenceManager database) {
        try {
            QueryBuilder<MeterExchange, Integer> qb = database.getQueryBuilder(MeterExchange.class);
            qb.where().eq("state", STATE_SUBMITTED);
            return (int) qb.countOf();
        } catch (SQLException e) {
            AppLog.logError(TAG, "Failed to count unsynced meter exchanges", e);
            return 0;
        }
    }

    public static void deleteOldCompletedMeterExchanges(PersistenceManager database) {
        try {
            Date limit = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(COMPLETED_MAX_AGE_DAYS));
            QueryBuilder<MeterExchange, Integer> qb = database.getQueryBuilder(MeterExchange.class);
            qb.where().eq("state", STATE_COMPLETED).and().lt("completion_time", limit);
            for (MeterExchange exchange : qb.query()) {
                deleteOrderExecutions(database, exchange);
                database.getDao(MeterExchange.class).delete(exchange);
            }
        } catch (SQLException e) {
            AppLog.logError(TAG, "Failed to delete old completed meter exchanges", e);
        }
    }

    /**
     * Deletes the order executions that hold the old and new meter readings of the exchange.
     */
    public static void deleteOrderExecutions(PersistenceManager database, MeterExchange exchange) {
        MeterOrderStatus[] readings = {exchange.oldMeterReading, exchange.newMeterReading};
        try {
            for (MeterOrderStatus reading : readings) {
                if (reading != null && reading.orderExecution != null) {
                    database.getDao(OrderExecution.class).deleteById(reading.orderExecution.getId());
                }
            }
        } catch (SQLException e) {
            AppLog.logError(TAG, "Failed to delete order executions of meter exchange", e);
        }
    }

    /**
     * Serial numbers of old meters in all stored exchanges.
     */
    public static List<String> getOldMeterSerialNumbers(PersistenceManager database) throws SQLException {
        return getSerialNumbers(database, "old_meter_serial_number", -1);
    }

    /**
     * Serial numbers of old meters in the stored exchanges other than the one with exchangeId.
     */
    public static List<String> getOldMeterSerialNumbers(PersistenceManager database, int exchangeId) throws SQLException {
        return getSerialNumbers(database, "old_meter_serial_number", exchangeId);
    }

    /**
     * Serial numbers of new meters in the stored exchanges other than the one with exchangeId.
     */
    public static List<String> getNewMeterSerialNumbers(PersistenceManager database, int exchangeId) throws SQLException {
        return getSerialNumbers(database, "new_meter_serial_number", exchangeId);
    }

    /**
     * Serial numbers of all cached meters: those at a measure point and those in stock.
     */
    public static List<String> getMeterSerialNumbers(MeterRepository repository) throws SQLException {
        List<String> serials = new ArrayList<>();
        for (CachedMeter meter : repository.getMeters()) {
            serials.add(meter.serialNumber);
        }
        for (CachedMeter meter : repository.getUnmeasuredMeters()) {
            serials.add(meter.serialNumber);
        }
        return serials;
    }

    /**
     * The reading of the meter with the latest read time, or null when it has none.
     */
    public static MeterOrderStatus getLatestMeterOrderStatus(PersistenceManager database, int meterId) {
        try {
            QueryBuilder<MeterOrderStatus, Integer> qb = database.getQueryBuilder(MeterOrderStatus.class);
            qb.where().eq("meter_id", meterId).and().isNotNull("read_time");
            qb.orderBy("read_time", false).limit(1L);
            List<MeterOrderStatus> result = qb.query();
            return result.isEmpty() ? null : result.get(0);
        } catch (SQLException e) {
            AppLog.logError(TAG, "Failed to get latest meter order status", e);
            return null;
        }
    }

    private static List<String> getSerialNumbers(PersistenceManager database, String column, int exceptExchangeId) throws SQLException {
        List<String> serials = new ArrayList<>();
        QueryBuilder<MeterExchange, Integer> qb = database.getQueryBuilder(MeterExchange.class);
        qb.where().ne("_id", exceptExchangeId).and().isNotNull(column);
        for (MeterExchange exchange : qb.query()) {
            // Serial numbers may be encrypted fields; decryptFields decrypts them as the repository does.
            database.decryptFields(exchange);
            String serial = column.startsWith("old") ? exchange.oldMeterSerialNumber : exchange.newMeterSerialNumber;
            if (serial != null) {
                serials.add(serial);
            }
        }
        return serials;
    }
}
