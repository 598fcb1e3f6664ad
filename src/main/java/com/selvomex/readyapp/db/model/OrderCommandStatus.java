/*
 * Records, in the order_command_status table, a status code for one order command on one meter at
 * a UTC time, with a modified flag.
 */
package com.selvomex.readyapp.db.model;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.OrderCommandStatusDaoImpl;

import java.util.Date;

@DatabaseTable(daoClass = OrderCommandStatusDaoImpl.class, tableName = "order_command_status")
public class OrderCommandStatus implements Identifiable {
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    public int id;

    /**
     * Both foreign links are required and are stored as the referenced rows' ids.
     */
    @DatabaseField(canBeNull = false, columnName = "meter", foreign = true)
    public Meter meter;

    @DatabaseField(canBeNull = false, columnName = "order_command", foreign = true)
    public OrderCommand orderCommand;

    @DatabaseField(canBeNull = false, columnName = "time_utc", dataType = DataType.DATE_LONG)
    public Date timeUtc;

    /**
     * Held as a plain int code; nothing here limits its range.
     */
    @DatabaseField(canBeNull = false, columnName = "status")
    public int status;
    
    /**
     * Starts false for each new object; rows read from the database take the stored value.
     */
    @DatabaseField(columnName = "modified")
    public boolean modified = false;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int newId) {
        id = newId;
    }
}
