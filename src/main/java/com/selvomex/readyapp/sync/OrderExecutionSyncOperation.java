/*
 * Uploads locally recorded order executions to the server one at a time and reports progress on
 * the sync task. execute first loads the executions, either all of them or only the given ids. It
 * then builds a map from local meter id to meter sync id, covering the meters referenced by meter
 * order statuses or logger register values, and hands that map to syncExecution for each
 * execution. When a connection is given, each execution runs inside its own savepoint, so a
 * failure rolls back that execution and ends the run. Cancellation is checked between phases and
 * after each execution, and it surfaces as a DataException.
 */
package com.selvomex.readyapp.sync;

import app.util.AppLog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.DatabaseConnection;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.LoggerRegisterValue;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.error.DataException;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.ServerApi;
import com.selvomex.readyapp.server.dto.OrderExecutionData;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderExecutionSyncOperation implements SyncOperation {
    /**
     * Null means every stored OrderExecution is synced; otherwise only those whose _id is in the
     * list are synced.
     */
    private final List<Integer> orderIds;
    private final SyncSession.SyncTask task;
    /**
     * May be null; savepoints are then skipped.
     */
    private final DatabaseConnection connection;
    private final PersistenceManager database;
    private final ServerApi syncClient;

    OrderExecutionSyncOperation(SyncSession.SyncTask task, PersistenceManager database,
                                ServerApi syncClient, DatabaseConnection connection) {
        this.orderIds = null;
        this.task = task;
        this.connection = connection;
        this.database = database;
        this.syncClient = syncClient;
    }

    OrderExecutionSyncOperation(SyncSession.SyncTask task, PersistenceManager database,
                                ServerApi syncClient, List<Integer> orderIds, DatabaseConnection connection) {
        this.orderIds = orderIds;
        this.task = task;
        this.connection = connection;
        this.database = database;
        this.syncClient = syncClient;
    }

    @Override
    public void execute() throws DataException, IOException, SQLException {
        ensureNotCancelled();
        SyncSession.ProgressTracker tracker = task.getProgress();
        tracker.setCurrentValue(0);
        task.setProgress(tracker);

        QueryBuilder<OrderExecution, Integer> orderBuilder = database.getTypedDao(OrderExecution.class).queryBuilder();
        if (orderIds != null) {
            orderBuilder.where().in("_id", orderIds);
        }

        List<OrderExecution> orders = database.getTypedDao(OrderExecution.class).query(orderBuilder.prepare());
        ensureNotCancelled();
        // Nothing to upload: progress jumps to 100 and the meter lookup is skipped.
        if (orders.isEmpty()) {
            tracker = task.getProgress();
            tracker.setCurrentValue(100);
            task.setProgress(tracker);
            AppLog.logInfo("OrderExecutionSyncOperation", "Nothing to sync");
            return;
        }
        tracker = task.getProgress();
        tracker.setCurrentValue(10);
        task.setProgress(tracker);

        AppLog.logInfo("OrderExecutionSyncOperation", "Creating meter lookup map for OrderExecutions");
        // Map local meter ids to syncids using map

        // Select the ids of all meters referenced by meter order statuses or logger register values
        QueryBuilder<MeterOrderStatus, Integer> jobs = database.getQueryBuilder(MeterOrderStatus.class);
        jobs.selectColumns("meter_id");
        QueryBuilder<LoggerRegisterValue, Integer> regs = database.getQueryBuilder(LoggerRegisterValue.class);
        regs.selectColumns("meter_id");
        QueryBuilder<Meter, Integer> query = database.getQueryBuilder(Meter.class);
        query.selectColumns("_id", "syncid");
        // Only _id and syncid are loaded, which is all the lookup map needs. A meter referenced
        // from both tables still comes back once, since it is one Meter row.
        query.where().in("_id", jobs).or().in("_id", regs);

        // Ids for the meters found above are returned together with syncId
        List<Meter> meters = database.queryWithBuilder(Meter.class, query);
        tracker = task.getProgress();
        tracker.setCurrentValue(20);
        task.setProgress(tracker);

        AppLog.logInfo("OrderExecutionSyncOperation", "Fetched meters in OrderExecution, count = " + meters.size());

        // Create a map out of the returned meters
        Map<Integer, String> meterIds = new HashMap<>();
        for (Meter m : meters) {
            meterIds.put(m.id, m.syncId);
        }
        AppLog.logInfo("OrderExecutionSyncOperation", "Finished creating meter lookup map for OrderExecutions");

        ensureNotCancelled();

        float current = 20F;
        // The remaining 80 points are split evenly, and orders is non-empty here, so the division
        // is defined. With 4 executions, step is 20 and progress reads 40, 60, 80 and 100, each
        // value set before its execution is processed.
        float step = 80F / orders.size();
        for (OrderExecution currentExecution : orders) {
            current = current + step;
            tracker = task.getProgress();
            tracker.setCurrentValue((int) current);
            task.setProgress(tracker);
            Savepoint sp = null;
            if (connection != null) {
                // One savepoint per execution, so a rollback undoes only the execution that failed
                // and leaves earlier committed ones in place.
                sp = connection.setSavePoint("SYNC_OE_TO_SERVER");
            }
            try {
                syncExecution(currentExecution, meterIds);
                if (connection != null) {
                    connection.commit(sp);
                }
                // Checked after the commit, so a cancellation stops the loop without undoing the
                // execution just committed.
                ensureNotCancelled();
            } catch (Exception ex) {
                if (connection != null) {
                    connection.rollback(sp);
                }
                throw ex;
            }
        }
        tracker = task.getProgress();
        tracker.setCurrentValue(100);
        task.setProgress(tracker);
        AppLog.logInfo("OrderExecutionSyncOperation", "Sync OrderExecutions end");
    }

    /**
     * Uploads only executions that carry meter order statuses or logger register values,
     * converting meter ids through meterIds. An execution is deleted locally only once endTime is
     * set, so unfinished executions stay in the table and are loaded again on the next run.
     */
    private void syncExecution(OrderExecution current, Map<Integer, String> meterIds) throws IOException, SQLException {
        AppLog.logInfo("OrderExecutionSyncOperation", "Sync OrderExecution " + current.syncId + " begin");
        if (current.meterOrderStatuses.size() != 0 || current.loggerRegisterValues.size() != 0) {
            OrderExecutionData data = DataMapper.toOrderExecutionData(database, current, meterIds);
            AppLog.logInfo("OrderExecutionSyncOperation", "Created JSON data for OrderExecution");
            syncClient.executeOrder(task, data);
        }

        // Delete the execution from the database once it has ended
        if (current.endTime != null) {
            Dao<OrderExecution, Integer> typedDao = database.getTypedDao(OrderExecution.class);
            typedDao.delete(current);
        }
        AppLog.logInfo("OrderExecutionSyncOperation", "Sync OrderExecution " + current.syncId + " end");
    }

    /**
     * Turns cancellation of the task into a thrown DataException, so the caller sees it as an
     * error rather than a normal return.
     */
    private void ensureNotCancelled() throws DataException {
        if (task.isCancelled()) {
            throw new DataException();
        }
    }
}
