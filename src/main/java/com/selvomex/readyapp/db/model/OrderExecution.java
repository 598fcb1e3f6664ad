/*
 * Maps an order_execution row with its start time, optional end time and C2 readings flag. Its
 * logger register values and meter order statuses are reached through lazy ORMLite foreign
 * collections.
 */
package com.selvomex.readyapp.db.model;

import android.provider.BaseColumns;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.OrderExecutionDaoImpl;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(daoClass = OrderExecutionDaoImpl.class, tableName = "order_execution")
public class OrderExecution implements Identifiable, Serializable {
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false, columnName = "syncid", unique = true)
    public String syncId;

    /**
     * Not eager, so ORMLite queries the child rows whose foreign field points at this execution
     * only when the collection is iterated, and again on each use.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<LoggerRegisterValue> loggerRegisterValues;

    @DatabaseField(canBeNull = false, columnName = "start_time", dataType = DataType.DATE_LONG)
    public Date startTime;

    /**
     * Nullable, unlike startTime, so code reading it must handle null.
     */
    @DatabaseField(canBeNull = true, columnName = "end_time", dataType = DataType.DATE_LONG)
    public Date endTime;

    @DatabaseField(canBeNull = true, columnName = "c2_readings_enabled", dataType = DataType.BOOLEAN)
    public boolean c2ReadingsEnabled;

    @ForeignCollectionField(eager = false)
    public ForeignCollection<MeterOrderStatus> meterOrderStatuses;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int newId) {
        id = newId;
    }
}
