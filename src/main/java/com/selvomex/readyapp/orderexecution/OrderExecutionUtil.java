/*
 * Static helpers around persisted order executions and their per-meter statuses, built on ORMLite
 * query builders through the PersistenceManager. Most reads log a SQLException and then return
 * null, false or zero. The create and update writers run inside a savepoint, which is rolled back
 * on error before the exception is rethrown. A process-wide list of info codes, set from a
 * comma-separated string, decides which meters carry notification text, and a fixed list of meter
 * types decides which cached meters count as readable. The simulated read path persists a fake
 * read into an OrderExecutionSession, bumps its count, notifies the manager and stops the order
 * once every meter is read.
 */
package com.selvomex.readyapp.orderexecution;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.DatabaseConnection;
import com.selvomex.readyapp.MeterType;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.RecordDao;
import com.selvomex.readyapp.db.UuidGenerator;
import com.selvomex.readyapp.db.convert.EncryptingDao;
import com.selvomex.readyapp.db.model.InfoCodeDb;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.util.DateUtils;
import com.selvomex.readyapp.util.RegisterUtils;
import com.selvomex.readyapp.util.TextUtils2;

import app.meter.alarm.InfoCode;
import app.meter.alarm.InfoCodeEntry;
import app.util.AppLog;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public final class OrderExecutionUtil {

    /**
     * Starts empty, so no meter reports info codes to notify until setInfoCodesToNotify has been
     * given at least one known code.
     */
    private static List<InfoCode> infoCodesToNotify = new ArrayList<>();

    /**
     * Unknown is in this list, and parseMeterType maps blank or unrecognised consumption types to
     * Unknown, so such meters still count as readable.
     */
    private static List<MeterType> readableMeterTypes = Arrays.asList(
            MeterType.Unknown,
            MeterType.Heat,
            MeterType.VolumeCold,
            MeterType.VolumeHeat,
            MeterType.Cooling,
            MeterType.HeatCooling,
            MeterType.Electricity);

    /**
     * Fetch the latest order request
     *
     * @return the latest request or null if none
     */
    public static OrderExecutionSession getLatestFinishedOrder(PersistenceManager persistence, MeterRepository meterRepository) {

        // Orders with an end time are finished; sorting by end time descending puts the most
        // recently finished order first.
        try {
            QueryBuilder<OrderExecution, Integer> orderExecutionQuery = persistence.getTypedDao(OrderExecution.class).queryBuilder();
            orderExecutionQuery.where().isNotNull("end_time").query();
            orderExecutionQuery.orderBy("end_time", false);

            List<OrderExecution> orderExecutions = orderExecutionQuery.query();
            OrderExecution orderExecution = null;

            if (orderExecutions != null && orderExecutions.size() > 0) {
                orderExecution = orderExecutions.get(0);
            }
            if (orderExecution != null) {
                QueryBuilder<MeterOrderStatus, Integer> q = persistence.getTypedDao(MeterOrderStatus.class).queryBuilder();
                Where<MeterOrderStatus, Integer> where = q.where();
                where.eq("order_exection_id", orderExecution.id);

                List<MeterOrderStatus> meterOrderStats = where.query();

                // Statuses whose meter is missing from the cache are skipped. Entries are keyed by
                // serial number, so when two statuses share a serial only the later one is kept.
                HashMap<String, OrderMeter> idToMeter = new HashMap<>();
                for (MeterOrderStatus metstat : meterOrderStats) {
                    CachedMeter meter = meterRepository.getMeterById(metstat.meterId);
                    if (meter != null) idToMeter.put(meter.serialNumber, new OrderMeter(metstat, meter));
                }
                return new OrderExecutionSession(orderExecution, idToMeter);
            }
        } catch (java.sql.SQLException e) {
            // A SQL error ends in null, the same result as having no finished order.
            AppLog.logError("OrderExecutionManagerUtil", "Exception getting latest finished order request", e);
        }
        return null;
    }

    public static boolean hasFinishedOrders(PersistenceManager persistence) {

        try {
            QueryBuilder<OrderExecution, Integer> orderExecutionQuery = persistence.getTypedDao(OrderExecution.class).queryBuilder();
            orderExecutionQuery.where().isNotNull("end_time").query();
            // An order counts as finished when its end time is set; errors give false.
            int count = (int) orderExecutionQuery.countOf();

            return count > 0;
        } catch (java.sql.SQLException e) {
            AppLog.logError("OrderExecutionManagerUtil", "Exception getting number of finished orderExecutions", e);
            return false;
        }
    }

    /**
     * Gets the last read meter order status for this meterId
     */
    public static MeterOrderStatus getLatestMeterOrderStatus(PersistenceManager persistence, int meterId) throws SQLException {
        // Only statuses with a read time qualify; sorting newest first with a limit of one yields
        // the latest read, or null when the meter was never read. SQL errors propagate to the
        // caller.
        QueryBuilder<MeterOrderStatus, Integer> queryBuilder = persistence.getQueryBuilder(MeterOrderStatus.class);
        queryBuilder.where().eq("meter_id", meterId).and().isNotNull("read_time");
        queryBuilder.orderBy("read_time", false);
        queryBuilder.limit(1l);
        List<MeterOrderStatus> meterOrderStatuses = persistence.queryWithBuilder(MeterOrderStatus.class, queryBuilder);
        if (!meterOrderStatuses.isEmpty()) {
            return meterOrderStatuses.get(0);
        }
        return null;
    }

    public static MeterOrderStatus getMeterOrderStatus(PersistenceManager persistence, int meterOrderStatusId) {
        MeterOrderStatus meterOrderStatus = null;
        try {
            // queryForId gives null when no row has that id; SQL errors also give null after the
            // stack trace is printed.
            meterOrderStatus = persistence.getTypedDao(MeterOrderStatus.class).queryForId(meterOrderStatusId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return meterOrderStatus;
    }

    public static OrderExecution getOrderExecution(PersistenceManager persistence, int orderRequestId) {
        OrderExecution orderExecution = null;
        try {
            orderExecution = persistence.getTypedDao(OrderExecution.class).queryForId(orderRequestId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return orderExecution;
    }

    public static boolean isMeterOrderStatusExchanged(PersistenceManager persistence, int meterOrderStatusId) {
        boolean result = false;
        try {
            // True when the status appears on either side of any meter exchange, old or new.
            result = persistence.getTypedDao(MeterExchange.class).queryBuilder()
                    .where().eq("new_meter_order_status", meterOrderStatusId)
                    .or().eq("old_meter_order_status", meterOrderStatusId)
                    .countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void deleteOrderExecution(PersistenceManager persistence, int orderRequestId) {
        try {
            persistence.getTypedDao(OrderExecution.class).deleteById(orderRequestId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects InfoCode enum names separated by commas without spaces, since split does not trim
     * them. Null or the literal "null" leaves the current list untouched. Otherwise the list is
     * replaced, and unknown names are logged and skipped, so one bad entry does not drop the rest.
     */
    static void setInfoCodesToNotify(String infoCodesToNotifyString) {
        if (infoCodesToNotifyString != null && !infoCodesToNotifyString.equals("null")) {
            AppLog.logInfo("OrderExecutionManagerUtil", "InfoCodes to notify: " + infoCodesToNotifyString);
            String[] infoCodesToNotifyStringArray = infoCodesToNotifyString.split(",");
            infoCodesToNotify = null;
            infoCodesToNotify = new ArrayList<>();
            for (String infoCodeToNotify : infoCodesToNotifyStringArray) {
                try {
                    infoCodesToNotify.add(InfoCode.valueOf(infoCodeToNotify));
                } catch (IllegalArgumentException e) {
                    AppLog.logError("OrderExecutionManagerUtil", "Unknown info code", e);
                }
            }
        }
    }

    /**
     * Builds nested subqueries: first the ids of meters that have a measure point, then the
     * execution ids of those meters' statuses, then a count of info code rows in those executions
     * whose code is not "0". Errors give 0.
     */
    public static int countInfoCodes(PersistenceManager persistence) {
        try {
            QueryBuilder<Meter, Integer> meterQuery = persistence.getQueryBuilder(Meter.class);
            meterQuery.selectColumns("_id").where().isNotNull("measure_point");

            QueryBuilder<MeterOrderStatus, Integer> meterOrderStatusQuery = persistence.getQueryBuilder(MeterOrderStatus.class);
            meterOrderStatusQuery.selectColumns("order_exection_id").where()
                    .in("meter_id", meterQuery);

            QueryBuilder<InfoCodeDb, Integer> infoCodeQuery = persistence.getTypedDao(InfoCodeDb.class).queryBuilder();
            infoCodeQuery.where().not().eq("info_code", "0")
                    .and().in("order_execution_id", meterOrderStatusQuery)
                    .query();

            return (int) infoCodeQuery.countOf();
        } catch (java.sql.SQLException e) {
            AppLog.logError("OrderExecutionManagerUtil", "Exception getting number of finished orderExecutions", e);
            return 0;
        }
    }

    /**
     * A meter is readable when it exists, was not already read electronically, and its consumption
     * type parses to one of the listed types.
     */
    public static boolean isReadableMeter(CachedMeter meter) {
        return meter != null && !meter.electronicallyRead && readableMeterTypes.contains(parseMeterType(meter.consumptionType));
    }

    public static void createOrderExecution(PersistenceManager persistence, CachedMeter meter, List<RegisterValue> registerValues, Date timestamp, boolean isManual) throws SQLException {
        RecordDao<OrderExecution, Integer> orderExecutionDao;
        RecordDao<MeterOrderStatus, Integer> meterOrderStatusDao;
        EncryptingDao<RegisterValue, Integer> registerValueDao;

        // The writes run on the read-write connection under one savepoint, so the execution, its
        // status and every register value are committed together or rolled back together.
        DatabaseConnection databaseConnection = persistence.getHelper().getConnectionSource().getReadWriteConnection(null);
        Savepoint savePoint = databaseConnection.setSavePoint("CREATE_ORDER");
        try {
            // Start and end are both set to the timestamp, so the new execution is already
            // finished and is found by getLatestFinishedOrder and hasFinishedOrders.
            OrderExecution orderExecution = new OrderExecution();
            orderExecution.startTime = timestamp;
            orderExecution.endTime = timestamp;
            orderExecution.syncId = UuidGenerator.generateUuid();
            orderExecutionDao = persistence.getDao(OrderExecution.class);
            orderExecutionDao.create(orderExecution);

            MeterOrderStatus meterOrderStatus = new MeterOrderStatus();
            meterOrderStatus.meterId = meter.meterId;
            meterOrderStatus.orderExecution = orderExecution;
            meterOrderStatus.readTime = timestamp;
            meterOrderStatus.isManual = isManual;
            meterOrderStatusDao = persistence.getDao(MeterOrderStatus.class);
            meterOrderStatusDao.create(meterOrderStatus);

            // Each value is linked to the new status before it is created, so its row references
            // that status.
            registerValueDao = (EncryptingDao<RegisterValue, Integer>) persistence.getDao(RegisterValue.class);
            for (RegisterValue registerValue : registerValues) {
                registerValue.meterOrderStatus = meterOrderStatus;
                registerValueDao.create(registerValue);
            }

            databaseConnection.commit(savePoint);
        } catch (SQLException e) {
            databaseConnection.rollback(savePoint);
            AppLog.logError("OrderExecutionManagerUtil", "Error creating order", e);
            // The exception is rethrown after the rollback so the caller learns that the write
            // failed.
            throw e;
        }
    }

    public static void updateMeterOrderStatusValues(PersistenceManager persistence, MeterOrderStatus meterOrderStatus, List<RegisterValue> registerValues) throws SQLException {
        EncryptingDao<RegisterValue, Integer> registerValueDao;

        // Deleting the old values and inserting the new ones share one savepoint, so a failure
        // midway restores the previous values instead of leaving a partial set.
        DatabaseConnection databaseConnection = persistence.getHelper().getConnectionSource().getReadWriteConnection(null);
        Savepoint savePoint = databaseConnection.setSavePoint("UPDATE_ORDER");
        try {
            registerValueDao = (EncryptingDao<RegisterValue, Integer>) persistence.getDao(RegisterValue.class);

            // Remove the old register values
            for (RegisterValue registerValue : meterOrderStatus.registerValues) {
                registerValueDao.delete(registerValue);
            }

            // Insert new register values
            for (RegisterValue registerValue : registerValues) {
                registerValue.meterOrderStatus = meterOrderStatus;
                // Each new value takes the status's read time, formatted as a timestamp, so the
                // replaced values keep the original read moment.
                registerValue.readTime = DateUtils.formatTimestamp(meterOrderStatus.readTime);
                registerValueDao.create(registerValue);
            }

            databaseConnection.commit(savePoint);
        } catch (SQLException e) {
            databaseConnection.rollback(savePoint);
            AppLog.logError("OrderExecutionManagerUtil", "Error creating order", e);
            throw e;
        }
    }

    public static void deleteMeterOrderStatus(PersistenceManager persistence, int meterOrderStatusId) {
        try {
            persistence.getTypedDao(MeterOrderStatus.class).deleteById(meterOrderStatusId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a simulated read for a cached meter within the given session. A meter that is not in
     * the session, or is already read, is committed with no change. Example: with 5 meters and 4
     * already counted, this read raises the count to 5, which equals getMeterCount, so the order
     * is stopped.
     */
    public static void saveSimulatedMeterRead(OrderExecutionManager manager, PersistenceManager pisPersistence, MeterRepository meterRepository, OrderExecutionSession session, CachedMeter meter) {
        if (meter == null) {
            return;
        }

        try {
            EncryptingDao<MeterOrderStatus, Integer> meterOrderStatusDao = (EncryptingDao<MeterOrderStatus, Integer>) pisPersistence.getDao(MeterOrderStatus.class);

            DatabaseConnection databaseConnection = pisPersistence.getHelper().getConnectionSource().getReadWriteConnection(null);
            Savepoint savePoint = databaseConnection.setSavePoint("SAVE_METER_RESULT_SIMULATED");
            try {
                String id = meter.serialNumber;
                if (session.meters.containsKey(id)) {
                    OrderMeter orderMeter = session.meters.get(id);
                    if (orderMeter == null || orderMeter.status.readTime != null) {
                        // missing or already read
                        databaseConnection.commit(savePoint);
                        return;
                    }
                    AppLog.logInfo("OrderExecutionManagerUtil", "Meter read (simulated): " + id);
                    // Setting the read time marks the meter as read for every session query that
                    // checks it.
                    orderMeter.status.readTime = new Date();
                    meterOrderStatusDao.update(orderMeter.status);
                    RegisterUtils.createRegisterValues(null, pisPersistence, meterRepository, orderMeter.status, RegisterUtils.randomFlagsString(meter.internalMeterType, new Random()));
                    // The count is raised before the comparison below, so the read of the last
                    // meter is what triggers the stop.
                    session.incrementReadCount();

                    manager.notifyMeterRead(orderMeter);

                    if (session.getReadCount() == session.getMeterCount()) {
                        manager.stopOrder();
                    }
                }

                databaseConnection.commit(savePoint);
            } catch (Exception e) {
                databaseConnection.rollback(savePoint);
                AppLog.logError("OrderExecutionManagerUtil", "Error persisting simulated data", e);
            }
        } catch (Exception e) {
            AppLog.logError("OrderExecutionManagerUtil", "Error handling simulated meter read event", e);
        }
    }

    /**
     * True when any of the meter's measure points carries a code from the notify list; having no
     * measure points gives false.
     */
    public static boolean hasInfoCodesToNotify(CachedMeter meter) {
        List<InfoCodeEntry> measurePoints = meter.measurePoints;
        if (measurePoints == null || measurePoints.isEmpty()) {
            return false;
        }

        for (InfoCodeEntry entry : meter.measurePoints) {
            if (infoCodesToNotify.contains(entry.infoCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blank and unrecognised names both fall back to Unknown instead of throwing.
     */
    private static MeterType parseMeterType(String arg) {
        if (TextUtils2.isNullOrBlank(arg)) {
            return MeterType.Unknown;
        }

        try {
            return MeterType.valueOf(arg);
        } catch (IllegalArgumentException err) {
            return MeterType.Unknown;
        }
    }

    public static boolean isOrderMeterReadable(OrderMeter meter) {
        return isReadableMeter(meter.meter);
    }
}
