/*
 * Links one Meter to one Order in the order_meter_relation table, with an optional error code and
 * a count of failed attempts.
 */
package com.selvomex.readyapp.db.model;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.Identifiable;
import com.selvomex.readyapp.db.dao.OrderMeterRelationDaoImpl;

@DatabaseTable(daoClass = OrderMeterRelationDaoImpl.class, tableName = "order_meter_relation")
public class OrderMeterRelation implements Identifiable {
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    public int id;

    /**
     * Meter and order form a unique combination, so a second relation for the same pair fails on
     * insert.
     */
    @DatabaseField(canBeNull = false, uniqueCombo = true, columnName = "meter", foreign = true)
    public Meter meter;

    @DatabaseField(canBeNull = false, uniqueCombo = true, columnName = "order", foreign = true)
    public Order order;

    /**
     * A boxed Integer, so it can be null, while failedAttempts starts at 0.
     */
    @DatabaseField(columnName = "error_message")
    public Integer errorMessage;

    @DatabaseField(columnName = "failed_attempts")
    public int failedAttempts;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int newId) {
        id = newId;
    }
}
