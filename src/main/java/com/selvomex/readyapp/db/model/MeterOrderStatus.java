/*
 * Maps a meter's read status to ORMLite under a composite unique key of meter id and order
 * execution, so each execution has at most one status per meter. The read time is stored as epoch
 * milliseconds and may be null. The register values come from a lazy collection that is queried on
 * iteration.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.MeterOrderStatusDaoImpl;

import java.io.Serializable;
import java.util.Date;

/**
 * Read status of a meter within an order execution: read time, failed attempts,
 * whether it was read manually, and the register values read.
 */
@DatabaseTable(tableName = "meter_order_status", daoClass = MeterOrderStatusDaoImpl.class)
public class MeterOrderStatus implements Identifiable, Serializable {
    @DatabaseField(generatedId = true, columnName = "_id")
    public int id;
    @DatabaseField(canBeNull = false, columnName = "is_manual", defaultValue = "false")
    public boolean isManual;
    @DatabaseField(canBeNull = false, columnName = "failed_attempts", defaultValue = "0")
    public int failedAttempts;
    @DatabaseField(canBeNull = false, uniqueCombo = true, columnName = "meter_id")
    public int meterId;
    @DatabaseField(canBeNull = false, uniqueCombo = true, foreign = true, columnName = "order_exection_id")
    public OrderExecution orderExecution;
    @DatabaseField(canBeNull = true, columnName = "read_time", dataType = DataType.DATE_LONG)
    public Date readTime;
    /**
     * ORMLite fills this from RegisterValue rows whose foreign field points back at this status.
     * With eager = false, nothing loads until the collection is iterated.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<RegisterValue> registerValues;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }
}
