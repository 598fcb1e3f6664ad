/*
 * Answers four badge questions, each on its own short-lived worker thread, and delivers each
 * answer to the listener on the main looper. Two report methods send booleans and two send counts,
 * tagged with a ReadStage so one listener can tell them apart. hasUnsyncedData checks the local
 * tables in a fixed order and stops at the first kind of pending data it finds. A query that fails
 * is logged and counted as nothing pending.
 */
package com.selvomex.readyapp.ui.sync;

import android.os.Handler;
import android.os.Looper;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Infrastructure;
import com.selvomex.readyapp.db.model.MTUConfiguration;
import com.selvomex.readyapp.db.model.MTUInfoCode;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentificationUpdate;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.db.model.OrderCommandStatus;
import com.selvomex.readyapp.meterexchange.MeterExchangeUtil;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;

import app.util.AppLog;

import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Computes badge information on a background thread and reports it to the
 * listener on the main thread.
 */
public class BadgeInfoUpdater {
    /**
     * Receives every result on the main thread, never on a worker thread.
     */
    private final ReadResultListener listener;

    public BadgeInfoUpdater(ReadResultListener listener) {
        this.listener = listener;
    }

    public void reportActiveRead(OrderExecutionManager orderExecutionManager) {
        // A new single-thread executor per call, so reports run independently and their results
        // can arrive in any order.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // The query runs off the main thread; only the listener call is posted back to the main
        // looper.
        executorService.execute(() -> {
            boolean hasActiveRead = orderExecutionManager.hasActiveOrder();
            handler.post(() -> listener.onResult(ReadStage.ACTIVE_READ, hasActiveRead));
        });
        // shutdown accepts no new tasks but lets the submitted query finish, after which the
        // worker thread ends.
        executorService.shutdown();
    }

    public void reportSendReceive(PersistenceManager database) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            boolean hasUnsyncedData = hasUnsyncedData(database);
            handler.post(() -> listener.onResult(ReadStage.SEND_RECEIVE, hasUnsyncedData));
        });
        executorService.shutdown();
    }

    public void reportMeterExchange(PersistenceManager database) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            int meterExchangesCount = MeterExchangeUtil.countUnsyncedMeterExchanges(database);
            // The count goes to the int overload of onResult.
            handler.post(() -> listener.onResult(ReadStage.METER_EXCHANGE, meterExchangesCount));
        });
        executorService.shutdown();
    }

    public void reportInfoCode(PersistenceManager database) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            int infoCodesCount = OrderExecutionUtil.countInfoCodes(database);
            handler.post(() -> listener.onResult(ReadStage.INFO_CODE, infoCodesCount));
        });
        executorService.shutdown();
    }

    /**
     * True when any local data still needs to be synced.
     */
    public static boolean hasUnsyncedData(PersistenceManager database) {
        // Each check short-circuits in this order: finished orders, modified meters, modified
        // infrastructure, modified order command statuses, then MTU data. Later queries are
        // skipped once one returns true.
        if (OrderExecutionUtil.hasFinishedOrders(database)) {
            return true;
        }

        if (hasModifiedMeters(database)) {
            return true;
        }

        if (hasModifiedInfrastructure(database)) {
            return true;
        }

        if (hasModifiedOrderCommandStatuses(database)) {
            return true;
        }

        return hasPendingMtuData(database);
    }

    /**
     * True when there are MeterDataPointSelvomexUniqueIdentificationUpdate rows,
     * modified MTUConfiguration rows, MTUInfoCode rows or modified MtuMeterMap
     * rows to sync.
     */
    private static boolean hasPendingMtuData(PersistenceManager database) {
        // Each table is queried in its own try, so a failing query is logged and the next table is
        // still checked. Update and info code rows count whatever their state, while
        // configurations and meter maps count only rows flagged modified.
        try {
            long count = database.getTypedDao(MeterDataPointSelvomexUniqueIdentificationUpdate.class).countOf();
            if (count > 0) {
                AppLog.logInfo("BadgeInfoUpdater", "Has MeterDataPointSelvomexUniqueIdentificationUpdates to sync");
                return true;
            }
        } catch (SQLException e) {
            AppLog.logErrorWithThrowable("BadgeInfoUpdater", "Could not get MeterDataPointSelvomexUniqueIdentificationUpdate count", e);
        }

        try {
            // Example: three MTUConfiguration rows with one flagged modified give a count of 1, so
            // the method returns true.
            long count = database.getTypedDao(MTUConfiguration.class).queryBuilder().where().eq("modified", true).countOf();
            if (count > 0) {
                AppLog.logInfo("BadgeInfoUpdater", "Has MTUConfigurations to sync");
                return true;
            }
        } catch (SQLException e) {
            AppLog.logErrorWithThrowable("BadgeInfoUpdater", "Could not get MTUConfiguration count", e);
        }

        try {
            long count = database.getTypedDao(MTUInfoCode.class).countOf();
            if (count > 0) {
                AppLog.logInfo("BadgeInfoUpdater", "Has MTUInfoCodes to sync");
                return true;
            }
        } catch (SQLException e) {
            AppLog.logErrorWithThrowable("BadgeInfoUpdater", "Could not get MTUInfoCode count", e);
        }

        try {
            long count = database.getTypedDao(MtuMeterMap.class).queryBuilder().where().eq("modified", true).countOf();
            if (count > 0) {
                AppLog.logInfo("BadgeInfoUpdater", "Has MtuMeterMaps to sync");
                return true;
            }
        } catch (SQLException e) {
            AppLog.logErrorWithThrowable("BadgeInfoUpdater", "Could not get MtuMeterMap count", e);
        }

        return false;
    }

    private static boolean hasModifiedInfrastructure(PersistenceManager database) {
        try {
            // A SQLException is logged and reported as no modified rows, so a failed query alone
            // does not make the result true.
            return database.getTypedDao(Infrastructure.class).queryBuilder().where().eq("modified", true).countOf() > 0;
        } catch (SQLException e) {
            AppLog.logErrorWithThrowable("BadgeInfoUpdater", "Could not get modified infrastructure data count", e);
        }

        return false;
    }

    private static boolean hasModifiedMeters(PersistenceManager database) {
        try {
            return database.getTypedDao(Meter.class).queryBuilder().where().eq("modified", true).countOf() > 0;
        } catch (SQLException e) {
            AppLog.logErrorWithThrowable("BadgeInfoUpdater", "Could not get modified meter data count", e);
        }

        return false;
    }

    private static boolean hasModifiedOrderCommandStatuses(PersistenceManager database) {
        try {
            return database.getTypedDao(OrderCommandStatus.class).queryBuilder().where().eq("modified", true).countOf() > 0;
        } catch (SQLException e) {
            AppLog.logErrorWithThrowable("BadgeInfoUpdater", "Could not get modified order command statuses count", e);
        }

        return false;
    }
}
