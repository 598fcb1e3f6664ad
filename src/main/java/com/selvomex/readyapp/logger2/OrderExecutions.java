/*
 * Saves one reading of logger register values. saveRegisterValues sets a savepoint on the
 * read-write connection, creates a new OrderExecution row, and stores each value linked to that
 * execution and the given meter id. It then commits, or on SQLException rolls back to the
 * savepoint and rethrows.
 */
package com.selvomex.readyapp.logger2;

import app.util.AppLog;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.LoggerRegisterValue;
import com.selvomex.readyapp.db.model.OrderExecution;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class OrderExecutions {

    public static OrderExecution createExecution(PersistenceManager database) throws SQLException {
        OrderExecution orderExecution = new OrderExecution();

        // A random UUID gives each execution its own sync id. Start and end are both stamped with
        // the creation time.
        orderExecution.syncId = UUID.randomUUID().toString();
        orderExecution.startTime = new Date();
        orderExecution.endTime = new Date();

        database.getTypedDao(OrderExecution.class).create(orderExecution);

        return orderExecution;
    }

    public static void saveRegisterValues(PersistenceManager persistenceManager, int meterId, List<LoggerRegisterValue> registerValues) throws SQLException {
        SQLException e;
        ConnectionSource connSrc = persistenceManager.getHelper().getConnectionSource();
        DatabaseConnection conn = connSrc.getReadWriteConnection(null);
        Savepoint savept = conn.setSavePoint("SAVE");
        try {
            OrderExecution orderExecution = createExecution(persistenceManager);

            // An empty list still creates and commits an execution that has no values.
            for (LoggerRegisterValue lrv : registerValues) {
                lrv.orderExecution = orderExecution;
                lrv.meterId = meterId;
                persistenceManager.getTypedDao(LoggerRegisterValue.class).create(lrv);
            }

            conn.commit(savept);
        } catch (SQLException e1) {
            e = e1;
            AppLog.logError("LoggerDataPersist", "Error saving LoggerRegisterValues: " + e, e);
            // Rolling back to the savepoint discards the execution row together with any values
            // already created, before the exception reaches the caller.
            conn.rollback(savept);
            throw e;
        }
    }
}
